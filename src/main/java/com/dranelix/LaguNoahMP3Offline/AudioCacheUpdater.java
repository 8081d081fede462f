package com.dranelix.LaguNoahMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the current one: marks KEY downloaded
 * and pinned in the index named by AUDIO_CACHE_FILENAME (the registered map, else its file) and
 * writes that file. The SAVED or ERROR broadcast carries all of the request's extras, KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dranelix.LaguNoahMP3Offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dranelix.LaguNoahMP3Offline.extra.KEY";
    static final String BROADCAST_SAVED = "com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            File file = this.getFileStreamPath(cacheName);
            AudioCacheMap map = AudioCacheService.getMap(cacheName);
            if (map == null) {
                map = AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity(), null);
            }
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.writeTo(file);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

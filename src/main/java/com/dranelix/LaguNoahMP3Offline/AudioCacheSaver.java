package com.dranelix.LaguNoahMP3Offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dranelix.LaguNoahMP3Offline.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.ERROR";
    // Any id but 0 will do; the app's resource ids all start at 0x7f000000.
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so each
     * goes to the foreground as soon as it is created.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.writeTo(this.getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

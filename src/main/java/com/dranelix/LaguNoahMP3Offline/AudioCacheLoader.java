package com.dranelix.LaguNoahMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerMap). Broadcasts LOADED, FILE_NOT_FOUND for a missing file or ERROR
 * for an unreadable one; each carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.dranelix.LaguNoahMP3Offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dranelix.LaguNoahMP3Offline.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(this.getFileStreamPath(filename), AudioCacheService.getDefaultCapacity(), null));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

package com.dranelix.LaguNoahMP3Offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService works with: the service's public cache operations.
 */
public interface AudioCacheControl {
    interface CacheStatusListener {
        void onStatusChanged(String path, CacheItem.CacheItemState state);
    }

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isReady(String key);

    void setState(String key, CacheItem.CacheItemState state);

    void setPinned(String key, boolean isPinned);

    void setProgress2(String key, int progress);

    void setProgressAndState(String key, int progress, CacheItem.CacheItemState state);

    String getCachePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    boolean deleteCache(String fileName);
}

package com.dranelix.LaguNoahMP3Offline;

/**
 * One entry of an AudioCacheMap. The key is the track's URI; the cached file itself lives at the
 * map's getCachePath for that key.
 */
public class CacheItem {
    public enum CacheItemState {
        // NONE is the state of an entry that holds nothing yet, such as empty().
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public final String key;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    public boolean pinned;
    public String tempPath = "";

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * What a lookup of an unknown key answers. A new item each time, so a caller can't change a
     * shared one.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

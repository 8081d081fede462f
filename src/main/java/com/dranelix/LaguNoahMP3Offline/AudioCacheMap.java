package com.dranelix.LaguNoahMP3Offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: track URI -> CacheItem, kept in least recently used order. The services call it
 * from the main thread while the saver and updater write it from their worker threads, so every
 * method is synchronized.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onCacheDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map that stands for "no map"; AudioCacheService replaces it with a fresh one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.CacheStatusListener statusCallback;
    CacheDeleteListener deleteListener;
    private final int capacity;
    // accessOrder true: iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && this.items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isReady(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && (item.state == CacheItem.CacheItemState.DOWNLOADED || item.state == CacheItem.CacheItemState.READY);
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state) {
        CacheItem item = this.entry(key);
        if (item.state != state) {
            item.state = state;
            if (this.statusCallback != null) {
                this.statusCallback.onStatusChanged(this.getCachePath(key), state);
            }
        }
    }

    public synchronized void setPinned(String key, boolean isPinned) {
        this.entry(key).pinned = isPinned;
    }

    public synchronized void setProgress(String key, int progress) {
        this.entry(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        this.setProgress(key, progress);
        this.setState(key, state);
    }

    public synchronized String getTempPath(String key) {
        return this.getCacheItem(key).tempPath;
    }

    public synchronized void setTempPath(String key, String path) {
        this.entry(key).tempPath = path;
    }

    /**
     * Android points java.io.tmpdir at the app's own cache directory, so no Context is needed.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The same key always gives the same file: its name is the SHA-1 of the key.
     */
    public String getCachePath(String key) {
        return new File(this.getCacheDirectory(), hash(key)).getAbsolutePath();
    }

    /**
     * A new name each call, beside the key's cache file; the file itself is not created.
     */
    public String createTempPath(String key) {
        return new File(this.getCacheDirectory(), hash(key) + "." + UUID.randomUUID() + ".tmp").getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map lacks; entries already here keep their values.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.trim(null);
    }

    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : this.items.values()) {
                array.put(new JSONObject().put("key", item.key).put("state", item.state.name()).put("progress", item.progress).put("pinned", item.pinned).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException for a missing file, and IOException for one that can't be
     * read as an index.
     */
    public static AudioCacheMap readFrom(File file, int capacity, CacheDeleteListener deleteListener) throws IOException {
        byte[] data = new byte[(int)file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                item.pinned = object.getBoolean("pinned");
                item.tempPath = object.getString("tempPath");
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem entry(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            this.items.put(key, item);
            this.trim(key);
        }
        return item;
    }

    /**
     * While past capacity, drops the least recently used unpinned entry other than keep, deletes
     * its file and tells the delete listener. Pinned entries are never dropped.
     */
    private void trim(String keep) {
        Iterator<CacheItem> it = this.items.values().iterator();
        while (this.items.size() > this.capacity && it.hasNext()) {
            CacheItem item = it.next();
            if (!item.pinned && !item.key.equals(keep)) {
                it.remove();
                File file = new File(this.getCachePath(item.key));
                boolean success = !file.exists() || file.delete();
                if (this.deleteListener != null) {
                    this.deleteListener.onCacheDeleted(item.key, file.getAbsolutePath(), success);
                }
            }
        }
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

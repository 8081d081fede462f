/*
 * Keeps the active audio cache map and drives the background services that download audio files
 * into it and load or save it by cache file name. Commands arrive as start intents or through the
 * bound AudioCacheControl interface and go to download, deleteCache, startLoad or saveCache, which
 * start FileDownloader, AudioCacheLoader, AudioCacheSaver or a FileDeleter. Their results come
 * back as local broadcasts to four inner receivers, which update the map and rebroadcast under the
 * AudioCache action names. loadingFilename and savingFilename hold the load and save in flight,
 * and pendingDownloads with activeDownloads decide when the foreground notification is dropped and
 * the map saved. lastChangeTime against lastSaveTime decides whether a save is needed, and maps
 * are published in a static registry keyed by cache file name.
 */
package com.dranelix.LaguNoahMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl so bound clients get the same operations directly through the
 * binder that onStartCommand offers through start intents.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by the inner receivers and the status callback for all local broadcasts; it stays
     * null until onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file name the active map belongs to, empty until selectCacheMap sets it. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no name is given, and each download is tagged with it so
     * its results can be matched back.
     */
    String currentCacheName = "";
    /**
     * Name of the cache file whose load is in flight, or empty when none; startLoad refuses to
     * start the same name twice, and loader results are accepted only for this name.
     */
    private String loadingFilename;
    /**
     * Same role for saves: startSaver skips a name already being saved, and saver results count
     * only when they carry this name.
     */
    private String savingFilename;
    /**
     * A load requested while that same file was being saved; the saver receiver starts it once the
     * save ends, whether saved, cancelled or failed.
     */
    private String pendingLoadName = "";
    /**
     * Keys of downloads this service waits on; set back to null rather than left empty once the
     * last key is removed, and recreated lazily by trackPending.
     */
    private Set<String> pendingDownloads;
    AudioCacheMap activeMap;
    /**
     * Maps by cache file name, static so the registry outlives a single service instance within
     * the process; created on the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheMap.CacheDeleteListener deleteListener;
    /**
     * Attached to each map this service makes active; it stamps lastChangeTime and rebroadcasts
     * the state change.
     */
    private AudioCacheControl.CacheStatusListener statusCallback;
    /**
     * Optional second listener; statusCallback forwards to it only when it is non-null.
     */
    private AudioCacheControl.CacheStatusListener statusListener;
    /**
     * Number of downloads holding the foreground notification: raised by
     * showForegroundNotification and by a DOWNLOADING broadcast for an untracked key, lowered when
     * a tracked or current-cache download finishes, is cancelled or fails, and clamped at zero,
     * where the notification is removed.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamps; a save is needed exactly when the last change is newer than the last
     * completed save. Both start at 0, so nothing counts as unsaved until the first status change,
     * load or merge.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Built once by getNotificationBuilder and shared by the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
        // Deletions started by the map itself report success as a DELETED broadcast and failure as
        // an error message naming the path.
        this.deleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onCacheDeleted(String key, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }
        };
        // deleteListener must exist before this line because the map receives it at construction;
        // statusCallback is created afterwards, so the map is not wired to it until onCreate.
        this.activeMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), this.deleteListener);
        this.statusCallback = new AudioCacheControl.CacheStatusListener() {
            @Override
            public final void onStatusChanged(String path, CacheItem.CacheItemState state) {
                // Any status change stamps lastChangeTime, which is what later makes saveIfChanged
                // write the map.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.STATUS", state.name());
                intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILE", path);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(path, state);
                }

            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder wrapping this service, through which clients reach the
        // AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // On API 26 and later the notification channel must exist before any notification is
        // posted on it, hence its creation here in onCreate.
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder.
            // Low importance, so progress updates make no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The notification is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor already built a map, so this only replaces a missing map or the EMPTY
        // instance; either way the map carries this service's delete listener.
        if (this.activeMap == null || this.activeMap == AudioCacheMap.EMPTY) {
            this.activeMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
        }

        // The constructor made the map before statusCallback existed, so the status callback is
        // attached only here.
        this.activeMap.statusCallback = this.statusCallback;
        // Each receiver is registered once and guarded by its null check; onDestroy unregisters it
        // and sets it back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.ERROR");
            // An intent matches only if the filter lists every category the intent carries, so
            // listing CATEGORY_DEFAULT lets broadcasts that add it still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Starts with no save in flight.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // Starts with no load in flight.
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after the receivers are unregistered, so this instance never sees the result of
        // this final save; it must come before activeMap is cleared because startSaver needs the
        // map.
        this.saveIfChanged();
        // The map may stay in the static registry after this instance is gone; detaching its
        // listeners keeps it from calling back into this service.
        if (this.activeMap != null) {
            this.activeMap.statusCallback = null;
            this.activeMap.deleteListener = null;
        }

        this.activeMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Flags a cache file name as not found in the service's private preferences under "notfound_"
     * plus the name; a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes asynchronously, so the flag may not be on disk yet when the
                    // method returns.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires a non-null intent whose action is set.
        String action = intent.getAction();
        String filename;
        // START only brings the service up; it, SET_ITEM and unknown actions do nothing further.
        if (!action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.START")) {
            if (action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // An absent or empty FILENAME falls back to currentCacheName; if both are empty,
                // saveCache passes the empty name on and startSaver ignores it.
                if ((filename == null || filename.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    filename = this.currentCacheName;
                }

                // With ONLY_IF_CHANGED set the save runs only when there are unsaved changes, for
                // example lastChangeTime 5000 against lastSaveTime 4000; with lastSaveTime 6000 it
                // is skipped. Without the flag it always reaches saveCache, still subject to
                // startSaver's guards.
                if (!intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    filename = this.currentCacheName;
                }

                // Loading by name does not switch currentCacheName; the LOADED result is applied
                // only if it names the current cache file.
                this.startLoad(filename);
            } else if (!action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.DOWNLOAD")) {
                    // Passes URI, overwrite and autoplay flags and the optional autoplay
                    // PendingIntent straight to download; its boolean result is not used here.
                    this.download(intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI"), intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.dranelix.LaguNoahMP3Offline.AudioCache.action.DELETE")) {
                    this.deleteCache(intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI"));
                }
            }
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Publishes a map under a cache file name, or removes the entry when map is null; a null or
     * empty name leaves the registry untouched.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            // ConcurrentHashMap rejects null values, so a null map is treated as a removal instead
            // of being stored.
            if (map != null) {
                cacheMaps.put(filename, map);
                return;
            }

            cacheMaps.remove(filename);
        }
    }

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    final void saveCache(String filename) {
        this.startSaver(filename, this.activeMap);
    }

    /**
     * Starts AudioCacheSaver for the given map and name, publishing the map in the registry under
     * that name before the saver starts so it can be found by getMap.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // For example, saving "main" while "main" is already being saved is dropped, while saving
        // "other" meanwhile replaces savingFilename, after which only the "other" result is
        // matched by the saver receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Started as a foreground service so it can be launched while the app is in the
            // background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Writes to currentCacheName; while that is still empty, startSaver does nothing and the
     * changes stay unsaved.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentCacheName, this.activeMap);
        }

    }

    /**
     * These accessors delegate to the active map; while none is set they answer with
     * CacheItem.empty(), false or an empty string, and the setters do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        return this.activeMap != null ? this.activeMap.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return this.activeMap != null && this.activeMap.hasEntry(key);
    }

    public final boolean isReady(String key) {
        return this.activeMap != null && this.activeMap.isReady(key);
    }

    public final void setState(String key, CacheItem.CacheItemState state) {
        if (this.activeMap != null) {
            this.activeMap.setState(key, state);
        }

    }

    public final void setPinned(String key, boolean isPinned) {
        if (this.activeMap != null) {
            this.activeMap.setPinned(key, isPinned);
        }

    }

    public final void setProgress2(String key, int progress) {
        if (this.activeMap != null) {
            this.activeMap.setProgress(key, progress);
        }

    }

    public final void setProgressAndState(String key, int progress, CacheItem.CacheItemState state) {
        if (this.activeMap != null) {
            this.activeMap.setProgressAndState(key, progress, state);
        }

    }

    public final String getCachePath(String key) {
        return this.activeMap != null ? this.activeMap.getCachePath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.activeMap != null ? this.activeMap.getTempPath(key) : "";
    }

    /**
     * Returns true when the download is already in flight, already in the cache, or newly started,
     * and false when there is no map, the URI is null or empty, or there is no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI that is still pending reports success without starting
        // another download or touching the counter.
        if (this.isPending(uri)) {
            return true;
        }
        if (this.activeMap != null && uri != null && uri.length() > 0) {
            String toPath;
            // Unless overwrite is set, a ready entry whose file is still on disk is served from
            // the cache; if the file is gone, the code falls through and downloads it again.
            if (!overwrite && this.activeMap.isReady(uri)) {
                toPath = this.activeMap.getCachePath(uri);
                if (new File(toPath).exists()) {
                    this.activeMap.setState(uri, CacheItem.CacheItemState.READY);
                    this.broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }

            // Without network nothing is queued and the entry keeps its previous state.
            if (NetworkChecker.isNetworkAvailable()) {
                this.activeMap.setState(uri, CacheItem.CacheItemState.QUEUED);
                // Creates the cache directory if needed; an existing directory is left as it is.
                new File(this.activeMap.getCacheDirectory()).mkdirs();
                // A fresh temp path is recorded on the entry, while the downloader receives the
                // final cache path as TO_PATH.
                toPath = this.activeMap.createTempPath(uri);
                this.activeMap.setTempPath(uri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH", this.activeMap.getCachePath(uri));
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache name; FileDownloaderReceiver compares
                // this tag with currentCacheName to decide whose download a result belongs to.
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable alongside the audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dranelix.LaguNoahMP3Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The foreground notification is posted only for a download that starts, so an
                // early return leaves nothing to release.
                this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                // The downloader runs as a plain started service while this service holds the
                // foreground notification for it.
                this.startService(downloadIntent);
                // Tracking right after the start means the later DOWNLOADING broadcast for this
                // URI finds it pending and does not count it again, so one call raises
                // activeDownloads by exactly one.
                this.trackPending(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Plain queueing: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    public final boolean deleteCache(final String fileName) {
        // Only entries the map reports as ready are deleted; otherwise nothing changes and false
        // is returned.
        if (this.activeMap != null && fileName != null && fileName.length() > 0 && this.activeMap.isReady(fileName)) {
            final String cachePath = this.activeMap.getCachePath(fileName);
            // An empty cache path still counts as handled: true is returned without any state
            // change.
            if (cachePath != null && cachePath.length() > 0) {
                if (new File(cachePath).exists()) {
                    // Deletion runs through FileDeleter with a callback; on success the entry is
                    // unpinned and set to READY before DELETED is broadcast, and on failure an
                    // error names the path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success) {
                            if (success) {
                                AudioCacheService.this.activeMap.setPinned(fileName, false);
                                AudioCacheService.this.activeMap.setState(fileName, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.broadcastDeleted(fileName, cachePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                            }

                        }
                    });
                    deleter.execute(cachePath);
                } else {
                    this.activeMap.setPinned(fileName, false);
                    this.activeMap.setState(fileName, CacheItem.CacheItemState.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the map registered under filename the active one, or creates and loads one when none
     * is registered, and then switches currentCacheName to that name.
     */
    final void selectCacheMap(String filename, boolean autoMerge) {
        AudioCacheMap newMap = getMap(filename);
        // No registered map: start with an empty one, publish it under the name before loading
        // starts, and start loading the file.
        if (newMap == null) {
            this.activeMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
            this.activeMap.statusCallback = this.statusCallback;
            registerMap(filename, this.activeMap);
            this.startLoad(filename);
        } else {
            // Re-attaches this service's listeners, since a registered map may still carry none
            // after an earlier instance's onDestroy cleared them.
            newMap.deleteListener = this.deleteListener;
            newMap.statusCallback = this.statusCallback;
            // With autoMerge the outgoing active map is passed to the incoming map's mergeFrom
            // before the switch; merging a map into itself is skipped.
            if (autoMerge && this.activeMap != null && newMap != this.activeMap) {
                newMap.mergeFrom(this.activeMap);
            }

            this.activeMap = newMap;
        }

        // Switched in both branches, after the map, so currentCacheName and activeMap change
        // together.
        this.currentCacheName = filename;
    }

    public final String getCacheDirectory() {
        return this.activeMap != null ? this.activeMap.getCacheDirectory() : "";
    }

    /**
     * ArraySet holds a key once, so repeated DOWNLOADING broadcasts for one URI do not grow the
     * set.
     */
    private void trackPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uri);
    }

    /**
     * False when nothing is tracked, because pendingDownloads is null once empty.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Ongoing and silent after the first alert, on the "audio_cache" channel made in
            // onCreate; callers set the content text each time because the shared builder keeps
            // the last value.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Each call counts one more active download; calling startForeground again with the same id
     * replaces the shown notification rather than adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used for cancelled loads and saves; it carries the cache file name in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the cache key and TO_PATH the stored file path, the same layout used by the
     * ALREADY_IN_CACHE and DELETED broadcasts.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge has been applied to the active map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless the name is null, empty or already loading.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFilename)) {
            // A load of the file that is being saved is held back until the saver reports back.
            if (fileName.equals(this.savingFilename)) {
                this.pendingLoadName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME", fileName);
            this.loadingFilename = fileName;
            this.startService(intent);
            // A deferred request is cleared once the load it waited for has actually started.
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }

    }

    /**
     * Error without detail: FILE is empty, unlike broadcastErrorMessage, which names the file and
     * carries a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results of the AudioCacheUpdater runs that FileDownloaderReceiver starts for
     * downloads tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.PATH");
                    // Sends the caller's autoplay PendingIntent when requested; a cancelled
                    // PendingIntent is skipped and the result is still reported.
                    if (intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the key is still tracked (for instance, the DOWNLOADED broadcast came for
                    // another cache file whose key the active map lacked, so it was neither
                    // released nor counted down there), it is released here and the counter drops;
                    // otherwise only DOWNLOADED is rebroadcast.
                    if (!AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    } else {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // With two tracked downloads, the first result brings the counter to 1 and
                        // keeps the notification; the second brings it to 0, saves pending changes
                        // and removes the notification. Clamping keeps the counter from going
                        // negative.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only tracked keys are handled here, and the entry's state in the active map is
                // not changed.
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release path as cancellation; no error is rebroadcast for the updater's
                // failure.
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Applies results of AudioCacheLoader: plain loads for the current cache file, and merge loads
     * whose file is folded into the active map and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // For example, with currentCacheName "main" and a merge LOADED result for
                    // "old", the registered map of "old" absorbs the active map, becomes active,
                    // is registered under "main", and "old" leaves the registry, its file is
                    // deleted and its name flagged as not found.
                    if (intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the active one, then drop its file
                        boolean merged = false;
                        // A merge is skipped when the name is the current cache file or when no
                        // map is registered under it; then nothing is broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentCacheName)) {
                            AudioCacheMap map = AudioCacheService.getMap(fileName);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusCallback = AudioCacheService.this.statusCallback;
                                if (map != AudioCacheService.this.activeMap && AudioCacheService.this.activeMap != null) {
                                    map.mergeFrom(AudioCacheService.this.activeMap);
                                }

                                AudioCacheService.this.activeMap = map;
                                // The merged map now stands for the current cache file, so later
                                // lookups by currentCacheName find it.
                                AudioCacheService.registerMap(AudioCacheService.this.currentCacheName, AudioCacheService.this.activeMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(cachePath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentCacheName.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }

                        return;
                    }

                    // A plain load is applied only when it is for the current cache file; a load
                    // for any other name is ignored here and leaves loadingFilename as it is.
                    if (fileName.equals(AudioCacheService.this.currentCacheName)) {
                        // selectCacheMap adopts the map registered under this name and merges the
                        // previous active map into it.
                        AudioCacheService.this.selectCacheMap(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }

                        // Stamping a change makes the next saveIfChanged write the merged result
                        // back.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // Cancellation is reported only for the load in flight.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // A missing file of a merge load is only flagged; for a normal load in flight the
                // error reaches listeners and the load slot is freed.
                if (intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // Errors from merge loads are not reported; only a failing normal load in flight
                // broadcasts an error.
                if (!intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Turns AudioCacheSaver results into AudioCache broadcasts and starts any load that was
     * deferred while its file was being saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // Results for a name other than the save in flight are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    // The stamp is taken when the result arrives, so any change stamped before
                    // this moment counts as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // savingFilename is cleared before the deferred load starts because startLoad
                    // would otherwise see the same name still saving and defer it again.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay
                // unsaved and saveIfChanged can try again.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.dranelix.LaguNoahMP3Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }

        }
    }

    /**
     * Mirrors FileDownloader broadcasts into the active map, the foreground notification and
     * AudioCache broadcasts; the action checks are separate if statements, but the actions differ,
     * so one branch at most runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast is tagged with the cache file that is active now;
            // downloads tagged with another cache name still pass the checks below when the active
            // map has the key.
            boolean isCurrent = cacheName != null && cacheName.equals(AudioCacheService.this.currentCacheName);
            String key;
            boolean sourceFound;
            if ("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI");
                // A result is accepted if it belongs to the current cache file or if the active
                // map already has the key. Tracking the key here also counts downloads that this
                // instance did not start, so their completion releases only their own count.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.activeMap.hasEntry(key))) {
                    String path = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH");
                    // DOWNLOADING replaces the QUEUED state set by download().
                    AudioCacheService.this.activeMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                    if (!AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.activeDownloads++;
                    }
                    AudioCacheService.this.trackPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A finished download for the current cache file or a known key is pinned and
                    // marked DOWNLOADED before autoplay and the DOWNLOADED broadcast.
                    if (isCurrent || AudioCacheService.this.activeMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH");
                        AudioCacheService.this.activeMap.setPinned(key, true);
                        AudioCacheService.this.activeMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguNoahMP3Offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // sourceFound must be read before the key is removed from
                        // pendingDownloads; read afterwards, isPending would be false for it and a
                        // download from another cache file would never count down.
                        sourceFound = isCurrent || AudioCacheService.this.isPending(key);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (sourceFound) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        // This forward also runs when the active map had the key and was updated
                        // above, so the tagged cache file gets the result as well.
                        String downloadedPath = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() && key != null && !key.isEmpty() && downloadedPath != null && !downloadedPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dranelix.LaguNoahMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader's broadcast are copied, then KEY and
                            // PATH are added; AudioCacheUpdaterReceiver later reads AUTOPLAY,
                            // AUTOPLAY_INTENT, KEY and PATH from the updater's result.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.KEY", key);
                            updaterIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.activeMap.hasEntry(key))) {
                    // Missing byte counts default to 0; both values are cast to int for the
                    // notification's determinate progress bar.
                    long bytesSoFar = intent.getLongExtra("com.dranelix.LaguNoahMP3Offline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dranelix.LaguNoahMP3Offline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.TO_PATH");
                    Notification n;
                    // With no path the text is cleared, since the shared builder would otherwise
                    // keep the previous file name.
                    if (path == null) {
                        n = AudioCacheService.this.getNotificationBuilder().setContentText("").setProgress((int)totalBytes, (int)bytesSoFar, false).build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                    } else {
                        // Show only the file name, split on '/' or else '\'
                        int index = path.lastIndexOf('/');
                        String basename;
                        // For "/sdcard/Music/song.mp3" the last '/' gives "song.mp3"; "C:\a\b.mp3"
                        // has no '/' and gives "b.mp3"; "track.mp3" is used whole.
                        if (index >= 0) {
                            basename = path.substring(index + 1);
                        } else {
                            index = path.lastIndexOf('\\');
                            if (index >= 0) {
                                basename = path.substring(index + 1);
                            } else {
                                basename = path;
                            }
                        }

                        n = AudioCacheService.this.getNotificationBuilder().setContentText(basename).setProgress((int)totalBytes, (int)bytesSoFar, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI");
                // Unlike DOWNLOADED, the pending key is removed only when the download counts as
                // this service's own.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.activeMap.hasEntry(key))) {
                    AudioCacheService.this.activeMap.setState(key, CacheItem.CacheItemState.CANCELLED);
                    sourceFound = isCurrent || AudioCacheService.this.isPending(key);

                    if (sourceFound) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dranelix.LaguNoahMP3Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.activeMap.hasEntry(key))) {
                    AudioCacheService.this.activeMap.setState(key, CacheItem.CacheItemState.ERROR);
                    String errorMsg = intent.getStringExtra("com.dranelix.LaguNoahMP3Offline.extra.ERROR_MESSAGE");
                    // With a message the error carries it and names the key; without one the
                    // generic error with an empty FILE is sent.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dranelix.LaguNoahMP3Offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.dranelix.LaguNoahMP3Offline.extra.FILE", key);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Released and counted down exactly as for a cancellation, after the error has
                    // been broadcast.
                    sourceFound = isCurrent || AudioCacheService.this.isPending(key);

                    if (sourceFound) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}

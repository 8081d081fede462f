/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each result through local broadcasts. onHandleIntent dispatches on the
 * intent action: load and save go through a Playlist.PlaylistStore, while expand builds a new
 * playlist with a Playlist.PlaylistExpander from string-array resources named in the extras. The
 * resulting playlist is kept in a static field that getCurrentPlaylist exposes, so save and expand
 * work on whatever the last load or expand left there. Each status change is also written to
 * private shared preferences, so other components can call isExpanding and the like without a
 * running service. A cancel is handled in onStartCommand as it arrives, and it flags both the
 * active store and the active expander.
 */
package com.dranelix.LaguNoahMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{

    // Action names...
    public static final      String  ACTION_LOAD                   = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.action.LOAD";
    public static final      String  ACTION_EXPAND                 = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.action.EXPAND";
    public static final      String  ACTION_SAVE                   = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.action.SAVE";
    public static final      String  ACTION_CANCEL                 = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.action.CANCEL";

    // Broadcast names...
    public static final      String  BROADCAST_PLAYLIST_LOADED     = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final      String  BROADCAST_PLAYLIST_NOT_LOADED = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final      String  BROADCAST_PLAYLIST_EXPANDED   = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final      String  BROADCAST_PLAYLIST_SAVED      = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final      String  BROADCAST_ERROR               = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager.broadcast.ERROR";

    // Extra names...
    public static final      String  EXTRA_FILENAME                = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.FILENAME";
    public static final      String  EXTRA_MAX_AGE_MILLISECS       = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final      String  EXTRA_PLAYLIST_ID             = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final      String  EXTRA_STATUS                  = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.STATUS";
            /**
             * These extras are read only by the expand action; each holds the id of a string-array
             * resource, and a missing extra reads as 0.
             */
            static final      String  EXTRA_FILES_RES_ID            = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.FILES_RES_ID";
            static final      String  EXTRA_TITLES_RES_ID           = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.TITLES_RES_ID";
            static final      String  EXTRA_DESCRIPTIONS_RES_ID     = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            static final      String  EXTRA_TRACK_TYPES_RES_ID      = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            /**
             * This is honoured only when the filename extra is not the empty string; the file is
             * then saved right after the expanded playlist is broadcast.
             */
            static final      String  EXTRA_SAVE_AFTER_EXPANDING    = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference names..
    private static final      String  PREF_PLAYLIST_MANAGER         = "com.dranelix.LaguNoahMP3Offline.Audioplayer_1589243316_5292ef7157.PlaylistManager";
    /**
     * setStatus stores the status enum's name under this key, and readStatus parses it back.
     */
    private static final      String  PREF_STATUS                   = "STATUS";

    // The playlist currently held by the manager, shared by all instances...
    private static           Playlist        currentPlaylist       = null;

    /**
     * This is volatile because onStartCommand and onDestroy read and change it on the main thread
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile         Playlist.PlaylistStore   playlistLoader        = null;
    private volatile         Playlist.PlaylistExpander   playlistExpander        = null;
    /**
     * This is set by a cancel intent and never cleared, so load and expand requests handled later
     * by this instance report cancellation.
     */
    private volatile         boolean                 cancelled             = false;
    /**
     * This is set in onCreate, and every result and error broadcast goes through it, so the
     * broadcasts stay within the app's process.
     */
    private          LocalBroadcastManager   broadcastManager      = null;
    // Status of the service, of the only action/operation it is expected to perform
    // at a given time...
    private volatile         PlaylistStatus      status                = PlaylistStatus.UNKNOWN;

    /**
     * Constructor - simply calls the super class's constructor.
     */
    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise it parses the stored enum name, so
     * it reflects the last setStatus call made by any instance of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus   newStatus        = PlaylistStatus.UNKNOWN;
        SharedPreferences   preferences       = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (null != preferences && preferences.contains(PREF_STATUS))
        {
            newStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    public static String getPrefix()
    {
        return PREF_PLAYLIST_MANAGER + ".";
    }

    /**
     *
     * Returns true if we are currently expanding a playlist in the background,
     * otherwise false.
     *
     * @param   contextWrapper a ContextWrapper
     *
     * @return  value as above
     *
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // This reads the persisted status rather than an instance field, so it works from any
        // component even when no service instance exists.
        PlaylistStatus   status            = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    /**
     *
     * Returns true if we are currently expanding/loading a playlist in the background,
     * otherwise false.
     *
     * @param   contextWrapper a ContextWrapper
     *
     * @return  value as above
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean          isLoadingOrExpanding = false;
        PlaylistStatus   status            = readStatus(contextWrapper);
        // LOADING and EXPANDING fall through to the same branch; any other status, including
        // UNKNOWN, yields false.
        switch (status)
        {
            case EXPANDING:
            case LOADING:
            {
                isLoadingOrExpanding = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return isLoadingOrExpanding;
    }

    /**
     *
     * Returns true if we are currently expanding/saving a playlist in the background,
     * otherwise false.
     *
     * @param   contextWrapper a ContextWrapper
     *
     * @return  value as above
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean          isSavingOrExpanding = false;
        PlaylistStatus   status            = readStatus(contextWrapper);
        // EXPANDING and SAVING share the true branch; every other status, UNKNOWN included, leaves
        // the result false.
        switch (status)
        {
            case EXPANDING:
            case SAVING:
            {
                isSavingOrExpanding = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return isSavingOrExpanding;
    }

    /**
     * The field is static, so its value outlives any single service instance and is shared with
     * callers in the same process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * This builds an explicit intent for the load action. The zero max age loads the file however
     * old it is, whereas an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String thisFileName)
    {
        Intent      loadIntent         = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, thisFileName);
        // A max age of zero disables the staleness check...
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This is created here rather than in the field initializer because the service's Context
        // is only usable from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is marked cancelled when the service goes away, but not while
        // saving, because savePlaylist reuses the same playlistLoader field for its write.
        if (PlaylistStatus.SAVING != status &&
            null != playlistLoader &&
            (Playlist.PlaylistStore.LoadStatus.PENDING == playlistLoader.status ||
            Playlist.PlaylistStore.LoadStatus.RUNNING == playlistLoader.status))
        {
            playlistLoader.status = Playlist.PlaylistStore.LoadStatus.CANCELLED;
        }
        // An expander that is still pending or running is stopped as well; a finished or already
        // cancelled one is left alone.
        if (null != playlistExpander &&
            (Playlist.PlaylistExpander.ExpanderStatus.PENDING == playlistExpander.status ||
             Playlist.PlaylistExpander.ExpanderStatus.RUNNING == playlistExpander.status))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final   String   action        = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final   String   playlistFilename          = intent.getStringExtra(EXTRA_FILENAME);
                // Playlists older than this are reported as stale (one day by default)...
                final   long     maxAgeMillis              = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING. The error
                // broadcast carries the filename extra only when it is the empty string, not when
                // it is null.
                if (null == playlistFilename || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist   playlist           = loadPlaylist(playlistFilename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrived
                // mid-load wins even if a playlist was read. The expander is checked too, because
                // a cancel flags both.
                if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
                    (null != playlistExpander && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else if (null != playlist)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes the shared current playlist before the broadcast goes
                    // out, so receivers that call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                else
                {
                    // This is reached when loadPlaylist returned null and no cancel was seen.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left as the current
                // playlist; with none, it fails with ERROR_EXPANDING.
                final   Playlist   originalPlaylist    = getCurrentPlaylist();
                if (null == originalPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else
                {
                    final   String   playlistId        = originalPlaylist.id;
                    // All four resource ids must be supplied. A missing extra reads as 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    final   int    filesResId              = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final   int    titlesResId             = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final   int    descriptionsResId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final   int    trackTypesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final   String   filename              = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the opt-in extra and a filename other than the empty
                    // string. A null filename passes this test, but savePlaylist then ends with
                    // ERROR_SAVING.
                    final   boolean  saveAfterExpanding    = (!"".equals(filename))&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist   playlist            = null;
                    // A cancel that arrived before this request skips building the playlist
                    // entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (null != resources)
                        {
                            // A fresh expander is made for each request and published in the
                            // volatile field, so a cancel arriving on the main thread can stop it
                            // while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            String[] files        = resources.getStringArray(filesResId);
                            String[] titles       = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes   = resources.getStringArray(trackTypesResId);
                            // Carry the original playlist's settings over to the expanded one...
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.settings   = originalPlaylist.settings;
                            expander.metadata   = originalPlaylist.metadata;
                            expander.options    = originalPlaylist.options;
                            expander.attributes = originalPlaylist.attributes;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // The expander's cancel flag is checked before success, so a playlist finished
                    // after a cancel is dropped instead of becoming current.
                    if (null != playlistExpander && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != playlist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expansion with the original playlist,
                        // before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING within one request.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // filename, the save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final   Playlist   playlist            = getCurrentPlaylist();
                final   String     filename        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // This shouldn't actually need to happen since cancel is
                // handled as part of onStartCommand()...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued for
        // the worker, so a cancel can reach a load or expansion already in progress. stopSelf then
        // ends the service, and onDestroy runs.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (null != playlistLoader)
            {
                playlistLoader.status = Playlist.PlaylistStore.LoadStatus.CANCELLED;
            }
            if (null != playlistExpander)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is fresh
     * enough. Every other outcome returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
        Playlist   playlist             = null;
        playlistLoader = new Playlist.PlaylistStore();
        try
        {
            // The time is taken before loading, so the age is measured from when the request
            // started, not from when reading finished.
            final   long      now           = System.currentTimeMillis();
            playlistLoader.load(this, playlistFilename);
            // A cancelled load takes neither branch and leaves the status at LOADING, which
            // onHandleIntent then replaces with CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && (Playlist.PlaylistStore.LoadStatus.FAILED != playlistLoader.status))
            {
                final   long    age          = now - playlistLoader.timestamp;
                // For example, with a max age of one day (86,400,000 ms) and a stored timestamp
                // 90,000,000 ms before now, the age exceeds the limit and the result is STALE. A
                // timestamp later than now gives a negative age and is stale too.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only a fresh load is turned into a Playlist, marked FRESH and passed to
                    // AudioService.
                    playlist = new Playlist(playlistLoader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (Playlist.PlaylistStore.LoadStatus.FAILED == playlistLoader.status)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // FileNotFoundException is caught before the broader IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step: the field supplies the status extra of
     * broadcasts, and the preference answers the static queries.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String prefName, PlaylistStatus newStatus)
    {
        SharedPreferences preferences       = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor    editor     = preferences.edit();
            if (null != editor)
            {
                editor.putString(prefName, newStatus.name());
                // commit writes synchronously on the calling worker thread, so the stored status
                // is updated before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The error broadcast carries the current status name, so receivers can tell which failure or
     * cancel happened; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}

/*
 * Robolectric tests of PlaylistManager, a service that saves, loads and expands the current
 * playlist and reports each outcome as a local broadcast carrying a status string. setUp listens
 * for all five broadcast kinds and installs a two-track playlist as the current one. Each test
 * builds an intent with a filename extra, starts the service through Host.start, and awaits the
 * broadcast that case should end with. The tests also read and write the status the manager stores
 * in shared preferences. They check that loading hands the playlist to AudioService while
 * expanding does not, and that a cancel stops queued work.
 */
package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dranelix.LaguNoahMP3Offline.PlaylistManager.*;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private static final String STATUS = "com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.STATUS";

    private Host host;
    private Playlist original;

    @Before
    public void setUp() {
        host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Mix");
        expander.settings = "shuffle";
        // The four arrays run in parallel: track i takes the file, title, description and type at
        // index i.
        original = expander.addTracks(new String[] {"1.mp3", "2.mp3"}, new String[] {"One", "Two"},
                new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/mpeg"}).build();
        // The current playlist is process-wide, so each test starts from this one.
        setCurrentPlaylist(original);
    }

    private Intent request(String action, String filename) {
        // The explicit component sends the intent to the manager itself.
        return new Intent(action, null, host.app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    /** Starts the manager with the request and returns the status of the broadcast it ends with. */
    private String run(Intent request, String broadcast) {
        Host.start(MANAGER, request);
        // await removes the broadcast it returns, so a later wait for the same action needs a
        // newer one.
        return host.await(broadcast).getStringExtra(STATUS);
    }

    private void save(String filename) {
        run(request(ACTION_SAVE, filename), BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        save("p.json");
        assertTrue(host.app.getFileStreamPath("p.json").exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        // An empty filename cannot be saved: the manager ends with the error broadcast and status
        // ERROR_SAVING, not SAVED.
        assertEquals("ERROR_SAVING", run(request(ACTION_SAVE, ""),
                BROADCAST_ERROR));
    }

    @Test
    public void loadsASavedPlaylist() {
        save("p.json");
        // Cleared so the assertions below can only pass if the playlist came back from the file.
        setCurrentPlaylist(null);
        Host.start(MANAGER, createLoadIntent(host.app, "p.json"));
        assertEquals("id1", host.await(BROADCAST_PLAYLIST_LOADED)
                .getStringExtra("com.dranelix.LaguNoahMP3Offline.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals("shuffle", loaded.settings);
        assertEquals(2, loaded.tracks.size());
        assertEquals("Two", loaded.tracks.get(1).title);
        assertEquals("second", loaded.tracks.get(1).description);
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        // Loading also makes the loaded playlist AudioService's playlist.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void playlistsThatCannotBeUsedAreNotLoaded() throws Exception {
        save("p.json");
        String notLoaded = BROADCAST_PLAYLIST_NOT_LOADED;
        assertEquals("NOT_FOUND", run(createLoadIntent(host.app, "none.json"), notLoaded));
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age, so the load is
        // refused as STALE.
        Thread.sleep(20);
        Intent stale = request(ACTION_LOAD, "p.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals("STALE", run(stale, notLoaded));
        // A file that is not a playlist: the store reports FAILED without throwing.
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "not json".getBytes("UTF-8"));
        assertEquals("ERROR_LOADING", run(createLoadIntent(host.app, "bad.json"), notLoaded));
        // The same status as for unreadable content, but an empty filename ends with the error
        // broadcast instead of the not-loaded one.
        assertEquals("ERROR_LOADING", run(createLoadIntent(host.app, ""),
                BROADCAST_ERROR));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheBundledArrays() {
        // The four extras name the bundled resource arrays the tracks are built from; the flag
        // asks for a save afterwards.
        Intent expand = request(ACTION_EXPAND, "e.json")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        Host.start(MANAGER, expand);
        host.await(BROADCAST_PLAYLIST_EXPANDED);
        Playlist expanded = getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The tracks come from the arrays, while id, name and settings are kept from the playlist
        // set in setUp.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[titles.length - 1], expanded.tracks.get(titles.length - 1).title);
        assertEquals("id1", expanded.id);
        assertEquals("Mix", expanded.name);
        assertEquals("shuffle", expanded.settings);
        // AudioService still holds the playlist from setUp, so expanding does not hand the result
        // to it.
        assertEquals(original, AudioService.playlist);
        // The save-after-expanding flag produces a second broadcast, after the expand one.
        host.await(BROADCAST_PLAYLIST_SAVED);
        assertTrue(host.app.getFileStreamPath("e.json").exists());

        setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so the same intent now ends in
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand, BROADCAST_ERROR));
    }

    /** The cancel reaches onStartCommand while the load or expand waits in the worker's queue. */
    @Test
    public void aCancelStopsQueuedWork() {
        String[] actions = {ACTION_LOAD, ACTION_EXPAND};
        String[] statuses = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < actions.length; ++i) {
            // Created but not started, so onStartCommand can be called by hand below.
            PlaylistManager manager = Robolectric.buildService(MANAGER).create().get();
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            // Pausing the worker's looper holds the queued request, so the cancel below arrives
            // first.
            shadowOf(worker).pause();
            manager.onStartCommand(request(actions[i], "p.json"), 0, 1);
            // The cancel is handled in onStartCommand itself, ahead of the queued load or expand.
            manager.onStartCommand(request(ACTION_CANCEL, null), 0, 2);
            shadowOf(worker).unPause();
            assertEquals(statuses[i], host.await(BROADCAST_ERROR).getStringExtra(STATUS));
        }
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Nothing has been stored yet, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // One row per stored status; the columns answer isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. EXPANDING makes all three true, LOADING only the second, SAVING
        // only the third, and SAVED none.
        boolean[][] answers = {{true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; ++i) {
            // The preferences file is named by the prefix minus one trailing dot; commit writes
            // synchronously, so the queries below see the value.
            host.app.getSharedPreferences(getPrefix().replaceAll("\\.$", ""), 0)
                    .edit().putString("STATUS", stored[i]).commit();
            // The stored value is the failure message, so a failing assertion names the status
            // that broke.
            assertEquals(stored[i], answers[i][0], isExpanding(host.app));
            assertEquals(stored[i], answers[i][1], isLoadingOrExpanding(host.app));
            assertEquals(stored[i], answers[i][2], isSavingOrExpanding(host.app));
        }
    }
}

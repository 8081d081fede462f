/*
 * Drives AudioCacheService under Robolectric. Intents go in through onStartCommand, and a bound
 * AudioCacheControl changes entries. The tests then check the local broadcasts that Host collects,
 * and the files written in app storage. Saves and loads run in services the main service starts,
 * so tests call host.startNext before awaiting their result broadcast.
 */
package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dranelix.LaguNoahMP3Offline.CacheItem.CacheItemState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These strings must match the names the service uses, since broadcasts and extras are matched
     * by them.
     */
    static final String PREFIX = "com.dranelix.LaguNoahMP3Offline.";
    static final String STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
    static final String SAVED = PREFIX + "AudioCache.broadcast.SAVED";
    static final String LOADED = PREFIX + "AudioCache.broadcast.LOADED";
    static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    static final String DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    static final String FILENAME = PREFIX + "extra.FILENAME";

    private Host host;
    private AudioCacheService service;
    private AudioCacheControl control;

    /**
     * Builds an explicit intent for AudioCacheService, with the action name under the shared
     * prefix.
     */
    static Intent action(Host host, String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    static AudioCacheService startService(Host host) {
        return Host.start(AudioCacheService.class, action(host, "START"));
    }

    /**
     * The cast holds because onBind returns a ServiceBinder wrapping the control object.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheControl bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCacheControl>)service.onBind(new Intent())).getService();
    }

    /**
     * Each test gets a freshly started and bound service, with Host listening for all five
     * broadcast actions.
     */
    @Before
    public void setUp() {
        host = new Host(STATUS_CHANGE, SAVED, LOADED, ERROR, DELETED);
        service = startService(host);
        control = bind(service);
    }

    /**
     * The save is handed to another started service, so startNext runs it, and the SAVED broadcast
     * must echo the filename.
     */
    private void save(String filename) throws Exception {
        service.onStartCommand(action(host, "SAVE_CACHE").putExtra(FILENAME, filename), 0, 2);
        host.startNext();
        assertEquals(filename, host.await(SAVED).getStringExtra(FILENAME));
    }

    @Test
    public void boundClientChangesAreBroadcastAndSaved() throws Exception {
        // Each change sends one STATUS_CHANGE, in order, carrying the entry's cache path and state
        // name.
        control.setState("http://h/1.mp3", CacheItemState.DOWNLOADED);
        control.setState("http://h/2.mp3", CacheItemState.READY);
        Intent change = host.await(STATUS_CHANGE);
        assertEquals(control.getCachePath("http://h/1.mp3"), change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("READY", host.await(STATUS_CHANGE).getStringExtra(PREFIX + "extra.STATUS"));
        save("a.idx");
        assertTrue(host.app.getFileStreamPath("a.idx").exists());
    }

    @Test
    public void aNewInstanceLoadsTheSavedIndex() throws Exception {
        control.setState("http://h/1.mp3", CacheItemState.DOWNLOADED);
        control.setPinned("http://h/1.mp3", true);
        control.setState("http://h/2.mp3", CacheItemState.READY);
        save("a.idx");
        service.onDestroy();
        // Registering null under "a.idx" means the map is no longer held in memory under that
        // name.
        AudioCacheService.registerMap("a.idx", null);

        AudioCacheService second = startService(host);
        // Passing true here queues a load that the next started service performs.
        second.selectCacheMap("a.idx", true);
        host.startNext();
        assertEquals("a.idx", host.await(LOADED).getStringExtra(FILENAME));
        AudioCacheControl secondControl = bind(second);
        assertTrue(secondControl.getCacheItem("http://h/1.mp3").pinned);
        assertTrue(secondControl.isReady("http://h/1.mp3") && secondControl.isReady("http://h/2.mp3"));

        // A missing index file ends in an ERROR broadcast.
        second.onStartCommand(action(host, "LOAD_CACHE").putExtra(FILENAME, "missing.idx"), 0, 2);
        host.startNext();
        host.await(ERROR);
    }

    @Test
    public void onlyUnsavedChangesAreSavedAndDestroySavesThem() throws Exception {
        AudioCacheService.registerMap("cur.idx", new AudioCacheMap(10, null));
        service.selectCacheMap("cur.idx", false);
        // With ONLY_IF_CHANGED and no changes since selection, no service is started.
        service.onStartCommand(action(host, "SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(host.app).peekNextStartedService());
        control.setState("http://h/1.mp3", CacheItemState.READY);
        service.onDestroy();
        // After a change, onDestroy starts an AudioCacheSaver, and the file appears once that
        // saver finishes.
        assertTrue(host.startNext() instanceof AudioCacheSaver);
        Host.waitFor(() -> host.app.getFileStreamPath("cur.idx").exists());
    }

    /** A device with no network up. */
    @Implements(NetworkChecker.class)
    public static class Offline {
        /**
         * Robolectric swaps this in for NetworkChecker.isNetworkAvailable, so it always reports
         * false.
         */
        @Implementation
        public static boolean isNetworkAvailable() {
            return false;
        }
    }

    /** Offline, as deleting a cached file needs no network. */
    @Test
    @Config(shadows = Offline.class)
    public void deleteRemovesTheFileAndKeepsTheEntryReady() throws Exception {
        String key = "http://h/del.mp3";
        control.setState(key, CacheItemState.DOWNLOADED);
        control.setPinned(key, true);
        File file = new File(control.getCachePath(key));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file is left over from another run, so an existing
        // file is accepted too.
        assertTrue(file.createNewFile() || file.exists());
        service.onStartCommand(action(host, "DELETE").putExtra(PREFIX + "extra.FROM_URI", key), 0, 2);
        assertEquals(key, host.await(DELETED).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());
        // Deleting removes the file and the pin, and leaves the entry in READY state.
        assertFalse(control.getCacheItem(key).pinned);
        assertEquals(CacheItemState.READY, control.getCacheItem(key).state);
    }

    @Test
    public void aFileThatCannotBeDeletedGivesTheErrorText() throws Exception {
        String key = "http://h/stuck.mp3";
        control.setState(key, CacheItemState.DOWNLOADED);
        File stuck = new File(control.getCachePath(key));
        // A directory that is not empty can't be deleted.
        assertTrue(new File(stuck, "child").mkdirs());
        try {
            service.onStartCommand(action(host, "DELETE").putExtra(PREFIX + "extra.FROM_URI", key), 0, 2);
            // The failed delete reports the path in its message and leaves the entry DOWNLOADED.
            assertEquals("Unable to delete file " + stuck.getPath(), host.await(ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItemState.DOWNLOADED, control.getCacheItem(key).state);

            // Past its capacity the map drops the oldest unpinned entry, here the stuck one.
            for (int i = 0; i < AudioCacheService.getDefaultCapacity(); ++i) {
                // The stuck key plus default-capacity new entries is one more than the capacity,
                // so exactly one eviction happens. It picks the stuck entry, and its delete fails
                // again.
                control.setState("http://h/fill" + i, CacheItemState.READY);
            }
            assertFalse(control.hasEntry(key));
            assertEquals("Unable to delete file " + stuck.getPath(), host.await(ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        } finally {
            // The child is removed first, since a directory must be empty before it can be
            // deleted.
            new File(stuck, "child").delete();
            stuck.delete();
        }
    }

    @Test
    public void aMergeLoadAbsorbsTheActiveMapAndDropsTheOldFile() throws Exception {
        // The old map is written straight to old.idx, while cur.idx is the active map holding a
        // different entry.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://h/old.mp3", CacheItemState.DOWNLOADED);
        File oldFile = host.app.getFileStreamPath("old.idx");
        old.writeTo(oldFile);
        AudioCacheService.registerMap("cur.idx", new AudioCacheMap(10, null));
        service.selectCacheMap("cur.idx", false);
        control.setState("http://h/new.mp3", CacheItemState.READY);

        Host.start(AudioCacheLoader.class, new Intent(host.app, AudioCacheLoader.class).putExtra(FILENAME, "old.idx")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        assertEquals("old.idx", host.await(LOADED).getStringExtra(FILENAME));
        assertTrue(control.hasEntry("http://h/old.mp3") && control.hasEntry("http://h/new.mp3"));
        assertTrue(AudioCacheService.getMap("cur.idx").hasEntry("http://h/old.mp3"));
        assertNull(AudioCacheService.getMap("old.idx"));
        // This polls rather than asserting at once, so the test does not assume the file is
        // already gone when LOADED arrives.
        Host.waitFor(() -> !oldFile.exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.idx", false));
    }
}

/*
 * Tests AudioCacheMap's eviction past its capacity, its index file round trip and its merge, using
 * a JUnit temporary folder for the files. Each test builds its own maps. The key and path
 * listener, which may be null, is checked only in the eviction test.
 */
package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dranelix.LaguNoahMP3Offline.CacheItem.CacheItemState;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastCapacityTheLeastRecentlyUsedUnpinnedEntryGoes() throws Exception {
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        List<String> deleted = new ArrayList<>();
        // The capacity is 3, and the listener records each removal as key, path and success flag,
        // so the test can check which entry went and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setPinned("pinned", true);
        map.setState("old", CacheItemState.DOWNLOADED);
        map.setState("mid", CacheItemState.DOWNLOADED);
        // The file is made before "new" is added, so eviction has a real file to remove and
        // reports success as true.
        File oldFile = new File(map.getCachePath("old"));
        oldFile.getParentFile().mkdirs();
        assertTrue(oldFile.createNewFile());
        // This makes four entries against a capacity of three. "pinned" is the oldest but is
        // skipped, so "old" is evicted.
        map.setState("new", CacheItemState.DOWNLOADED);
        assertFalse(map.hasEntry("old"));
        assertFalse(oldFile.exists());
        assertEquals(List.of("old " + oldFile.getPath() + " true"), deleted);

        // A lookup counts as a use, and the pinned entry, though oldest, stays.
        map.isReady("mid");
        // After the lookup the use order is pinned, new, mid. Adding "newest" makes four entries
        // again, so "new" is now the oldest unpinned entry and is dropped.
        map.setState("newest", CacheItemState.READY);
        assertFalse(map.hasEntry("new"));
        assertTrue(map.hasEntry("pinned") && map.hasEntry("mid") && map.hasEntry("newest"));
    }

    @Test
    public void anIndexIsWrittenAndReadBackInOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setProgressAndState("a", 40, CacheItemState.DOWNLOADING);
        // A temp path is recorded so the round trip can check that it survives.
        map.setTempPath("a", map.createTempPath("a"));
        map.setState("b", CacheItemState.READY);
        map.setPinned("b", true);
        File file = folder.newFile();
        map.writeTo(file);
        AudioCacheMap read = AudioCacheMap.readFrom(file, 2, null);
        CacheItem a = read.getCacheItem("a");
        assertEquals(CacheItemState.DOWNLOADING, a.state);
        assertEquals(40, a.progress);
        assertEquals(map.getTempPath("a"), a.tempPath);
        assertTrue(read.isReady("b") && read.getCacheItem("b").pinned);
        // "a" was read first, so it is the one a third entry pushes out.
        read.setState("c", CacheItemState.READY);
        assertFalse(read.hasEntry("a"));

        // An unterminated JSON array must make readFrom throw IOException rather than return a
        // partial map.
        Files.write(file.toPath(), "[{\"key\":1}".getBytes());
        try {
            AudioCacheMap.readFrom(file, 2, null);
            throw new AssertionError("read a broken index");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void mergeAddsOnlyMissingEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("both", CacheItemState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("both", CacheItemState.ERROR);
        other.setState("other", CacheItemState.READY);
        // An entry already present keeps its own state, so "both" stays DOWNLOADED and not ERROR.
        map.mergeFrom(other);
        assertEquals(CacheItemState.DOWNLOADED, map.getCacheItem("both").state);
        assertTrue(map.isReady("other"));
        assertFalse(map.isReady("missing"));
        // A key that is not present still yields an item, with state NONE rather than null.
        assertEquals(CacheItemState.NONE, map.getCacheItem("missing").state);
        // The cache path depends only on the key, not on the map or its capacity.
        assertEquals(map.getCachePath("both"), new AudioCacheMap(1, null).getCachePath("both"));
        // Each call makes a new temp path, even for the same key.
        assertNotEquals(map.createTempPath("both"), map.createTempPath("both"));
    }
}

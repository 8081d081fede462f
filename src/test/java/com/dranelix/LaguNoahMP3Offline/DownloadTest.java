/*
 * Robolectric tests of the download path: an intent to AudioCacheService fetches a URL into the
 * audio cache, records it in a cache index and reports progress as local broadcasts. Each test
 * runs a real HttpServer on a loopback port. The server gives each path its own fixed body, so
 * saved files can be compared byte for byte, and it counts every request. Host records broadcasts
 * and starts whatever service the app starts next. A test therefore calls download(), then
 * startNext() to run the worker, then await() for the broadcast it expects. The cases are a plain
 * download with autoplay, a cache hit, HTTP and type errors, a download into another index file,
 * and a target file that already exists.
 */
package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dranelix.LaguNoahMP3Offline.CacheItem.CacheItemState;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The names are built from the same prefix as in AudioCacheServiceTest, so both tests match
     * the service's own action and extra names.
     */
    static final String PREFIX = AudioCacheServiceTest.PREFIX;
    static final String DOWNLOADING = PREFIX + "AudioCache.broadcast.DOWNLOADING";
    static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    static final String ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String FROM_URI = PREFIX + "extra.FROM_URI";

    /**
     * The server's handler thread increments the count and the test thread reads it, hence an
     * atomic counter.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Host host;
    private AudioCacheService service;
    private AudioCacheControl control;

    /** A local server: *.mp3 is audio, /page is HTML, anything else is 404 (typed as audio if named so). */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            // The type depends on contains(".mp3") but the status on endsWith(".mp3"). So
            // "/missing.mp3x" is typed audio/mpeg yet answered 404, testing the HTTP-error path by
            // itself. "/page" is answered 200 but typed text/html, testing the refused-type path.
            exchange.getResponseHeaders().set("Content-Type", path.contains(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The body length is declared as a fixed content length, and the headers must go out
            // before the body is written.
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.equals("/page") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The host listens for all four outcomes; the error action comes from
        // AudioCacheServiceTest.
        host = new Host(DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, AudioCacheServiceTest.ERROR);
        service = AudioCacheServiceTest.startService(host);
        control = AudioCacheServiceTest.bind(service);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    static byte[] body(String path) {
        // The size depends on the path, so bodies for different paths differ in length as well as
        // content: "/a.mp3" gives 20006 bytes. Each byte keeps the low 8 bits of i*31 plus the
        // path's hash.
        byte[] body = new byte[20000 + path.length()];
        for (int i = 0; i < body.length; ++i) {
            body[i] = (byte)(i * 31 + path.hashCode());
        }
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = AudioCacheServiceTest.action(host, "DOWNLOAD").putExtra(FROM_URI, uri);
        if (autoplay != null) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        }
        // Called directly on the test thread, so the foreground notification can be checked before
        // any worker has run.
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            download(url(path), autoplay);
            // The service enters the foreground as soon as the command arrives, before startNext
            // runs the download.
            assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            host.startNext();
            assertEquals(url(path), host.await(DOWNLOADING).getStringExtra(FROM_URI));
            assertEquals(url(path), host.await(DOWNLOADED).getStringExtra(FROM_URI));
            // The cached file must equal the server's whole body for that path, so a truncated or
            // partial write fails.
            assertArrayEquals(body(path), Files.readAllBytes(new File(control.getCachePath(url(path))).toPath()));
            assertEquals(CacheItemState.DOWNLOADED, control.getCacheItem(url(path)).state);
            assertTrue(control.getCacheItem(url(path)).pinned);
        }
        // Each of the two downloads fires the autoplay intent once.
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void aTrackWhoseFileIsCachedIsNotFetchedAgain() throws Exception {
        download(url("/a.mp3"), null);
        host.startNext();
        host.await(DOWNLOADED);
        // The second request for the same URL must be answered from the index, not downloaded
        // again.
        download(url("/a.mp3"), null);
        assertEquals(url("/a.mp3"), host.await(ALREADY_IN_CACHE).getStringExtra(FROM_URI));
        // A cache hit leaves the foreground, starts no worker service, and the server saw only the
        // first download.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(1, requests.get());
    }

    @Test
    public void httpErrorsAndRefusedTypesEndInError() throws Exception {
        for (String path : new String[] {"/missing.mp3x", "/page"}) {
            download(url(path), null);
            host.startNext();
            host.await(AudioCacheServiceTest.ERROR);
            assertEquals(CacheItemState.ERROR, control.getCacheItem(url(path)).state);
            // A failed download leaves neither the target file nor any other file in the cache
            // directory.
            assertFalse(new File(control.getCachePath(url(path))).exists());
            assertEquals(0, new File(control.getCacheDirectory()).list().length);
        }
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedThere() throws Exception {
        File other = host.app.getFileStreamPath("other.idx");
        // An empty index is written first, so the downloader has an index file to add the entry
        // to.
        new AudioCacheMap(10, null).writeTo(other);
        AudioCacheService.registerMap("other.idx", null);
        // FileDownloader is started directly with an explicit target path and index name, without
        // going through AudioCacheService.
        Host.start(FileDownloader.class, new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, url("/a.mp3"))
                .putExtra(PREFIX + "extra.TO_PATH", control.getCachePath(url("/a.mp3")))
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.idx"));
        // After fetching, the downloader starts AudioCacheUpdater, and startNext runs it.
        assertTrue(host.startNext() instanceof AudioCacheUpdater);
        assertEquals(url("/a.mp3"), host.await(DOWNLOADED).getStringExtra(FROM_URI));
        // The entry is read back from the other file: it is ready and pinned there, while the
        // service's own index has no entry for the URL.
        AudioCacheMap saved = AudioCacheMap.readFrom(other, 10, null);
        assertTrue(saved.isReady(url("/a.mp3")) && saved.getCacheItem(url("/a.mp3")).pinned);
        assertFalse(control.hasEntry(url("/a.mp3")));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        File target = new File(control.getCachePath(url("/a.mp3")));
        target.getParentFile().mkdirs();
        // A one-byte file sits at the target path before the download is asked for.
        Files.write(target.toPath(), new byte[] {1});
        download(url("/a.mp3"), null);
        host.startNext();
        host.await(DOWNLOADED);
        // The server got no request and the byte is unchanged, yet DOWNLOADED was still broadcast.
        assertEquals(0, requests.get());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(target.toPath()));
    }
}

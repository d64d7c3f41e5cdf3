/*
 * Drives the three lookup tasks with a Recorder callback: ShoutcastInfoTask on a URL,
 * AssetInfoTask on an AssetFileDescriptor and FileInfoTask on a path or URL. Each test then waits
 * by polling the main looper. Stream tests serve a page from a loopback HttpServer on a free port,
 * while tag tests register metadata with ShadowMediaMetadataRetriever keyed by data source.
 * tearDown stops the server and resets DataSource, so no test sees another's server or descriptor
 * mapping.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * Holds the last started server for tearDown; it is set to null once stopped by hand so
     * tearDown skips it.
     */
    private HttpServer server;

    /** Records what a lookup reports, as the screens' anonymous callbacks do. */
    static class Recorder implements BaseMetadataTask.BaseMetadataTaskCallback {
        /**
         * When false, onError falls through to the interface's default; the final failure test
         * shows that this reaches onResult with a null result.
         */
        final boolean overridesOnError;
        boolean done;
        ItemResult result;
        Exception error;

        Recorder(boolean overridesOnError) {
            this.overridesOnError = overridesOnError;
        }

        @Override
        public void onResult(BaseMetadataTask task, ItemResult result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(BaseMetadataTask task, Exception error) {
            if (!overridesOnError) {
                BaseMetadataTask.BaseMetadataTaskCallback.super.onError(task, error);
                return;
            }
            this.error = error;
            done = true;
        }

        /**
         * Idles the main looper so the callback can run, and sleeps 10 ms between rounds, giving
         * up after 1000 rounds (about ten seconds) with a failed assertion.
         */
        Recorder await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) {
                    Thread.sleep(10);
                }
            }
            assertTrue("lookup did not finish", done);
            return this;
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform set in assetLookupReturnsItsTags, so later tests map
        // descriptors the default way.
        DataSource.reset();
    }

    /** Starts a loopback server whose /7.html answers with the given status and body. */
    static HttpServer serveStatusPage(final int code, final String body) throws Exception {
        return serveStatusPage(code, body, new AtomicInteger());
    }

    /** The same, counting the requests in asked. */
    static HttpServer serveStatusPage(final int code, final String body, final AtomicInteger asked) throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back in serve.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /7.html counts and gets the same body; any other path gets the
        // server's own 404.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length is the UTF-8 byte count, and the body is sent for error codes too.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private String serve(int code, String body) throws Exception {
        server = serveStatusPage(code, body);
        // Base URL with no path, so the task under test chooses the path it asks for.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Recorder lookUpStream(String url, boolean overridesOnError) throws Exception {
        Recorder recorder = new Recorder(overridesOnError);
        new ShoutcastInfoTask(recorder).execute(new String[]{url});
        return recorder.await();
    }

    @Test
    public void streamLookupReturnsTheServedListenersBitrateAndTitle() throws Exception {
        // Comma-separated fields map to 17 current, status 1, 42 peak, 500 max, 23 unique and
        // bitrate 128; the remaining text, including its own comma, is the title, with &amp;
        // expected decoded to &.
        String url = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "17,1,42,500,23,128,Artist - Song, Live &amp; Loud</body></html>");

        // The trailing slash checks that a base URL ending in "/" still reaches the page.
        ItemResult result = lookUpStream(url + "/", true).result;

        assertNotNull(result);
        assertEquals(17, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(42, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(23, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live & Loud", result.getTitle());
    }

    @Test
    public void badOrUnreadableStreamAnswersReachOnError() throws Exception {
        // Three failures are checked in turn: an HTTP 404, a 200 page without the data line, and a
        // port with nothing listening.
        String url = serve(404, "<html><body><h1>404 Not Found</h1></body></html>");
        Recorder notFound = lookUpStream(url, true);
        assertNotNull(notFound.error);
        assertNull(notFound.result);
        server.stop(0);

        url = serve(200, "<html><body><h1>Invalid resource</h1>Try again, later</body></html>");
        assertNotNull(lookUpStream(url, true).error);
        server.stop(0);

        int closedPort;
        // Binding and then closing a socket yields a local port that is very likely unused for the
        // next request.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        server = null;
        assertNotNull(lookUpStream("http://127.0.0.1:" + closedPort, true).error);

        // A screen that keeps the default onError is told a null result.
        Recorder plain = lookUpStream("http://127.0.0.1:" + closedPort, false);
        assertTrue(plain.done);
        assertNull(plain.error);
        assertNull(plain.result);
    }

    @Test
    public void assetLookupReturnsItsTags() throws Exception {
        // The 64 zero bytes only give the descriptor a real file; the tags come from the shadow
        // retriever.
        File file = File.createTempFile("song", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        final boolean[] closed = {false};
        // The descriptor's own close() would reach java.io.FileDescriptor, which Robolectric
        // cannot open on Java 17 here; the test only notes that the task closes it.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 16, 48) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The transform maps pfd's descriptor at offset 16 to "titanic.mp3@16", the key tagged
        // below, so the tags are found only if the task passes the asset's descriptor with its
        // start offset.
        DataSource.setFileDescriptorTransform(
                (fd, offset) -> (fd == pfd.getFileDescriptor() ? "titanic.mp3@" : "other@") + offset);
        DataSource source = DataSource.toDataSource("titanic.mp3@16");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "My Heart Will Go On");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Celine Dion");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Titanic");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1997");

        Recorder recorder = new Recorder(true);
        new AssetInfoTask(recorder).execute(new AssetFileDescriptor[]{afd});
        ItemResult result = recorder.await().result;

        assertEquals("My Heart Will Go On", result.getTitle());
        assertEquals("Celine Dion", result.getArtist());
        assertEquals("Titanic", result.getAlbum());
        assertEquals("1997", result.getYear());
        // The overridden close shows the task closes the asset descriptor after reading it.
        assertTrue(closed[0]);
        file.delete();
    }

    @Test
    public void fileLookupReturnsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/theme.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Southampton");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/theme.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1997");

        Recorder recorder = new Recorder(true);
        new FileInfoTask(recorder).execute(new String[]{"/sdcard/Music/theme.mp3"});
        ItemResult result = recorder.await().result;

        assertEquals("Southampton", result.getTitle());
        // Keys with no metadata come back as empty strings, not null.
        assertEquals("", result.getArtist());
        assertEquals("", result.getAlbum());
        assertEquals("1997", result.getYear());
    }

    @Test
    public void filesWithoutTagsGiveTheSharedEmptyResult() throws Exception {
        Recorder local = new Recorder(true);
        new FileInfoTask(local).execute(new String[]{"/sdcard/Music/untagged.mp3"});
        // A local path with no registered tags and an http URL to a port with no server both give
        // the very same ItemResult.empty() instance.
        assertSame(ItemResult.empty(), local.await().result);

        Recorder remote = new Recorder(true);
        new FileInfoTask(remote).execute(new String[]{"http://127.0.0.1:1/untagged.mp3"});
        assertSame(ItemResult.empty(), remote.await().result);
        assertEquals("", ItemResult.empty().getTitle());
    }
}

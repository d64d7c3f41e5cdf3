/*
 * Builds playlists from generated track arrays and checks how Playlist moves through its order
 * under repeat and shuffle, how isSameAs, matches and hasSameOrder differ, how PlaylistLoader
 * writes a list to the app's files directory and reads it back, and how PlaylistBuilder expands
 * .m3u entries fetched from a local HTTP server. Robolectric supplies the application Context that
 * the builders and loaders use.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The list rules the service and the playlist managers rest on: moving through the play order,
 * list identity, the loader's file round trip and the builder's .m3u expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application, whose files directory holds the JSON files that the loader
     * tests write and read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a builder of tracks entries with path and owner set; for tracks = 3 the files are
     * track0.mp3 to track2.mp3, titled Track 0 to Track 2, all of type asset, and the same text
     * array fills both text arguments.
     */
    private static Playlist.PlaylistBuilder builder(String path, String owner, int tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = path;
        builder.ownerClassName = owner;
        String[] files = new String[tracks];
        String[] texts = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".mp3";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        return builder.addTracks(files, texts, texts, types);
    }

    @Test
    public void advanceAndPreviousHonourRepeatAndShuffle() {
        // Three tracks give valid indexes 0 to 2, so index 2 is the last track.
        Playlist playlist = builder("Audio370251/p", "Audio370251", 3).build();

        // Repeat off: from no track to the first, and past the last to none; back stops at the first.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        // Index 2 is the last of three tracks, so advancing without repeat leaves the list with no
        // current track, shown as -1.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        // Repeat all wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffle on a long list: the current track leads, each track comes once per cycle,
        // previous retraces the order, and the order is not the list's.
        Playlist big = builder("Audio370251/p", "Audio370251", 20).build();
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        big.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The index is set before shuffle() so that the shuffled order starts from track 7.
        big.setCurrentIndex(7);
        big.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        boolean sequential = true;
        // last holds the previous index, so each step can be checked against (last + 1) % 20; for
        // example, 7 would have to be followed by 8 and 19 by 0.
        int last = 7;
        for (int i = 0; i < 20; i++) {
            seen.add(big.getCurrentIndex());
            big.advance(Playlist.AdvanceReason.MANUAL);
            // This stays true only if all 20 steps follow list order, which a real shuffle of 20
            // tracks almost never does.
            sequential &= big.getCurrentIndex() == (last + 1) % 20;
            last = big.getCurrentIndex();
        }
        // Twenty advances under repeat all cover the whole cycle once, so all 20 indexes are seen
        // and the walk ends back on 7.
        assertEquals(20, seen.size());
        assertEquals(7, big.getCurrentIndex());
        assertFalse(sequential);
        // Stepping forward, back and forward again checks that previous follows the shuffled order
        // back to 7, not the list order.
        big.advance(Playlist.AdvanceReason.MANUAL);
        int second = big.getCurrentIndex();
        big.previous();
        assertEquals(7, big.getCurrentIndex());
        big.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(second, big.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesOwnerAndPath() {
        Playlist a = builder("Audio370251/p", "Audio370251", 2).build();
        Playlist b = builder("Audio370251/p", "Audio370251", 3).build();

        // isSameAs ignores the track count (2 against 3), but matches tells the two lists apart.
        assertTrue(a.isSameAs(b));
        assertFalse(a.matches(b));
        assertTrue(a.matches(a));
        assertFalse(a.isSameAs(null));
        assertFalse(a.isSameAs(builder("Audio370251/q", "Audio370251", 2).build()));
        assertFalse(a.isSameAs(builder("Audio370251/p", "Audio370252", 2).build()));
        // A manager's expansion builder knows the id and title only.
        Playlist expanded = new Playlist.PlaylistBuilder("Audio370251", "Songs").build();
        assertTrue(expanded.isSameAs(a));
        assertTrue(a.hasSameOrder(builder("Audio370251/p", "Audio370251", 2).build()));
        // Two tracks have only two possible orders, so a shuffle can keep the list order; the loop
        // shuffles until the order differs.
        Playlist shuffled;
        do {
            shuffled = builder("Audio370251/p", "Audio370251", 2).build();
            shuffled.shuffle();
        } while (a.hasSameOrder(shuffled));
        // The check is made from the shuffled side so the comparison is tested in both directions.
        assertFalse(shuffled.hasSameOrder(a));
    }

    @Test
    public void loaderSavesAndLoadsTheListWithItsTimestamp() throws IOException {
        Playlist.PlaylistBuilder builder = builder("Audio370251/p", "Audio370251", 3);
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        playlist.folder = "audio";
        // Taken before save, this value gives the lower bound for the timestamp the writer
        // records.
        long before = System.currentTimeMillis();

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.save(context, "Audio370251_playlist.json");
        // A fresh loader, so every value read back comes from the file and none from the writer.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "Audio370251_playlist.json");
        Playlist read = reader.toPlaylist(context);

        assertTrue(writer.timestamp >= before && writer.timestamp <= System.currentTimeMillis());
        assertEquals(writer.timestamp, reader.timestamp);
        assertFalse(reader.isFailed());
        assertTrue(read.isSameAs(playlist));
        assertTrue(read.hasSameOrder(playlist));
        // The id of the rebuilt list is the owner class name, not the path.
        assertEquals("Audio370251", read.id);
        assertEquals("audio", read.folder);
        assertEquals(3, read.size());
        // The title comes from the texts array, so index 2 reads Track 2.
        assertEquals("Track 2", read.getItem(2).title);
        assertTrue(read.getItem(2).isAsset());
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledReads() throws IOException {
        try {
            // A missing file surfaces as a FileNotFoundException and is not reported through
            // isFailed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
        // The JSON is cut off after its first key, so it cannot be parsed; load records a failed
        // state and does not throw.
        out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.isFailed());

        // A manager's CANCEL sets the state before the read starts.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Set to CANCELLED before load, so the loader reports cancelled rather than failed, even
        // though this file would fail to parse.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(context, "broken.json");
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isFailed());
    }

    @Test
    public void addTracksExpandsAnM3uListFetchedOverHttp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/", exchange -> {
            // The list has an #EXTM3U header, an #EXTINF line with 120 seconds and a title, an
            // absolute URL, a blank line and a relative path.
            byte[] body = ("#EXTM3U\n#EXTINF:120,First song\nhttp://example.org/one.mp3\n\n"
                    + "songs/two.mp3\n").getBytes(StandardCharsets.UTF_8);
            // Only paths ending in /radio.m3u get 200 and the body; every other path gets 404, and
            // -1 tells the server there is no body.
            int status = exchange.getRequestURI().getPath().endsWith("/radio.m3u") ? 200 : 404;
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("Audio370251", "Songs");
            // A builder made from an id and title reports pending before any tracks are added.
            assertTrue(expander.isPending());
            // Two entries become three items: the intro asset, then the two entries of radio.m3u
            // in place of the list itself.
            Playlist playlist = expander.addTracks(new String[] {"intro.mp3", base + "radio.m3u"},
                    new String[] {"Intro", "Radio"}, new String[] {"", "Live"},
                    new String[] {"asset", "url"}).build();

            assertEquals(3, playlist.size());
            assertEquals("Audio370251", playlist.id);
            assertTrue(playlist.getItem(0).isAsset());
            // The absolute URL is kept unchanged and takes its title from the #EXTINF line.
            assertEquals("http://example.org/one.mp3", playlist.getUri(1));
            assertEquals("First song", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isDownloadable());
            // The relative path is resolved against the directory of the list URL, and with no
            // #EXTINF line the item takes the list entry's title, Radio.
            assertEquals(base + "songs/two.mp3", playlist.getUri(2));
            assertEquals("Radio", playlist.getItem(2).title);

            // A list that cannot be fetched fails the build; a cancelled builder builds nothing.
            assertNull(new Playlist.PlaylistBuilder("Audio370251", "Songs").addTracks(
                    new String[] {base + "gone.m3u"}, new String[] {"Gone"}, new String[] {""},
                    new String[] {"url"}).build());
            // Cancelling before addTracks makes build return null even though radio.m3u could be
            // fetched.
            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Audio370251", "Songs");
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {base + "radio.m3u"}, new String[] {"Radio"},
                    new String[] {""}, new String[] {"url"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }
}

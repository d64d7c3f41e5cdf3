/*
 * Drives AudioCacheService, its downloader and its index workers against an in-process HTTP server
 * on loopback that serves bodies of fixed sizes and content types. Started services do not run by
 * themselves under Robolectric. runUntil therefore idles the main looper, takes each intent the
 * app started and passes it to deliver, which starts it on one ServiceController per known worker
 * class and records any other intents. The recorder receiver logs every local broadcast from the
 * cache and the downloader, and on each PROGRESS it snapshots the download notification. drained
 * compares the last stopSelf id with the last start id, so a test can wait until a worker has
 * handled everything it was given. The slow endpoint holds its body halfway until the release
 * latch is counted down, which lets tests act in the middle of a transfer.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService the way the screens do (intents and binder calls) against a local HTTP
 * server. Every service the app starts is handed to its service, one instance per class, as the
 * system does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name the tests build.
     */
    private static final String P = "com.PelnoNia.RINGTONETITANICORIGINALMP3";
    /**
     * 2 MiB + 200 KiB = 2,301,952 bytes; the download test expects exactly one progress snapshot,
     * with a byte count of at least 2 MiB and below this total.
     */
    private static final int BIG = 2 * 1024 * 1024 + 200 * 1024;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on a server executor thread and read on the test thread.
     */
    private volatile String acceptHeader;
    /**
     * Holds the slow endpoint halfway through its body; counting down once frees every waiting
     * handler.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One controller per worker class name, created on first delivery and reused after that, so
     * each class keeps a single instance across many starts.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id of the last intent delivered to each class; drained compares it with the id the
     * worker last passed to stopSelf.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Started intents for classes deliver does not run, such as the autoplay PendingIntent's
     * target.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> progressShown = new ArrayList<>();
    private final List<Integer> progressBytes = new ArrayList<>();
    /**
     * A single counter shared by all classes, so start ids keep rising across every delivery.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // The notification is read at the moment each PROGRESS arrives and recorded as "title:
            // text of max", for example "Downloading: song.mp3 of 2301952", together with its
            // progress value.
            if ((P + ".FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                progressShown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                progressBytes.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage starts mounted; downloads and deletes start no work when it is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, on the loopback address only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a slow handler block one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            // Records the Accept header the downloader sends, to check the media type it asks for.
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            send(ex, 200, "audio/mpeg", BIG, false);
        });
        server.createContext("/small.mp3", ex -> send(ex, 200, "audio/mpeg", 1000, false));
        server.createContext("/slow.mp3", ex -> send(ex, 200, "audio/mpeg", 5 * 1024 * 1024, true));
        server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=utf-8", 100, false));
        server.createContext("/gone.mp3", ex -> send(ex, 404, "text/plain", 10, false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test calls the service's methods directly through the reference held by the binder
        // that onBind returns.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        IntentFilter filter = new IntentFilter();
        // Registers every cache and downloader action the tests count.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"})
            filter.addAction(P + ".AudioCache.broadcast." + action);
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"})
            filter.addAction(P + ".FileDownloader.broadcast." + action);
        // An intent filter matches only if it contains every category of the intent, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Sends a body of size bytes; a slow one stops after 2.5 MiB until the test releases it. */
    private void send(com.sun.net.httpserver.HttpExchange ex, int status, String type, int size, boolean slow)
            throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is declared up front, so the client knows the full size before any bytes
        // arrive.
        ex.sendResponseHeaders(status, size);
        try (OutputStream out = ex.getResponseBody()) {
            // Writes the first half and flushes it so the client sees it; for slow it then waits,
            // for example 2.5 MiB of 5 MiB, for at most 20 s.
            byte[] chunk = new byte[size / 2];
            out.write(chunk);
            out.flush();
            if (slow)
                release.await(20, TimeUnit.SECONDS);
            out.write(new byte[size - chunk.length]);
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the response as an I/O failure.
            throw new java.io.IOException(e);
        }
    }

    @After
    public void tearDown() {
        // The latch is released first so that no handler is still blocked when the server stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
        controller.destroy();
        server.stop(0);
    }

    /** Hands the started services on and runs the main looper until done holds. */
    private void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Allows 20 s of real time, since downloads run on background threads and the server's
        // threads.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        boolean finished = false;
        while (true) {
            // One more round after done, for what the last step sent.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Delivers every queued start, including starts queued by workers that ran in this
            // round.
            while ((started = shadowOf(app).getNextStartedService()) != null)
                deliver(started);
            // Returns one round after done first holds, so whatever the final step posted or
            // started is also handled.
            if (finished)
                return;
            finished = done.getAsBoolean();
            // Fails only when done is still false and the deadline has passed.
            assertTrue("timed out waiting for " + what, finished || System.nanoTime() < deadline);
            // A short sleep gives the server and the download threads time to make progress
            // between rounds.
            Thread.sleep(2);
        }
    }

    private void deliver(Intent intent) {
        // An intent without a component gets an empty name, matches no worker class and is
        // recorded as another start.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        Class<? extends Service> type = null;
        for (Class<? extends Service> c : List.of(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class))
            if (c.getName().equals(name))
                type = c;
        if (type == null) {
            otherStarts.add(intent);
            return;
        }
        // Only one controller is created per class; later intents go to the same instance, as the
        // system would do.
        ServiceController<? extends Service> c = running.get(name);
        if (c == null)
            running.put(name, c = Robolectric.buildService(type).create());
        lastStartId.put(name, ++startId);
        // Each intent gets a new, rising start id.
        c.withIntent(intent).startCommand(0, startId);
    }

    /** True once the IntentService has worked through every intent handed to it. */
    private boolean drained(Class<? extends Service> type) {
        ServiceController<? extends Service> c = running.get(type.getName());
        // The worker is done once its last stopSelf id equals the id of the last intent delivered;
        // false when the class has never been started.
        return c != null && shadowOf(c.get()).getStopSelfId() == lastStartId.get(type.getName());
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : broadcasts)
            if (action.equals(i.getAction()))
                n++;
        return n;
    }

    /** SAVED broadcasts for the index file name, once its saver is idle again. */
    private int saved(String name) {
        int n = 0;
        for (Intent i : broadcasts)
            if ((P + ".AudioCache.broadcast.SAVED").equals(i.getAction()) && name.equals(i.getStringExtra(P + ".extra.FILENAME")))
                n++;
        // Returns -1 while the saver is still busy, so a wait for an exact count cannot stop on a
        // save that is still running.
        return drained(AudioCacheSaver.class) ? n : -1;
    }

    /**
     * Returns the most recent matching broadcast, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts)
            if (action.equals(i.getAction()))
                found = i;
        return found;
    }

    /**
     * The STATUS_CHANGE values for one URL, in the order they were sent.
     */
    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent i : broadcasts)
            if ((P + ".AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction()) && url.equals(i.getStringExtra(P + ".extra.FILE")))
                list.add(i.getStringExtra(P + ".extra.STATUS"));
        return list;
    }

    private boolean downloadNotificationGone() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification) == null;
    }

    private void downloadFully(String url) throws InterruptedException {
        assertTrue(service.startDownload(url));
        // Waits first for the cache to report the file, then for the downloader to stop, so a
        // later start never overlaps this one.
        runUntil("download of " + url, () -> service.isCached(url));
        runUntil("download done", () -> drained(FileDownloader.class));
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCache() throws Exception {
        String url = base + "/song.mp3";
        // A DOWNLOAD intent started with id 1, carrying only the source URL.
        controller.withIntent(new Intent(P + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", url)).startCommand(0, 1);

        runUntil("DOWNLOADED", () -> count(P + ".AudioCache.broadcast.DOWNLOADED") == 1);

        // The cached file is named after the last segment of the URL path and holds the whole
        // body.
        File file = new File(service.getFilePath(url));
        assertEquals(BIG, file.length());
        assertEquals("song.mp3", file.getName());
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The status goes through QUEUED, then DOWNLOADING, then DOWNLOADED, and both broadcasts
        // carry the final path.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(file.getPath(), last(P + ".AudioCache.broadcast.DOWNLOADING").getStringExtra(P + ".extra.TO_PATH"));
        assertEquals(file.getPath(), last(P + ".AudioCache.broadcast.DOWNLOADED").getStringExtra(P + ".extra.TO_PATH"));
        assertEquals(List.of("Downloading: song.mp3 of " + BIG), progressShown);
        assertTrue(progressBytes.get(0) >= 2 * 1024 * 1024 && progressBytes.get(0) < BIG);
        // When the download ends, the service leaves the foreground and removes the notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(downloadNotificationGone());
    }

    @Test
    public void downloadAndPlayThroughTheBinderSendsTheAutoplayIntent() throws Exception {
        String url = base + "/small.mp3";
        // The autoplay target is this test class, not a worker, so deliver records its start in
        // otherStarts instead of running it.
        Intent play = new Intent(app, AudioCacheServiceTest.class).setAction("play");
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.download(url, false, true, autoplay));
        runUntil("autoplay", () -> !otherStarts.isEmpty());

        // filterEquals compares action and component, so the recorded start is the intent wrapped
        // in the PendingIntent.
        assertTrue(play.filterEquals(otherStarts.get(0)));
        assertTrue(new File(service.getFilePath(url)).exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void anAlreadyCachedUrlIsReportedAndNotFetchedAgain() throws Exception {
        String url = base + "/small.mp3";
        downloadFully(url);
        int downloads = count(P + ".AudioCache.broadcast.DOWNLOADING");

        // A second start for a cached URL is still accepted, but it only reports the existing
        // path.
        assertTrue(service.startDownload(url));
        runUntil("ALREADY_IN_CACHE", () -> count(P + ".AudioCache.broadcast.ALREADY_IN_CACHE") == 1);

        assertEquals(service.getFilePath(url), last(P + ".AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + ".extra.TO_PATH"));
        // The URL goes back to READY and no new DOWNLOADING broadcast is sent.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertEquals(downloads, count(P + ".AudioCache.broadcast.DOWNLOADING"));
        assertTrue(downloadNotificationGone());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws Exception {
        // Each case pairs a path with text its error message must contain: the 404 status or the
        // wrong content type.
        String[][] cases = {{"/gone.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            assertTrue(service.startDownload(url));
            runUntil("error for " + url, () -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            runUntil("download done", () -> drained(FileDownloader.class));

            // Broadcasts build up across cases, and last() picks the error from the current one.
            String message = last(P + ".AudioCache.broadcast.ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]) && message.contains(url));
            assertFalse(service.isCached(url));
            // A failed download leaves no file and no cache entry.
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(downloadNotificationGone());
        }
    }

    @Test
    public void cancelDownloadStopsTheRunningTransfer() throws Exception {
        String url = base + "/slow.mp3";
        assertTrue(service.startDownload(url));
        // The first progress means the first half has arrived and the server is now holding the
        // rest.
        runUntil("first progress", () -> count(P + ".FileDownloader.broadcast.PROGRESS") == 1);
        String path = service.getFilePath(url);

        service.cancelDownload(url);
        // Waits until the cancel intent has been delivered, and only then releases the body, so
        // the cancel is already in place when the transfer resumes.
        runUntil("cancel handed on", () -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        runUntil("downloader done", () -> drained(FileDownloader.class));

        assertEquals(1, count(P + ".FileDownloader.broadcast.CANCELLED"));
        assertEquals(0, count(P + ".FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        // The partial file is removed, and the transfer ends as CANCELLED rather than ERROR.
        assertFalse(new File(path).exists());
        assertTrue(downloadNotificationGone());
    }

    @Test
    public void deleteIntentAndDeleteCacheRemoveTheCachedFile() throws Exception {
        String first = base + "/small.mp3";
        String second = base + "/song.mp3";
        downloadFully(first);
        downloadFully(second);
        File firstFile = new File(service.getFilePath(first));
        File secondFile = new File(service.getFilePath(second));

        // One delete goes through an intent (start id 2) and one through the binder; each produces
        // its own DELETED broadcast.
        controller.withIntent(new Intent(P + ".AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", first)).startCommand(0, 2);
        assertTrue(service.deleteCache(second));
        runUntil("DELETED", () -> count(P + ".AudioCache.broadcast.DELETED") == 2);

        for (String url : List.of(first, second)) {
            assertFalse(service.isCached(url));
            // After a delete the URL is still tracked, but back in the READY state.
            assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        }
        assertFalse(firstFile.exists());
        assertFalse(secondFile.exists());
        // The last DELETED broadcast names the second file.
        assertEquals(secondFile.getPath(), last(P + ".AudioCache.broadcast.DELETED").getStringExtra(P + ".extra.TO_PATH"));
    }

    @Test
    public void aDeleteFinishingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = base + "/small.mp3";
        downloadFully(url);
        File file = new File(service.getFilePath(url));

        // The delete is only queued when the service is destroyed; the looper has not run yet.
        assertTrue(service.deleteCache(url));
        controller.destroy();
        runUntil("DELETED", () -> count(P + ".AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheSourceUrl() throws Exception {
        // When TO_PATH is a directory, the downloader puts the file inside it, named after the
        // URL.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + ".extra.FROM_URI", base + "/small.mp3")
                .putExtra(P + ".extra.TO_PATH", app.getCacheDir().getPath()));
        runUntil("download done", () -> drained(FileDownloader.class));
        assertEquals(1000, new File(app.getCacheDir(), "small.mp3").length());
    }

    @Test
    public void theIndexIsSavedAndLoadedBack() throws Exception {
        String url = base + "/small.mp3";
        // setCurrent names the index file the service keeps its entries in.
        service.setCurrent("saved_cache.dat");
        downloadFully(url);
        // The end of the last download saves by itself.
        runUntil("first save", () -> saved("saved_cache.dat") == 1);
        String path = service.getFilePath(url);
        service.setStatus(url, CacheItem.CacheState.PAUSED);

        // The PAUSED status is then saved explicitly with a SAVE_CACHE intent.
        controller.withIntent(new Intent(P + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)).startCommand(0, 2);
        runUntil("SAVED", () -> saved("saved_cache.dat") == 2);

        // A new process: no map in memory, a new service.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        // Choosing the index file with no map in memory starts a load, which broadcasts LOADED.
        service.setCurrent("saved_cache.dat");
        runUntil("LOADED", () -> count(P + ".AudioCache.broadcast.LOADED") == 1);

        assertTrue(service.isCached(url));
        // The reloaded entry keeps the PAUSED status and the same file path.
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(url).state);
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void preloadMergesAnOlderIndexFileAndDeletesIt() throws Exception {
        String url = base + "/small.mp3";
        // Starts with no map in memory for the old index name.
        AudioCacheService.putCacheMap("old_cache.dat", null);
        service.setCurrent("old_cache.dat");
        downloadFully(url);
        runUntil("first save", () -> saved("old_cache.dat") == 1);
        service.setCurrent("new_cache.dat");
        // Switching to a new index saves the old one a second time, and the new index does not
        // track the URL.
        runUntil("old file saved", () -> saved("old_cache.dat") == 2);
        assertFalse(service.isTracked(url));
        service.setDownloaded("other", true);

        // preload reads the old file into the current index, keeps entries already there, such as
        // "other", and deletes the file.
        service.preload("old_cache.dat");
        runUntil("LOADED", () -> count(P + ".AudioCache.broadcast.LOADED") == 1);
        runUntil("old file deleted", () -> !app.getFileStreamPath("old_cache.dat").exists());

        assertTrue(service.isCached(url));
        assertTrue(service.isCached("other"));
        // The old name has no map in memory afterwards.
        assertNull(AudioCacheService.getCacheMap("old_cache.dat"));
        service.preload("old_cache.dat");
        // Once the old file is gone, a second preload starts no work.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherIndexFileIsRecordedThroughTheUpdater() throws Exception {
        String url = base + "/slow.mp3";
        Intent play = new Intent(app, AudioCacheServiceTest.class).setAction("play");
        AudioCacheService.putCacheMap("first_cache.dat", null);
        service.setCurrent("first_cache.dat");
        // The download starts while first_cache.dat is current, with an autoplay intent attached.
        assertTrue(service.download(url, false, true, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)));
        runUntil("first progress", () -> count(P + ".FileDownloader.broadcast.PROGRESS") == 1);

        // The index is switched while the transfer is held halfway, so it finishes under
        // second_cache.dat.
        service.setCurrent("second_cache.dat");
        release.countDown();
        runUntil("DOWNLOADED", () -> count(P + ".AudioCache.broadcast.DOWNLOADED") == 1);

        assertTrue(play.filterEquals(otherStarts.get(0)));
        // The finished download is not added to the index that is current now.
        assertFalse(service.isTracked(url));
        assertTrue(downloadNotificationGone());
        // The first file, read back from disk, holds the finished download.
        runUntil("updater done", () -> drained(AudioCacheUpdater.class) && drained(AudioCacheSaver.class));
        AudioCacheService.putCacheMap("first_cache.dat", null);
        service.setCurrent("first_cache.dat");
        runUntil("LOADED", () -> count(P + ".AudioCache.broadcast.LOADED") == 1);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadStartsNoJobWhenStorageIsUnusableOrTheUrlIsPending() throws Exception {
        // With storage removed, both calls return false, start nothing and post no notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.startDownload(base + "/small.mp3"));
        assertFalse(service.deleteCache(base + "/small.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(downloadNotificationGone());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = base + "/slow.mp3";
        assertTrue(service.startDownload(url));
        // A second start for a URL that is still pending is accepted, yet the test expects only
        // one DOWNLOADING broadcast for it.
        assertTrue(service.startDownload(url));
        runUntil("first progress", () -> count(P + ".FileDownloader.broadcast.PROGRESS") == 1);
        release.countDown();
        runUntil("DOWNLOADED", () -> count(P + ".AudioCache.broadcast.DOWNLOADED") == 1);
        runUntil("downloader done", () -> drained(FileDownloader.class));
        // Both starts together produce only one transfer.
        assertEquals(1, count(P + ".AudioCache.broadcast.DOWNLOADING"));
        assertTrue(downloadNotificationGone());
    }
}

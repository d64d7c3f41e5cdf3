/*
 * Tracks which cached audio files exist for a current cache file and coordinates helper services
 * that load, save, download and update its entries, reacting to their local broadcasts through
 * four inner receivers. Requests arrive as onStartCommand actions or as direct calls through the
 * binder. Results come back as FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater broadcasts, which are applied to cacheMap and re-sent as AudioCache
 * broadcasts. Shared state ties the parts together: the static cacheMaps registry, savingName and
 * loadingName guards, the lastChangeTime and lastSaveTime pair, and the download counters.
 * onCreate must run before any broadcast is sent, because it sets localBroadcastManager.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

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
 * The AudioCacheControl getters below delegate to cacheMap and return a fixed fallback (empty
 * item, false or "") when no map is set, so callers get a value even after onDestroy has cleared
 * the map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Map for currentFile; it is replaced by selectItem and by a merge-and-delete load result, and
     * it is set to null in onDestroy, so every user checks it first.
     */
    AudioCacheMap cacheMap;
    /**
     * Static, so the registry lives as long as the process rather than one service instance; keys
     * are cache filenames and the ConcurrentHashMap is created lazily by putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now running, or "" when none; startSave skips a second save of the same
     * name, and the saver receiver acts only on results carrying this name.
     */
    private String savingName;
    /**
     * Name of the plain load now running, or ""; loadCache skips a repeat request for it and the
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingName;
    private String currentFile = "";
    /**
     * When a save result arrives, a non-empty value here is handed to loadCache and then cleared;
     * loadCache and the LOADED branch also clear it once that file is loaded.
     */
    private String queuedFile = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Milliseconds of the most recent status change or load; compared with lastSaveTime by
     * hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in progress, copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Number of download jobs counted as running; every decrement clamps it at zero, and reaching
     * zero triggers a save if needed and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; set back to null whenever it becomes empty, which is why
     * isPending and each removal check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener; serviceListener forwards every change to it when it is set.
     */
    private StatusListener statusListener;

    /**
     * Given to every map this service adopts, so map-side deletions are reported as DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The message is built from the string resource with the file path, while the URI
                // travels in the FILE extra.
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Installed as statusListener on each adopted map, so status changes inside the map reach this
     * service.
     */
    private StatusListener serviceListener = new StatusListener() {

        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            // Every status change stamps lastChangeTime; hasChanged() compares it to lastSaveTime,
            // so a change after the last confirmed save started makes saveIfChanged() start a save.
            lastChangeTime = System.currentTimeMillis();
            // Broadcasts first, then notifies the optional outside listener with the same filename
            // and status.
            broadcastStatus(filename, status);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * A null map removes the entry, and a null or empty filename is ignored; for example
     * putCacheMap("a", null) drops "a", while putCacheMap("", m) changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is stored under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            return cacheMaps.get(filename);
        else
            return null;
    }

    /**
     * Starts a save only when something changed since the last saved one started; lastSaveTime is
     * set by the saver receiver, not here.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the filename in this service's private
     * preferences; preload reads the same key to skip that file. apply() queues the write without
     * blocking.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, because only the
     * filename goes into the intent. A call is dropped when the filename is empty, the map is
     * null, or the same name is already saving.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
                savingName = filename;
                // The start time is kept, not the finish time, so changes made during the save
                // still count: a save starting at 1000 with a change at 1005 sets lastSaveTime to
                // 1000 on SAVED, and hasChanged stays true.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on Android O and later and
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for the filename, a fresh empty map is created, registered and filled
     * by an async load. Otherwise the registered map is adopted, gets this service's listeners,
     * and with merge set calls merge with the previous map first.
     */
    private void selectItem(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = serviceListener;
            if (merge) {
                // Skipping merge when the maps are the same object avoids merging a map with
                // itself; with no previous map there is nothing to merge.
                if ((cacheMap != null) && (map != cacheMap))
                    map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so later downloads tag their results with this name.
        currentFile = filename;
    }

    /**
     * True only when a change came after the start time of the last confirmed save; both start at
     * zero, so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Created once and reused, so progress updates change the same notification; the "audio_cache"
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name; startSave ignores an empty name.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The set ignores a URL that is already present, so repeated calls for one download keep a
     * single entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, for failures
     * where no specific file or message is passed on.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The loaded map comes back through the loader receiver; loadingName stays set until a result
     * for it is handled, so repeat requests for the same name are dropped meanwhile.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
                loadingName = filename;
                startService(intent);
                // A queued file that is now being loaded no longer needs to wait.
                if (filename.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * These setters forward to the current map and do nothing when no map is set.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Tells listeners the file for fromUri is at toPath; used by both the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when a download is already pending, a new job starts, or the file is already
     * cached and on disk; otherwise false. Example: a cached URL whose file was deleted from disk
     * fails the exists() check and is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (overwrite || !cacheMap.isCached(url) || !new File(cacheMap.getFilePath(url)).exists()) {
                if (CachePreferences.canDownload()) {
                    // Counted and put in the foreground only now that a download job starts.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    // Uses the same notification id that PROGRESS updates post to, so progress
                    // replaces this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes to it.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The entry points at a temp path from the start; TO_PATH is read back through
                    // getFilePath after setPath, so it reflects the path just stored.
                    final String temppath = cacheMap.createTempPath(url);
                    cacheMap.setPath(url, temppath);
                    final Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", url);
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", cacheMap.getFilePath(url));
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", autoplay);
                    // The downloader returns this name in its broadcasts, which lets
                    // FileDownloaderReceiver tell results for the current file from those for
                    // another one.
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUDIO_CACHE_FILENAME", currentFile);
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    service.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.OVERWRITE", false);
                    final ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    // Lists text/html as unacceptable, so an HTML page is not taken as the audio
                    // file.
                    service.putStringArrayListExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                    startService(service);
                    // Added after the job starts, so a second call for the same URL returns early
                    // through isPending.
                    addPending(url);
                    return true;
                }
            } else {
                // Already cached and present on disk: report it instead of downloading again
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                final Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", url);
                cachedIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", cacheMap.getFilePath(url));
                localBroadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }
        // Returned when the map is missing, the URL is empty, or canDownload() refuses.
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file in merge-and-delete mode so its entries are folded into the current
     * map. It is skipped for the current file and for names flagged by markNotFound. loadingName
     * is not set here, so loadCache's repeat check does not apply.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Carries both the message and the file in one ERROR broadcast.
     */
    final void broadcastError(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cases: an empty name does nothing; with no map it selects the name; the same name as
     * currentFile does nothing; with no current file it selects with merge, keeping entries
     * gathered before any file was chosen; otherwise it saves the old map and selects without
     * merge. Example: currentFile "a", setCurrent("b") saves "a", then selects "b".
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if (!((currentFile == null) || (currentFile.length() <= 0))) {
                        // Registered again before the save, because startSave looks nothing up but
                        // the saver reaches the map by this name.
                        putCacheMap(currentFile, cacheMap);
                        saveCache(currentFile);
                    } else {
                        selectItem(filename, true);
                        return;
                    }
                } else
                    return;
            }
            selectItem(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance, silent,
        // hidden-on-lockscreen channel backs the download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is swapped for a private one so listeners and entries are not set
        // on the shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = serviceListener;
        // Each receiver is created and registered once; the null checks keep onCreate from
        // registering a second copy.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears the save guard together with registering the receiver that resets it.
                savingName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no results arrive while the service is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingName before saveIfChanged means startSave is not skipped because of
            // a save that was running for the same file.
            savingName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, because startSave needs the map.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches this service's listeners so the map, which can stay in the static registry,
            // no longer calls into it.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();
        if (!action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.START")) {
            if (action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile when one is set.
                if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
                // With ONLY_IF_CHANGED the save happens only when hasChanged is true; otherwise it
                // always goes to saveCache.
                if (intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ONLY_IF_CHANGED", false)) {
                    if (hasChanged())
                        saveCache(filename);
                } else {
                    saveCache(filename);
                }
            } else if (action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
                loadCache(filename);
            } else if (!action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI"), intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.OVERWRITE", false), intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false), intent.getParcelableExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * False for a null URL and while the set is null, which is the case whenever nothing is
     * pending.
     */
    final boolean isPending(String url) {
        return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains(url));
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request; the outcome returns as a
     * FileDownloader CANCELLED broadcast handled below.
     */
    public final void cancelDownload(String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getStatus(url);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", url);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URL is cached in the map and false otherwise, or when canDownload
     * refuses. An existing file is deleted asynchronously and the entry updated in the callback; a
     * missing file just has its entry reset; an empty path returns true with no change.
     */
    public final boolean deleteCache(String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0) && CachePreferences.canDownload()) {
            if (cacheMap.isCached(url)) {
                final String filepath = cacheMap.getFilePath(url);
                if ((filepath != null) && (filepath.length() > 0)) {
                    if (new File(filepath).exists()) {
                        // The map is held here, since onDestroy may clear cacheMap before the
                        // delete ends.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // The entry is reset to READY and not downloaded only after
                                    // the file is really gone.
                                    map.setDownloaded(url, false);
                                    map.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, filepath);
                                } else {
                                    broadcastError(url, getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        }).execute(filepath);
                        return true;
                    }
                    // The file is already gone, so the entry is reset at once without a delete
                    // task.
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // These lookups answer from the current map and return neutral values when there is none.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        else
            return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        else
            return "";
    }

    /**
     * Sent after a load result has been applied, in both plain and merge modes.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the save and load receivers for cancelled jobs.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private final void broadcastStatus(String filename, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum name string, so listeners read it as text.
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATUS", status.name());
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Results whose filename is not savingName are ignored, so a result from an earlier save
     * cannot clear the current one. Every handled outcome clears savingName and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingName)) {
                    // A confirmed save makes hasChanged() false again for changes made before it
                    // started.
                    lastSaveTime = saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so the next startSave for this name is not skipped.
                    savingName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingName)) {
                    broadcastCancelled(filename);
                    savingName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if ((filename != null) && filename.equals(savingName)) {
                    // Save failures are reported with the generic error, without filename or
                    // message.
                    sendError();
                    savingName = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE results come from preload and fold another file into the current map; plain
     * results come from loadCache and replace or merge the map for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                // The map the loader stored under this filename; nothing happens
                                // if none is registered.
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.mapListener = mapListener;
                                        map.statusListener = serviceListener;
                                        if (map != cacheMap) {
                                            if (cacheMap != null)
                                                map.merge(cacheMap);
                                        }
                                        // The merged map becomes current and is registered under
                                        // currentFile, while its own name's registry entry is
                                        // removed further down.
                                        cacheMap = map;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    // The merged cache file is no longer needed
                                    final java.io.File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    final String oldpath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                            @Override
                                            public void onResult(boolean deleted) {
                                            }
                                        }).execute(oldpath);
                                    }
                                    // Flags the file so preload will not load it again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                        cacheMaps.remove(filename);
                                    // Stamped so the merged entries count as a change and are
                                    // saved later.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // selectItem finds the map the loader registered under this name and
                        // merges the in-memory map, so entries changed during the load are kept.
                        selectItem(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        // Marks the merged map as changed so it gets saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingName = "";
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                // For a merge-and-delete load, a missing file is flagged so preload skips it next
                // time; for a plain load of loadingName it is an error.
                if (intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILENAME");
                // Errors during merge-and-delete loads are not reported; only the plain load named
                // by loadingName sends an error.
                if (!intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater jobs, which record downloads for a cache file other
     * than the current one. Each outcome removes a pending URL and counts it down only if it was
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    final String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PATH");
                    if (intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false)) {
                        final PendingIntent pintent = intent.getParcelableExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download result is
                                // still recorded and broadcast.
                                pintent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // The DOWNLOADED broadcast goes out whether or not the URL was pending;
                        // only the counter update depends on it.
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        // Clamped at zero; the last job to finish saves pending changes and
                        // removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results tagged with currentFile, or for URLs the current map tracks, update the current map.
     * A DOWNLOADED result for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUDIO_CACHE_FILENAME");
            // True when the downloader's AUDIO_CACHE_FILENAME equals currentFile, for example "a"
            // for both; null or a different name gives false.
            final boolean current = ((filename != null) && filename.equals(currentFile));
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        final String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending once the downloader reports it as started.
                        addPending(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        final String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Results for the current file always count down; for others the counter
                        // drops only when the URL was pending here. isPending is read before the
                        // removal below, since removal would make it false.
                        boolean decrement = current;
                        if (intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false)) {
                            final PendingIntent pintent = intent.getParcelableExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (!current)
                            decrement = isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded through the updater
                    if (!current) {
                        final String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0)) {
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if ((path != null) && (path.length() > 0)) {
                                    final Intent i = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // All downloader extras are copied, including AUTOPLAY and
                                    // AUTOPLAY_INTENT, which the updater receiver reads when it
                                    // reports SAVED.
                                    if (intent != null)
                                        i.putExtras(intent.getExtras());
                                    i.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUDIO_CACHE_FILENAME", filename);
                                    i.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.KEY", fromUri);
                                    i.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PATH", path);
                                    // Started with ContextCompat, so it uses
                                    // startForegroundService on Android O and later.
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        final long progress = intent.getLongExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TO_PATH");
                        if (path == null)
                            path = "";
                        else {
                            // Keeps only the file name for the notification text: "/x/y/song.mp3"
                            // becomes "song.mp3"; a backslash is tried when there is no slash.
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0)
                                path = path.substring(index + 1);
                        }
                        final Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) total, (int) progress, false).build();
                        // Posting with the id used by startForeground updates that foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // The status changes for any accepted result, but the counter drops only
                        // for the current file or a pending URL.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (current || cacheMap.isTracked(fromUri)) {
                        // The ERROR status is set before the broadcast, so listeners that query
                        // the map see it.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String message = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
                        // The message is sent in ERROR_MESSAGE and the URL in FILE, as in
                        // broadcastError.
                        if ((message != null) && (message.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            sendError();
                        // Same count-down rule as CANCELLED: only current-file results or pending
                        // URLs lower activeDownloads.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}

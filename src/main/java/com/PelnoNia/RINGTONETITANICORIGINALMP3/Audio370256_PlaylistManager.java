/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles queued
 * intents one at a time on a worker thread. Each request records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so the static status queries can read it from
 * any ContextWrapper. Results go into the static currentPlaylist and are reported through local
 * broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name. A
 * cancel intent is caught in onStartCommand on the calling thread, where it flags the service and
 * cancels the active loader and builder before being queued like any other intent.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio370256_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.";
    private static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these exact constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_KEY_PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.";
    private static final String STATUS_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.STATUS";
    private static final String FILENAME_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_EXTRA_KEY = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PREFERENCES_NAME = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager";
    /**
     * These are written on the worker thread and read in onStartCommand and onDestroy on the main
     * thread, hence volatile. Keeping the active loader and builder in fields is what lets a
     * cancel request reach work already in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand when a cancel intent arrives; the load and expand branches of
     * onHandleIntent check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every caller in the process through the static accessors; it is replaced after a
     * successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio370256_PlaylistManager() {
        super("Audio370256_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String relativeFilePath) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio370256_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_KEY, relativeFilePath);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
        // any age; an intent without this extra gets a one-day limit instead.
        intent.putExtra(MAX_AGE_EXTRA_KEY, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads through a fresh loader kept in the store field so a cancel can reach it, then sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. A playlist is returned only when loading finished,
     * was not cancelled and passed the age check; every other path returns null.
     */
    private Playlist loadPlaylist(String relativeFileName, long maxAgeMilliseconds) {
        store = new Playlist.PlaylistLoader();
        PlaylistStatus status;
        Playlist playlist = null;
        if (null != store) {
            try {
                // The age is measured from the moment loading started, so time spent reading the
                // file does not count against the limit.
                long timeLoadingStarted = System.currentTimeMillis();
                store.load(this, relativeFileName);
                if (!store.isCancelled() && !store.isFailed()) {
                    // For example, with the one-day default of 86,400,000 ms and a file stamped
                    // 90,000,000 ms before the start, the age exceeds the limit and the result is
                    // STALE and null.
                    long playlistFileAgeMilliseconds = timeLoadingStarted - store.timestamp;

                    // When a maximum age is given, discard files that are older than it or dated in the future.
                    if ((maxAgeMilliseconds > 0L)
                            && ((playlistFileAgeMilliseconds < 0) || (playlistFileAgeMilliseconds > maxAgeMilliseconds))) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);

                        return null;
                    }

                    playlist = store.toPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it as currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // If the loader ended cancelled, this returns null and leaves the status at
                // whatever it was before, LOADING when called from onHandleIntent.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and Java rejects the reverse order.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String relativeFileName) {
        boolean success = false;
        // A null playlist or a null or empty name skips the save, leaves success false and ends in
        // ERROR_SAVING with an error broadcast.
        if ((null != playlist)
                && (null != relativeFileName) && !"".equals(relativeFileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (null != store) {
                try {
                    // SAVED and the saved broadcast are reached only if save returns without
                    // throwing; an IOException leaves success false for the error path below.
                    store.save(this, relativeFileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedNotification = new Intent();
                    savedNotification.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                    savedNotification.addCategory(Intent.CATEGORY_DEFAULT);
                    savedNotification.putExtra(FILENAME_EXTRA_KEY, relativeFileName);
                    broadcastManager.sendBroadcast(savedNotification);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(relativeFileName, null);
        }
    }

    /**
     * Updates the field for this instance and persists the name under "STATUS". commit writes
     * synchronously, so a readStatus that runs after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorNotification = new Intent();
        errorNotification.setAction(ERROR_BROADCAST_ACTION);
        errorNotification.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers set the failure status first; every
        // call site here does.
        errorNotification.putExtra(STATUS_EXTRA_KEY, this.status.name());
        if (null != filename) {
            errorNotification.putExtra(FILENAME_EXTRA_KEY, filename);
        }
        if (null != playlistId) {
            errorNotification.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(errorNotification);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three queries read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in the handlers goes
        // through it; LocalBroadcastManager delivers only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Perform some cleanup work...
        if ((status != PlaylistStatus.SAVING)
                && (null != store)
                && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // Without the extra, files older than one day are treated as stale.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_EXTRA_KEY, TimeUnit.DAYS.toMillis(1));

                if ((null != fileName) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked after loading because a cancel can arrive on the
                    // main thread while loadPlaylist runs; it takes priority over any playlist
                    // that was returned.
                    if (cancelled
                            || ((null != store) && store.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // Broadcast a notification that the playlist was loaded. There may not necessarily
                        // be anyone listening, and that's okay: the playlist is also available through the
                        // static current playlist.
                        Intent loadedNotification = new Intent();
                        loadedNotification.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        loadedNotification.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedNotification.putExtra(FILENAME_EXTRA_KEY, fileName);
                        loadedNotification.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
                        broadcastManager.sendBroadcast(loadedNotification);
                    } else {
                        // Broadcast a notification that the playlist wasn't loaded. There may not necessarily
                        // be anyone listening, and that's okay.
                        Intent notLoadedNotification = new Intent();
                        notLoadedNotification.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        notLoadedNotification.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so listeners can tell why nothing loaded.
                        notLoadedNotification.putExtra(STATUS_EXTRA_KEY, this.status.name());
                        notLoadedNotification.putExtra(FILENAME_EXTRA_KEY, fileName);
                        broadcastManager.sendBroadcast(notLoadedNotification);
                    }
                } else {
                    // A missing or empty file name is reported as a load error without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, which is why the static field is later
                // assigned through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    String playlistId = currentPlaylist.id;
                    // The four resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all of them.
                    int filesResourceId =
                            intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
                    int titlesResourceId =
                            intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
                    String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                    // The empty-string test is false for a null name, so a null name with the flag
                    // set still leads to savePlaylist, which rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName)
                                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);

                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (null != expander) {
                                filenames = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                expandedPlaylist =
                                        expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancelled state is checked after build, so a cancel during
                    // expansion discards the result even though a playlist may have been built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {
                            // Broadcast a notification that the playlist was expanded. There may not necessarily
                            // be anyone listening, and that's okay: the playlist is also available through the
                            // static current playlist.
                            Intent expandedNotification = new Intent();
                            expandedNotification.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            expandedNotification.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigns the static field, not the local of the same name, so the
                            // expanded playlist replaces the current one for all callers.
                            Audio370256_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedNotification.putExtra(PLAYLIST_ID_EXTRA_KEY, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedNotification);
                        }

                        // The save happens only after the expanded broadcast and under the SAVING
                        // status that savePlaylist sets, which the isSavingOrExpanding query
                        // reports.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // receives null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // Nothing to do here: onStartCommand has already handled the cancellation.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancellation request.
        if ((null != intent)
                && CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (null != store) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf asks the service to stop; super.onStartCommand still queues the cancel
            // intent, which onHandleIntent receives and ignores.
            stopSelf();
        }

        // Call on superclass.
        return super.onStartCommand(intent, flags, startId);
    }
}

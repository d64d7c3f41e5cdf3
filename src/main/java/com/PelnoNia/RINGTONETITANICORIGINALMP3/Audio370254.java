/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. It also
 * lets each track be set as the ringtone, notification sound or alarm sound, shared, shown with
 * its metadata, or downloaded and managed in the cache. onStart binds the service and registers
 * three local broadcast receivers; onStop saves state, unbinds and unregisters them, so any code
 * that uses audioService must allow it to be null. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Audio370254_PlaylistManager, whose broadcasts swap
 * in the new list, hand it to the service and refresh the RecyclerView. Shuffle and repeat modes
 * are kept in a named SharedPreferences file and copied onto both the local playlist and the
 * service's playlist.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as both PlaylistAdapter
 * listeners, so row taps and long-presses come back here with the row's zero-based position.
 */
public class Audio370254 extends AndromoActivity implements View.OnClickListener, 
        PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static AndromoActivity.ParentActivityChecker parentPolicy
        = new AndromoActivity.ParentActivityChecker();

    private static boolean enabledFlag = true;
    
    /** Whether the options menu needs the refresh action. */
    private boolean needRefreshAction;

    /** Whether the playlist can be expanded by the playlist manager. */
    private boolean playlistExpandable;

    /** The list of tracks. */
    protected RecyclerView recyclerView;

    /** LayoutManager of the track list. */
    protected LinearLayoutManager layoutManager;

    /** So action bar callbacks can access the playlist. */
    private Playlist playlist;

    /** Refresh action needs to start progress when it's ready */
    private boolean startProgressWhenReady;
    
    /** The MenuItem for refresh */
    private MenuItem refreshMenuItem;

    /** The service that plays the audio */
    private AudioService audioService;

    /** Whether or not we have a binding to {@link AudioService}. */
    private boolean serviceBound = false;

    /** Whether or not we have requested a binding to {@link AudioService}. */
    private boolean serviceBindRequested = false;

    /** To receive callbacks from {@link com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioService} */
    private AudioServiceReceiver audioServiceReceiver;

    /** To receive callbacks from PlaylistManager */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** To receive callbacks from SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /** For binding to receive notifications. */
    private LocalBroadcastManager localBroadcastManager;

    /** Type of player read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Whether we have been retained for a configuration change */
    private boolean retainedForConfigChange = false;

    /** Our toolbar color */
    private int toolbarColor;

    /** String resource of the application name, used when sharing. */
    int appNameResId = -1;
    
    /** The task to update cache info */
    private CacheSyncTask cacheSyncTask;

    /**
     * Synchronizes the cache states of the playlist's items with the cache service
     * and refreshes the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a worker thread and brings each playlist item's cache record in line with the
         * files on disk and with what the AudioService is doing. It returns TRUE when any record
         * changed, so onPostExecute knows to redraw. It reads the activity's playlist,
         * audioService and audioCacheService directly, so the activity field must be assigned
         * before execute. Between items it checks isCancelled so that a cancel(true) from onStop
         * ends the scan.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays FALSE.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the AudioService bound, the service's playback state is applied as well;
                // the else branch below does only the disk checks.
                if (activity.audioService != null) {
                    // Only the item the service is on, and only when the service is playing this
                    // same playlist, may be marked as playing, streaming or paused. When the
                    // service is on another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    final boolean playingThisPlaylist 
                        = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // The item count is read once before the loop, and isCancelled is tested on
                    // every pass.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        // Null entries are skipped and never count as a change.
                        if (audioItem == null) {
                            continue;
                        }
                        
                        final String url = audioItem.uri;
                        final boolean inService 
                            = audioItem.isSameAs(currentAudioItem);
                        
                        // Only URLs the cache service already tracks have their cache record
                        // reconciled; untracked items reach only the playback-state block further
                        // down.
                        if (activity.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned (downloaded) record stays pinned only while caching is
                            // enabled and its file exists. For example, after caching is switched
                            // off in the cache preferences, every pinned item in the list is
                            // unpinned on the next run and changed becomes true.
                            if (cacheItem.downloaded) {
                                // This item was pinned.
                                if (!(enabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // File isn't there, so unpin the item
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in the DOWNLOADED state that is not pinned is pinned
                                // when its file exists, or reset to NONE otherwise; either outcome
                                // needs a redraw.
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Item is cached but not pinned, so pin it
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    // Item isn't even cached, so mark it
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED record is passed to startDownload,
                            // but only for downloadable items that are not live streams. Starting
                            // a download does not set changed.
                            if (autoDownloadEnabled 
                                && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()  
                                    && ! audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for an item the
                                // service is no longer on, or that belongs to a playlist the
                                // service is not playing, is reset to STOPPED so the row stops
                                // showing stale activity.
                                if (!playingThisPlaylist || !inService) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        // For the item the service is on, the record is overwritten with the live
                        // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves the record unchanged here.
                        if (playingThisPlaylist) {
                            if (inService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound AudioService, only the disk checks run. Each continue skips
                    // an item that needs no change, so changed is set only for records that were
                    // actually altered.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        final String url = audioItem.uri;

                        if (activity.audioCacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // This item was pinned.
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Pinned and its file is present, so nothing changes.
                                    continue;
                                }
                                // File isn't there, so unpin the item
                                activity.audioCacheService.setDownloaded(url, false);
                            }
                            else {
                                // In this branch only unpinned records in the DOWNLOADED state
                                // need checking.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Item is cached but not pinned, so pin it
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    // Item isn't even cached, so mark it
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            // Boxed because this AsyncTask uses raw types and hands an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The redraw is skipped when the task was cancelled, when
            // nothing changed, or when the list view is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it
         * at once.
         */
        Audio370254 activity;
    }
    
    /**
     * Cleared by cacheServiceConnection when the cache service disconnects.
     */
    private AudioCacheControl cacheConnection;
    
    /**
     * Set when cacheServiceConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound = false;
    
    /**
     * True while the track info dialog (dialog 2) should be showing. It is saved across recreation
     * and cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled again on every
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reapplied in
     * onPrepareDialog after layout, and reset to 0 by showTrackInfo for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. fillTrackInfo sets them, and they are saved and
     * restored as instance state so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched while wait dialog 3 is showing. It is parcelled
     * into the saved state so that onPrepareDialog has an item to look up when the dialog is
     * restored.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. It is cancelled when dialog 3 is cancelled and when the
     * activity is destroyed.
     */
    BaseMetadataTask metadataTask;
    /**
     * The address that the last failed lookup was recorded for. isNewUrl compares against it so
     * that a live stream with no metadata is not looked up again.
     */
    volatile String lastFailedUrl;
    /**
     * Set by cacheServiceConnection and null until the cache service binds. Every use checks for
     * null, and several context actions fall back to sending an intent to AudioCacheService
     * instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * The last text passed to setTrackTitleText. It is compared with the no_track string to tell a
     * normal title from other text, and it is saved as instance state so the title can be shown
     * again at once after recreation.
     */
    private String statusText;
    
    /** The color of the status icon */
    private int defaultIconColor = 0xDFFFFFFF;
    
    /** The color of the shuffle and repeat mode indicators */
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Whether to enable the Set As Ringtone item on the context menu.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Whether to enable the Set As Notification Sound item on the context menu.
     */
    private boolean notificationEnabled = true;

    /**
     * Whether to enable the Set As Alarm Sound item on the context menu.
     */
    private boolean alarmEnabled = true;

    /**
     * Whether to enable the Share item on the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Whether to show the Share item on the options menu.
     */
    private boolean shareMenuEnabled = true;
    
    /**
     * Used to make the current time text blink while paused.
     */
    private TextView currentTimeView;
    /**
     * Cached time labels, found lazily by setCurrentTimeText and setTotalTimeText.
     */
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick; the current value decides the visibility applied on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * On each BlinkController tick the current-time label switches between visible and invisible.
     * The blink is started when playback is paused and stopped by stopTimeBlink, which also makes
     * the label visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports that it is playing,
            // so the loop ends by itself on pause or stop; updateControls starts it again.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; in that case the bar is
                    // still given that value and the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the progress bar keeps the update on the UI thread.
                        // onStop sets progressBar to null, and the null check above then ends the
                        // loop.
                        progressBar.postDelayed(Audio370254.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * UI thread handler
     */
    private final Handler handler = new Handler();

    /**
     * For saving the TextView that tells the user what's playing.
     */
    private TextView trackTitleView;
    
    /**
     * For saving the ProgressBar so we don't have to find it over and over again.
     */
    private SeekBar progressBar;

    /**
     * Cached play and pause buttons; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;
    /**
     * One toast reused by showToast, so quick mode changes replace its text rather than queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * If set, this will be the index of the track we want auto-played, when the playlist is
     * finally ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether or not to start playing the first track when the playlist gets loaded.
     */
    private boolean autoPlayOnStart;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Because our binding to the service is in this same process,
            // we receive our AudioService instance directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // We're bound.
            serviceBound = true;

            // Controls are refreshed as soon as the service reference is set, so the seek bar,
            // times and title reflect whatever the service was already doing.
            updateControls();

            // A service already paused on this playlist makes the current-time label blink again,
            // as it would have before the activity was recreated.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() 
                        == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as ours, ours is replaced by the service's object, so both share one current
            // index and playback state. If the service has no playlist, or an empty one, it is
            // given ours. A different non-empty service playlist is left in place.
            if (playlist != null && audioService != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // The service still has a playlist so update ours to match
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        PlaylistAdapter adapter
                            = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // Service doesn't have a playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play waits for the binding, because playTrack needs audioService. An
                // explicit track from the launching intent wins over the default of starting at
                // track 0. Both flags are cleared so the track is played only once. As in
                // refreshList, it must not interrupt other audio: it starts only when the service
                // is stopped, or paused on a playlist other than this one.
                boolean startPlaying = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (startPlaying) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Indicate the actual repeat and shuffle modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, and because
            // serviceBindRequested stays true, onStop still calls unbindService.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Chooses which cache data the service uses and preloads this screen's own cache data.
            // Both names are fixed, so every instance of this screen shares them.
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Audio370254_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheConnection lets a later bind create a new connection;
            // audioCacheService keeps its last value.
            cacheBound = false;
            cacheConnection = null;
        }
    };
	
    /** Receives callbacks about the state of audio */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist, so the
         * controls follow only this list's playback.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state arrives as an enum name. valueOf turns it back into PlaybackState; a
            // missing extra or an unknown name makes it throw.
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state 
                    = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the pause button and the new title, and resets the bar and
                    // the time to 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar again because onStop clears it. The title is
                    // cleared unless it already reads no_track.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null 
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing calls updateControls, which sets the seek bar's range from the track
                    // duration and starts progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example between
                // onStop and the next updateControls.
                if (progressBar == null) {
                    return;
                }

                int position 
                    = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
                progressBar.setProgress(position);
                setCurrentTimeText(
                    TimeFormatter.format(position));
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text is shown as no_track. While the service is stopped,
                // non-empty text is shown only if the current title is null or no_track; otherwise
                // the title is cleared.
                String s = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() 
                        == AudioService.PlaybackState.Stopped) {
                        if (statusText == null 
                            || statusText.equals(
                                getString(R.string.no_track)))
                        {
                            // No previous error
                        }
                        else {
                            s = "";
                        }
                    }
                }
                else {
                    s = getString(R.string.no_track);
                }
                setTrackTitleText(s);
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title unchanged.
                String s = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitleText(s);
                }
            }
        }
    }
    
    
    /** Receives callbacks about loading, expanding and saving the playlist */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, a failed load triggers an expansion, and an expansion error stops the
         * refresh animation.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needSetPlaylist is true when the service is bound and either has no playlist or
                // holds one that is the same as ours; a service busy with a different playlist is
                // not switched. It is computed before playlist is replaced, so it compares against
                // the old local list.
                boolean needSetPlaylist = !(audioService == null 
                    || (audioService.getPlaylist() != null 
                        && ! audioService.getPlaylist().isSameAs(playlist)));
                // The saved repeat and shuffle modes are applied to the newly loaded playlist, so
                // a reload never overrides the user's choice.
                Playlist.RepeatMode origRepeatMode =
                    getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio370254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    // handOverPlaylist keeps the service's current track selected in the new list
                    // before the adapter is refreshed.
                    handOverPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load writes the list back through the manager with the
                    // modes just applied.
                    savePlaylist();
                    // audioService cannot be null here, because needSetPlaylist is false whenever
                    // it is.
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() 
                                == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
            {
                // When no saved playlist could be loaded, it is built by expansion instead; that
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
            {
                // Handled like PLAYLIST_LOADED, except that no save is requested here, because
                // expandPlaylist asks the manager to save after expanding.
                boolean needSetPlaylist = !(audioService == null 
                    || (audioService.getPlaylist() != null 
                        && ! audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode origRepeatMode =
                    getRepeatMode();
                Playlist.ShuffleMode origShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio370254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    handOverPlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the manager has no playlist to offer.
                stopRefreshAnimation();
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // we don't care about the status intent extra.
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                String status = intent.getStringExtra(
                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
                if (status != null) 
                {
                    // valueOf throws for a status name outside PlaylistStatus. Of the known
                    // errors, only an expansion error needs the refresh animation stopped.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to receive callbacks about what happens with ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gives a newly loaded playlist to the AudioService, keeping the track that
     * is currently playing selected if the service was playing the same playlist.
     *
     * @param newPlaylist The newly loaded playlist.
     */
    private void handOverPlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service, first carrying over the service's current track and
        // playback state. Both callers assign the playlist field just before the call, so playlist
        // and newPlaylist are the same object at the matches check.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.syncState runs before the old and new lists are compared.
                Playlist.syncState();
                // When the service's list already matches ours, no index needs to be moved.
                if (!oldPlaylist.matches(playlist)) {
                    // A service playlist that is not the same as the new one is left alone: the
                    // method returns without calling setPlaylist.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is used only if its item is the one the
                    // service is really on; otherwise the service's current item is looked up in
                    // the new list, first as an item and then by its URI. For example, if the
                    // service is on URI X at index 4 and the reload inserted one track before it,
                    // indexOf finds X at 5, and 5 becomes the new current index.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 
                        || !AudioItem.areSame(
                            oldPlaylist.getItem(newIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem oldAudioItem 
                            = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            newIndex = newPlaylist.indexOf(oldAudioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(oldAudioItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // When no index was found (-1) or the index is outside the new list, the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so the new list reports the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Acquires permission to write external storage, then sets the track
     * appropriately.
     * 
     * @param type Ringtone, notification or alarm.
     * @param trackIndex Index of the track to set.
     */
    private void startSetSoundWithPermission(int type, final int trackIndex) {
        // The choice is stored first so that it survives the rationale dialog and the asynchronous
        // permission request; the fields are reset to -1 once the choice has been used or dropped.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // Writing external storage is required before a sound can be set. The sound type 1, 2 or 3
        // also serves as the permission request code, which tells onRequestPermissionsResult which
        // sound to set.
        if (ContextCompat.checkSelfPermission
            (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user why we need it.
                DialogInterface.OnClickListener listener
                    = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The rationale dialog uses this one listener for both buttons; only OK
                        // goes on to the system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions
                                    (Audio370254.this, 
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                                    
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions
                    (this, 
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                // The result will arrive to onRequestPermissionsResult().
            }
        }
        else {
            // With permission already granted, the sound is set at once: 1 maps to ringtone, 2 to
            // notification and 3 to alarm, and any other type does nothing.
            switch(type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called when the user returns from the write settings screen. If the
     * permission was granted, the pending sound is set.
     *
     * @param requestCode The request code passed to startActivityForResult.
     * @param resultCode The result code.
     * @param data Any additional data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the write-settings
        // screen. The result code is not used; canWriteSettings is checked directly, and on
        // success the flow continues to the storage permission step with the stored choice.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Success - we have permission to write.
                if (pendingPermissionType != -1
                    && pendingTrackIndex != -1) {
                    startSetSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Handles the music control buttons.
     *
     * @param view The current view.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play gives the service this screen's playlist, replacing whatever it was playing, and
        // starts it at the playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                startService(intent);
                String classification = getEventKey();
                String className = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and Stop are sent as service intents and only while the service is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, 
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, 
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and Next go through the service only when it is playing this playlist.
            // Otherwise they just move the local selection and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, 
                    this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, 
                    this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other value is treated as on and
            // switched off.
            final Playlist.ShuffleMode oldMode 
                = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Currently on or undefined, so turn it off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Select next repeat mode
            final Playlist.RepeatMode oldMode = getRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, each time
            // with a toast naming the new mode.
            switch(oldMode) {
                case OFF:
                    // Currently OFF turn it to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Currently ONE_TRACK; turn it to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Currently at ALL_TRACKS; turn it off
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Called when a track row is clicked.
     * @param position The zero-based index into the list.
     */
    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String classification = getEventKey();
        String className = getActivityTitleForAnalytics();
    }

    /**
     * Called when a track row's context menu is requested.
     * @param menu The menu to populate.
     * @param position The zero-based index into the list.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, 
            int position)
    {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both back. The groups are 6 for track info, 1 for ringtone,
        // 2 for notification sound, 3 for alarm sound and 4 for share.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        // A null item gets the generic menu title and no info entry, but the sound and share
        // entries are still added.
        final AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 
                Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                // Don't use the ringtone functionality unless the device has a phone radio.
                menu.add(1, position, 
                    Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 
                Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 
                Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 
                Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position and the current track.
        savePlaylistState();

        // Note that we're not retained when the orientation changes, regardless of whether
        // we were before.
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Used to remember that we've been retained for a configuration change.
     * @return Just the super result.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We got retained
        retainedForConfigChange = true;
        // Returns the superclass result unchanged; only the flag above matters here.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the status of the controls.
     * @param outState All of the info that we'll need later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are read back in onCreate, and the names must match there.
        super.onSaveInstanceState(outState);
        
        // pendingItem is saved only while a lookup is pending, so onCreate can tell whether to
        // resume one.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastFailedUrl is saved even when it is null.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view and saved only while the dialog is
        // showing; otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", 
            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save our audio control status bar
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the AudioService and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences
            .getPlayerType(this);

        // serviceBindRequested prevents a second bindService while the first one is still
        // connecting; onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Bind to Audio Service
            Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when it is null, and onStop unregisters and
        // clears each one, so there is one registration per start and stop. localBroadcastManager
        // is set in onCreate, which runs before onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Refreshes the controls with whatever service reference is held; the full update comes
        // again from onServiceConnected.
        updateControls();
    } 

    /**
     * Unbind from AudioService as cleanly as possible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it, so
        // no second job is started while one is running.
        if (playlistExpandable && !Audio370254_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The cache sync task reads the service references, so it is cancelled before they are
        // released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so onStart binds again; a request that has not connected yet, or
        // whose service disconnected, is released too.
        if (serviceBound || serviceBindRequested) {
            // Unbind from Audio Service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; updateControls and setTrackTitleText find them again after
        // the next start, and progressUpdater stops rescheduling once progressBar is null.
        trackTitleView = null;
        progressBar = null;

        // Stops the refresh animation and any request to start it later.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup and drops the references to the pending item and to
        // the service before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is shown. An animation that was
        // requested before the menu existed (startProgressWhenReady) starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles a click on a menu item. Note that there is a similar method onContextItemSelected(),
     * and it may need to get updated in addition to here.
     *
     * @param item The selected menu item.
     * @return True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        // Refresh saves the list position first, so refreshList can restore it, and then asks the
        // manager to expand the playlist again.
        if (itemId == R.id.refresh)
        {
            savePlaylistState();
            expandPlaylist();

            handled = true;
            String classification = getEventKey();
            String className = getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.share) {
            // While the service is prepared, the share text is built from its now-playing text
            // and, if shareable, its current item's URI; otherwise it comes from the local current
            // item through describeItem; if both give nothing, the app name is used. For example,
            // now-playing text S with a shareable URI U gives listening_to(S), a space, then U.
            String shareText = "";

            if (audioService != null && audioService.isPrepared()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0
                    && !s.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, s);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppInfo.getAppName(this, appNameResId));
            }


            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, 
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            // The current-track item only shows a toast.
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG)
                .show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle choices from the menu do not set handled, so they are also passed to the
            // superclass; the repeat choices set it only when a playlist exists.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Handles a click on a context menu item. Note that there is a similar method
     * onOptionsItemSelected(), and it may need to get updated in addition to here.
     *
     * @param item The selected menu item.
     * @return True if the item was handled.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        Intent intent = null;
        int index = item.getItemId();
        boolean handled = false;
        // The item id is the row position set in onCreateTrackContextMenu, and the group id picks
        // the action. An id of -1 forces group -1, which falls to the default and goes to the
        // superclass.
        int groupId = index != -1 ? item.getGroupId() : -1;

        switch(groupId) {
            // The sound entries first check that the app may write system settings (needed from
            // API 23). Without that right they ask the user, and onActivityResult resumes with the
            // stored choice.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    handled = true;
                }
                break;
            
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    handled = true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    handled = true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Share sends the row's describeItem text as plain text, or shows a toast when
                    // the row or playlist is missing.
                    if (playlist != null) {
                        AudioItem audioItem
                            = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        handled = true;
                    }
                }
                break;

            // Group 6 shows wait dialog 3; onPrepareDialog for that dialog starts the metadata
            // lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem
                        = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        Audio370254.this.pendingItem = audioItem;
                        Audio370254.this.showDialog(3);
                    }
                }
                handled = true;
                break;

            // Group 11 builds a PendingIntent that will later tell the AudioService to play this
            // row of this playlist, carrying a second PendingIntent that can reload the playlist
            // from its JSON file, and hands it to the cache service to fire after the download.
            // Two RequestCodes.next values keep the two PendingIntents distinct. Without a bound
            // cache service the same request is sent as a DOWNLOAD intent.
            case 11:    // Download and play this one
                if (playlist != null) {
                    AudioItem audioItem
                        = playlist.getItem(index);
                    if (audioItem != null 
                        && audioItem.isDownloadable()
                        && ! audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX",
                            index);
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE",
                            0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio370254_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE",
                                title);
                        }
                        Intent loadIntent = Audio370254_PlaylistManager.createLoadIntent(this,
                            "Audio370254_playlist.json");
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false, true, 
                                    pendingIntent);
                                String classification = getEventKey();
                                String className = getActivityTitleForAnalytics();
                                handled = true;
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(cacheIntent);
                                String classification = getEventKey();
                                String className = getActivityTitleForAnalytics();
                                handled = true;
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            handled = true;
                        }
                    }
                }
                break;
            
            case 12:        // Download this one
                // Group 12 only downloads, with AUTOPLAY false on the intent fallback, and only
                // for downloadable items that are not live streams.
                if (playlist != null) {
                    AudioItem audioItem
                        = playlist.getItem(index);
                    if (audioItem != null 
                        && audioItem.isDownloadable()
                        && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            handled = true;
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY",
                                false);
                            startService(cacheIntent);
                            handled = true;
                        }
                    }
                }
                break;
                    
            case 13:        // Unpin this one
                // Unpinning needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem
                        = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        handled = true;
                    }
                }
                break;
            
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(index);
                String classification = getEventKey();
                String className = getActivityTitleForAnalytics();
                handled = true;
                
                break;
            }
            
            case 16:        // Pause
                // Pause and Stop act only when the row is the current item of the playlist the
                // service is playing; otherwise nothing happens, but the event is still reported
                // as handled because the method returns true after the switch.
                if (audioService != null && playlist != null) {
                    boolean needIntent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (needIntent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
                        startService(serviceIntent);
                        handled = true;
                    }
                }
                
                break;

            case 17:        // Stop
                if (audioService != null && playlist != null) {
                    boolean needIntent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    if (needIntent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                        startService(serviceIntent);
                        handled = true;
                    }
                }
                
                break;

            case 18:        // Reset
                // Reset seeks the service to 0 when the row is the one playing, and in either case
                // clears the stored progress for the row's URI when the cache service is bound;
                // the list is redrawn only if one of those happened.
                if (audioService != null && playlist != null) {
                    boolean needIntent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    if (needIntent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // We'll handle updating the adapter below.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(index),
                                0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getUri(index),
                            0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;

            case 19:        // Delete
                // Delete removes the row's cached file through the bound service, or through a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem
                        = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            handled = true;
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                audioItem.uri);
                            startService(cacheIntent);
                            handled = true;
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass; every known group returns true, even when
            // nothing was done.
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio370254_activity_title);

        // The music controls are inflated into the stub. An inflated id of NO_ID makes the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View infl = viewStub.inflate();
            if (infl == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);

        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);

        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);

        }
        
        // Set up the recycler view
        recyclerView 
            = findViewById(R.id.recycler);
        // Rows are placed by a vertical LinearLayoutManager, which savePlaylistState and
        // refreshList use to store and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and used for the share text fallback.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the saved instance state, if any.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the state written in onSaveInstanceState; a pending item means a metadata
            // lookup was under way.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) 
            {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady
                = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play of track 0 applies only to a fresh launch that did not come from the
        // notification, and an AutoPlayTrack extra picks a specific track. refreshList or
        // onServiceConnected acts on either request once both the playlist and the service are
        // ready.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null
            && !fromNotification);

        // Load the playlist into the RecyclerView.
        if (Audio370254_PlaylistManager.isLoading(this)) {
            // While the manager is already loading, only the flags are set (on a fresh start) and
            // the refresh animation is resumed if it is expanding; the list arrives by
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio370254_track_types,
                    R.array.Audio370254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio370254_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio370254_track_types,
                R.array.Audio370254_track_files);

            // An expandable playlist is loaded from its saved JSON file with a maximum age of one
            // day, 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is being restored the
            // maximum age passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromCache((getTrackInfo || showingTrackInfo)
                    ? 0 : (24 * 60 * 60 * 1000));   // a day
            }
            else {
                // A fixed playlist is built directly from the resource arrays with the saved modes
                // and shown at once.
                Playlist.PlaylistBuilder builder 
                    = new Playlist.PlaylistBuilder(this);
                builder.path 
                    = "Audio370254/playlist_837495_417767_370254";
                builder = builder.fromResources(this, R.array.Audio370254_track_files, 
                                R.array.Audio370254_track_titles, 
                                R.array.Audio370254_track_descriptions, 
                                R.array.Audio370254_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up the banner
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Capture what rotation we have now
        Display display = ((WindowManager) 
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme; onToolbarSwatchReady
        // may replace it later.
        applyThemeColors(-1);
    }

    /**
     * Callback to create a new Dialog box.
     *
     * @param id An identifier of the Dialog we have to create.
     * @return The new Dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;
        switch (id) {
            // Dialog 2 shows the track info. Its view is kept in trackInfoView so onPrepareDialog
            // can fill it each time it is shown, and both OK and cancel clear showingTrackInfo.
            case 2: 
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView
                    = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio370254.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio370254.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            // Dialog 3 is an indeterminate wait dialog. Cancelling it cancels the lookup and
            // removes the dialog so that it is rebuilt next time.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio370254.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onRequestPermissionsResult
        (int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types that startSetSoundWithPermission used as codes,
        // and the track comes from pendingTrackIndex. A denied or empty result sets nothing, and
        // the pending fields are cleared after every result.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 
                        && grantResults[0] 
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case 2:
                if (grantResults.length > 0 
                        && grantResults[0] 
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case 3:
                if (grantResults.length > 0 
                        && grantResults[0] 
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult
                    (requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Called if an ad wasn't loaded immediately. Our layout calls for one, so we have to load it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate uses.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the saved shuffle mode and the
        // saved repeat mode are checked.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submodeMenu = submenu.findItem(id);
                if (submodeMenu != null) {
                    submodeMenu.setChecked(true);
                }
            }
        }
        
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem submodeMenu = submenu.findItem(id);
                if (submodeMenu != null) {
                    submodeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The title falls back to track_has_no_title. Each other field (artist, album, year,
        // Shoutcast statistics, description) shows its heading, divider and text only when
        // non-empty and hides all three otherwise; fillTrackInfo always leaves artist, album and
        // year empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) 
                    trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && 
                        trackInfoTitle.length() > 0) ? trackInfoTitle : 
                            getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = 
                    trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = 
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = 
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = 
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = 
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null 
                    && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView 
                            = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, 
                                        Audio370254.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item: ShoutcastInfoTask for live streams,
            // AssetInfoTask for bundled assets, and FileInfoTask otherwise. Each reports through
            // metadataListener, which calls showTrackInfo.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                BaseMetadataTask.BaseMetadataTaskCallback metadataListener
                    = new BaseMetadataTask.BaseMetadataTaskCallback() {
                    @Override
                    public void onResult(BaseMetadataTask task, ItemResult result) {
                        showTrackInfo(audioItem, result);
                    }

                };

                // For live streams the info is fetched only when this address differs from
                // lastFailedUrl. Otherwise an empty result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    // This is a Shoutcast stream.
                    if (isNewUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ShoutcastInfoTask shoutcastInfoTask 
                            = new ShoutcastInfoTask(metadataListener);
                        metadataTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { audioItem.uri }); // request an info update
                    }
                    else {
                        showTrackInfo(audioItem, ItemResult.empty());
                    }
                }
                else {
                    this.pendingItem = audioItem;
                    if (audioItem.isAsset()) { 

                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        metadataTask = assetInfoTask;

                        // Assets are opened relative to the playlist's folder when it has one; for
                        // example, folder audio and URI a.mp3 give audio/a.mp3.
                        try {
                            String assetName = audioItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !("".equals(audioFolder))) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ItemResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else { 
                        // Get the info from the file via the FileInfoTask
                        FileInfoTask fileInfoTask = new FileInfoTask(metadataListener);
                        metadataTask = fileInfoTask;
                        fileInfoTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else {
                // With no item pending, for example after a restore without one, the wait dialog
                // is removed on the next pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, it might have been updated while we were in the background.
        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED means the manager expanded the list while this screen was in the
            // background, so it is expanded again here; SAVED means a saved copy exists, and it is
            // loaded if it is less than a day old.
            PlaylistStatus status = Audio370254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The service expanded the playlist while we were in the background
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int highlight) {
        // -1 means no swatch, and the controls keep their background; the highlight is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(highlight);
    }
    
    private void applyThemeColors(int swatch) {
        // With -1, the default icon colour becomes the toolbar theme's primary colour if the theme
        // attribute resolves. The active colour is the theme's secondary colour, falling back to
        // the default colour. Transport buttons and time and title text get the default colour;
        // the shuffle and repeat indicators get the active colour.
        if (swatch == -1) {
            // Get the color of the title text
            final int themeArrayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeArrayResId != 0) {
                swatch = ThemeUtils.primaryColor
                    (ThemeUtils.obtainTheme(this, themeArrayResId));
                defaultIconColor = swatch;
            }
        }
        else {
            defaultIconColor = swatch;
        }
        
        activeIconColor = defaultIconColor;
        int themeArrayResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeArrayResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.obtainTheme(this, themeArrayResId), defaultIconColor);
        }
            
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, 
                PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;  // Top-level activity
    }
    
    private void savePlaylistState() {
        // Remember the list position and the current track
        if (layoutManager != null) {
            // The first fully visible row is stored as the list position, or 0 when no row is
            // fully visible. commit writes synchronously, so the values are stored before onPause
            // returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", 
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once; later calls only give it the current playlist.
        if (recyclerView.getAdapter() == null) {
            // We don't have an adapter yet, so create one
            PlaylistAdapter adapter 
                = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio370254);
            recyclerView.setAdapter(adapter);
        }
        else {
            // We already have an adapter, so refresh it
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Recall our previous place so the user won't be required to scroll through a big list
        int index = -1;
        // Scrolls to the row stored by savePlaylistState, or to 0 when none was stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here only once both the playlist and the service are ready; otherwise
        // onServiceConnected handles it with the same rules. It starts only when the service is
        // stopped, or paused on another playlist, so it never interrupts playback of this one.
        if (playlist == null) {
        }
        else if (audioService == null) {
        }
        else if (autoPlayTrack >= 0) {
            boolean onTheAir = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() 
                || (audioService.isPaused() && !onTheAir)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
            boolean onTheAir = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()                
                || (audioService.isPaused() && 
                        !onTheAir)) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Displays the details of a track.
     * 
     * @param track The item to display
     * @param metadata Results from the metadata task, or null.
     */
    void showTrackInfo(final AudioItem track, final ItemResult metadata) {
        // Called from the metadata callback. The dialog work is posted to the handler so that it
        // runs on the UI thread, removing the wait dialog before the info dialog is filled and
        // shown.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed lookup is remembered, so the next request for this stream skips it.
                    if (metadata == null) lastFailedUrl = track.uri;
                }
            });
        }
    }

    /**
     * Fills in the fields shown in the track info dialog.
     *
     * @param track The item to display
     * @param metadata Results from the metadata task, or null.
     */
    private void fillTrackInfo(AudioItem track, ItemResult metadata) {
        final String shoutcastText;
        // A result other than ItemResult.empty() (compared by reference) adds its title under the
        // track title, separated by a blank line, plus lines for status, listeners, peaks, maximum
        // and bitrate. For example, track Radio with metadata title Song gives Radio, two line
        // separators, then Song.
        if (metadata != null && metadata != ItemResult.empty()) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                ? track.title + lineEnd + lineEnd + metadata.getTitle()
                : track.title;

            StringBuilder stringBuilder = new StringBuilder();
            // A non-zero status reads as online and 0 as offline.
            stringBuilder.append(
                getString((metadata.status != 0 ? 
                    R.string.metadata_status_online : R.string.metadata_status_offline)))
                .append(lineEnd)
                .append(getString(R.string.metadata_current_listeners, 
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineEnd)
                .append(getString(R.string.metadata_peak_listeners, 
                    Integer.valueOf(metadata.peakListeners)))
                .append(lineEnd)
                .append(getString(R.string.metadata_max_listeners, 
                    Integer.valueOf(metadata.maxListeners)))
                .append(lineEnd)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            shoutcastText = stringBuilder.toString();
        }
        else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /** 
     * Indicates whether the given address differs from the last one that returned bad HTML.
     * @param address The address to check.
     * @return If it's new.
     */
    private boolean isNewUrl(String address) {
        // A null address is never new, so no stream lookup starts for it.
        return address != null && !address.equals(lastFailedUrl);
    }

    /** Returns whether the cached file with the given name exists. */
    private boolean cachedFileExists(String fileName) {
        // A null or empty name, or an unbound cache service, counts as a missing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Set a playlist's shuffle mode, and tell the AudioService about it if it is currently
     * playing that playlist.
     * @param mode The shuffle mode.
     * @param toastMessage An optional toast message indicating the new shuffle mode. This may be
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local list is shuffled when switching to SHUFFLE. The service's list gets the same
        // mode and is shuffled too unless hasSameOrder says its order already matches ours.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist 
            = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist 
                    = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) 
                        : true;
                if (shuffleServicePlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Update the indicator for shuffle mode, displaying the new value. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator 
            = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon and tints it with the active colour; SHUFFLE
            // keeps the current drawable and tints it with the default colour.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, 
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, 
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a playlist's repeat mode, and tell the AudioService about it.
     * @param mode The repeat mode.
     * @param toastMessage An optional toast message indicating the new repeat mode. This may be
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, the service is told through its own setRepeatMode rather than by editing
        // its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Update the indicator for repeat mode, displaying the new value. */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator 
            = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Set the drawable and the tint
            int color;
            // OFF uses the plain repeat icon, ONE_TRACK the repeat-one icon and ALL_TRACKS the
            // plain icon again; OFF is tinted with the active colour and the other two with the
            // default colour.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, 
                        R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, 
                        PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, 
                PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .show();
    }

    /** Updates the Play/Pause ImageButtons based on the state of the AudioService. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service is on this playlist; in every
        // other case play is shown.
        boolean playingThisPlaylist = playing ? isPlayingThisPlaylist() : false;

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the audio service is playing this playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /** Starts a progress animation on the Refresh Action Item, or remembers to start it later. */
    void startRefreshAnimation() {
        // Until onCreateOptionsMenu has found the refresh item, the request is kept in
        // startProgressWhenReady and carried out there.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /** Stops the progress animation on the Refresh Action Item, if it's running. */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Stop those that were waiting to start.
        startProgressWhenReady = false;
    }

    /**
     * Updates the progress bar, the time texts, the track title and the play/pause buttons
     * from the state of the AudioService.
     */
    private void updateControls() {
        // The seek bar is enabled only when the service is bound and on this playlist. When the
        // service is prepared, the range, position, total time and title come from it, and
        // progressUpdater starts if it is playing. When the bar is disabled, the times reset to
        // 0:00, the title to no_track, and the blink stops.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            boolean enabled = false;
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    enabled = true;
                }
            }
            progressBar.setEnabled(enabled);
            if (enabled) {
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only if no view is cached yet, or if the current title
                    // is null or no_track, so other text in the title is kept.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText()); 
                    }
                    else if (statusText == null 
                        || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        currentTimeText 
                            = TimeFormatter.format(currentPosition);
                    }
                    else {
                        progressBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration 
                        = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");

                    // Start the progressUpdater if it is playing
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener is set on each call. Seeking is forwarded only for user drags and
                // only while the service is on this playlist.
                class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        // Stick the new current time in the label.
                        if (fromUser) {

                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(newPosition);
                                }
                                setCurrentTimeText(TimeFormatter
                                    .format(newPosition));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }

                progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

                // Fix the enabled state of the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter 
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Retrieve the user's last-saved preference for repeat mode. If there is no preferences
     * object, returns the repeat mode from the loaded Playlist, from AudioService, or
     * RepeatMode.OFF, whichever one becomes available first.
     * @return The preferred repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // With a preferences object, the stored name wins and defaults to OFF; valueOf throws if
        // the stored name is not a RepeatMode. The playlist and service fallbacks run only when
        // there is no preferences object.
        Playlist.RepeatMode result 
            = preferences != null ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else {
                result = audioService != null ? audioService.getRepeatMode() 
                    : Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Retrieve the user's last-saved preference for shuffle mode. If there is no preferences
     * object, returns the shuffle mode from the loaded Playlist, from AudioService, or
     * ShuffleMode.SEQUENTIAL, whichever one becomes available first.
     * @return The preferred shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        // Same order of sources as getRepeatMode, with SEQUENTIAL as the stored default and
        // PLAYLIST_MODE as the key.
        Playlist.ShuffleMode result 
            = preferences != null ? Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else {
                result = audioService != null ? audioService.getShuffleMode() 
                    : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Plays a track.
     * @param trackIndex The position of the track that should be playing.
     */
    private void playTrack(int trackIndex) {
        // The track is looked up through the adapter, so nothing plays before refreshList has
        // created it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter 
            = recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? 
            ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (trackItem != null) {
            // The service gets our playlist before the PLAY intent so that TRACK_INDEX refers to
            // this list.
            if (audioService != null) {
                // We are starting a new playlist. Set it here.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing trackTitleView makes the next updateControls write the title without
                // the no_track check.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent leads to
                // onServiceConnected, which runs updateControls; otherwise the controls are
                // refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /** Display a message in a toast */
    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast =  Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Returns whether the device has a phone radio. If the telephony service is not
     * available, true is returned.
     *
     * @return Whether or not we have a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager 
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Treats an unavailable telephony service as having a phone radio, so the ringtone entry
        // stays enabled.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Turns off the blinking of the current time.
     */
    void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            // Make sure the blinking is turned off
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets the text in the current-time element of the progress bar.
     * 
     * @param text The text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the text in the total-time element of the progress bar.
     * 
     * @param text The text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /** Sets the text in the track title element of the music controls. */
    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is not found, so saved state and later
        // comparisons see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Asks the playlist manager to expand the playlist and save it afterwards. */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio370254_PlaylistManager.class);

        // A playlist holding only the path, source, modes and owner is placed in the manager as
        // the target. The resource array ids tell the manager where the tracks come from, and the
        // result returns as PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio370254/playlist_837495_417767_370254";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName
            = getClass().getName();
        
        Audio370254_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio370254_track_files);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio370254_track_titles);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio370254_track_descriptions);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio370254_track_types);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", 
            "Audio370254_playlist.json");
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Saves the playlist in the background, using the PlaylistManager subclass. */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.SAVE",
            null, this,
            Audio370254_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", 
            "Audio370254_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before the service is
        // started.
        Audio370254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /** Loads the playlist in the background, using the PlaylistManager subclass. */
    private void loadPlaylistFromCache(long milliseconds) {
        Intent intent 
            = new Intent(
                "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.LOAD",
                null, this,
                Audio370254_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", 
            "Audio370254_playlist.json");
        // The maximum age is passed in milliseconds; the outcome comes back to
        // PlaylistManagerReceiver.
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            milliseconds);
        startService(intent);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Builds a description of the given item, that could be shown or shared.
     */
    private String describeItem(AudioItem item) {
        // Builds the title followed by album, artist and year in parentheses, using only the parts
        // present, adds the URI when it is shareable, uses the URI alone for an untitled item, and
        // wraps the result in listening_to. For example, title T with no album, artist A and year
        // Y gives T (A, Y); no title and URI U gives U.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                
                if (item.isUrlShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets the given sound type to be the given track.
     * 
     * @param trackIndex Position of the track in the playlist.
     * @param type One of the following values
     *  <ul>
     *  <li>RingtoneManager.TYPE_RINGTONE</li>
     *  <li>RingtoneManager.TYPE_NOTIFICATION</li>
     *  <li>RingtoneManager.TYPE_ALARM</li>
     *  </ul>
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Refuses with a toast when external storage is not mounted, when the item is a live
        // stream, or when a ringtone is asked for on a device without telephony. Otherwise
        // SetRingtoneService is started with the item, the playlist folder and the type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An index outside the playlist is treated like a missing item.
            final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? 
                playlist.getItem(trackIndex)
                : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() 
                    && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                    setSoundIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM", 
                        audioItem);
                    setSoundIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER", 
                        playlist.folder);
                    setSoundIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE", 
                        type);

                    startService(setSoundIntent);
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        final int resId;
        // Only the three RingtoneManager types are accepted; any other value throws.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Whether or not this app can write settings. If the API level is
     * below 23, this always returns true.
     *
     * @return If this app is allowed to write settings.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT 
                < Build.VERSION_CODES.M) {
            result = true;
        }
        else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission
        (int pendingPermissionType, int pendingTrackIndex) {
        // The choice is stored before the dialog. OK opens the system write-settings screen for
        // this package with request code 50, and onActivityResult continues from there; cancel or
        // dismissal clears the choice.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        DialogInterface.OnClickListener listener
            = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        Audio370254.this.pendingPermissionType = -1;
                        Audio370254.this.pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask for permission
                        final String packageName = "com.PelnoNia.RINGTONETITANICORIGINALMP3";
                        Intent goToSettings 
                            = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(goToSettings, 50);
                        break;

                    default:
                        Audio370254.this.pendingPermissionType = -1;
                        Audio370254.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener 
            = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio370254.this.pendingPermissionType = -1;
                Audio370254.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, 
            cancelListener);
    }

    /** The last track number chosen by the user, or -1 if none. */
    private int pendingTrackIndex = -1;

    /** 
     * The last sound type chosen by the user: 1 for ringtone, 2 for notification
     * sound, 3 for alarm sound, or -1 for no choice.
     */
    private int pendingPermissionType = -1;

}

/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService that does the playback and reports back through
 * local broadcasts. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the Audio370253_PlaylistManager service, whose results
 * arrive in PlaylistManagerReceiver. When the service is already on the same tracks, the activity
 * takes over the service's Playlist object, so shuffle, repeat and the current index must reach
 * both copies whenever they differ. A long press on a row offers track info, which loads metadata
 * behind a progress dialog, plus sharing and setting the track as a ringtone, notification or
 * alarm sound once the storage and system-settings permissions are in place. Binding and receiver
 * registration happen in onStart and are undone in onStop.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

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
import android.text.format.DateUtils;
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
 * The playlist adapter calls back into this activity through onRowClick and
 * onCreateTrackContextMenu, and the control buttons wired in onCreate all share the one onClick
 * handler.
 */
public class Audio370253 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean enabled = true;
    
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share paths pass it to
     * AppInfo.getAppName to build the fallback "listening to" text when no track description is
     * available.
     */
    int appNameResId  = -1;
    
    /**
     * Set by onToolbarSwatchReady when a toolbar color arrives, and used as the background of the
     * music controls so they match the toolbar.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is not found. updateUi
     * and the broadcast handlers compare it with the no_track string, and it survives recreation
     * under the "StatusText" key.
     */
    private String currentTitle;
    
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; it is null until
     * the connection is made, so callers check it or go through isCurrentPlaylist, which does.
     */
    private AudioService service;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * once, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    
    /**
     * Tracks the cache service connection; cacheService stays non-null after a disconnect, so code
     * that talks to the cache checks cacheService rather than this flag.
     */
    private boolean cacheBound;
    /**
     * Null means the cache is not bound, and the context menu actions then fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    
    /**
     * Same lifecycle as serviceReceiver: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers use it, so they only see broadcasts sent inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not run on after the screen is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The view inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll position, so it must outlive a single showing of the dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after the layout pass; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog. showTrackInfo fills them,
     * onPrepareDialog hides any section whose string is null or empty, and all of them are saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose info is being loaded. Non-null means a lookup is in progress; it is saved as
     * "GettingTrackInfo" so onCreate knows track info was pending, and it is cleared when the
     * result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    BaseMetadataTask metadataTask;
    /**
     * A stream URL whose lookup returned no info; isNewUrl compares against it so the same stream
     * is not queried again. Volatile makes a write from any thread visible to later reads, and the
     * value survives recreation.
     */
    volatile String lastFailedUrl;
    
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It chooses
     * the loading path in onCreate, enables the onRestart refresh, and makes onStop save the
     * playlist back through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate for a fresh launch not started from the notification; the first of
     * onServiceConnected or setupAdapter that has both a playlist and a service consumes it and
     * clears it, so track 0 starts at most once.
     */
    private boolean autoStart;

    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    
    // Stuff for the audio list.
    protected RecyclerView recycler;
    /**
     * Owns the list's scroll position: setupAdapter scrolls it to the saved index and savePosition
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until onCreateOptionsMenu finds it, and left null when the
     * menu has no refresh action, in which case startRefreshAnimation only records a pending
     * request.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it then. It is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * playlist is expandable, and is restored from the saved state after recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel listeners clear it. onCreate
     * uses it to avoid refreshing a saved playlist while the dialog is up.
     */
    boolean showingTrackInfo;
    
    /**
     * This screen's playlist. It can be the same object as the service's playlist after
     * onServiceConnected or setPlaylistFromManager, so changes to its modes and index can reach
     * the service directly.
     */
    private Playlist playlist;
    
    /**
     * The pending "set as" request: 1 ringtone, 2 notification, 3 alarm, -1 none. The same numbers
     * serve as the permission request codes, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private int requestCode = -1;
    /**
     * Playlist row for the pending "set as" request, -1 when none; it is always set and cleared
     * together with requestCode.
     */
    private int pendingIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Toast for returning player status messages.
     */
    private Toast toast = null;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl cacheControl;
    
    // Attributes from the activity's theme.
    private int accentColor = 0xDFFFFFFF;
    
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyTheme derives it
     * from the toolbar theme's secondary color, falling back to the accent color.
     */
    private int iconColor = 0xDFFFFFFF;
            
    //
    // UI elements
    //
    
    private ImageButton playButton;
    /**
     * The play and pause button fields are looked up lazily and reused; updatePlayButtons shows
     * exactly one of the two.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    
    //
    //
    //
    
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is started, before the connection arrives, so onStart and playTrack do
     * not start a second bind; onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    
    //
    //
    //
    
    private boolean showRingtoneMenu = true;
    
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so turning one off hides the entry and ignores a stale selection.
     */
    private boolean showNotificationMenu = true;
    
    private boolean showAlarmMenu = true;
    
    private boolean showShareMenu = true;
    
    /**
     * When true the share item is forced onto the toolbar as an action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    
    //
    //
    //
    
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity, so posted work runs on the thread that created it; the metadata
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    /**
     * If autoplay is requested, the track to auto-play when the activity starts.
     */
    private int autoPlayTrack = -1;
    
    //
    //
    //
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder binder)
        {
            // The binder carries a reference to the service; the later null checks on service
            // cover the case where it yields nothing.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
                    
            // Update the display.
            updateUi();

            // A paused service on this playlist is shown by blinking the current time.
            if (service != null && isCurrentPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
                    
            if (playlist != null && service != null)
            {
                Playlist currentPlaylist = service.getPlaylist();

                // A service with no tracks gets this screen's playlist below, without auto-resume
                // and from position 0, so binding never starts playback by itself.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // The service is playing this playlist, so use the service's
                        // playlist object, which holds the repeat and shuffle modes.
                        playlist = currentPlaylist;
                            
                        // Starting from position 0 with auto-resume off keeps a reconnect from
                        // resuming the track at a stored offset.
                        service.startPosition = 0;
                        service.setAutoResume(false);
                            
                        // The adapter must point at the adopted object, or the rows would show the
                        // index and state of the stale copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                            
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(false);
                }
                        
                // An explicit track from the launching intent takes priority over the plain
                // auto-start of track 0, and both flags are cleared so a later reconnection does
                // not start playback again. As in setupAdapter, it plays only when the service is
                // stopped, or paused on different tracks.
                boolean startPlaying = service.isStopped()
                    || (service.isPaused() && !playlist.isSameAs(service.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts and both flags are cleared; launched with AutoPlayTrack 3 while the
                // service is paused on these same tracks, nothing starts but the flags are still
                // cleared.
                if (autoPlayTrack >= 0)
                {
                    if (startPlaying)
                        playTrack(autoPlayTrack);
                            
                    autoPlayTrack = -1;
                    autoStart = false;
                }
                else
                if (autoStart)
                {
                    if (startPlaying)
                        playTrack(0);
                            
                    autoStart = false;
                }
            }
                    
            // The indicators follow the saved preferences, not the service, so they are correct
            // even when the service is on another playlist.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the service field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder binder)
        {
            // From here on the context menu actions call this object directly instead of sending
            // intents to AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Passes the shared cache file name as current and this screen's own cache file name
            // to preload.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Audio370253_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService is left as it was, so code that checks only cacheService for null still
            // uses it after a disconnect.
            cacheBound = false;
            cacheControl = null;
        }
    };
    
    //
    //
    //
    
    private BlinkController blinkController = new BlinkController(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Each tick sets the visibility from blinkVisible and then flips it, so successive
                // ticks alternately show and hide the time; the null check covers ticks before the
                // view has been looked up.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself once a second while the service reports playing, so the loop ends
            // by itself on pause or stop and updateUi or a Playing broadcast starts it again.
            if (service != null)
            {
                if (seekBar != null)
                {
                    int position = service.getPosition();

                    // A position of -1 means the service has no position yet; the text then reads
                    // 0:00. Example: position 83000 shows whatever TimeFormatter makes of 83000,
                    // and the bar moves to 83000 against a maximum set from the duration in
                    // updateUi.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying())
                    {
                        // Update once per second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }        
    };

    //
    // Constructors.
    //

    public Audio370253()
    {
        
    }
    
    //
    // Methods called from application code.
    //   
    private String getTrackDescription(AudioItem item)
    {
        // Builds the share text for one item. With a title, any of album, artist and year are
        // appended in brackets in that order, separated by commas; example: title "Song", no
        // album, artist "Band", year "1999" gives "Song (Band, 1999)". A shareable URL is then
        // added after a space. Without a title the URI alone is used, and the result is always
        // wrapped in the listening_to string.
        String description = "";
        
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                // Only non-empty parts count, so an item with empty album, artist and year keeps
                // the bare title with no empty brackets.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    
                    if (haveAlbum)
                    {
                        title += album;
                        
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;
                            
                            if (haveYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }
                    
                    title += ")";
                }
                
                description = title;
                
                // The URL is appended only when the item says it may be shared, so local files do
                // not leak their paths into shared text.
                if (item.isUrlShareable())
                {
                    if (description.length() > 0)
                        description += " ";
                    
                    description += item.uri;
                }
            }
            else
            {
                // With no title the URI stands in, and an item with neither gives an empty
                // description inside the listening_to text.
                String url = item.uri;
                
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }
    
    private void trySetAs(int ringtoneType, int pendingIndex)
    {
        // The request is stored before the permission check because the rationale dialog listener
        // and onRequestPermissionsResult act on these fields later, after this method has
        // returned.
        requestCode = ringtoneType;
        this.pendingIndex = pendingIndex;
        
        // Verify that the app has permissions to write to files in external storage.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
            // Maps the menu group numbers to RingtoneManager types; any other number does nothing
            // but still clears the pending request.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // A completed request is cleared so a later permission result or settings return does
            // not repeat it.
            requestCode = -1;
            this.pendingIndex = -1;
        }
        else
        {
            // If we should show an explanation...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The rationale dialog requests the permission only after the user presses OK;
                // cancel or dismiss clears the pending request so nothing runs later.
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request
                    ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the user sees the explanation, request the permission.
                                ActivityCompat.requestPermissions(
                                    Audio370253.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    requestCode
                                );
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                Audio370253.this.pendingIndex = -1;
                                break;
                                
                            default:
                                requestCode = -1;
                                Audio370253.this.pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            requestCode = -1;
                            Audio370253.this.pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    ringtoneType
                );
            }
        }
    }
    
    private void loadPlaylist(long maxAgePlaylistMillisecs)
    {
        // Asks the playlist manager service to load the saved playlist file in the background; the
        // outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.action.LOAD",
            null,
            this,
            Audio370253_PlaylistManager.class
        );
        
        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME",
            "Audio370253_playlist.json"
        );

        // The maximum age goes to the manager along with the file name; onCreate and onRestart
        // pass one day, and onCreate passes 0 while track info is showing or pending.
        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgePlaylistMillisecs
        );

        startService(intent);
    }
    
    void showTrackInfo(final AudioItem item, final ItemResult info)
    {
        // Clearing these first marks the lookup as finished, so a save during the posted work does
        // not record the item as still pending.
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            // Metadata callbacks may arrive off the UI thread, so every dialog change goes through
            // the handler.
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Dismisses and discards the progress dialog; it is rebuilt on the next
                        // request, which runs onPrepareDialog and starts a new lookup.
                        removeDialog(3);

                        // Stream status lines are built only for real info. The empty marker is
                        // compared by identity, so it must be the same object that
                        // ItemResult.empty() returns.
                        if (info != null && info != ItemResult.empty())
                        {
                            String br = System.getProperty("line.separator");
                        
                            // Example: item title "City Radio" with a stream title "Now Song"
                            // gives "City Radio", two line breaks, then "Now Song"; an empty
                            // stream title leaves just "City Radio".
                            trackInfoTitle = info.getTitle().length() > 0 ? item.title + br + br + info.getTitle() : item.title;
                            // One line each for online or offline (any nonzero status counts as
                            // online), current and unique listeners, peak, maximum and bitrate,
                            // joined with the platform line separator.
                            trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + br +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + br +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + br +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are always empty on this path, so onPrepareDialog
                        // hides those three sections; only title, stream status and description
                        // can show.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // Set before showDialog so onPrepareDialog, which runs during showDialog,
                        // fills the sections.
                        showingTrackInfo = true;
                        
                        showDialog(2);
                        
                        isNewUrl(item.uri);
                    }
                }
            );
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Looked up on every call rather than cached, so it also works before and after the
        // controls are inflated; with no indicator in the layout the call does nothing.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            // Shuffle keeps the current drawable and only switches the tint to the accent color;
            // the sequential and default cases also reset the drawable.
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Shuffles this screen's copy first so the service copy can be compared against its new
        // order.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
    
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is reshuffled only when its order differs from ours; when both
                // fields hold the same object, hasSameOrder matches and the list is not shuffled a
                // second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                // Stored by enum name under "PLAYLIST_MODE"; getShuffleModeSetting reads it back
                // with valueOf. commit writes synchronously, so the value is on disk before the
                // toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        // The options menu passes null, so only the toolbar indicator produces a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        
        if (button != null)
        {
            // OFF shows the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in
            // the accent color, ALL_TRACKS the plain repeat icon in the accent color.
            switch (repeatMode)
            {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(Audio370253.this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter while the local playlist field is written
        // directly; when both refer to one object the second write just repeats the first.
        if (service != null)
            service.setRepeatMode(repeatMode);
        
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                // Saved by enum name under "REPEAT_MODE" for getRepeatModeSetting to read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both the positive and the negative button, and it tells them
        // apart by the which value.
        new AlertDialog.Builder(Audio370253.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .show();
    }
    
    private void updatePlayButtons(boolean duringPlayback)
    {
        // Example: the service is playing another playlist, so duringPlayback is true but
        // isCurrentPlaylist is false, and this screen shows the play button.
        boolean isRightService = duringPlayback && isCurrentPlaylist();
        
        // If we're playing and this is the service that's playing the right playlist, then we
        // show the pause button. Otherwise, we show the play button.
        
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
        {
            // GONE rather than INVISIBLE, so the visible button takes the shared slot in the
            // layout.
            playButton.setVisibility(isRightService  ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isRightService  ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFile(String path)
    {
        // Needs a bound cache, a non-empty name and an existing file at the path the cache service
        // gives for it. It runs from CacheSyncTask's background thread, so the file check does not
        // block the UI.
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isNewUrl(String url)
    {
        // Null is never new; any other URL is new unless it is the one that last returned no info.
        // Example: after one stream fails, asking again for that stream shows empty info without a
        // second lookup.
        return url != null && !url.equals(lastFailedUrl);
    }
    
    private void requestWriteSettings(int requestCode, int pendingIndex)
    {
        // Stored for onActivityResult, which retries the same request when the settings screen
        // returns with code 50.
        this.requestCode = requestCode;
        this.pendingIndex = pendingIndex;
        
        showPermissionDialog(
            getString(
                R.string.write_settings_permission_request
            ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user can allow this package to change
                        // system settings; the fixed request code 50 is what onActivityResult
                        // checks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PelnoNia.RINGTONETITANICORIGINALMP3"));
                        startActivityForResult(intent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio370253.this.requestCode = -1;
                        Audio370253.this.pendingIndex = -1;
                        break;
                        
                    default:
                        Audio370253.this.requestCode = -1;
                        Audio370253.this.pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio370253.this.requestCode = -1;
                    Audio370253.this.pendingIndex = -1;
                }
            }
        );
    }
    
    private void setPlaylistFromManager(Playlist newPlaylist)
    {
        // Applies a playlist just delivered by the manager. If the service is playing a different
        // playlist, it is left alone; otherwise the new object gets the service's current track
        // and playback state before the service switches to it.
        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();
            
            if (servicePlaylist != null)
            {
                // Called before any comparison below, so the match checks see current state.
                Playlist.syncState();
                
                if (!servicePlaylist.matches(playlist))
                {
                    // The service is on other tracks, so handing it this playlist would replace
                    // what is playing; return without touching it.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    
                    // Find the track the service is on in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: the service is on a track whose
                    // object changed during the reload, so indexOf(item) gives -1 and the URI
                    // lookup finds it at, say, 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem currentItem = service.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index of -1 or out of range leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                
                // Copying the state lets the rows show the right playing or paused marker straight
                // away.
                newPlaylist.playbackState = service.getPlaybackState();
            }
            
            service.setPlaylist(newPlaylist);
            // Start position 0 is set after the switch, so the service does not resume at an
            // offset carried over from an earlier request.
            service.startPosition = 0;
        }
    }
    
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One toast is reused and its text replaced, so quick successive messages update the
            // shown toast instead of queueing new ones.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void applyTheme(int swatchAccent)
    {
        // -1 means no palette accent was supplied; the toolbar theme's primary color is used, and
        // if the theme attribute does not resolve, accentColor keeps its earlier value.
        if (swatchAccent == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            
            if (toolbarThemeResId != 0)
            {
                Context themedContext = ThemeUtils.obtainTheme(this, toolbarThemeResId);
                swatchAccent = ThemeUtils.primaryColor(themedContext);
                accentColor = swatchAccent;
            }
        }
        else
        {
            accentColor = swatchAccent;
        }
        
        // The icon color starts as the accent and is then replaced by the toolbar theme's
        // secondary color for that accent, when the theme resolves.
        iconColor = accentColor;
        
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        
        if (toolbarThemeResId != 0)
        {
            Context toolbarContext = ThemeUtils.obtainTheme(this, toolbarThemeResId);
        
            iconColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        // Every lookup is null-checked because the controls come from a stub that may not have
        // inflated.
        ImageView button = findViewById(R.id.play);
        
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        button = findViewById(R.id.pause);
        
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        TextView text = findViewById(R.id.track_title);
        
        if (text != null)
            text.setTextColor(accentColor);
        
        text = findViewById(R.id.time_current);
        
        if (text != null)
            text.setTextColor(accentColor);
        
        button = findViewById(R.id.prev);
        
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        button = findViewById(R.id.next);
        
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        button = findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        
        button = findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        
        text = findViewById(R.id.time_total);
        
        if (text != null)
            text.setTextColor(accentColor);        
    }
    
    private void setRingtone(int listPosition, int ringtoneType)
    {
        // Setting a sound copies the file to shared storage, so the request is refused when
        // external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            final Context context = this;
            
            if (playlist != null)
            {
                // An out-of-range position yields no item and ends in the
                // could-not-get-selected-item toast.
                AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
                
                if (item != null)
                {
                    // Live streams have no file to copy and are refused for all three types.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                            context,
                            getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();

                    }
                    else
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                            context,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // SetRingtoneService does the copy and registration with the item, the
                        // playlist folder and the RingtoneManager type; its outcome is broadcast
                        // as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(
                            context,
                            SetRingtoneService.class
                        );

                        intent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM",
                            item
                        );

                        intent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                        );

                        intent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                        );

                        startService(intent); 
                    }
                }
                else
                {
                    Toast.makeText(
                        context,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(
                    context,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setCurrentTotal(String total)
    {
        // Looked up lazily and kept; onStop does not drop it, unlike the title view and seek bar.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void playTrack(int i)
    {
        // Make sure the track index is set in the playlist, so we can share it
        // with the playlist manager.
        if (playlist != null)
        {
            // The index is set even when the service is missing, so the selection still moves in
            // the list and the next save records it.
            playlist.setCurrentIndex(i);
        }

        // Depends on onCreate having set recycler; without an adapter there is no item and nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;

        if (item != null && service != null)
        {
            // The service gets this playlist again before the play intent so the TRACK_INDEX extra
            // refers to these tracks.
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoResume(false);

            // Playback starts through an intent, not a direct call, so the service is started and
            // not only bound.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", i);
            startService(intent);

            // Get rid of stale reference.
            trackTitleView =  null;

            // Without a connection the UI update waits for onServiceConnected; bindRequested stops
            // onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            // With trackTitleView cleared above, updateUi takes the title from the service's
            // now-playing text.
            updateUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type)
    {
        int resId;
        
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and setRingtone only passes these three.
        switch (type)
        {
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
    
    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup so the text is kept and saved even when the title view
        // is not in the layout.
        currentTitle = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private void loadPlaylistFromRes()
    {
        // Rebuilds the playlist from the resource arrays through the manager's expand action, on
        // the application context so the request does not hold this activity.
        Intent intent = new Intent(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio370253_PlaylistManager.class
        );
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio370253/playlist_837495_417767_370253";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();

        // The manager must hold the new playlist before the expand request arrives, because the
        // request carries only resource IDs and the file name.
        Audio370253_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio370253_track_files
        );

        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio370253_track_titles
        );

        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio370253_track_descriptions
        );
        
        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio370253_track_types
        );

        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME",
            "Audio370253_playlist.json"
        );
        
        // The manager saves the expanded list to the playlist file itself, which is why the
        // expanded handler in PlaylistManagerReceiver does not call saveToManager.
        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);
        
        // Stopped when PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status is broadcast.
        startRefreshAnimation();
    }
    
    void setupAdapter()
    {
        // Called from onCreate and from the playlist receiver; without a RecyclerView there is
        // nothing to attach.
        if (recycler == null)
        {
            return;
        }
        
        // The first call creates the adapter with this activity as context and as the row click
        // and context menu listener; later calls only swap the playlist, keeping the adapter and
        // its scroll state.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio370253
                )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore the scroll position saved in the preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null)
        {
            // "listIndex" is the first fully visible row that savePosition wrote to this
            // activity's own preferences; 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // Both a playlist and a service are needed; when the service has not connected yet the
        // flags are left set and onServiceConnected acts on them instead.
        if (playlist != null && service != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameTracks = playlist.isSameAs(service.getPlaylist());

                // Plays only when the service is idle, or paused on other tracks, so a user's
                // paused track on this same playlist is not replaced.
                if (service.isStopped() || (service.isPaused() && !sameTracks))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoStart = false;
            }
            else
            if (autoStart)
            {
                boolean sameTracks = playlist.isSameAs(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !sameTracks))
                {
                    playTrack(0);
                }

                autoStart = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file separate from getPreferences: it holds only the shuffle and
        // repeat modes, while the scroll position and playback state go to the activity-private
        // file.
        return getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        SharedPreferences prefs = getPrefs();
        
        // Reads the saved name and converts it with valueOf, defaulting to OFF; a stored name that
        // is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            )) : null;

        // The playlist, then the service, then OFF are used only when no preferences object was
        // returned.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            
            if (service != null)
                return service.getRepeatMode();
            
            mode = Playlist.RepeatMode.OFF;
        }
        
        return mode;
    }
    
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        SharedPreferences prefs = getPrefs();
        
        // Same scheme as the repeat setting, with SEQUENTIAL as the default and "PLAYLIST_MODE" as
        // the key.
        Playlist.ShuffleMode mode = prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            )) : null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            
            if (service != null)
                return service.getShuffleMode();
            
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0
            // so setupAdapter always gets a valid start.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    
                    // Playback state and current track are saved beside the scroll index only when
                    // a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when the service is playing this activity's playlist.
     */
    private boolean isCurrentPlaylist()
    {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }
    
    private boolean canWriteSettings()
    {
        // From API 23 (M) changing system sounds needs the user-granted WRITE_SETTINGS access;
        // earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, such as on a
        // Wi-Fi-only device, hides and refuses the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Replaces the refresh icon with the progress layout until stopRefreshAnimation clears
            // the action view.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            // The refresh item has not been created yet. Set the pending flag,
            // so we can start the animation when onCreateOptionsMenu() is called.
            refreshPending = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Clears pending as well, so a later onCreateOptionsMenu does not restart an animation
            // for work already finished.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        
        refreshPending = false;
    }
    
    private void updateUi()
    {
        // Looked up again on every call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (service != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                // Duration and position are read only once the player is prepared; before that the
                // bar sits at 0 with its old maximum.
                if (service.isPrepared())
                {
                    seekBar.setMax(service.getDuration());

                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is showing, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(service.getNowPlayingText());

                    String current;

                    int position = service.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    int duration = service.getDuration();

                    setCurrentTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    
                    // Starts the once-per-second progress loop; progressUpdater stops rescheduling
                    // itself when playback stops.
                    if (service.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }                
                
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek; programmatic progress updates from the loop or
                            // broadcasts pass fromUser false and are ignored.
                            if (fromUser && service != null)
                            {
                                if (isCurrentPlaylist())
                                {
                                    service.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );
                
                updatePlayButtons(service.isPlaying());
                return;
            }

            // This screen is not what the service is playing, so the controls reset to an idle
            // state with a steady time.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
                
            updatePlayButtons(false);

            setCurrentTime("0:00");
            setCurrentTotal("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
                
            // Redraws the rows so none keeps a playing or paused marker.
            RecyclerView.Adapter adapter = recycler.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void saveToManager()
    {
        // Sends the current playlist to the manager to be written to the playlist file; the
        // manager replies with PLAYLIST_SAVED or an ERROR status.
        Intent intent = new Intent(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.action.SAVE",
            null,
            this,
            Audio370253_PlaylistManager.class
        );

        intent.putExtra(
            "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME",
            "Audio370253_playlist.json"
        );
        
        // Like the expand request, the intent carries only the file name, so the playlist object
        // is handed over statically first.
        Audio370253_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    private void stopBlinking()
    {
        // Only stops when the time view is known; forcing it visible afterwards prevents it
        // staying hidden if the last tick hid it.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE); // in case we were between blinks...
        }
    }
    
    void startBlinking()
    {
        // Each tick runs the blink runnable above, which toggles the time view.
        if (blinkController != null)
        {
            blinkController.start();
        }
    }
    
    //
    // Methods called from superclass.
    //
    
    @Override
    public final void onRowClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // The row position is used as the item ID of every entry and the group ID names
                // the action, so onContextItemSelected recovers both from the selected MenuItem.
                // Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
                menu.setHeaderTitle(item.title);
                
                menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also requires telephony, matching the refusal in setRingtone.
            if (showRingtoneMenu && isPhoneCapable())
                menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            
            if (showNotificationMenu)
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            
            if (showAlarmMenu)
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            
            if (showShareMenu)
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370253_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the shared checker this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettings uses for the system settings screen; other results
        // go only to the superclass.
        if (requestCode == 50)
        {
            // Retry the pending request if the user granted write settings permission.
            if (canWriteSettings())
            {
                // The same request is retried through trySetAs, which may now ask for the storage
                // permission.
                if (this.requestCode != -1  && pendingIndex != -1)
                    trySetAs(this.requestCode, pendingIndex);
            }
            else
            {
                this.requestCode = -1;
                pendingIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (service != null)
                    {
                        // The play button always hands the service this playlist first, so it
                        // plays this screen's tracks even if the service was on another list.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        
                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    
                        // Starts at the playlist's current index, or 0 without a playlist;
                        // PLAYER_TYPE is always 0 here.
                        intent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                        );

                        intent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE",
                            0
                        );
                        
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    
                    break;
                }
                
                case R.id.pause:
                {
                    if (service != null)
                    {
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }

                    break;
                }
                
                case R.id.stop:
                {
                    if (service != null)
                    {
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }

                    break;
                }
                
                case R.id.prev:
                {
                    // If we're playing, then tell the service to go to the
                    // previous track.
                    if (isCurrentPlaylist())
                    {
                        Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Go to the previous track in this UI.
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    // If we're playing, then tell the service to go to the
                    // next track.
                    if (isCurrentPlaylist())
                    {
                        Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Go to the next track in this UI.
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    break;
                }
                
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleModeSetting();
                    
                    // Toggles between the two modes and shows the matching toast.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatModeSetting();
                    
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
                    switch (mode)
                    {
                    case OFF:
                        // Repeat is off... Repeat current song.
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                        
                    case ONE_TRACK:
                        // Repeat current song... Repeat all songs.
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                        
                    case ALL_TRACKS:
                        // Repeat all songs... Repeat is off.
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                        
                    default:
                        break;
                    }

                    break;
                }                
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID carries the playlist row set in onCreateTrackContextMenu; -1 means no row
        // and goes to the superclass.
        final int position = item.getItemId();
        
        if (position != -1)
        {
            int groupId = item.getGroupId();
            
            // Track info: the item is parked in pendingItem and dialog 3 is shown; its
            // onPrepareDialog starts the lookup that matches the item's kind.
            if (groupId == 6)
            {
                // Track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                        
                    if (audioItem != null)
                    {
                        // The result of isLiveStream is discarded. The stream check happens again in
                        // onPrepareDialog.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                                    
                        showDialog(3);
                    }
                }

                return true;
            }
            
            switch (groupId)
            {
                case 1:
                {
                    if (showRingtoneMenu)
                    {
                        // Without system-settings access the user is sent to the settings screen
                        // first, and onActivityResult resumes the request; either way the
                        // selection counts as handled.
                        if (canWriteSettings())
                        {
                            trySetAs(1, position);
                            return true;
                        }
                        else
                        {
                            // Open system settings so user can grant this app access...
                            requestWriteSettings(1, position);
                            return true;
                        }
                    }
                    
                    break;
                }

                case 2:
                {
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            trySetAs(2, position);
                            return true;
                        }
                        else
                        {
                            // Open system settings so user can grant this app access...
                            requestWriteSettings(2, position);
                            return true;
                        }
                    }
                    
                    break;
                }

                case 3:
                {
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            trySetAs(3, position);
                            return true;
                        }
                        else
                        {
                            // Open system settings so user can grant this app access...
                            requestWriteSettings(3, position);
                            return true;
                        }
                    }
                    
                    break;
                }

                case 4:
                if (showShareMenu)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        
                        if (audioItem != null)
                        {
                            // The description is built from the row's item, not from what the
                            // service is playing.
                            String description = getTrackDescription(audioItem);
                            String message;
                            if (description.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            else
                            {
                                message = description;
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                
                break;
                
                case 11:
                    // Download the track and play it when done.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Distinct request codes keep this PendingIntent and the nested
                            // playlist-load one from matching and replacing each other, since both
                            // are created with flags 0.
                            int requestId = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String extraTitle = audioItem.title;
                            Intent autoplayIntent = new Intent(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                            // When the download completes, the service is asked to play this row
                            // of the playlist identified by its ID and manager prefix, with the
                            // title if there is one.
                            autoplayIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX",
                                position
                            );
                                
                            autoplayIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE",
                                0
                            );
                                
                            if (currentPlaylist != null)
                            {
                                autoplayIntent.putExtra(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                                );
                            }
                                
                            autoplayIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio370253_PlaylistManager.getPrefix()
                            );
                                
                            if (extraTitle != null && !extraTitle.isEmpty())
                            {
                                autoplayIntent.putExtra(
                                    "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE",
                                    extraTitle
                                );
                            }

                            // A nested PendingIntent lets the service reload the playlist file by
                            // itself if this screen is gone when the download finishes.
                            Intent loadPlaylistIntent =
                                Audio370253_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio370253_playlist.json"
                                );
                                
                            autoplayIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadPlaylistIntent,
                                    0
                                )
                            );
                                
                            PendingIntent autoplayPi = PendingIntent.getService(
                                this,
                                requestId,
                                autoplayIntent,
                                0
                            );

                            if (autoplayPi != null)
                            {
                                // A bound cache is called directly; otherwise the same request
                                // goes as a DOWNLOAD intent to AudioCacheService with the autoplay
                                // PendingIntent attached.
                                if (cacheService != null)
                                {
                                    cacheService.download(
                                        audioItem.uri,
                                        false, // wifiOnly
                                        true, // true to autoplay
                                        autoplayPi
                                    );
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                        "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    cacheIntent.putExtra(
                                        "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                        audioItem.uri
                                    );

                                    cacheIntent.putExtra(
                                        "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY",
                                        true
                                    );

                                    cacheIntent.putExtra(
                                        "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT",
                                        autoplayPi
                                    );

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached only if getService gave no PendingIntent; the item is still
                            // reported handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    
                    break;
                    
                case 12:
                    // Download the track without playing it.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable, non-live items are fetched; other items fall through
                        // to the break and are still reported handled.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                audioItem.uri
                            );

                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY",
                                false
                            );

                            startService(cacheIntent);
                            return true;
                        }
                    }
                    
                    break;

                case 13:
                    // Cancelling needs a bound cache; there is no intent fallback for this action.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    
                    break;
                    
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    return true;
                    
                case 16:
                {
                    // Pause and stop act only when the service is on this playlist and this row is
                    // its current track, so a menu on another row cannot stop what is playing.
                    if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        service.startPosition = 0;
                        service.setAutoResume(false);

                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                                
                        return true;
                    }
                    
                    break;
                }
                    
                case 17:
                {
                    if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        service.startPosition = 0;
                        service.setAutoResume(false);

                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);

                        return true;
                    }
                    
                    break;
                }
                    
                case 18:
                {
                    // Restart the track from the beginning.
                    boolean save = false;
                    
                    if (service != null && playlist != null)
                    {
                        // For the playing track the player seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // a bound cache.
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            service.startPosition = 0;
                            service.setAutoResume(false);
                            service.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                                
                            save = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            
                            save = true;
                        }
                    
                        if (save)
                        {
                            // The list is redrawn so the row no longer shows saved progress.
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    
                    break;
                }

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // A bound cache deletes directly; otherwise a DELETE intent goes to
                            // AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                                return true;
                            }

                            Intent cacheIntent = new Intent(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            cacheIntent.putExtra(
                                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI",
                                audioItem.uri
                            );

                            startService(cacheIntent);
                            return true;
                        }
                    }
                    
                    break;
                    
                default:
                    // Unknown groups are left to the superclass.
                    return super.onContextItemSelected(item);
            }
            
            // Any case above that ends with break still reports the item as handled.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio370253_activity_title);
        
        ViewStub view = findViewById(R.id.music_controls);
        
        if (view != null)
        {
            // Inflates the music controls layout into the stub; an inflated ID of -1 (NO_ID) lets
            // the inflated view keep the ID from its layout.
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(-1);

            View musicControls = view.inflate();
            
            if (musicControls == null)
                view.setVisibility(View.GONE);
        }
        
        //
        //
        //
        
        if (playButton == null)
            playButton = findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = findViewById(R.id.prev);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.next);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.indicator_shuffle);
        
        if (button != null)
            button.setOnClickListener(this);
        
        button = findViewById(R.id.indicator_repeat);
        
        if (button != null)
            button.setOnClickListener(this);

        // Get a handle to the RecyclerView.
        recycler = findViewById(R.id.recycler);

        // Using this setting improves performance if changing the content does
        // not change the layout size of the RecyclerView.
        recycler.setHasFixedSize(true);
        
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);

        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);
        
        boolean pendingTrackInfo;
        
        if (savedInstanceState != null)
        {
            // pendingTrackInfo is true when the info dialog was open or a lookup was running at
            // save time; it is used only to choose the playlist refresh age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            // The saved failed URL keeps the skip-lookup rule across recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingItem != null)
                pendingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Restores the last title so the controls do not flash the placeholder before the
            // service connects.
            currentTitle = savedInstanceState.getString("StatusText");
            
            if (currentTitle != null)
            {
                setTrackTitle(currentTitle);
            }
            
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            pendingTrackInfo = false;
        }
        
        boolean fromNotification;
        
        Intent intent = getIntent();
        
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no specific track to start.
            autoPlayTrack = intent.getIntExtra(
                "AutoPlayTrack",
                -1
            );
            
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        
        // Auto-start only on a fresh launch that didn't come from the notification.
        autoStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will bring the playlist;
        // starting another request here is skipped.
        if (!Audio370253_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio370253_track_types,
                R.array.Audio370253_track_files
            );

            // Expandable playlists arrive asynchronously through PlaylistManagerReceiver; plain
            // ones are built from the resource arrays right away and the adapter is set up now.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Don't refresh a saved playlist while track info is being shown.
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio370253/playlist_837495_417767_370253";
                
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio370253_track_files,
                    R.array.Audio370253_track_titles,
                    R.array.Audio370253_track_descriptions,
                    R.array.Audio370253_track_types
                );
                
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat modes are applied while building, so the playlist
                // starts in the user's last mode.
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                setupAdapter();
            }
        }
        else
        {
            // After recreation these flags were restored from the saved state; only a fresh start
            // computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio370253_track_types,
                    R.array.Audio370253_track_files
                );

                needRefreshAction = playlistExpandable;
            }
            
            // If we're waiting for an expand, then show the progress indication.
            if (Audio370253_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the accent from the toolbar theme; onToolbarSwatchReady
        // applies a palette color later if one arrives.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
        {
            // Track info dialog.
            LayoutInflater inflater = LayoutInflater.from(Audio370253.this);

            // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState reach into it
            // after the dialog is built.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(Audio370253.this);

            builder
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both closing paths clear the flag so a save or recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                )
            ;
            
            return builder.create();
        }
            
        case 3:
        {
            // Progress dialog while the track metadata is loaded.
            ProgressDialog progressDialog = new ProgressDialog(Audio370253.this);
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and clears the pending item, so no result
                        // reopens the info dialog; the dialog is removed so the next request
                        // builds a fresh one.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            
                            removeDialog(3);
                        }
                    }
                }
            );
            
            return progressDialog;
        }
        }
        
        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {   
                // Forced onto the toolbar as an action with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // do not show the share action
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists; a pending animation requested
        // earlier, for example by onCreate, starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            
            // If a progress bar was requested before the action item was defined,
            // then show it now.
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            
            // do not show the refresh item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(
            this,
            findViewById(R.id.contentAdLayout)
        );
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops a lookup still running so its result does not try to show dialogs for this
        // destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        pendingItem = null;
        
        // Only the reference is dropped; unbinding already happened in onStop.
        service = null;

        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before the reload so setupAdapter can restore it
                // when the expanded playlist arrives.
                savePosition();
                loadPlaylistFromRes();
                
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            
            case R.id.share:
            {
                String description = "";
                
                // A prepared service gives the now-playing text and current item; otherwise the
                // current row of this playlist is described. Example: nothing prepared and no
                // current row leaves the text empty, so the app name fallback below is shared.
                if (service != null && service.isPrepared())
                {
                    String title = service.getNowPlayingText();

                    // The placeholder title is not shared as if it were a track.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);
                    
                    AudioItem currentItem = service.getCurrentItem();
                    
                    if (currentItem != null && currentItem.isUrlShareable())
                    {
                        if (description.length() > 0)
                            description += " ";
                        
                        description += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        description = getTrackDescription(playlist.getCurrentItem());
                    }
                }
                
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                result = true;
                break;
            }    
            
            case R.id.stop:
            {
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                
                result = true;
                break;
            }    
            
            // The two shuffle items leave result false, so the item is also passed to the
            // superclass after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.repeat_mode_off:
                
                // Without a playlist the repeat items do nothing here and go to the superclass.
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                
                break;
                
            case R.id.repeat_mode_all:
                
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                
                break;
                
            case R.id.repeat_mode_single:
            
                if (playlist != null)
                {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                
                break;
                
            case R.id.goto_current_track:
            {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();
                
                result = true;
                break;
            }
        }
        
        if (result)
        {
            return result;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Saved on every pause so the list reopens at the same row even if the process is ended
        // while in the background.
        savePosition();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Each section has a heading, a divider line and a text; all three are shown only when
            // the field has text, otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                
                if (textView != null)
                {
                    // An empty title falls back to the track_has_no_title string instead of a
                    // blank line.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
            
                    textView.setText(text);
                }
                
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position after the layout pass.
                        final ScrollView scroll =
                            trackInfoView.findViewById(
                                R.id.scrollview
                            );
                        
                        if (scroll != null)
                        {
                            // The scroll is posted so it runs after the layout pass, when the text
                            // has its height; scrolling earlier would be clamped.
                            scroll.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            
            break;
            
        case 3:
        {
            // Dialog 3 starts its lookup here, since this runs on every showDialog(3), including
            // the automatic reshow after recreation.
            final AudioItem item = pendingItem;
            
            if (item != null)
            {
                // Live streams are queried for stream info unless this URL has already failed, in
                // which case the dialog goes straight to the empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        
                        BaseMetadataTask.BaseMetadataTaskCallback listener = new BaseMetadataTask.BaseMetadataTaskCallback()
                        {
                            @Override
                            public final void onResult(BaseMetadataTask task, ItemResult info)
                            {
                                // Remember a URL that gave no info, so we don't keep trying to get it.
                                if (info == null || info == ItemResult.empty())
                                    lastFailedUrl = item.uri;
                                
                                showTrackInfo(item, info);
                            }
                        };
                        
                        ShoutcastInfoTask streamInfoLoader = new ShoutcastInfoTask(listener);
                        metadataTask = streamInfoLoader;
                        streamInfoLoader.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, ItemResult.empty());
                    return;
                }

                pendingItem = item;
                    
                BaseMetadataTask.BaseMetadataTaskCallback listener = new BaseMetadataTask.BaseMetadataTaskCallback()
                {
                    @Override
                    public final void onResult(BaseMetadataTask task, ItemResult info)
                    {
                        showTrackInfo(item, info);
                    }
                };
                    
                // Assets are opened as file descriptors and read by AssetInfoTask; anything else
                // is treated as a file path for FileInfoTask.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoLoader = new AssetInfoTask(listener);
                    metadataTask = assetInfoLoader;
                        
                    try
                    {
                        String assetPath = item.uri;
                        // Asset paths are relative to the playlist folder when it is set. A
                        // playlist still loading after a recreation has no folder yet.
                        String folder = (playlist != null) ? playlist.folder : null;
                            
                        // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens the URI as it is.
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                            
                        assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        
                        // A missing asset clears the lookup state and removes the progress dialog,
                        // so no info dialog appears.
                        metadataTask = null;
                        pendingItem = null;
                            
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                }
                            );
                        }
                        
                        return;
                    }
                }

                // It's a file on disk.
                FileInfoTask remoteInfoLoader = new FileInfoTask(listener);
                metadataTask = remoteInfoLoader;
                remoteInfoLoader.execute(new String[] { item.uri });
                return;
            }

            // No pending item, for example after the lookup was cancelled, so the progress dialog
            // is removed instead of spinning forever.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    }
                );
            }
            
            break;
        }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved modes each time the menu opens, so they
        // agree with toolbar changes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                int resId;
                
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_off;
                else
                    resId = R.id.shuffle_mode_on;
                
                item = subMenu.findItem(resId);
                
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null)
            {
                int resId = R.id.repeat_mode_off;
                
                Playlist.RepeatMode mode = getRepeatModeSetting();
                
                switch (mode)
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                    
                default:
                    break;
                }
                
                item = subMenu.findItem(resId);
                
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty results array, as when the request is interrupted, counts as a denial;
                // a denial sets nothing and the pending request is dropped.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                // Codes other than the three sound types belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Cleared for every result, including other codes, so no stale request is retried later.
        this.requestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are refreshed when the user returns to this screen.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio370253_PlaylistManager.readStatus(this);
            
            // EXPANDED re-runs the expansion from resources; SAVED reloads the saved file only if
            // it is more than a day old; other statuses leave the playlist as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromRes();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Refresh the saved playlist if it's over a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
        
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause sets this back to false.
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null)
        {
            // Saving the pending item lets onCreate reshow dialog 3 and restart the lookup after
            // recreation.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastFailedUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll is read live from the dialog only while it is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); 
        
        outState.putString("StatusText", currentTitle);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Read on each start, so a change made on another screen applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
        // onServiceConnected then syncs the playlist and controls.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START", null, this, AudioService.class);
            
            intent.putExtra(
                "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE",
                0
            );
            
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        
        // The receivers are created and registered only if onStop has cleared them, so a repeated
        // onStart does not register twice.
        if (serviceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Brings the controls up to date with whatever the service is doing; before the connection
        // arrives this shows the idle state.
        updateUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Expandable playlists are written back through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable && !Audio370253_PlaylistManager.isSavingOrExpanding(this))
        {
            saveToManager();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
            
        // Either flag means a bind was started, so unbinding covers a connection still pending as
        // well as an established one.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
    
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped here and looked up again after restart; updateUi also relies on a null title
        // view to take the title from the service.
        trackTitleView =  null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchAccent)
    {
        // -1 means no toolbar color; the accent is still applied below.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            
            // The music controls should be the same color as the toolbar.
            final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(swatchAccent);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        // Supplies the layout used by this screen.
        setContentView(R.layout.audio_main);
    }
    
    //
    // Inner classes.
    //
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // is on this screen's old tracks, so it may take the loaded one.
                boolean sameTracks = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                
                Playlist loadedPlaylist = Audio370253_PlaylistManager.getCurrentPlaylist();
            
                if (loadedPlaylist != null)
                {
                    // The loaded playlist gets the user's saved modes, then goes to the service
                    // and the adapter.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    setPlaylistFromManager(playlist);
                    
                    setupAdapter();
                    
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    
                    // The loaded playlist, now with current modes, is written back through the
                    // manager.
                    saveToManager();
                    
                    if (sameTracks)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    
                    updateUi();

                    if (service != null && isCurrentPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                
                return;
            }

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Load the playlist from the resources file.
                loadPlaylistFromRes();
                return;
            }

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, without saving, since the expand request already asked the
                // manager to save; the refresh animation is stopped here.
                boolean sameTracks = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                
                Playlist loadedPlaylist = Audio370253_PlaylistManager.getCurrentPlaylist();
            
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    setPlaylistFromManager(playlist);
                    
                    setupAdapter();
                    
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    
                    if (sameTracks)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                
                stopRefreshAnimation();
                return;
            }

            if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
                
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes the UI by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                        
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Every broadcast is ignored unless the service is on this screen's playlist, so
            // another playlist's playback does not move these controls.
            if (!isCurrentPlaylist())
            {
                // If the service's playlist doesn't match ours, then we have
                // nothing to do.
                return;
            }
            
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                
                // The STATE extra is expected to be a PlaybackState name, since valueOf needs one.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the pause button and resets the time at once, before the player
                // reports a duration.
                case Preparing:
                    if (service != null)
                        setTrackTitle(service.getNowPlayingText());
                    
                    updatePlayButtons(true);

                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");

                    break;

                case Stopped:
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTime("0:00");
                    
                    updatePlayButtons(false);

                    stopBlinking();

                    // The title is cleared to empty unless the placeholder is showing; the
                    // NOW_PLAYING_TEXT handler keeps it empty while stopped.
                    if (currentTitle != null &&
                        !currentTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    
                    break;

                case Playing:
                    // updateUi also restarts the progress loop, which had stopped itself while
                    // paused or preparing.
                    updateUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
               
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                    
                default:
                    break;
                }
                
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                
                return;
            }

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                
                return;
            }

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; while stopped with a title still showing,
                // the text is blanked so the stopped title stays empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                {
                    // Don't show text while we're clearing it.
                    nowPlayingText = "";
                }
                
                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action)
                && "com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message; other actions, including
                // TRACK_CHANGED, change nothing here.
                String errorMessage = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Brings the cache state of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the UI thread and compares the cache service's records with the files and
         * preferences; the returned flag tells onPostExecute whether the rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist list = playlist;
            boolean changed = false;
        
            if (list != null && cacheService != null)
            {
                // With caching off every downloaded flag is cleared; with auto-download on, queued
                // items are started.
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean keepFiles = CachePreferences.isAutoDownloadEnabled();

                if (service != null)
                {
                    final boolean sameTracks = playlist.isSameAs(service.getPlaylist());
                    final AudioItem currentItem = sameTracks ? service.getCurrentItem() : AudioItem.empty();
                    final int n = playlist.size();
                    
                    changed = false;
                    
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);
                    
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A downloaded flag is kept only while caching is on and the file
                                // exists; a DOWNLOADED state without the flag gets the flag back
                                // if the file exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(autoCache && isCachedFile(cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(uri, false);
                                        
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCache && isCachedFile(cacheItem.fileName))
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                
                                // A PLAYING or STREAMING status left on a track that is no longer
                                // current becomes STOPPED.
                                if (keepFiles && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.startDownload(item.uri);
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameTracks || !isCurrentItem))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        
                                    changed = true;
                                }
                            }
                            
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when neither, it is skipped and
                            // keeps its status.
                            if (sameTracks && isCurrentItem)
                            {
                                // This item is the currently playing track.
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!service.isPaused())
                                        continue;
                                    
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // reconciled; playback statuses are left alone.
                    final int n = playlist.size();
                    
                    changed = false;

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (autoCache && isCachedFile(cacheItem.fileName))
                                        continue;
                                    
                                    cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    
                                    if (autoCache && isCachedFile(cacheItem.fileName))
                                        cacheService.setDownloaded(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (playlist != null)
            {
                AudioCacheService currentCacheService = cacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
            
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            
            // A cancelled task does not touch the list, and an unchanged pass skips the redraw.
            if (!isCancelled() && changed && recycler != null)
            {
                // Tell the RecyclerView to update itself...
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

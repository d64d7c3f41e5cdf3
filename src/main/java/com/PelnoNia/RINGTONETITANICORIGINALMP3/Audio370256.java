/*
 * Shows a playlist of audio tracks in a list, drives a separate player service through intents and
 * a bound connection, and mirrors that service's state in the play, pause, seek and time controls.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by a playlist manager service whose results come back as local broadcasts and
 * are handed to the player service through syncWithServicePlaylist. A long press on a row opens a
 * context menu whose group id names the action and whose item id carries the track position,
 * leading to playback, sharing, metadata dialogs, cache operations, or setting the track as a
 * system sound after a two-step permission flow. The service binding and the three local receivers
 * are set up in onStart and torn down in onStop, while shuffle and repeat modes live in a private
 * preferences file that is read again on each use.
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

/*
An activity containing a playlist of MP3 audio files.
*/

@SuppressWarnings("FieldCanBeLocal")
public class Audio370256 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{

    /**
     * Row taps arrive here with the adapter position; a negative position such as -1 is ignored,
     * and any other position starts that track through playTrack.
     */
    @Override
    public void onRowClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry is added with the row position as its
     * item id and an action code as its group id (Menu.NONE is 0, so the groups are 1, 2, 3, 4 and
     * 6), and onContextItemSelected reads both back. Nothing is added when there is no playlist or
     * the position is out of range.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        // A readable item supplies both the header and the track-info entry; otherwise only a
        // generic header is set and no track-info entry is offered.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, so devices where hasCellularRadio returns
        // false never see it, while notification and alarm entries depend only on their flags.
        if (ringtoneEnabled && hasCellularRadio())
        {
            menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice: getItemId is the track position placed there by
     * onCreateTrackContextMenu, and getGroupId selects the action. Returning true marks the choice
     * consumed; a disabled feature breaks out of the switch and still reaches the final return
     * true, while unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An id of -1 is not a track position, so such items are left to the base class untouched.
        if (index == -1) return super.onContextItemSelected(item);

        AudioItem audioItem;
        Intent serviceIntent;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 double as sound-type codes carried through the permission flow: the
            // system write-settings grant is checked first, and handleSoundPermission then deals
            // with the storage permission before the sound is set.
            case Menu.NONE + 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }
                break;

            case Menu.NONE + 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }
                break;

            case Menu.NONE + 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }
                break;

            // Share builds a plain-text send intent from the chosen track. If the playlist or the
            // item is missing a toast is shown, no activity starts, and the method still falls
            // through to return true.
            case Menu.NONE + 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = buildListeningText(audioItem);

                            // Fall back to the app name
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // The chosen item is stored in trackInfoItem before showDialog, because
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads that field to decide which
            // metadata lookup to start.
            case Menu.NONE + 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Group 11 downloads a track and plays it once the download completes: the play
            // request is wrapped in a PendingIntent handed to the cache service, so playback
            // begins only when that service sends it. Live streams and non-downloadable items are
            // skipped.
            case Menu.NONE + 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play intent and the playlist-load intent are not merged by the system
                        // with other PendingIntents that differ only in their extras.
                        int requestCode = RequestCodes.next();
                        Playlist saveList = playlist;
                        String saveTitle = audioItem.title;

                        Intent startIntent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);

                        if (saveList != null)
                        {
                            startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID", saveList.id);
                        }

                        startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio370256_PlaylistManager.getActionPrefix());

                        if ((saveTitle != null) && !saveTitle.isEmpty())
                        {
                            startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE", saveTitle);
                        }

                        // The play request also carries a PendingIntent for loading this
                        // activity's playlist file, giving the player service a way to have that
                        // list loaded through the playlist manager.
                        Intent plIntent = Audio370256_PlaylistManager.createLoadIntent(this, "Audio370256_playlist.json");
                        startIntent.putExtra(
                            "com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), plIntent, 0)
                        );

                        PendingIntent afterIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (afterIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise the
                        // same download is requested by starting AudioCacheService with a DOWNLOAD
                        // action intent carrying the URI and the autoplay PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, afterIntent);
                        }
                        else
                        {
                            Intent download = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", true);
                            download.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", afterIntent);
                            startService(download);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Group 12 only starts a download; the intent fallback passes AUTOPLAY false and no
            // PendingIntent, so nothing plays afterwards.
            case Menu.NONE + 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent download = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback, so the choice
            // is consumed without effect while unbound.
            case Menu.NONE + 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case Menu.NONE + 14:
                // This case and the one below also cover list item clicking.
            case Menu.NONE + 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when this list is the one the service holds and
            // the row is its current track; otherwise they break out and the method still reports
            // the choice handled.
            case Menu.NONE + 16:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // The start position and auto-resume flag are reset before the pause
                        // action is sent, the same reset playTrack does before playing.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case Menu.NONE + 17:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            // Group 18 rewinds a track: the current track is also seeked to 0 in the player, while
            // any other track only has its saved cache progress set to 0. Rows are redrawn only
            // when something changed and an adapter exists; otherwise the case breaks and the
            // method returns true.
            case Menu.NONE + 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy, directly through the bound cache service or, if
            // unbound, through a DELETE action intent to AudioCacheService.
            case Menu.NONE + 19:
                if ((playlist != null))
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent delete = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Preferences file holding the shuffle and repeat modes (see getAudioPrefs). The scroll
     * position, player state and current track go instead to getPreferences, a separate file tied
     * to this activity class.
     */
    private static final String PREFS_NAME = "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the getPreferences file written by savePlaylistPosition; the list index is read
     * back by refreshPlaylistView to restore the scroll position.
     */
    private static final String KEY_PLAYER_STATE_PREFIX = "playerState";
    private static final String KEY_CURRENT_TRACK_PREFIX = "currentTrack";
    private static final String KEY_LIST_INDEX_PREFIX = "listIndex";
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LAST_FAILED_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs: DIALOG_TRACK_INFO (2) shows the gathered metadata and
     * DIALOG_GETTING_TRACK_INFO (3) is the spinner shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = Menu.NONE + 2;
    private static final int DIALOG_GETTING_TRACK_INFO = Menu.NONE + 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside 1 to 3, which serve as permission request codes for the sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Track-info dialog contents and the description scroll offset, filled by showTrackInfo, shown
     * by onPrepareDialog and carried across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set before the progress dialog is shown and cleared
     * when the result arrives, the lookup is cancelled, or the activity is destroyed. A non-null
     * value is saved in the bundle.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup in progress, kept so it can be cancelled from the progress dialog's cancel listener
     * or from onDestroy.
     */
    BaseMetadataTask metadataTask;
    /**
     * Compared by isNewFailure before a live-stream lookup; the value survives recreation through
     * the bundle.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track-info dialog should be visible; cleared by its OK button or by
     * cancelling. On restore it also keeps the playlist max age in onCreate at 0 instead of 24
     * hours.
     */
    boolean showingTrackInfo;

    /**
     * Mirrors whatever setTrackTitle last showed, including the no-track string, so the receivers
     * can tell whether a real title is on screen.
     */
    private String statusText;
    /**
     * needRefresh decides whether the refresh menu item exists; startProgressOnReady records a
     * refresh animation requested before that item was created; playlistExpandable says the list
     * comes through the playlist manager rather than from the resource arrays alone.
     */
    private boolean needRefresh;
    private boolean startProgressOnReady;
    private boolean playlistExpandable;

    /**
     * Local broadcast plumbing; each receiver is created and registered in onStart only when its
     * field is null, and unregistered and set back to null in onStop.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The audio player service
    private AudioService audioService;
    /**
     * serviceStarting is true from bindService until a connection is reported, so onStart does not
     * bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * Bound cache service, or null; each cache action checks it, and most fall back to an action
     * intent when it is absent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl pendingConnection;

    // Permission checks
    private int pendingRingtoneType = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position awaiting a permission
     * answer; -1 means nothing pending. Both are reset once the flow finishes, is declined or is
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    private static final int UI_LAYOUT_RESOURCE_ID = R.layout.audio_main;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so the first visible row can be saved in savePlaylistPosition and restored
     * in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Refresh menu item, present only when needRefresh was true when the menu was created; while
     * it is null a requested animation is deferred through startProgressOnReady.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    private View trackInfoView;

    /**
     * autoPlayTrack (from the AutoPlayTrack extra, -1 for none) takes priority over
     * autoPlayPending, which asks for track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    // Colours
    int appNameResId = -1;
    /**
     * Initial tint values; applyThemeColors replaces both from the theme or from the toolbar value
     * it is given.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913; // equal to the accent colour unless a toolbar theme is set

    // The current playlist
    private Playlist playlist;
    /**
     * Feature switches deciding which context-menu entries are offered and whether the share
     * action is shown in the toolbar.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Objects used for controlling the user interface and its threads
    private Toast toast = null;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; used for metadata results and dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, left at -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Player type reread from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared checker that isParentReachable consults.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private static boolean enabledFlag = true;

    /**
     * Builds the analytics event name; lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * never the menu code 3.
     */
    @SuppressWarnings("SameParameterValue")
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Second step of setting a sound, after the write-settings check: records the pending request,
     * then asks for storage permission or, if it is already granted, starts SetRingtoneService at
     * once. soundType is the menu code 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was wanted.
     */
    private void handleSoundPermission(int soundType, int index)
    {
        pendingRingtoneType = soundType;
        pendingTrackIndex = index;

        // Check that permission is granted, and if not, explain and request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, request the permission again.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK asks for the permission with the pending type as request code;
                            // Cancel, or any other button, drops the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio370256.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else
        {
            // Codes 1 and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, but 3 has
            // to be mapped to TYPE_ALARM by hand because TYPE_ALARM has a different value; any
            // other code starts nothing.
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the request and hands the chosen item, the playlist folder and the sound type to
     * SetRingtoneService. Checks run in order: external storage mounted, playlist present, valid
     * index, not a live stream, and for ringtones a phone radio; each failure shows a toast and
     * stops. The outcome comes back through SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Connection to the player service. On connect it takes the service instance, refreshes the
     * controls, resumes blinking for a paused track of this list, reconciles the two playlists,
     * runs any pending auto-play and reapplies the stored shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance comes from the binder's serviceRef; everything below checks
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();

            // If something is paused, make the blinker running
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Set up a playlist
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list is adopted only if isSameAs this one, so both sides
                // then share one instance and its current index; a missing or empty service list
                // is replaced by the activity's list. A different non-empty list is left as it is.
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play runs here as well as in refreshPlaylistView, because either the
                // binding or the playlist may be ready first. Both reset the flags so it happens
                // once, and both start only if the service is stopped, or paused on another list.
                boolean startPlaying = (audioService.isStopped()) ||
                    ((audioService.isPaused()) && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track wins over the generic request. With the service stopped, or
                // paused on another list, it plays; while playing anything it does not. Both flags
                // are cleared even when nothing starts, so the request is never replayed later.
                if (autoPlayTrack >= 0)
                {
                    if (startPlaying)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (startPlaying)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Read the shuffle mode and repeat mode selection from storage
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at its current cache file
     * and preloads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Audio370256_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Blinks the current-time text while paused: each tick toggles its visibility, and
     * stopBlinking leaves it visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, if a playlist
     * exists, its playback state name and current index. Called from onPause and before a manual
     * refresh.
     */
    private void savePlaylistPosition()
    {
        int listIndex, currentTrack;
        AudioService.PlaybackState playerState;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences whereToStartPrefs =
                getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (whereToStartPrefs != null) ?
                whereToStartPrefs.edit() : null;

            if (editor != null)
            {
                editor.putInt(KEY_LIST_INDEX_PREFIX, listIndex);
                if (playlist != null)
                {
                    playerState = playlist.playbackState;
                    editor.putString(KEY_PLAYER_STATE_PREFIX, playerState.name());

                    currentTrack = playlist.getCurrentIndex();
                    editor.putInt(KEY_CURRENT_TRACK_PREFIX, currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators, chosen by view id; a
     * null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        Intent skipIntent;

        if (id == R.id.play)
        {
            // Play hands the activity's list to the service and starts at the list's current
            // index, or 0 without a playlist; nothing happens until the service is bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When this list is what the service holds, skipping is left to the service; otherwise
            // only the list's own cursor moves and the rows are redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying())
            {
                skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted
            // and announced by a toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True when the service is bound and holds a list isSameAs this activity's, whether or not it
     * is actually playing; AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from the bundle, decides on
     * auto-play, and either builds the playlist from resources at once or asks the playlist
     * manager for it.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370256_activity_title);

        // The control bar is inflated from a stub; -1 (View.NO_ID) as inflated id keeps whatever
        // id the inflated layout declares. If inflation gives nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controlsFrame = stub.inflate();
            if (controlsFrame == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as click listener only if it exists in the inflated
        // layout.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Item changes do not alter the list's own size, so setHasFixedSize lets RecyclerView skip
        // resizing itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when track info was being shown or fetched
        boolean isActivityRestored = false;

        // Any shown or pending track info marks the activity as restored, which later keeps the
        // playlist max age at 0.
        if (bundle != null)
        {
            // If the saved activity state indicates that the activity was showing
            // the track info among other things, we set things up to make that
            // happen.
            showingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            isActivityRestored = showingTrackInfo;

            // Work out if we're expecting to get track info from somewhere
            lastFailedUrl = bundle.getString(KEY_LAST_FAILED_URL);
            trackInfoItem = bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                isActivityRestored = true;
            }

            trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status text brings back the title shown before recreation.
            statusText = bundle.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressOnReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check the intent for a track to auto play
        boolean runFromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a track to start, -1 for none; fromNotification marks a launch
            // from the player notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            runFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh start not opened from the notification; recreation
        // and notification launches leave playback as it is.
        autoPlayPending = (bundle == null) && !runFromNotification;

        // With the playlist manager idle, the list is prepared here; otherwise its pending result
        // arrives through PlaylistManagerReceiver.
        if (!Audio370256_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio370256_track_types,
                R.array.Audio370256_track_files
            );

            // Expandable lists are loaded through the manager with a max age of 24 h (24 * 60 * 60
            // * 1000 = 86,400,000 ms), or 0 when track info is being restored; the result arrives
            // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                // The playlist will be expanded, so it needs to be refreshed.

                needRefresh = true;

                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !isActivityRestored)
                {
                    maxAgeMillis = 24L * 60L * 60L * 1000L; // 24 hrs
                }

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // We have the full playlist in the app

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same path, source, modes and owner, so both ways of
                // building the list start from matching settings.
                builder.path = "Audio370256/playlist_837495_417767_370256";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio370256_track_files,
                    R.array.Audio370256_track_titles,
                    R.array.Audio370256_track_descriptions,
                    R.array.Audio370256_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a restore brought it back from the bundle; an expansion in progress shows the
            // refresh animation, deferred until the menu exists.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio370256_track_types,
                    R.array.Audio370256_track_files
                );
                needRefresh = playlistExpandable;
            }

            if (Audio370256_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Use hardware audio controls to change the volume of Music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad container.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Get the configuration of the display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent colour from the toolbar_theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        // Clear the flag set in onRetainCustomNonConfigurationInstance().
        retainingInstance = false;
    }

    /**
     * Reads the player type, binds the player service unless already bound or binding, registers
     * the three local receivers, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind the Music service
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // The START intent is used here only for binding; BIND_AUTO_CREATE creates the service
            // if needed, and playerConnection reports when it is ready.
            Intent startIntent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up our broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filterAudio = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");
            filterAudio.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filterAudio);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filterRingtoneSet = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
            filterRingtoneSet.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");
            filterRingtoneSet.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filterRingtoneSet);
        }

        // Watch for the playlist loading
        if (playlistManagerReceiver == null)
        {
            IntentFilter filterPlaylistLoaded = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistLoaded.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistLoaded.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistLoaded.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistLoaded.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.ERROR");
            filterPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filterPlaylistLoaded);
        }

        // Runs before the binding completes, so on a first start it shows the idle state until
        // onServiceConnected calls it again.
        updatePlaybackControls();
    }

    /**
     * Back from being stopped, an expandable list is refreshed according to the manager's saved
     * status: expanded again after an expansion, or reloaded with a 24 h max age after a save.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio370256_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Start reloading the playlist in the background.

                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 24 hrs
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Writes all track-info and refresh state that onCreate reads back. The description's scroll
     * offset is taken from the live view only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Note if we're waiting for metadata and keep the track we're getting it for
        if (trackInfoItem != null)
        {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        bundle.putString(KEY_LAST_FAILED_URL, lastFailedUrl);

        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels any
     * cache refresh, unbinds the player, unregisters the receivers and drops cached views so they
     * are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio370256_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from Music
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Clean up the broadcast receivers.

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null seekBar makes POSITION_CHANGED broadcasts do nothing until updatePlaybackControls
        // finds it again; a null trackTitleView makes the next update refill the title.
        trackTitleView = null;
        seekBar = null;

        // Don't leave a spinning refresh icon if this activity is not running
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This method should be called when orientation changes but not when closing down.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata lookup and clears the pending item and the service reference as
     * the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed(); // ends the activity
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items according to
     * showShareAction and needRefresh; a refresh animation requested before the menu existed is
     * started here.
     */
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
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL counts as on, and a repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Init shuffle controls
        MenuItem sep = menu.findItem(R.id.shuffle_mode);
        if (sep != null)
        {
            SubMenu subMenu = sep.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int choice = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    choice = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(choice);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Init repeat controls
        sep = menu.findItem(R.id.repeat_mode);
        if (sep != null)
        {
            SubMenu subMenu = sep.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int choice = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        choice = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        choice = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(choice);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; the two shuffle entries leave handled false, so the base class sees
     * them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the scroll position, then asks the manager to expand the playlist
            // again; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                startActivity(getShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text shared from the toolbar. A prepared player supplies its now-playing text,
     * skipped if empty or equal to the no-track string, plus the item URL when shareable;
     * otherwise the playlist's current item goes through buildListeningText. The app name is the
     * last fallback.
     */
    private Intent getShareIntent()
    {
        String shareText = "";

        // If a track is playing, make that the selected item
        if ((audioService != null) && audioService.isPrepared())
        {
            String szTitle = audioService.getNowPlayingText();
            if ((szTitle != null) && (szTitle.length() > 0) && !szTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, szTitle);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.isUrlShareable())
            {
                if (shareText.length() > 0) shareText += " ";
                shareText += currentItem.uri;
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            shareText = buildListeningText(playlist.getCurrentItem());
        }

        // Fall back to the app name
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Formats an item as its title, then album, year and artist in parentheses with empty parts
     * skipped, then the URL when shareable, all wrapped in the listening_to string. Example: title
     * T, album A, no year, artist R gives T (A, R); with none of the three parts just T. An item
     * without a title uses its URI, and a null item gives listening_to with an empty argument.
     */
    private String buildListeningText(AudioItem selectedItem)
    {
        String prompt = "";

        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if ((title != null) && (title.length() > 0))
            {
                // We have a text description for the selected item. Get any other
                // information about it and include that too, if available.
                String album = selectedItem.album;
                String year = selectedItem.year;
                String artist = selectedItem.artist;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                if (hasAlbum || hasYear || hasArtist)
                {
                    // Note that this format is not translatable.
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear) title += ", " + year;
                        if (hasArtist) title += ", " + artist;
                    }
                    else if (hasYear)
                    {
                        title += year;
                        if (hasArtist) title += ", " + artist;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                    }

                    title += ")";
                }

                prompt = title;
                if (selectedItem.isUrlShareable())
                {
                    if (prompt.length() > 0) prompt += " ";
                    prompt += selectedItem.uri;
                }
            }
            else
            {
                String uri = selectedItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    prompt = selectedItem.uri;
                }
            }
        }

        // Add in introductory text
        prompt = getString(R.string.listening_to, prompt);

        return prompt;
    }

    /**
     * Private preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Update our copy of the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the copy of the playlist in the audio service.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or its order does
            // not match the activity's list after the shuffle above.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor shuffleEditor = prefs.edit();
            if (shuffleEditor != null)
            {
                shuffleEditor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                shuffleEditor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Creates or updates the adapter for the current playlist, scrolls to the row saved by
     * savePlaylistPosition, then, once the service is bound, runs any pending auto-play the same
     * way onServiceConnected does.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // specify an adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370256));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(KEY_LIST_INDEX_PREFIX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        boolean startPlaying;
        if (playlist == null) return;
        if (audioService == null) return;

        if (autoPlayTrack >= 0)
        {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            startPlaying = (audioService.isStopped()) ||
                ((audioService.isPaused()) && !isCurrentList);
            if (startPlaying)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            startPlaying = (audioService.isStopped()) ||
                ((audioService.isPaused()) && !isCurrentList);
            if (startPlaying)
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode set the plain shuffle icon with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleControl = findViewById(R.id.indicator_shuffle);
        if (shuffleControl == null) return;

        int color;
        switch (mode)
        {
            case SEQUENTIAL:
                shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                shuffleControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleControl.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the playlist manager to load this activity's playlist file, passing maxAgeMillis on
     * unchanged; the outcome arrives as a broadcast for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.action.LOAD", null, this, Audio370256_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370256_playlist.json");
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE action starts,
     * and is written to the same file loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.action.SAVE", null, this, Audio370256_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370256_playlist.json");
        Audio370256_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a list built from path, source, modes and owner only, then sends the
     * resource array ids so the manager can build the tracks and save the result. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370256_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio370256/playlist_837495_417767_370256";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio370256_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370256_track_files);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370256_track_titles);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370256_track_descriptions);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370256_track_types);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370256_playlist.json");
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reads the repeat mode from the preferences file, OFF when unset. valueOf returns a constant
     * or throws for an unknown name, so the fallbacks to the playlist, the service and OFF apply
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, SEQUENTIAL when unset, with the same fallbacks.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon, persists
     * the mode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Update the copy of the playlist in the audio service.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor repeatEditor = prefs.edit();
            if (repeatEditor != null)
            {
                repeatEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                repeatEditor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain icon. ONE_TRACK and
     * ALL_TRACKS end tinted with the accent colour, OFF and unknown modes with the secondary
     * colour; for ALL_TRACKS the tint after the switch replaces the colorPrimary filter set inside
     * it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;

        int color;
        switch (mode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @SuppressWarnings("ConstantConditions")
    void stopBlinking()
    {
        // Stop blinking and leave the current time visible.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the list to index and, when the adapter has an item there and the service is known,
     * hands the list to the service and sends a play action with that index. The bind branch runs
     * only when the binding was reported disconnected after a connection.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((playItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes updatePlaybackControls treat the title as unset
            // and fetch the new track's text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Takes a metadata result, clears the lookup state, and on the handler's thread swaps the
     * progress dialog for the track-info dialog. A non-empty result adds its title after two line
     * breaks plus status, listener, peak, maximum and bitrate lines; null or ItemResult.empty()
     * shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem selectedItem, final ItemResult result)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String sc;

                    // The check against ItemResult.empty() uses !=, which compares references.
                    if ((result != null) && (result != ItemResult.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getTitle().length() > 0) ?
                            (selectedItem.title + separator + separator + result.getTitle()) : selectedItem.title;
                        // A status of 0 is reported as offline, any other value as online.
                        sc = getString((result.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator;
                        sc += (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            separator);
                        sc += (getString(R.string.metadata_peak_listeners, result.peakListeners) + separator);
                        sc += (getString(R.string.metadata_max_listeners, result.maxListeners) + separator);
                        sc += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = selectedItem.title;
                        sc = "";
                    }

                    trackInfoShoutcast = sc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;

                    trackInfoScrollY = 0; // reset for new information

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A failed lookup is remembered, so the next request for this stream skips it.
                    if (result == null) lastFailedUrl = selectedItem.uri;
                }
            });
        }
    }

    /**
     * Creates the managed dialogs once per id; their contents are filled in onPrepareDialog on
     * each show, and removeDialog discards one so the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    ).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // request builds a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the metadata lookup for the
     * progress dialog. Since the progress dialog is removed after each result, its branch runs
     * once per lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                View heading, line;
                TextView textView;
                ScrollView scrollView;

                // Each section, with heading, divider line and text, is shown only when its text
                // is non-empty and set to GONE otherwise, so empty fields take no space.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Do this every time in case something has changed since onCreateDialog() was called
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(
                            (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; ScrollView clamps an earlier scroll to the size it has at
                            // that moment.
                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // trackInfoItem picks the lookup: live streams use ShoutcastInfoTask unless their URL
            // failed last time, assets are opened through AssetManager, and other items go to
            // FileInfoTask by URI. Each path ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null)
                {
                    final AudioItem selectedItem = trackInfoItem;

                    if (selectedItem.type.isLiveStream()) // live stream or shoutcast
                    {
                        // A null URL or the last failed URL skips the network lookup and shows the
                        // basic dialog at once.
                        if (isNewFailure(selectedItem.uri)) // only if not already failed
                        {
                            // Try Shoutcast
                            BaseMetadataTask.BaseMetadataTaskCallback callback = new BaseMetadataTask.BaseMetadataTaskCallback()
                            {
                                @Override
                                public void onResult(BaseMetadataTask task, ItemResult result)
                                {
                                    showTrackInfo(selectedItem, result);
                                }
                            };

                            trackInfoItem = selectedItem;

                            ShoutcastInfoTask scTask = new ShoutcastInfoTask(callback);
                            metadataTask = scTask;
                            scTask.execute(selectedItem.uri);
                        }
                        else
                        {
                            // Failed before, so just show a basic dialog box for a live stream
                            showTrackInfo(selectedItem, ItemResult.empty());
                        }
                    }
                    else // asset or file
                    {
                        final BaseMetadataTask.BaseMetadataTaskCallback callback = new BaseMetadataTask.BaseMetadataTaskCallback()
                        {
                            @Override
                            public void onResult(BaseMetadataTask task, ItemResult result)
                            {
                                // Audio file
                                showTrackInfo(selectedItem, result);
                            }
                        };

                        trackInfoItem = selectedItem;

                        if (selectedItem.isAsset()) // asset
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;

                            try
                            {
                                // Asset tracks are resolved inside the playlist folder when one is
                                // set; for example folder music and URI a.mp3 give music/a.mp3.
                                String trackPath = selectedItem.uri;
                                String assetPath = (playlist != null) ? playlist.folder : null;
                                if ((assetPath != null) && !"".equals(assetPath))
                                {
                                    trackPath = assetPath + "/" + trackPath;
                                }

                                assetTask.execute(getAssets().openFd(trackPath));
                            }
                            catch (IOException ioex)
                            {
                                // A missing or unreadable asset still ends in a basic dialog,
                                // posted so it runs after this prepare call returns.
                                ioex.printStackTrace();

                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(selectedItem, ItemResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else // file
                        {
                            FileInfoTask fiTask = new FileInfoTask(callback);
                            metadataTask = fiTask;
                            fiTask.execute(selectedItem.uri);
                        }
                    }

                }
                else // trackInfoItem is null
                {
                    // With no pending item no lookup starts, so the spinner is removed on the next
                    // handler turn.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * True for a non-null URL different from lastFailedUrl; a null URL counts as already failed.
     */
    private boolean isNewFailure(String url)
    {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
     * null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An rgb of -1 leaves the control bar background unchanged; toolbarTheme goes on to
     * applyThemeColors, where -1 means use the theme attribute.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarTheme)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(toolbarTheme);
    }

    /**
     * Chooses the accent colour, from the primary colour of the toolbar_theme attribute when
     * toolbarTheme is -1 and from toolbarTheme itself otherwise, then derives the secondary colour
     * and tints the controls. Transport buttons, title and times take the accent, the shuffle and
     * repeat indicators the secondary colour. If the attribute resolves to 0 the accent keeps its
     * previous value.
     */
    private void applyThemeColors(int toolbarTheme)
    {
        TextView textView;

        if (toolbarTheme == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accentColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        }
        else
        {
            accentColor = toolbarTheme;
        }

        // Make the secondary colour the same as the accent colour unless a toolbar theme is set.
        secondaryColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Supplies the layout for the base activity; it has to contain the recycler, because onCreate
     * uses it without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(UI_LAYOUT_RESOURCE_ID);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Background reconciliation of cache records, cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;

    // Syncs the playlist held by the audio player service with the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a list. If the service's list does not match the
        // activity's but isSameAs the new one, the current track carries over: the service list's
        // index if it still points at the playing item, else the playing item's position in the
        // new list by item, then by URI. Example: service index 3, but the playing item sits at 5
        // in the new list, so the new list's index becomes 5. A service list that isSameAs neither
        // ends the method early.
        if ((audioService == null) || (newPlaylist == null)) return;

        Playlist servicelist = audioService.getPlaylist();
        if (servicelist != null)
        {
            Playlist.syncState();
            if (!servicelist.matches(playlist))
            {
                if (!servicelist.isSameAs(newPlaylist)) return;

                // Make sure we start on the right track
                int currentTrack = servicelist.getCurrentIndex();
                if ((currentTrack == -1) || !AudioItem.areSame(servicelist.getItem(currentTrack),
                    audioService.getCurrentItem()))
                {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        currentTrack = newPlaylist.indexOf(playingItem);
                        if (currentTrack == -1)
                        {
                            currentTrack = newPlaylist.indexOf(playingItem.uri);
                        }
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentTrack))
                {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            // The new list takes the service's playback state, so savePlaylistPosition later
            // stores what the player is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED replace the activity's list with the
     * manager's, reapply the stored modes, sync with the service and redraw; NOT_LOADED starts an
     * expansion; among errors only a failed expansion changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Set up the playlist adapter
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: the service counts as following this
                // activity if it has no list or holds one isSameAs the old list.
                boolean isCurrentList = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist serialized = Audio370256_PlaylistManager.getCurrentPlaylist();
                if (serialized != null)
                {
                    playlist = serialized;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A loaded list is saved straight back; an expanded one is not, since the
                    // expand request already asked the manager to save it.
                    savePlaylist();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();
                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentList = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist serialized = Audio370256_PlaylistManager.getCurrentPlaylist();
                if (serialized != null)
                {
                    playlist = serialized;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager has no list to give.
                stopRefreshAnimation();
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370256.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra is converted with valueOf, so it has to be a PlaylistStatus
                    // constant name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            // Ignore this event.
                            break;

                        case ERROR_SAVING:
                            // Ignore this event.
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

    /**
     * Receives the outcome of SetRingtoneService; both actions are accepted without any change to
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; it takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do.
        }
    }

    /**
     * Mirrors player broadcasts in the controls, ignoring every one of them while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return; // ignore if not related to our playlist

            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
                intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);

                // The state extra is converted with valueOf, so it has to be a PlaybackState
                // constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState)
                {
                    // Paused shows the play button and blinks the time; Playing refreshes all
                    // controls, which also restarts the once-a-second progress updates.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        updatePlaybackControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks the seek bar up again because onStop may have cleared it,
                    // resets progress and time, and blanks a real title while keeping the no-track
                    // text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so their indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a text arriving while stopped, with a
                // real title already shown, is blanked.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing
            }
            else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * absent or on another list everything resets to 0:00 and no track; otherwise the bar is
     * enabled, sized to the duration, set to the position, and a user drag seeks the service.
     */
    private void updatePlaybackControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;

        String nowPlayingText;

        if ((audioService == null) || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are read only once the player is prepared; -1 from either is shown
        // as 0:00.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            // Update the title if it has not been set, or if it has been set to "No track".
            if ((trackTitleView == null) || (statusText == null) ||
                statusText.equals(getString(R.string.no_track)))
            {
                nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }

            int startpoint = audioService.getPosition();
            if (startpoint != -1)
            {
                seekBar.setProgress(startpoint);
                setCurrentTimeText(TimeFormatter.format(startpoint));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int endpoint = audioService.getDuration();
            if (endpoint != -1)
            {
                setTotalTimeText(TimeFormatter.format(endpoint));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Starts the one-second polling in progressUpdater, which keeps posting itself
                // again while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; only user drags seek, and only while this list is
        // the service's, though the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                    if (fromUser && (audioService != null))
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
            }
        }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the view up on first use and caches it; does nothing when the layout lacks it.
     */
    @SuppressWarnings("ConstantConditions")
    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView == null) return;

        currentTimeView.setText(currentTimeText);
    }

    @SuppressWarnings("ConstantConditions")
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView == null) return;

        totalTimeView.setText(totalTimeText);
    }

    /**
     * Polls the service once a second, copying the position into the seek bar and time text, and
     * posts itself again only while isPlaying, so pausing or stopping ends the loop. A seekBar
     * cleared in onStop ends it as well.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null)
                return;

            int startpoint = audioService.getPosition();
            if (startpoint != -1)
            {
                seekBar.setProgress(startpoint);
                setCurrentTimeText(TimeFormatter.format(startpoint));
            }
            else
            {
                seekBar.setProgress(startpoint);
                setCurrentTimeText("0:00");
            }

            // Check if we are still playing and if so, continue running this loop
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Records the text in statusText even when the view is missing, so later comparisons with the
     * no-track string see what was requested.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One of play and pause is visible at a time: pause only while this activity's list is
     * playing, play otherwise, even when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isApplicable = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isApplicable ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isApplicable ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts a progress view into the refresh item; before the menu exists it only sets
     * startProgressOnReady, which onCreateOptionsMenu acts on and the bundle keeps across
     * recreation.
     */
    void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    /**
     * Clears the progress view, if any, and any deferred animation request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressOnReady = false;
    }

    /**
     * Before Android M there is no write-settings grant to check, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true; // default value if write permission not required

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step for setting a sound: records the request and, once the user agrees, opens the
     * system screen for this package's write-settings access. onActivityResult goes on with
     * handleSoundPermission if access was granted; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
    {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.PelnoNia.RINGTONETITANICORIGINALMP3"));
                            startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by handleSoundPermission; a grant starts
     * SetRingtoneService for pendingTrackIndex, with 3 again mapped to TYPE_ALARM. Denied or empty
     * results start nothing, and the pending request is cleared in every case, other codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    // If request is cancelled, the result arrays are empty.

                    if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    // If request is cancelled, the result arrays are empty.

                    if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                {
                    // If request is cancelled, the result arrays are empty.

                    if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // Permission was granted
                        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen, the grant is checked again instead of reading
     * resultCode; with access and a pending request the flow goes on to the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
                {
                    handleSoundPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370256_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Refreshes the cache state of the playlist items in the background.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Owning activity; it has to be set before execute, since doInBackground reads its
         * playlist and services without a null check on it.
         */
        Audio370256 activity;

        /**
         * Runs on a background thread and walks the playlist, bringing each tracked item's cache
         * record in line with the files on disk; returns whether any record changed. The loop
         * checks isCancelled on each step, so the cancel in onStop ends it early.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return new Boolean(false);
            }

            boolean needsUpdate = false;
            boolean cachingEnabled = CachePreferences.isCachingEnabled();
            boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

            CacheItem.CacheState cacheStatus;
            String path;
            CacheItem cacheItem;

            // With the player bound, the pass also sets playback states, so only the service's
            // current item of this list is left as PLAYING, STREAMING or PAUSED.
            if (activity.audioService != null)
            {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(
                    activity.audioService.getPlaylist());
                // For another list the current item is AudioItem.empty(), and isServiceTrack is
                // only used together with isCurrentPlaylist, so such rows never receive playback
                // states here.
                AudioItem currentItem = isCurrentPlaylist ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

                boolean isServiceTrack;
                AudioItem playlistItem;

                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
                {
                    playlistItem = activity.playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        path = playlistItem.uri;
                        isServiceTrack = playlistItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(path))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(path);

                            // A record flagged downloaded whose file is gone, or with caching off,
                            // is unflagged; a record in state DOWNLOADED without the flag is
                            // flagged if its file exists and reset to NONE otherwise. Both count
                            // as changes.
                            if (cacheItem.downloaded)
                            {
                                // Make sure an item marked as downloaded still has its file.
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(path, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            cacheStatus = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live streams start downloading.
                            if (queueDownloads && (cacheStatus == CacheItem.CacheState.QUEUED))
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
                            {
                                // A PLAYING or STREAMING record for anything but the service's
                                // current track of this list is set to STOPPED.
                                if (!isCurrentPlaylist || !isServiceTrack)
                                {
                                    // Something else is playing
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the player plays and
                        // PAUSED while paused; in other states its record is left alone.
                        if (isCurrentPlaylist && isServiceTrack)
                        {
                            // If the service is playing the current list, update the status of whatever it is playing
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setStatus(path, activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                needsUpdate = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Check for files we have identified as downloaded. If a file is missing
                // then it's not downloaded.
                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
                {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        path = item.uri;
                        if (activity.audioCacheService.isTracked(path))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(path);
                            // continue skips records that already agree with the disk, so
                            // needsUpdate is set only when a record changes.
                            if (cacheItem.downloaded)
                            {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setDownloaded(path, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(path, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }

                            needsUpdate = true;
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        /**
         * Back on the UI thread, redraws the rows only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean needsUpdate = (Boolean) obj;

            if (isCancelled() || !needsUpdate || (activity.recyclerView == null)) return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}

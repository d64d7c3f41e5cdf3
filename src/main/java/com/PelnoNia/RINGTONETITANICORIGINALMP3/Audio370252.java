/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service, and lets a
 * track be set as the ringtone, notification sound or alarm sound. onCreate builds the list in one
 * of two ways. A fixed playlist is built directly from resource arrays; an expandable one is
 * requested from the playlist manager service, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and registers the local receivers, and
 * onStop saves state, unbinds and unregisters them, so service updates only reach the UI between
 * those two calls. User actions go out as intents to the playback, cache or ringtone services.
 * Shuffle and repeat choices are kept in shared preferences and reapplied each time a playlist
 * arrives.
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
 * Handles three kinds of input: clicks on the control bar buttons, row taps, and row long-press
 * menus from PlaylistAdapter. refreshPlaylistAdapter passes this activity to the adapter for both
 * row roles.
 */
public class Audio370252 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    // Start implementation of AndromoActivity.
    //
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // parentHelper is static, so every instance of this screen shares one checker.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370252_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so the checker is created once per process and outlives each activity instance.
     */
    private static ParentActivityChecker parentHelper = new ParentActivityChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returning from the system "modify system settings" screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the system write-settings screen is handled here. If access was granted, the
        // ringtone, notification or alarm request saved before leaving is replayed, so the user
        // does not have to pick the track again. If access is still missing, the pending pair is
        // cleared so a later grant cannot replay a stale request.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values are set together by requestWriteSettingsPermission, so -1 in either
                // one means no request is waiting.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code still reaches the superclass, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean enabled = true;

    /**
     * Request code for the system settings screen. It is kept apart from 1–3, which serve both as
     * action selectors and as runtime-permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * These three values have two jobs. setTrackAsSoundWithPermission uses them to choose the
     * sound type, and requestPermissions uses them as request codes, so onRequestPermissionsResult
     * can tell which type to set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It is null until
     * binding completes, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Several context actions fall back to starting the cache service with
     * an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen. It can be replaced by the manager's current playlist after a load
     * or expansion, or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private AudioCacheControl cacheServiceCallback;
    private CacheRefreshTask cacheRefreshTask;

    /**
     * serviceStarted becomes true as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. Together they stop onStart and playTrackAt from binding twice, and
     * tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;

    /**
     * These are one-shot autoplay requests. They are consumed by refreshPlaylistAdapter or
     * onServiceConnected, whichever first has both a playlist and a connected service.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrackIndex = -1;
    /**
     * Resolved lazily in onCreate. It is used for the fallback share text that names the app.
     */
    int appNameResId = -1;

    /**
     * Remember the chosen sound action and track index across the permission dialogs and the
     * settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private MenuItem refreshMenuItem;
    /**
     * refreshPending records a spinner request made before the menu item existed, so
     * onCreateOptionsMenu can start it later. refreshEnabled decides whether the refresh action
     * appears at all and is true only for expandable playlists.
     */
    private boolean refreshPending;
    private boolean refreshEnabled;

    private boolean retainingInstance;

    /**
     * Overwritten from preferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // show share action in toolbar?
        if (shareMenuEnabled) {
            // When sharing is on, the share action is forced into the toolbar with its icon;
            // otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so start/stopRefreshAnimation can swap its action view. Setting
        // it to null when refresh is off turns those methods into pure bookkeeping of
        // refreshPending.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // resume a refresh animation requested before the menu existed
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checkmarks follow the values stored in preferences, not the live playlist, so the
        // menu shows whatever setShuffleMode and setRepeatMode last saved. For example, a stored
        // repeat mode of ONE_TRACK checks repeat_mode_single.
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                        );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is the starting value, so OFF and any unlisted mode both check
                // repeat_mode_off.
                int menuItemId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any case that leaves handled false falls through to super. The shuffle cases apply the
        // mode but keep handled false, so the item also goes to super.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // The repeat entries are handled only when a playlist exists. Without one, they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position and playback state are saved before expanding, so
            // refreshPlaylistAdapter can scroll back to the same row when the expanded list
            // arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                actionAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing title, skipping the "no track"
            // placeholder, and appends the current item's URI when that URI may be shared. For
            // example, a title "Song" with a shareable URI u gives the formatted "listening to
            // Song" string followed by a space and u. With no prepared service, the text comes
            // from the playlist's current item instead.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If for some reason there's nothing to share, include the default text anyway.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent shareAppIntent = new Intent(Intent.ACTION_SEND);
                shareAppIntent.setType("text/plain");
                shareAppIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareAppIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent using the service's own action string, not
                    // as a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses the row position as its item id and the action as its group id.
        // onContextItemSelected reads them back that way. The ringtone entry is added only on
        // devices that report a phone type.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the row resolves to an item. A null item
                // still gets a generic header and the sound entries.
                menu.add(META_DATA, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (actionRingtoneEnabled && hasPhoneService())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (actionNotificationSoundEnabled)
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (actionAlarmSoundEnabled)
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (actionSharingEnabled)
                menu.add(GROUP_SHARE_SOUND, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // The item id carries the row position. -1 means the entry did not come from this menu.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        switch (group) {
            // Only stores the item and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads pendingTrackInfoItem.
            case META_DATA:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_WEB_PROGRESS);
                    }
                }
                return true;
            // Setting a sound takes two gates: system write-settings access first, then the
            // storage permission checked inside setTrackAsSoundWithPermission.
            case GROUP_RINGTONE:
                if (actionRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            case GROUP_NOTIFICATION_SOUND:
                if (actionNotificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case GROUP_ALARM_SOUND:
                if (actionAlarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            case GROUP_SHARE_SOUND:
                if (actionSharingEnabled) {
                    Intent shareAppIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // buildNowPlayingText always returns the formatted resource string,
                            // even when the item has no title or URI.
                            String text = buildNowPlayingText(item);
                            // If for some reason there's nothing to share, include the default text anyway.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            shareAppIntent = new Intent(Intent.ACTION_SEND);
                            shareAppIntent.setType("text/plain");
                            shareAppIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareAppIntent != null)
                        startActivity(shareAppIntent);
                }
                return true;
            // Builds a PLAY intent for this row, wraps it in a PendingIntent, and hands it to the
            // cache service so playback starts once the download finishes. The play intent also
            // carries a PendingIntent that reloads the playlist file. Each PendingIntent gets its
            // own request code from RequestCodes.next().
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int fallbackCode = RequestCodes.next(); // get notification/fallback request code
                        Playlist localPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX", Audio370252_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio370252_PlaylistManager.createLoadIntent(this, "Audio370252_playlist.json");
                        playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // add notification/fallback
                        PendingIntent fallbackIntent = PendingIntent.getService(this, fallbackCode, playIntent, 0);
                        if (fallbackIntent != null) {
                            // If the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, fallbackIntent);
                            } else {
                                intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", item.uri);
                                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", true); // download and autoplay when finished
                                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", fallbackIntent);
                                startService(intent);
                            }
                            actionAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null for the play intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Same download path but with no autoplay intent, so the file is fetched and nothing
            // starts playing.
            case GROUP_SILENT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", item.uri);
                            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancel works only through the bound cache service; if it is not bound, the entry
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // If the service is playing this same row of this same list, the player is rewound and
            // the stored progress reset. Otherwise only the stored progress is reset, which needs
            // the bound cache service. The adapter is then redrawn so the row shows the reset.
            case GROUP_SEEK_RESET:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean service_controlled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (service_controlled) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the service's current track in the
                    // same playlist; other rows are ignored.
                    boolean service_controlled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (service_controlled) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean service_controlled = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (service_controlled) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Play and resume both go through playTrackAt, which restarts the track from position
            // 0.
            case GROUP_PLAY:
            case GROUP_RESUME:
                playTrackAt(position);
                actionAnalytics();
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below run in order: the control bar stub is inflated before the buttons inside
        // it are looked up, and the list is set up before any playlist is handed to
        // refreshPlaylistAdapter.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370252_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file instead of
            // taking the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // No null check, so the layout must contain R.id.recycler or setHasFixedSize throws.
        recyclerView = findViewById(R.id.recycler);

        // use LinearLayout to show a list
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // If this was recreated, transfer pending info work to new activity object.
        boolean pending_trackinfo_task = false;
        // Restores the track-info dialog contents, the status line, the refresh spinner state and
        // the expandable flag after the activity is recreated.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(TrackInfoShowing);
            lastFailedUrl = savedInstanceState.getString(LastBad7Html);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GettingTrackInfo);
            if (pendingTrackInfoItem != null)
                pending_trackinfo_task = true;
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            // restore status
            statusText = savedInstanceState.getString(StatusText);
            // A restored status line is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            // restore refresh action state
            refreshPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            refreshEnabled = savedInstanceState.getBoolean(NeedRefreshAction);
            // restore expansion state
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track index from the launching intent wins over the default of playing
            // track 0.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Set autoplay flag if this is a first start and not from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, its result broadcast will arrive later. In that case
        // only the expandable flag is set up, and only on a fresh start. Otherwise an expandable
        // list is loaded from the manager with a one-day age limit (60*60*24*1000 = 86,400,000
        // ms), and a fixed list is built here directly.
        if (!Audio370252_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370252_track_types, R.array.Audio370252_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;
                long expQueryTime = 60 * 60 * 24 * 1000;
                // A track info dialog is showing or pending, load without a refresh age.
                if (trackInfoShowing || pending_trackinfo_task)
                    expQueryTime = 0;
                loadPlaylistFromManager(expQueryTime);
            } else {
                // A fixed playlist is built from the four resource arrays with the saved shuffle
                // and repeat modes, then shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistBuilder pb = builder.fromResources(this, R.array.Audio370252_track_files, R.array.Audio370252_track_titles, R.array.Audio370252_track_descriptions, R.array.Audio370252_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getSavedShuffleMode();
                pb.repeatMode = getSavedRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370252_track_types, R.array.Audio370252_track_files);
                // Inside this branch the refresh action follows the expandable flag, exactly as in
                // the fresh-load branch.
                refreshEnabled = playlistExpandable;
            }
            if (Audio370252_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation(); // Start spinner until expansion completes.
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // The rotation is read once here and kept in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * First gate of the sound-setting flow. It stores the request, then asks for confirmation. On
     * OK, it opens the system settings page for this package, and onActivityResult resumes the
     * flow under WRITE_SETTINGS_REQUEST. Cancel, dismissal and any other button clear the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user grants system settings access outside of the runtime permission dialog
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PelnoNia.RINGTONETITANICORIGINALMP3"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Before API 23 the write-settings permission was granted at install time, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Second gate: the storage permission. If it is missing, the user sees either a rationale
     * dialog or a direct request, with the action as the request code. onRequestPermissionsResult
     * then finishes using pendingTrackIndex. If it is already granted, the ringtone service starts
     * at once and the pending pair is cleared.
     */
    private void setTrackAsSoundWithPermission(final int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode at click time,
                                // which matches the action stored above.
                                ActivityCompat.requestPermissions(Audio370252.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else { // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else { // Permission has already been granted.
            // An action outside the three constants starts nothing, but still clears the pending
            // pair.
            switch (action) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before index 0. The pending pair is cleared for every code, including those passed to
        // super.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * @param track The playlist index of the track.
     * @param type  RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void startSetRingtoneService(int track, int type) {
        // Permission to write to external storage must be granted before calling.
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage must be mounted, a playlist must exist, and the
        // index must be valid. Live streams are refused, and a ringtone is refused on devices
        // without a phone type. Each refusal shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the sound type go to
                        // SetRingtoneService. Its outcome comes back as the broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External Storage is not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws. Every caller here passes one of
     * those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // BROADCAST RECEIVERS used for caching and setting ringtone/notification.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // shouldUpdateService is computed before playlist is replaced, so it compares against
            // the list shown until now. The service takes the new list only if it had none or was
            // playing the previous one. The saved modes are reapplied because the manager's copy
            // carries its own.
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // override with head playlist held by the playlist manager
                Playlist pl = Audio370252_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Writes the list back, including the reapplied modes, through the manager's
                    // static handoff.
                    savePlaylistToManager();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // If the service is paused on this list, the time display starts blinking
                    // right after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from resources.
                expandPlaylist();

            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but without a save here, because the expand
                // request already asked the manager to save afterwards.
                boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // override with head playlist held by the playlist manager
                Playlist pl = Audio370252_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager has no current playlist.
                stopRefreshAnimation();

            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name, and valueOf throws for a
                // name that is not one. Only ERROR_EXPANDING has a visible effect: it stops the
                // spinner.
                String status_text = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
                if (status_text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both ringtone outcomes are matched but neither changes the UI.
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MESSAGES FOR THE PLAYER CONTROL
            final String action = intent.getAction();
            // Broadcasts are ignored while the service is playing a different playlist, so another
            // screen's playback never changes this one.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws on anything else,
                // including null.
                String state_text = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
                int playerType = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_text);
                switch (state) {
                    // Preparing shows the service's title and the pause button, and resets the
                    // seek bar and the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkingIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped clears the title unless it is already the "no track"
                        // placeholder.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkingIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkingIndicator();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                // Reflect the current state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action)) {
                // only display position
                if (seekBar != null) {
                    // Uses the same units as the seek bar's max, which updatePlaybackUi sets from
                    // the service's duration.
                    int position = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the placeholder. A real title is blanked while the
                // service is stopped, unless the placeholder is currently shown.
                String new_title = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");
                if (new_title == null || new_title.length() == 0) {
                    new_title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        new_title = "";
                }
                setTrackTitle(new_title);
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line instead of a dialog.
                final String message = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Moves the service over to the given playlist, keeping the current track when it is in it.
    private void syncServicePlaylist(Playlist pl) {
        // Acts only when the service is bound. When the service's list is a different list, the
        // method returns without handing it over. When it is the same list with different content,
        // pl's current index is re-aimed at the track actually playing. For example, the service
        // index 3 may no longer hold the playing item; if pl has that item at 5, pl's index
        // becomes 5. The playback state is then copied, and the service takes pl from position 0.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Callers pass the playlist field itself, so matches and isSameAs both compare
                // against the same list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(pl))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item still equals the
                    // playing one. Otherwise pl is searched, first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = pl.indexOf(nowPlaying); // try to find matching item
                            if (index == -1) // try again by URI
                                index = pl.indexOf(nowPlaying.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylistFromManager(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file if it is younger than maxAgeMillis. The
        // answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.action.LOAD", null, this, Audio370252_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370252_playlist.json");
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370252_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the storage path and the saved
        // modes. The resource array ids in the intent tell it what to fill in, and the result is
        // saved to the JSON file.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = PLAYLIST_STORAGE_KEY;
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getSavedShuffleMode();
        pb.repeatMode = getSavedRepeatMode();
        pb.ownerClassName = getClass().getName();
        Audio370252_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370252_track_files);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370252_track_titles);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370252_track_descriptions);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370252_track_types);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370252_playlist.json");
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        startRefreshAnimation(); // Start spinner.
    }

    void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only swap its playlist, which keeps the
        // RecyclerView's state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370252));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore previous list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay never interrupts playback: it plays only when the service is stopped, or paused
        // on a different list. An explicit index is consumed even if it did not play. Without a
        // bound service both requests are left for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // The early return keeps autoPlayOnStart set, so a later call can still use it.
                if (!autoPlayOnStart)
                    return;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again after onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The stored name defaults to OFF, and valueOf throws if the stored text is not a RepeatMode
     * name. The playlist, then the service, then OFF are used only when there is no preferences
     * object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as the repeat mode: the stored name defaults to SEQUENTIAL, and valueOf throws
     * on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in this named file, shared by any code that opens PREFS. The
        // scroll position and player state go to getPreferences, which is private to this activity
        // class.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // If no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and 0
            // is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the bound service holds the same list as this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached view.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is playing this list, the seek bar is enabled and its max set from
            // the duration. The elapsed and total times are filled in (-1 shows as 0:00), and
            // one-second polling starts if audio is playing. Any other case resets the whole bar
            // to the idle placeholder state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached or the placeholder is
                    // shown, so a title set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms while the service plays,
                        // and stops once it does not.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by broadcasts and
                        // polling; without it every position update would seek. Seeking only
                        // reaches the service while it plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is non-null here, since this branch needs isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkingIndicator();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistToManager() {
        // The playlist travels through the manager's static current-playlist slot, not the intent,
        // so setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.action.SAVE", null, this, Audio370252_PlaylistManager.class);
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370252_playlist.json");
        Audio370252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is captured only while the dialog shows, because only then does the
        // view exist. The rest is restored in onCreate under the same keys.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GettingTrackInfo, pendingTrackInfoItem);
        }
        outState.putString(LastBad7Html, lastFailedUrl);
        outState.putBoolean(TrackInfoShowing, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        // save refresh action state
        outState.putBoolean(StartProgressWhenActionReady, refreshPending);
        outState.putBoolean(NeedRefreshAction, refreshEnabled);
        // save expansion state
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        // save status
        outState.putString(StatusText, statusText);
    }

    void showTrackInfo(final AudioItem item, final ItemResult info) {
        // Clearing both fields marks the fetch as finished, so a recreated activity does not start
        // it again.
        currentInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The handler belongs to the main thread, so the dialog work runs there whichever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog makes onCreateDialog build a fresh one next
                    // time, so onPrepareDialog runs again on it.
                    removeDialog(DIALOG_WEB_PROGRESS); // must call remove so it will update.
                    String buffer;
                    // ItemResult.empty() is compared by identity, so only that exact object counts
                    // as no data.
                    if (info != null && info != ItemResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A metadata title goes below the item title after a blank line. For
                        // example, "Radio" with "Live" gives "Radio", a blank line, then "Live".
                        if (info.getTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // The metadata block lists the online or offline status, listener counts
                        // and bitrate, one per line. Artist, album and year are left empty on this
                        // path.
                        buffer = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        buffer = "";
                    }
                    trackInfoShoutcast = buffer;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // applied when view is in screen space
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * These texts back the track-info dialog. onPrepareDialog reads them, and they survive
     * recreation through onSaveInstanceState.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    BaseMetadataTask currentInfoTask;

    /**
     * Ids for the managed showDialog / onCreateDialog / onPrepareDialog calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WEB_PROGRESS = 3;

    private View trackInfoView;
    /**
     * volatile because the metadata error callback writes it. isNewUri compares against it so a
     * stream that just failed is not fetched again.
     */
    volatile String lastFailedUrl;
    boolean trackInfoShowing;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key renamed in one place must
     * change in both.
     */
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";

    /**
     * Key in the activity's own preferences for the first visible row.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String TrackInfoShowing = "ShowingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String StatusText = "StatusText";
    private boolean playlistExpandable;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. Each of the artist, album, year, stream-info and description
        // sections appears only when its text is non-empty, and its heading, divider and text are
        // shown or hidden together.
        if (DIALOG_TRACK_INFO == id) {
            // Nothing is filled in unless the dialog is marked as showing and onCreateDialog has
            // inflated its view.
            if (!trackInfoShowing || trackInfoView == null)
                return;
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView desc = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (desc != null) {
                    desc.setText(trackInfoDescription);
                    desc.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (desc != null) desc.setVisibility(View.GONE);
            }
        } else if (DIALOG_WEB_PROGRESS == id) {
            // Preparing the progress dialog is what starts the fetch. With no pending item, the
            // dialog is removed through a posted call instead.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WEB_PROGRESS);
                        }
                    });
                }
                return;
            }
            // Live streams are fetched only if their URI did not just fail. A failing URI shows
            // the dialog with only the title and description.
            if (item.type.isLiveStream()) {
                if (isNewUri(item.uri)) {
                    pendingTrackInfoItem = item;
                    BaseMetadataTask.BaseMetadataTaskCallback callback = new BaseMetadataTask.BaseMetadataTaskCallback() {
                        public void onResult(BaseMetadataTask task, ItemResult info) {
                            showTrackInfo(item, info);
                        }

                        public void onError(BaseMetadataTask task, Exception error) {
                            // After lastFailedUrl is set to this URI, isNewUri is false for it, so
                            // the basic dialog is shown and a later request skips the network
                            // fetch.
                            lastFailedUrl = item.uri;
                            if (!isNewUri(item.uri))
                                showTrackInfo(item, ItemResult.empty());
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                        }

                        public void onStatus(final AudioItem item) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        setTrackTitle(item.title);
                                    }
                                });
                            }
                        }
                    };
                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    currentInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ItemResult.empty());
                }
                return;
            }
            // Other items are read locally: assets through an AssetFileDescriptor, and anything
            // else by path.
            pendingTrackInfoItem = item;
            BaseMetadataTask.BaseMetadataTaskCallback callback = new BaseMetadataTask.BaseMetadataTaskCallback() {
                public void onResult(BaseMetadataTask task, ItemResult info) {
                    showTrackInfo(item, info);
                }

                public void onError(BaseMetadataTask task, Exception error) {
                    showTrackInfo(item, null);
                }

                public void onStatus(final AudioItem item) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                setTrackTitle(item.title);
                            }
                        });
                    }
                }
            };
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                currentInfoTask = task;
                try {
                    String path = item.uri;
                    String folder = (playlist != null) ? playlist.folder : null;
                    // The playlist folder is prefixed when it is set. For example, folder "music"
                    // and URI "a.mp3" open "music/a.mp3".
                    if (folder != null && !"".equals(folder))
                        path = folder + "/" + item.uri;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    currentInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                setTrackTitle(item.title);
                            }
                        });
                    }
                }
                return;
            }
            FileInfoTask task = new FileInfoTask(callback);
            currentInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case DIALOG_WEB_PROGRESS:
                ProgressDialog webProgressDialog = new ProgressDialog(this);
                webProgressDialog.setMessage(getString(R.string.getting_track_info));
                webProgressDialog.setIndeterminate(true);
                webProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch with interruption
                        // and drops the pending item.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WEB_PROGRESS);
                        }
                    }
                });
                return webProgressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean isNewUri(String uri) {
        // A null URI never counts as new.
        return uri != null && !uri.equals(lastFailedUrl);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not post into a destroyed activity.
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and asks for its current index (0
                    // when there is no playlist) from position 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        actionAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list it moves tracks itself. Otherwise only the
                    // selection in this list moves and the rows redraw, without playing anything.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes, starting from the saved mode, not the
                    // playlist's.
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) { // turn shuffle on
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(mode, message);
                    } else { // turn shuffle off
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(mode, message);
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode and
                    // showing a toast at each step.
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF: // turn repeat mode to ONE_TRACK
                        {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, message);
                        }
                        break;
                        case ONE_TRACK: // turn repeat mode to ALL_TRACKS
                        {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, message);
                        }
                        break;
                        case ALL_TRACKS: // turn repeat mode to OFF
                        {
                            mode = Playlist.RepeatMode.OFF;
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, message);
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Triggered by clicking an item in the list.
     * This is what plays the selected track.
     *
     * @param position the index of the item clicked
     */
    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as a row whose adapter position is gone, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        actionAnalytics();
    }

    private void playTrackAt(int position) {
        // The selection moves even when no service is bound, so the row shows as current.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at this position; with no adapter or no service, nothing
        // is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // If the service was not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI afterwards.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // context menu IDs
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids for the row context menu. Each must be distinct, because onContextItemSelected
     * switches on the group.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_SOUND = 4;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_SILENT_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SEEK_RESET = 18;
    private static final int GROUP_DELETE = 19;
    private static final int META_DATA = 6;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String PREFS = "com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity";

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Path given to the playlist builder for both the fixed and the expanded playlist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio370252/playlist_837495_417767_370252";

    /**
     * Created with the activity on the main thread, so posts from background callbacks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    void startRefreshAnimation() {
        // Without a menu item, the request is only remembered; onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // start once the menu item exists
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clears a remembered request too, so a menu built later will not start the spinner.
        refreshPending = false;
    }

    private void setCacheUnused() {
        if (cacheServiceCallback != null)
            cacheServiceCallback = null;
    }

    private void actionAnalytics() {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * ARGB white with 0xDF alpha, used until a theme or toolbar colour replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int shuffleRepeatColor = 0xDFFFFFFF;

    /**
     * -1 means no colour was given, so the toolbar theme's primary colour is used when the theme
     * resolves. Because opaque white (0xFFFFFFFF) is also -1 as an int, it selects the theme
     * lookup too. Shuffle and repeat use the theme's secondary colour when there is one, otherwise
     * the accent colour. All tints use SRC_IN, which recolours the icon shapes.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            accentColor = color;
        }

        // Shuffle and repeat use the toolbar theme's secondary color when there is one
        shuffleRepeatColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            shuffleRepeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);

        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(accentColor, mode);
        imageButton = findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(accentColor, mode);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageButton = findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setColorFilter(accentColor, mode);
        imageButton = findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setColorFilter(accentColor, mode);
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(shuffleRepeatColor, mode);
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setColorFilter(shuffleRepeatColor, mode);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The control bar background follows the toolbar colour only when one is known.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // Passes the text colour on as the accent colour, so only -1 (not known) triggers the
        // theme lookup there.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist checks the manager's last status. EXPANDED rebuilds
        // the list from resources, and SAVED reloads the file with a one-day age limit. Any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio370252_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        streamingMode = PodcastPreferences.getPlayerType(this);
        // Binding starts only when neither flag is set. The START intent only binds here;
        // playTrackAt later sends actual play commands.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop sets the fields back
        // to null, so repeated start/stop cycles never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this shows the idle state; onServiceConnected runs it again
        // once the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio370252_PlaylistManager.isSaving(this)) {
            savePlaylistToManager();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Either flag means bindService was called, so unbindService is needed.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void setTrackTitle(String title) {
        // statusText is saved with the instance state and restored in onCreate.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private TextView trackTitleView;

    private String statusText;

    private SeekBar seekBar;

    /**
     * Polls the position once a second while the service plays. When it stops playing the chain
     * ends, and updatePlaybackUi starts a new one. A -1 position is passed to setProgress, which
     * clamps it to the seek bar's minimum.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private void setCurrentTimeText(String text) {
        // Both time views are looked up lazily on first use.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this list; every other case shows play.
        boolean inCurrentPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (inCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (inCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, the playlist, the indicator and preferences, so a
        // later rebuild or reload restores it. The toast appears only when a message is given;
        // menu selections pass null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles this list. The service's list is reshuffled only when its
        // order differs from this one, so a list the two already share keeps one order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the saved modes, not the playlist's fields.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only changes the tint to the accent colour.
            // SEQUENTIAL and anything else reset the drawable with the muted shuffle/repeat
            // colour.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF share the plain
                // repeat drawable and differ only by tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the accent colour is what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handleDismissal, DialogInterface.OnCancelListener handleUserCancelled) {
        // One listener serves both buttons and tells them apart by the which argument. Back or an
        // outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handleDismissal)
                .setNegativeButton(android.R.string.cancel, handleDismissal)
                .setOnCancelListener(handleUserCancelled)
                .show();
    }

    private void showToast(String message) {
        // An empty or null message shows nothing; the single Toast is created on first use and
        // then reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Builds the "listening to" share text for a track: title (details) and, for streams, the uri.
    private String buildNowPlayingText(AudioItem item) {
        // Details follow the title in parentheses, comma-separated, with artist first. For
        // example, title T, artist A and year Y give "T (A, Y)", album B alone gives "T (B)", and
        // year Y alone gives "T (Y)". A shareable URI is appended after a space. An item with no
        // title uses its URI instead, and the result always goes through the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details += year;
                    } else {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    void resetBlinkingIndicator() {
        // The blink stops, and the time is made visible, only once the time view has been looked
        // up.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. When the ticks happen
     * is up to BlinkController.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private boolean isCachedFile(String path) {
        // A cache path counts only if the bound cache service maps it to a file that exists on
        // disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef hands back the running service
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds this same list, its instance is adopted so screen and
            // service share one object. When the service has an empty list, this screen's list is
            // handed over instead.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // if no playlist is loaded, hand over this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // As in refreshPlaylistAdapter, auto-play does not interrupt playback: it plays only
                // when the service is stopped, or paused on a different list.
                boolean startPlaying = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (startPlaying)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (startPlaying)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators are refreshed once the service is connected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. serviceStarted stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told its current database file and the file to preload for this
            // playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.preload("Audio370252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            setCacheUnused();
        }
    };

    /**
     * These flags control which entries appear in the row context menu and whether the share
     * action is shown.
     */
    private boolean actionRingtoneEnabled = true;
    private boolean actionNotificationSoundEnabled = true;
    private boolean actionAlarmSoundEnabled = true;
    private boolean actionSharingEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Brings the cache service's records back in line with the files on disk and the player state.
     * The boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean saveCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, each tracked row is checked against its file, and rows
                // marked playing or streaming that are not the current track are marked stopped.
                // The service's current track then takes its live state.
                if (audioService != null) {
                    boolean service_controlled = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlaying = service_controlled ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String URI = item.uri;
                            boolean nowPlayingThis = item.isSameAs(nowPlaying);
                            if (audioCacheService.isTracked(URI)) {
                                CacheItem storedItem = audioCacheService.getCacheItem(URI);
                                if (storedItem.downloaded) {
                                    // A row marked downloaded loses the mark when caching is off
                                    // or its file is gone.
                                    if (!(saveCache && isCachedFile(storedItem.fileName))) { // file was removed, clear database
                                        audioCacheService.setDownloaded(URI, false);
                                        changed = true;
                                    }
                                } else if (storedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCache && isCachedFile(storedItem.fileName)) // file exists, restore downloaded status
                                        audioCacheService.setDownloaded(URI, true);
                                    else // file was removed, clear database
                                        audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = storedItem.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the item can be downloaded but is not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.startDownload(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!service_controlled || !nowPlayingThis)) {
                                    audioCacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (service_controlled && nowPlayingThis) { // current track is in this playlist
                                CacheItem.CacheState state;
                                // The current track becomes STREAMING or PLAYING while audio
                                // plays, or PAUSED while paused. In any other state the row is
                                // left as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(URI, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // audio service not started, no other playlist counts
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String URI = item.uri;
                            if (audioCacheService.isTracked(URI)) {
                                CacheItem storedItem = audioCacheService.getCacheItem(URI);
                                if (storedItem.downloaded) {
                                    if (saveCache && isCachedFile(storedItem.fileName))
                                        continue;
                                    audioCacheService.setDownloaded(URI, false);
                                } else {
                                    if (storedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (saveCache && isCachedFile(storedItem.fileName)) // exists and stored, set downloaded
                                        audioCacheService.setDownloaded(URI, true);
                                    else
                                        audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // The result is boxed because the raw AsyncTask type returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}

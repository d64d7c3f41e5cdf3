/*
 * Shows an audio playlist with a playback bar and drives a playback service through intents and
 * direct calls on the bound service object. The list is built in one of two ways. It is read
 * straight from resource arrays, or, when those arrays mark it as expandable, it is loaded or
 * expanded by a separate playlist-manager service. That service answers with local broadcasts and
 * hands the result through its static current-playlist slot. The playback service reports state,
 * position, now-playing text and errors through local broadcasts, and these update the seek bar,
 * time labels, title and play/pause buttons. Row context menus set a track as ringtone,
 * notification or alarm sound after a write-settings and storage-permission chain, share a track,
 * or fetch its metadata in a background task shown through two dialogs, while shuffle and repeat
 * modes persist in shared preferences and are copied into both the local and the service playlist.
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

import com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioService.PlaybackState;
import com.PelnoNia.RINGTONETITANICORIGINALMP3.CacheItem.CacheState;
import com.PelnoNia.RINGTONETITANICORIGINALMP3.Playlist.AdvanceReason;
import com.PelnoNia.RINGTONETITANICORIGINALMP3.Playlist.PlaylistSource;
import com.PelnoNia.RINGTONETITANICORIGINALMP3.Playlist.RepeatMode;
import com.PelnoNia.RINGTONETITANICORIGINALMP3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio370255
  extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.OnRowClickListener,
             PlaylistAdapter.OnRowContextMenuListener
{
  // Context menu groups
  private static final int MENU_GROUP_RINGTONE            = 1;
  /**
   * The group id picks the action in onContextItemSelected, while the item id of each context menu
   * entry carries the row position, so these values must stay distinct from one another.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND  = 2;
  private static final int MENU_GROUP_ALARM_SOUND         = 3;
  private static final int MENU_GROUP_SHARE               = 4;
  private static final int MENU_GROUP_METADATA            = 6;
  private static final int MENU_GROUP_DOWNLOAD            = 11;
  private static final int MENU_GROUP_QUEUE_DOWNLOAD      = 12;
  private static final int MENU_GROUP_ERASE               = 13;
  private static final int MENU_GROUP_PLAY                = 14;
  private static final int MENU_GROUP_RESUME              = 15;
  private static final int MENU_GROUP_PAUSE               = 16;
  private static final int MENU_GROUP_STOP                = 17;
  private static final int MENU_GROUP_RESTART             = 18;
  private static final int MENU_GROUP_DELETE              = 19;

  /**
   * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
   * onPrepareDialog refills it every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO              = 2;
  private static final int DIALOG_GETTING_TRACK_INFO      = 3;

  /**
   * Each code is stored in pendingRequestCode and also passed to requestPermissions, so the code
   * alone tells onRequestPermissionsResult and saveWithPermission which RingtoneManager type to
   * set.
   */
  private static final int PERMISSION_REQUEST_CODE_RINGTONE     = 1;
  private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_CODE_ALARM        = 3;
  /**
   * Used with startActivityForResult for the system write-settings screen; onActivityResult
   * matches it to resume the pending ringtone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS          = 50;

  /**
   * Resolved lazily in onCreate, where -1 means not yet looked up; the share paths use it to name
   * the app when there is no track text.
   */
  int appNameResId                               = -1;
  private boolean retainingInstance;
  /**
   * These two fields describe one pending set-sound request, and -1 in either means nothing is
   * pending. They are set before any dialog or permission prompt, because those answers arrive in
   * later callbacks that need the row and the type, and they are reset on cancel, on denial and
   * after completion.
   */
  private int pendingRequestCode                 = -1;
  private int pendingTrackIndex                  = -1;
  /**
   * Set in onCreate from the layout; many methods call recyclerView.getAdapter() without a null
   * check, so they must not run before onCreate.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * True when the resource arrays say the list has to be built by the playlist manager. It decides
   * whether onStop saves the list and whether onRestart reloads it, and it survives recreation
   * through the saved instance state.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists and
   * restored from instance state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner that came before the menu item existed;
   * onCreateOptionsMenu honours it once the item is found.
   */
  private boolean startProgressWhenReady;

  private LocalBroadcastManager localBroadcastManager;
  private Audio370255.AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private CacheSyncTask cacheSyncTask;

  /**
   * Refreshed in onStart from PodcastPreferences.
   */
  private PlayerType streamType                  = PlayerType.STREAM;
  private Toast toast = null;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private String statusText;
  /**
   * Tint for active controls. Both tints start at the same value, and applyToolbarTheme replaces
   * them from the toolbar theme or swatch colour.
   */
  private int activeTint                         = 0xdfffffff;

  private int inactiveTint                       = 0xdfffffff;
  /**
   * bindRequested is set as soon as bindService is called, and serviceBound is set only when the
   * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
   * too.
   */
  private boolean serviceBound                   = false;
  private boolean bindRequested                  = false;
  private AudioService audioService              = null;
  private boolean cacheBound                     = false;
  private AudioCacheService cacheService         = null;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * These flags gate both the context menu entries and their handlers, so an entry cannot act once
   * its flag is off.
   */
  private boolean ringtoneEnabled                = true;

  private boolean notificationEnabled            = true;

  private boolean alarmEnabled                   = true;
  private boolean shareEnabled                   = true;
  private boolean shareMenuEnabled               = true;
  /**
   * The track-info fields hold the contents of the metadata dialog. onSaveInstanceState writes
   * them and onCreate reads them back, so onPrepareDialog can refill the dialog after the activity
   * is recreated.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  BaseMetadataTask trackInfoTask;
  /**
   * Holds the uri of the last live stream whose lookup gave no result, and isNewUrl compares
   * against it so that stream is not queried again. It is written from a handler runnable and
   * saved in instance state.
   */
  volatile String lastFailedUrl;
  /**
   * The item whose metadata is being fetched, or null. If it is non-null when state is saved,
   * onCreate treats the fetch as part of the restored state.
   */
  AudioItem itemBeingFetched;
  /**
   * True only on a fresh launch that did not come from a notification. It is consumed once, by
   * refreshList or by onServiceConnected, whichever first has both a playlist and a service.
   */
  private boolean shouldPlayOnStart;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
   * shouldPlayOnStart and is reset to -1 after its first use.
   */
  private int autoPlayTrack                      = -1;
  private static boolean enabledByDefault        = true;
  /**
   * One static checker shared by every instance, answering isParentReachable.
   */
  private static AndromoActivity.ParentActivityChecker parentReachability = new AndromoActivity.ParentActivityChecker();
  private int toolbarColor;
  private View trackInfoView;
  private boolean blinkVisible                   = false;
  /**
   * Drives the paused-state blink of the current-time label: each tick runs this runnable, which
   * flips the label's visibility.
   */
  private BlinkController blinker                = new BlinkController(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        // Applies the current flag and then inverts it, so successive ticks alternate between
        // visible and invisible; stopBlinking forces the label visible again afterwards.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created with the activity, so its runnables run on the main thread; the metadata callbacks
   * post through it before they touch dialogs or views.
   */
  private final Handler handler = new Handler();
  /**
   * Read once in onCreate from the default display and kept here.
   */
  private int displayRotation = -1;
  /**
   * Polls the service position and reposts itself every 1000 ms, but only while the service
   * reports that it is playing, so the chain ends by itself after a pause or stop.
   * updatePlaybackUi is what starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getPosition();
          // -1 means the service has no position yet; the seek bar is given that value and the
          // label shows "0:00".
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(getTimeText(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Receives the playback service's local broadcasts, which onStart registers and onStop
   * unregisters. Every broadcast is dropped unless the service is playing this screen's own
   * playlist, so playback of another list never changes this screen's controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
        intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws when the extra is missing or names no PlaybackState constant, so
        // this receiver depends on the service sending a valid state name.
        PlaybackState state = PlaybackState.valueOf(stateString);
        switch (state)
        {
          // Preparing shows the pause button at once and resets progress to zero, and the title is
          // taken from the service because the new track's text may not have been broadcast yet.
          case Preparing:
            if (audioService != null)
            {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // updatePlaybackUi resets the seek bar maximum and the labels, and starts the progress
            // poller again.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused leaves the time label blinking until the next Preparing, Playing or Stopped.
            startBlinking();
            break;
          case Stopped:
            // onStop nulls seekBar, so it may have to be found again here.
            if (seekBar == null)
              seekBar = findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared unless it already shows the no-track placeholder, so the
            // placeholder survives a stop.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTitleText("");
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their per-track state matches the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The extra defaults to 0 when it is missing, which moves the bar to the start.
          int position = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(getTimeText(position));
        }
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track placeholder. Non-empty text that arrives while the
        // service is stopped is blanked, unless the title already shows the placeholder.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped))
        {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }
        }
        setTitleText(nowPlayingText);
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action))
      {
        // A null message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
     extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Receives the playlist-manager broadcasts. LOADED and EXPANDED both take their list from the
   * manager's static current-playlist slot rather than from the intent.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Hand the new playlist to the service only if it is idle or already playing this list
        boolean attachToService = false;
        // The test runs before the playlist field is replaced, so it asks whether the service is
        // idle or holds the list this screen showed until now.
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
        {
          attachToService = true;
        }
        // The modes come from preferences and override whatever the loaded file carried, so the
        // user's latest choice wins.
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio370255_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Called after the field already points at the loaded list, so inside
          // syncServicePlaylist the field and the new list are the same object.
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Sends the list, with the modes just applied, back to the manager to be written out
          // again.
          savePlaylist();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();

          if (audioService != null)
          {
            // After a reload the blink is started again if the service is paused on this list,
            // because updatePlaybackUi does not start it.
            if (isPlayingThisPlaylist())
            {
              if (audioService.getPlaybackState() == PlaybackState.Paused)
              {
                startBlinking();
              }
            }
          }
        }
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved copy, the list is rebuilt from the resource arrays; the answer
        // comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as LOADED except that nothing is saved here, since expandPlaylist asks the
        // manager to save after expanding, and no playback UI refresh is done. The spinner is
        // stopped whether or not a list came back.
        boolean attachToService = false;
        if ((audioService != null) &&
            ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
        {
          attachToService = true;
        }
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio370255_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws for a status string that names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            // Only expandPlaylist starts the refresh spinner, so only an expansion error needs to
            // stop it.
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

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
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

  /**
   * Runs in the background to reconcile the cache service's records for each playlist row with the
   * files on disk and with the service's current playback state. doInBackground returns whether
   * any record changed, and onPostExecute redraws the rows in that case. The activity field must
   * be assigned before execute, because doInBackground reads through it without a check.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio370255 activity;
    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changes = false;
      if ((playlist != null) && (activity.cacheService != null))
      {
        // When caching is off, every downloaded flag is treated as stale, because the file checks
        // below also require this flag.
        boolean storageReady = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        // With a service, rows also get playing, streaming, paused or stopped states; without one,
        // only the file checks in the else branch run.
        if (activity.audioService != null)
        {
          // The current track only counts when the service is playing this same playlist.
          // Otherwise AudioItem.empty() is used, so that no row matches as current.
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // The count is taken once; the loop also ends early once the task is cancelled, which
          // onStop does.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isTrackCurrent = item.isSameAs(currentTrack);
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A downloaded flag is kept only while caching is on and the file still exists;
                // otherwise the flag is cleared.
                if (cacheItem.downloaded)
                {
                  if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(uri, false);
                    changes = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  // A record in DOWNLOADED state without the flag gets the flag when its file
                  // exists, and is otherwise reset to NONE. Both cases count as a change.
                  if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheState.NONE);
                  }
                  changes = true;
                }

                CacheState state = cacheItem.state;
                // Queued items are started only when auto-download is on and the item is a
                // downloadable file that is not a live stream.
                if (autoDownload && (state == CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    activity.cacheService.startDownload(item.uri);
                  }
                }
                else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
                         ((!isCurrent) || (!isTrackCurrent)))
                {
                  // A row still marked PLAYING or STREAMING that is no longer the service's
                  // current track is moved to STOPPED. For example, after the service moves from
                  // row 2 to row 3, row 2's PLAYING becomes STOPPED here and row 3 is updated in
                  // the block below.
                  activity.cacheService.setStatus(uri, CacheState.STOPPED);
                  changes = true;
                }
              }

              // The current row follows the service: STREAMING or PLAYING while playing, PAUSED
              // while paused. A stopped service leaves the row's status as it was.
              if (isCurrent && isTrackCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                  }
                  changes = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  changes = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded-flag reconciliation runs, so no playback state
          // is written.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(uri, false);
                    changes = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED)
                {
                  if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheState.NONE);
                  }
                  changes = true;
                }
              }
            }
          }
        }
      }

      // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
      return new Boolean(changes);
    }

    @Override
    protected void onPostExecute(Object resultObject)
    {
      Boolean changes = (Boolean) resultObject;
      // A cancelled task does not touch the adapter, since onStop cancels it while the views may
      // be going away.
      if (!isCancelled())
      {
        if ((changes) && (activity.recyclerView != null))
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
     // The base activity uses these class names to decide which parent screens this one can
     // navigate up to.
     return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio370255_activity_title);
  }

  private static String getEventName()
  {
    // Always evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing the largest age in milliseconds
   * the caller will accept. This receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
   * answers.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.LOAD", null,
        this, Audio370255_PlaylistManager.class);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370255_playlist.json");
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the list to write is first placed in the manager's
   * static slot.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.SAVE", null,
        this, Audio370255_PlaylistManager.class);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370255_playlist.json");
    Audio370255_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager's static slot with a list that holds only the path, the modes and the owner,
   * then passes the ids of the four resource arrays for the manager to fill it from. The manager
   * is also asked to save after expanding, and the refresh spinner starts until PLAYLIST_EXPANDED
   * or an expand error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio370255_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio370255.this);

    // Same path as the list built directly from resources in onCreate.
    builder.path = "Audio370255/playlist_837495_417767_370255";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    // Records which activity owns the list, here always this class.
    builder.ownerClassName = getClass().getName();
    Audio370255_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370255_track_files);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370255_track_titles);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370255_track_descriptions);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370255_track_types);
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", "Audio370255_playlist.json");
    intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A titleColor of -1 asks for the toolbar theme's primary colour; if no toolbar theme resolves,
   * activeTint keeps its earlier value. The inactive tint is the theme's secondary colour for the
   * active tint, or the active tint itself when there is no theme.
   */
  private void applyToolbarTheme(int titleColor)
  {
    if (titleColor == -1)
    {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        Context themeContext = ThemeUtils.obtainTheme(this, theme);
        titleColor = ThemeUtils.primaryColor(themeContext);
        activeTint = titleColor;
      }
    }
    else
    {
      activeTint = titleColor;
    }

    inactiveTint = activeTint;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      Context themeContext = ThemeUtils.obtainTheme(this, theme);
      inactiveTint = ThemeUtils.getSecondaryColor(themeContext, activeTint);
    }

    ImageView playView = findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeTint);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(activeTint);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    // The shuffle and repeat indicators start in the inactive tint; updateShuffleIndicator and
    // updateRepeatIndicator recolour them once the modes are known.
    ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
      shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    ImageView repeatImage = findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
      repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeTint);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
  {
    // -1 means no background swatch, and the control bar then keeps its layout colour.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(titleColor);
  }

  /**
   * statusText is stored even when the view cannot be found, because later title checks and the
   * saved instance state read statusText rather than the view.
   */
  private void setTitleText(String text)
  {
    statusText = text;
    // onStop and playTrack null titleView, so it is looked up again on first use.
    if (titleView == null)
    {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  private void setCurrentTimeText(String currentTime)
  {
    // Found lazily and cached; stopBlinking works only once this field is set.
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  private void setTotalTimeText(String totalTime)
  {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);

    if (totalTimeView!= null)
      totalTimeView.setText(totalTime);
  }

  /**
   * Formats a millisecond count for the time labels through TimeFormatter.
   */
  private static String getTimeText(int milliseconds)
  {
    return TimeFormatter.format(milliseconds);
  }

  /**
   * Handles the control bar. Play, pause and stop are sent to the service as intents. Previous and
   * next go to the service only when it is playing this list, and otherwise just move the local
   * selection. Shuffle toggles between two modes and repeat cycles through three.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        case R.id.play:
        {
          if (audioService != null)
          {
            // Play always hands this screen's list to the service first, so a service that was
            // playing another list switches to this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            // Starts at the list's current index, or at 0 when there is no list.
            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

        case R.id.pause:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
        }
        break;

        case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
        }
        break;

        case R.id.prev:
        {
          // When the service is not on this list, only the local selection moves and the rows are
          // redrawn; no playback starts.
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

        case R.id.next:
        {
          if (isPlayingThisPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null,
                                       this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.advance(AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

        case R.id.indicator_shuffle:
        {
          // The current mode is read from preferences, which are the source of truth, rather than
          // from the playlist object.
          ShuffleMode shuffleMode = loadShuffleMode();
          if (shuffleMode == ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          }
          else
          {
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
        break;

        case R.id.indicator_repeat:
        {
          RepeatMode repeatMode = loadRepeatMode();
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
        break;
      }
    }
  }

  @Override
  public void onRowClick(int position)
  {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio370255_activity_title);

    // The stub is replaced by the control bar layout. With an inflated id of View.NO_ID the
    // inflated root keeps whatever id its own layout gives it.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached from an earlier lookup, so they are only looked up when
    // null.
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

    // The layout must contain this view, because setHasFixedSize is called on it without a null
    // check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoredState = false;
    if (appNameResId == -1)
    {
      appNameResId = AppInfo.getAppNameResId(Audio370255.this);
    }
    // Restores dialog and menu state. restoredState is true when the track-info dialog was showing
    // or a metadata fetch was running, and in that case the playlist is loaded with a max age of 0
    // instead of a day.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoredState = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      itemBeingFetched = savedInstanceState.getParcelable("GettingTrackInfo");
      if (itemBeingFetched != null)
      {
        restoredState = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Only a non-null saved title is applied to the view.
        setTitleText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean startedFromNotification = false;
    Intent activityIntent = getIntent();
    if (activityIntent != null)
    {
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      startedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
    }
    // A recreated activity or one opened from a notification never starts playback by itself.
    shouldPlayOnStart = (savedInstanceState == null) && (!startedFromNotification);

    // If the manager is already loading or expanding, no new request is sent; this screen waits
    // for that job's broadcast instead.
    if (!Audio370255_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(Audio370255.this,
                                                 R.array.Audio370255_track_types,
                                                 R.array.Audio370255_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(((showingTrackInfo) || (restoredState)) ? 0 : 86400000); // 1 day
      }
      else
      {
        // A non-expandable list is built synchronously from the four resource arrays with no
        // manager involved, so refreshList can show it at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio370255.this);
        builder.path = "Audio370255/playlist_837495_417767_370255";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio370255.this,
                  R.array.Audio370255_track_files,
                  R.array.Audio370255_track_titles,
                  R.array.Audio370255_track_descriptions,
                  R.array.Audio370255_track_types);
        resourceBuilder.source = PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      // On a fresh start the flags are worked out again; after recreation the restored values
      // stand.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(Audio370255.this,
                                                   R.array.Audio370255_track_types,
                                                   R.array.Audio370255_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running from before gets its spinner back.
      if (Audio370255_PlaylistManager.isExpanding(this))
      {
        updateRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 asks for the theme-derived tint until the toolbar swatch, if any, arrives.
    applyToolbarTheme(-1);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Share is pinned to the toolbar, or removed when sharing is off. Refresh is kept only for
   * expandable lists, and if a spinner was requested before the menu existed it is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        updateRefreshItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entry that matches the stored shuffle mode.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null)
      {
        ShuffleMode shuffleMode = loadShuffleMode();
        int shuffleId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem chosenItem = subMenu.findItem(shuffleId);
        if (chosenItem != null)
          chosenItem.setChecked(true);
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null)
      {
        RepeatMode repeatMode = loadRepeatMode();
        // Starts at off so a mode with no case here still checks a valid entry.
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;

          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
        }
        MenuItem chosenItem = subMenu.findItem(repeatId);
        if (chosenItem != null)
          chosenItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Menu ids that set handled skip the base class handler; the shuffle entries leave handled
   * false, so the base class also sees those ids.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.refresh:
      {
          // The scroll position is saved first, because refreshList scrolls back to the stored
          // index once the expanded list arrives.
          saveListPosition();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
      }
      break;

      case R.id.share:
      {
        // Prefers the service's prepared track, using its now-playing text plus its uri when that
        // uri is shareable; otherwise it uses describeItem on this list's current row, and as a
        // last resort the app name. For example, now-playing text X with a shareable uri U gives
        // the listening_to string with X, then a space, then U.
        AudioItem currentAudioItem = null;
        String textToShare = "";
        if ((audioService != null) && (audioService.isPrepared()))
        {
          String itemTitle = audioService.getNowPlayingText();
          if ((itemTitle != null) && (itemTitle.length() > 0) &&
              (!itemTitle.equals(getString(R.string.no_track))))
          {
            textToShare = getString(R.string.listening_to, itemTitle);
          }
          currentAudioItem = audioService.getCurrentItem();
          if ((currentAudioItem != null) && (currentAudioItem.isUrlShareable()))
          {
            if (textToShare.length() > 0)
              textToShare += " ";
            textToShare += currentAudioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          currentAudioItem = playlist.getCurrentItem();
          textToShare = describeItem(currentAudioItem);
        }
        if (textToShare.length() == 0)
        {
          textToShare = getString(R.string.listening_to, AppInfo.getAppName(Audio370255.this, appNameResId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
        startActivity(intent);
        handled = true;
      }
      break;

      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Marked handled even without a service, so the base class never sees this id.
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        {
          // This entry only shows a toast and moves nothing.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
    }

    return handled;
  }

  /**
   * Each entry uses the row position as its item id and the action as its group. A row with no
   * item still gets a header and the sound and share entries, but no track-info entry, and the
   * ringtone entry appears only on phone-capable devices.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          menu.add(MENU_GROUP_METADATA, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneEnabled) && (isPhoneCapable()))
        {
          menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
          menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
          menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
          menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position; View.NO_ID (-1) means the entry did not come from a row, so
    // it goes to the base class.
    int position = item.getItemId();
    if (position != View.NO_ID)
    {
      switch (item.getGroupId())
      {
        case MENU_GROUP_METADATA:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              audioItem.type.isLiveStream();
              // Storing the item and showing the progress dialog is enough, because
              // onPrepareDialog starts the fetch for itemBeingFetched.
              itemBeingFetched = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
        break;

        case MENU_GROUP_RINGTONE:
        {
          if (ringtoneEnabled)
          {
            // The write-settings check comes first. The storage permission is checked inside
            // saveWithPermission, after the system settings screen returns if that screen was
            // needed.
            if (canWriteSettings())
            {
              saveWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, position);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, position);
            }
          }
        }
        break;

        case MENU_GROUP_NOTIFICATION_SOUND:
        {
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              saveWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
            }
          }
        }
        break;

        case MENU_GROUP_ALARM_SOUND:
        {
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              saveWithPermission(PERMISSION_REQUEST_CODE_ALARM, position);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM, position);
            }
          }
        }
        break;

        case MENU_GROUP_SHARE:
        {
          if (shareEnabled)
          {
            // describeItem always returns the formatted listening_to text, so the length check
            // below only guards against an empty result from that string.
            Intent intent = null;
            String errorMessage = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                String textToShare = describeItem(audioItem);
                if (textToShare.length() == 0)
                {
                  textToShare = getString(R.string.listening_to,
                                          AppInfo.getAppName(Audio370255.this, appNameResId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
              }
              else
              {
                errorMessage = getString(R.string.error_could_not_get_selected_item);
              }
            }
            else
            {
              errorMessage = getString(R.string.error_no_playlist);
            }
            if (intent != null)
            {
              startActivity(intent);
            }
            else if (errorMessage != null)
            {
              Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

        case MENU_GROUP_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
            {
              // Two separate codes are taken from RequestCodes, one for the play intent and one
              // for the nested load intent, so the two PendingIntents are not matched against each
              // other.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String itemTitle = audioItem.title;
              // Builds a PendingIntent that starts playback of this row in the playback service
              // once the download finishes. It carries the playlist id, the manager's action
              // prefix, the title when there is one, and a nested PendingIntent that reloads the
              // saved playlist file.
              Intent playIntent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY", null,
                  Audio370255.this, AudioService.class);
              playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID", currentPlaylist.id);
              playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio370255_PlaylistManager.getActionPrefix());
              if ((itemTitle != null) && (!itemTitle.isEmpty()))
                playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE", itemTitle);
              Intent loadIntent = Audio370255_PlaylistManager.createLoadIntent(this, "Audio370255_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              playIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null)
              {
                // When a cache service object is held it is called directly; otherwise the same
                // download is started through an intent with autoplay on.
                if (cacheService != null)
                {
                  cacheService.download(audioItem.uri, false, true,
                                             pendingIntent);
                }
                else
                {
                  Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", true);
                  intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                               Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        // Queues a download with no autoplay afterwards, again skipping live streams and items
        // that cannot be downloaded.
        case MENU_GROUP_QUEUE_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                if (cacheService != null)
                {
                  cacheService.startDownload(audioItem.uri);
                }
                else
                {
                  Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(),
                                             AudioCacheService.class);
                  intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        break;

        case MENU_GROUP_ERASE:
        {
          // Needs the cache service object, because no intent fallback exists for this action.
          if ((playlist != null) && (cacheService != null))
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME:
        {
          playTrack(position);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

        // Pauses only when this list is the service's list and the row is its current track.
        // Auto-resume is turned off first so the pause is kept.
        case MENU_GROUP_PAUSE:
        {
          if (audioService != null)
          {
            if (playlist != null)
            {
              boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
              if (isCurrent)
              {
                if (!playlist.isCurrentIndex(position))
                  isCurrent = false;
              }
              if (isCurrent)
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;

        case MENU_GROUP_STOP:
        {
          if (audioService != null)
          {
            if (playlist != null)
            {
              boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
              if (isCurrent)
              {
                isCurrent = playlist.isCurrentIndex(position);
              }
              if (isCurrent)
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;

        // For the service's current row, playback seeks to 0 and the stored progress is cleared.
        // For any other row, only the stored progress is cleared, and only when a cache service is
        // held. The rows are redrawn only if something was reset.
        case MENU_GROUP_RESTART:
        {
          boolean wasRefresh = false;
          if (audioService != null)
          {
            if (playlist != null)
            {
              boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
              if (isCurrent)
              {
                isCurrent = playlist.isCurrentIndex(position);
              }
              if (isCurrent)
              {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(position), 0);
                }
                wasRefresh = true;
              }
              else if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(position), 0);
                wasRefresh = true;
              }
              if (wasRefresh)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
        }
        break;

        case MENU_GROUP_DELETE:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCache(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        default:
          // Unknown groups go to the base class, while every handled group falls through to return
          // true.
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds share text as the title followed by album, artist and year in parentheses, skipping
   * empty fields, then the uri when it may be shared. For example, title T with only artist A
   * gives "T (A)". Without a title the text is just the uri, or an empty string if there is none,
   * and the result is always wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String trackInfo = "";
    if (item != null)
    {
      String title = item.title;
      boolean gotTitle = (title != null) && (title.length() > 0);
      if (gotTitle)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean gotAlbum = ((album != null) && (album.length() > 0));
        boolean gotArtist = ((artist != null) && (artist.length () > 0));
        boolean gotYear = ((year != null) && (year.length () > 0));

        trackInfo = title;
        if (gotAlbum || gotArtist || gotYear)
        {
          trackInfo +=  " (";
          if (gotAlbum)
          {
            trackInfo +=  album;
            if (gotArtist)
            {
              trackInfo += ", " + artist;
            }
            if (gotYear)
            {
              trackInfo += ", " + year;
            }
          }
          else if (gotArtist)
          {
            trackInfo +=  artist;
            if (gotYear)
            {
              trackInfo += ", " + year;
            }
          }
          else if (gotYear)
          {
            trackInfo += year;
          }
          trackInfo += ")";
        }

        if (item.isUrlShareable())
        {
          if (trackInfo.length () > 0)
          {
            trackInfo += " ";
          }
          trackInfo +=  item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0))
        {
          trackInfo = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackInfo);
  }

  private boolean isPlayingThisPlaylist()
  {
    // True only when both exist and the service's list is the same list as this screen's.
    return ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist())));
  }

  private void updatePlayPauseButtons(boolean forPlaying)
  {
    // The pause button shows only while playing this screen's list; otherwise the play button
    // shows. Exactly one of the two is visible once both views are found.
    boolean useForPlaying = (forPlaying && isPlayingThisPlaylist());
    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (useForPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (useForPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A named preferences file for the shuffle and repeat modes. It is separate from the activity's
   * own getPreferences store, which holds the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity",
                                Context.MODE_PRIVATE);
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // Uses the first fully visible row, or 0 when none is fully visible; refreshList scrolls
      // back to it. commit writes synchronously, so the values exist before onPause returns.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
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
   * The preference default is SEQUENTIAL, so the fallbacks below apply only when no preferences
   * object is returned. valueOf throws if the stored name matches no constant.
   */
  private ShuffleMode loadShuffleMode()
  {
    ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeString = prefs.getString("PLAYLIST_MODE",
                                          ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(modeString);
    }

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Sets the mode on the local list and on the service's list, shuffling each when turning shuffle
   * on. The service list is shuffled only when its order differs from the local one; if it is the
   * same object, the local shuffle has already reordered it and it is not shuffled twice. The mode
   * is then saved, and the toast appears only when text is given, which the menu path does not do.
   */
  private void setShuffleMode(ShuffleMode mode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (audioService != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        serviceList.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE)
        {
          if ((playlist == null) || (!serviceList.hasSameOrder(playlist)))
          {
            serviceList.shuffle();
          }
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  private RepeatMode loadRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(modeString);
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * The service gets the mode through its setter, the local list through its field, and the value
   * is saved in preferences so that loadRepeatMode returns it.
   */
  private void setRepeatMode(RepeatMode mode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  /**
   * A single Toast is reused, so quick taps replace its text instead of queuing several toasts.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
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

  private void updateShuffleIndicator(ShuffleMode mode)
  {
    ImageView indicatorImage = findViewById(R.id.indicator_shuffle);
    if (indicatorImage != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;

        // Shuffle keeps the current drawable and changes only the tint.
        case SHUFFLE:
          indicatorImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(RepeatMode mode)
  {
    ImageView indicatorImage = findViewById(R.id.indicator_repeat);
    if (indicatorImage != null)
    {
      switch (mode)
      {
        case OFF:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicatorImage.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private boolean canWriteSettings()
  {
    // Before Android M, apps that declare the permission can write system settings without asking,
    // so this returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isPhoneCapable()
  {
    // A device without a TelephonyManager is treated as phone capable; only PHONE_TYPE_NONE
    // returns false.
    TelephonyManager telephonyManager =
          (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
      {
        return false;
      }
    }

    return true;
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which switches on which button was pressed; a back-press
    // cancel goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .setOnCancelListener(cancelListener)
                                        .show();
  }

  /**
   * Stores the pending request, then asks whether to open the system write-settings screen for
   * this package. The answer arrives in onActivityResult, while a refusal or cancel clears the
   * pending state here.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.PelnoNia.RINGTONETITANICORIGINALMP3"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
          }
          break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The pending fields are set first because the rationale dialog and the permission result read
   * them later. When storage permission is already granted, the sound is set at once and the
   * pending state is cleared; otherwise the method returns and onRequestPermissionsResult finishes
   * the job.
   */
  private void saveWithPermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    int permission = ContextCompat
    .checkSelfPermission(Audio370255.this,
                         Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(Audio370255.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored code so the result maps back to the right sound type.
              ActivityCompat.requestPermissions(Audio370255.this,
                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingRequestCode);
              break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      else
      {
        ActivityCompat
        .requestPermissions(Audio370255.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestCode);
        return;
      }
    }
    // Maps the request code to its RingtoneManager type; any other code sets nothing.
    switch (requestCode)
    {
      case PERMISSION_REQUEST_CODE_RINGTONE:
        startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_REQUEST_CODE_NOTIFICATION:
        startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_REQUEST_CODE_ALARM:
        startSetRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // A grant runs the stored row through startSetRingtone. The pending state is cleared
    // afterwards for every code, including the ones passed to the base class.
    switch (requestCode)
    {
      case PERMISSION_REQUEST_CODE_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_CODE_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_CODE_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Needs mounted external storage and a valid row. Live streams are refused, and so is the
   * ringtone type on devices without telephony. Otherwise the item, the list's folder and the type
   * are handed to SetRingtoneService.
   */
  private void startSetRingtone(int position, int ringtoneType)
  {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState))
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position))
        {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String msg = getString(R.string.unable_to_set_live_stream,
                                   getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio370255.this, msg,
                           Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(Audio370255.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(Audio370255.this, SetRingtoneService.class);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(Audio370255.this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio370255.this, R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String msg = getString(R.string.unable_to_set_no_external_storage,
                             getRingtoneTypeName(ringtoneType));
      Toast.makeText(Audio370255.this, msg,
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns the display name for one of the three RingtoneManager types and throws
   * IllegalArgumentException for any other value.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String typeName = "";
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Shows the spinner as the refresh item's action view when the menu exists; otherwise it only
   * records the request for onCreateOptionsMenu.
   */
  void updateRefreshItem()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    // The flag is cleared even when there is no menu item, so a spinner requested earlier is not
    // shown later.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  private void updatePlaybackUi()
  {
    // The seek bar is looked up on every call because onStop nulls it.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // When this screen's list is not the one playing, everything resets to the no-track
      // placeholder, zero times and a disabled bar.
      if ((audioService == null) || (!isPlayingThisPlaylist()))
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          // The bar range is the track duration, so progress values are positions in the same unit
          // the service reports.
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no title view, no text, or only the
          // placeholder, so an error or status message already shown is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            setTitleText(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          String timeText = "0:00";
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            timeText = getTimeText(pos);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          timeText = "0:00";
          // -1 means the service does not know the duration, and the label then stays at "0:00".
          if (duration != -1)
          {
            timeText = getTimeText(duration);
          }
          setTotalTimeText(timeText);
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call. Only user drags seek, and only while the service
        // plays this list; the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(getTimeText(progress));
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        // The final button state comes from the service's isPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  void stopBlinking()
  {
    // Does nothing until currentTimeView has been found. The label is then forced visible so a
    // stop in the middle of a blink cannot leave it hidden.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // False without a cache service or with a null or empty name; otherwise it checks the path the
    // cache service returns for that name.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
           new File(cacheService.getFilePath(fileName)).exists();
  }

  // Moves the service over to the reloaded playlist, keeping its current track if it is still there
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        // Playlist.syncState is called before the lists are compared.
        Playlist.syncState();
        // Compared with the playlist field, which the receivers have already set to newPlaylist.
        // When the service holds a different list that is not the same as the new one, the method
        // returns and leaves the service alone. Otherwise the service's track is carried over: its
        // own index if that index still holds its current item, else the new list's index of that
        // item, found by object and then by uri. For example, if the service was at row 4 on uri U
        // and U is now row 2, the new list's current index becomes 2.
        if (!serviceList.matches(playlist))
        {
          if (!serviceList.isSameAs(newPlaylist))
          {
            return;
          }
          int serviceTrack = serviceList.getCurrentIndex();
          if ((serviceTrack == -1) ||
              (!AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              serviceTrack = newPlaylist.indexOf(serviceItem);
              if (serviceTrack == -1)
                serviceTrack = newPlaylist.indexOf(serviceItem.uri);
            }
            else
              serviceTrack = -1;
          }
          if (newPlaylist.isValidIndex(serviceTrack))
            newPlaylist.setCurrentIndex(serviceTrack);
        }
        // The playback state is copied onto the new list before the service is given it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current list, then scrolls to the
   * saved row. Autoplay runs once, with autoPlayTrack taking precedence over shouldPlayOnStart,
   * and only when the service is stopped or paused on another list. Without a service the autoplay
   * flags stay set for onServiceConnected.
   */
  void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(Audio370255.this,
                                                  Audio370255.this,
                                                  Audio370255.this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio370255));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) ||
            ((audioService.isPaused()) && (!isCurrent)))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        shouldPlayOnStart = false;
      }
      else if (shouldPlayOnStart)
      {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) ||
            ((audioService.isPaused()) && (!isCurrent)))
        {
          playTrack(0);
        }
        shouldPlayOnStart = false;
      }
    }
  }

  private void playTrack(int trackIndex)
  {
    // The index is set before the row is read from the adapter, so the adapter and the service see
    // the same selection.
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = (adapter != null) ?
                              adapter.getItem(trackIndex) :
                              null;
    // A row that the adapter cannot supply starts nothing.
    if (trackItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // The title view is nulled so the next setTitleText looks it up again.
        titleView = null;
        // If not yet bound, the play intent is also used to bind; onServiceConnected then
        // refreshes the UI instead of updatePlaybackUi here.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * On connect it stores the service taken from the binder, refreshes the UI, and reconciles the
   * playlists. An empty service gets this list. If the service already holds the same list, this
   * screen adopts the service's object, so changes made by either side are shared.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null)
      {
        if (isPlayingThisPlaylist())
        {
          if (audioService.getPlaybackState() == PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList == null) || (serviceList.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSameAs(serviceList))
        {
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(serviceList);
          }
        }
        // As in refreshList, autoplay never interrupts playback in progress, or a pause of this
        // same list. It acts only when the service is stopped or paused on another list.
        boolean startPlaying = (audioService.isStopped()) ||
            ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
        if (autoPlayTrack >= 0)
        {
          // Uses the same stopped or paused-on-another-list test as refreshList, with
          // autoPlayTrack again taking precedence.
          if (startPlaying)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          shouldPlayOnStart = false;
        }
        else if (shouldPlayOnStart)
        {
          if (startPlaying)
          {
            playTrack(0);
          }
          shouldPlayOnStart = false;
        }
      }
      // The indicators are refreshed from preferences after the playlists are reconciled.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }

  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // cacheService is set only here, and every cache action elsewhere in this class checks it
      // for null first.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // The current cache file is selected before this screen's own file is preloaded.
      cacheService.setCurrent("audio_cache.dat");
      cacheService.preload("Audio370255_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
    }

  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      // Resumes the pending request only when settings can now be written and both pending fields
      // are set; otherwise the pending state is dropped.
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          saveWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is keeping the instance; onPause clears the flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
        // its fields and its scroll position.
        trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        return builder.setCancelable(true)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                      {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        public void onClick(DialogInterface dialog, int which)
                        {
                          showingTrackInfo = false;
                        }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                        public void onCancel(DialogInterface dialog)
                        {
                          showingTrackInfo = false;
                        }
                      })
                      .create();
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                // Cancelling the progress dialog cancels the fetch task and forgets the item, but
                // only while a task is running.
                public void onCancel(DialogInterface dialog)
                {
                  if (trackInfoTask != null)
                  {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    itemBeingFetched = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                }
              });
        return progressDlg;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // Each section is shown only when its text is non-empty; otherwise its heading, line and
        // text views are all hidden. An empty title shows the track_has_no_title string instead.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            String title = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                               getString(R.string.track_has_no_title) :
                               trackInfoTitle;
            titleText.setText(title);
          }

          View view = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Scrolling is posted so it runs after layout, when the restored offset can be
                // applied to the measured content.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (text != null)
            {
              text.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      case DIALOG_GETTING_TRACK_INFO:
      {
        // Preparing this dialog starts the fetch chosen by the item's kind: a stream lookup for
        // live streams, an asset read for bundled files, and a uri read for anything else.
        final AudioItem audioItem = itemBeingFetched;
        if (audioItem != null)
        {
          // Live streams use the Shoutcast lookup, and only when the uri differs from the last one
          // recorded in lastFailedUrl. Otherwise an empty result is shown without fetching.
          if (audioItem.type.isLiveStream())
          {
            if (isNewUrl(audioItem.uri))
            {
              itemBeingFetched = audioItem;
              BaseMetadataTask.BaseMetadataTaskCallback listener =
                      new BaseMetadataTask.BaseMetadataTaskCallback()
              {
                public void onResult(BaseMetadataTask task, ItemResult result)
                {
                  showTrackInfo(audioItem, result);
                }
              };
              // The task is stored so a cancel or onDestroy can stop it.
              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(new String[] { audioItem.uri });
            }
            else
            {
              // Gives an empty result without fetching, so the dialog still opens.
              showTrackInfo(audioItem, ItemResult.empty());
            }
          }
          else
          {
            itemBeingFetched = audioItem;
            BaseMetadataTask.BaseMetadataTaskCallback listener =
                    new BaseMetadataTask.BaseMetadataTaskCallback()
            {
              public void onResult(BaseMetadataTask task, final ItemResult itemResult)
              {
                // The callback may run off the main thread, so it clears the task fields and posts
                // the dialog work to the handler.
                itemBeingFetched = null;
                trackInfoTask = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      // Compared by identity, so only the exact instance from ItemResult.empty()
                      // counts as no result.
                      if ((itemResult != null) &&
                          (itemResult != ItemResult.empty()))
                      {
                        String nl = System.getProperty("line.separator");
                        // A fetched title is added below the item's own title after a blank line:
                        // item title Song with fetched title Live gives Song, newline, newline,
                        // Live.
                        trackInfoTitle = (itemResult.getTitle().length() > 0) ?
                                                   audioItem.title + nl + nl + itemResult.getTitle() :
                                                   audioItem.title;
                        trackInfoArtist = (itemResult.getArtist().length() > 0) ?
                                                   itemResult.getArtist() : "";
                        trackInfoAlbum = (itemResult.getAlbum().length() > 0) ?
                                                   itemResult.getAlbum() : "";
                        trackInfoYear = (itemResult.getYear().length() > 0) ?
                                                   itemResult.getYear() : "";
                        trackInfoShoutcast = "";
                      }
                      else
                      {
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                      }
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };

            // Bundled assets are opened inside the playlist folder when there is one: folder f and
            // uri a.mp3 give f/a.mp3.
            boolean isAssetMediaFile = audioItem.isAsset();

            if (isAssetMediaFile)
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try
              {
                String audioUri = audioItem.uri;
                String playlistFolder = (playlist != null) ? playlist.folder : null;
                if ((playlistFolder != null) && (!"".equals(playlistFolder)))
                {
                  audioUri = playlistFolder + "/" + audioUri;
                }
                AssetFileDescriptor fd = getAssets().openFd(audioUri);
                assetTask.execute(new AssetFileDescriptor[] { fd });
              }
              catch (IOException e)
              {
                // A file that cannot be opened still gives a dialog, showing the no-info text and
                // the item's description.
                e.printStackTrace();

                trackInfoTask = null;
                itemBeingFetched = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = getString(R.string.audio_no_info_text);
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoShoutcast = "";
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else
            {
              // Items that are not assets are read by uri on the background task.
              FileInfoTask fileTask = new FileInfoTask(listener);
              trackInfoTask = fileTask;
              fileTask.execute(new String[] { audioItem.uri });
            }
          }
        }
        else if (handler != null)
        {
          // With no item to fetch, the dialog shows the formatted no-item-selected error as its
          // description.
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String errorFormat = getString(R.string.metadata_format_error);
              String errorMsg =
                  String.format(errorFormat,
                                getString(R.string.metadata_error_no_item_selected));
              trackInfoTitle = getString(R.string.audio_no_info_text);
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              trackInfoDescription = errorMsg;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          });
        }
      }
      break;
    }
  }

  private boolean isNewUrl(String url)
  {
    // A null url never counts as new, so it is never fetched.
    return ((url != null) && (!url.equals(lastFailedUrl)));
  }

  /**
   * May be called from the task's callback thread; the dialog work is posted to the handler. A
   * result builds the stream block, with the online or offline status, current and unique
   * listeners, peak, maximum and bitrate, each on its own line; status 0 means offline. A null or
   * empty result shows only the item's title and description.
   */
  void showTrackInfo(final AudioItem item, final ItemResult info)
  {
    trackInfoTask = null;
    itemBeingFetched = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if ((info != null) &&
              (info != ItemResult.empty()))
          {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0) ?
                                       item.title + nl + nl + info.getTitle() :
                                       item.title;
            String shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += nl;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                                       Integer.valueOf(info.currentListeners),
                                       Integer.valueOf(info.uniqueListeners));
            shoutcastInfo += nl;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                       Integer.valueOf(info.peakListeners));
            shoutcastInfo += nl;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                                       Integer.valueOf(info.maxListeners));
            shoutcastInfo += nl;
            shoutcastInfo += getString(R.string.metadata_bitrate,
                                       Integer.valueOf(info.bitrate));
            trackInfoShoutcast = shoutcastInfo;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // A failed lookup is remembered, so the next request for this stream skips it.
          if (info == null) lastFailedUrl = item.uri;
        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The scroll offset is read from the live view so recreation restores the position the user
    // left.
    super.onSaveInstanceState(outState);
    if (itemBeingFetched != null)
      outState.putParcelable("GettingTrackInfo", itemBeingFetched);
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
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
  protected void onPause()
  {
    super.onPause();
    // The scroll position and current track are saved each time the screen leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onStart()
  {
    // Binds to the playback service with the START action unless a bind is already active or
    // pending, registers the three local receivers once, and brings the controls up to date.
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Writes an expandable list out when the manager is not already saving or expanding.
    if ((playlistExpandable) && (!Audio370255_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();

    if (cacheSyncTask != null)
    {
      // The running sync task is cancelled so its result is not applied after the screen stops.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested)
    {
      // Unbinds even if the connection has not arrived yet, and resets both flags so onStart binds
      // again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Reloads an expandable list depending on the manager's last status: after an expansion it
    // expands again, and after a save it loads the file if it is at most a day old.
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio370255_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    // The metadata task is cancelled and the service reference dropped before the base class tears
    // down.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    itemBeingFetched = null;

    audioService = null;

    super.onDestroy();
  }
}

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
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls, so a row position reaches playTrack or the context menu
 * handlers directly.
 */
public class Audio370251 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{
	static private boolean enabledFlag = true;

	/**
	 * Static, so one checker instance serves every instance of this screen; isParentReachable
	 * passes it this activity and a fixed style key.
	 */
	static private AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Set only by onToolbarSwatchReady when a real color arrives, and then used as the background
	 * of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing;
	 * it is saved in the instance state and compared with the no-track string to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Registered in onStart for the two result actions of the ringtone-setting service and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Null means not registered; onStart and onStop check it so a second onStart never registers a
	 * duplicate and onStop never unregisters twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Reacts to local broadcasts from the audio service and keeps the transport controls, seek
	 * bar, time labels and title in step with the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts from the audio service are ignored unless the service holds a list that
			// isSameAs reports as this screen's playlist.
			if (!isPlayingCurrentPlaylist())
			{
				// We aren't playing this playlist, so we don't care about the intent.
				return;
			}

			// STATE_CHANGED carries the state name as a string; each case below adjusts buttons,
			// blinking and seek bar, and the adapter is redrawn afterwards for every state.
			if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.STATE");
				intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the extra is missing, so
				// the service must always send a valid state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// A new track is being prepared: the title is taken from the service, the
					// pause button is shown, blinking stops and progress restarts at zero before
					// the duration is known.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button only because this receiver already
						// returned early for any other list, so isPlayingCurrentPlaylist inside
						// updatePlayPauseButtons is true here.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						updateSeekBarAndTime();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused leaves the seek bar where it is and starts the blink controller,
					// which toggles the current-time label on each tick as a paused cue.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					}

					case Stopped:
					{
						// onStop sets seekBar to null, so it is looked up again here in case a
						// stop broadcast arrives before updateSeekBarAndTime has run.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is cleared only when it shows something other than the
						// no-track text; for example "Song A" becomes empty on stop, while the
						// no-track string stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
					{
						break;
					}
				}

				// Rows show per-track play state, so every state change redraws the whole list;
				// recyclerView is assigned in onCreate and is assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra uses the same units as the seek bar maximum, which
				// updateSeekBarAndTime takes from getDuration, so it can be applied to the bar and
				// formatted without conversion.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Do nothing.
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string; a real text is
				// blanked when the service is stopped and the title is not already the no-track
				// string, matching what the Stopped case does.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title as the status line; a broadcast without a
				// message leaves the current title alone.
				final String message = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Holds the registered service receiver, with the same null-means-unregistered rule as
	 * setRingtoneReceiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the results of load, expand and save requests sent to the playlist manager service,
	 * swapping in the received list and keeping the audio service in step.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The playlist was loaded. Transfer it.

				boolean isPlayingCurrent = false;
				// Computed before playlist is replaced, so it compares the service list with the
				// old local list; a service holding no list at all counts as playing the current
				// one.
				if (audioService != null)
				{
					final Playlist audioServiceCurrentPlaylist = audioService.getPlaylist();
					isPlayingCurrent = (audioServiceCurrentPlaylist == null || audioServiceCurrentPlaylist.isSameAs(playlist));
				}

				// Modes are read from preferences, not from the loaded file, so the user's latest
				// shuffle and repeat choice overrides whatever the saved list carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through a static getter rather than intent
				// extras; a null result leaves the current list and adapter untouched.
				final Playlist receivedPlaylist = Audio370251_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already points at the new list, so the matches check inside
					// transferPlaylistToService compares the service list against the new list
					// too.
					transferPlaylistToService(playlist);

					refreshPlaylistAdapter();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());

					// Only the loaded branch saves here; the expanded branch relies on the expand
					// request, which asks the manager to save after expanding.
					savePlaylistFile();

					// isPlayingCurrent can only be true when audioService was non-null, so the
					// unguarded service calls below cannot see a null service from this check.
					if (isPlayingCurrent)
					{
						// We were already playing the same playlist, so we'll use that.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Refreshes seek bar, times and buttons for the new list, then restarts the
					// paused blink because the redraw may have stopped it.
					updateSeekBarAndTime();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist wasn't loaded. Expand the playlist instead.
				requestPlaylistExpand();
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same transfer steps as the loaded branch, minus the save, followed by removal of
				// the refresh progress even when no list was received.
				boolean isPlayingCurrent = false;
				if (audioService != null)
				{
					final Playlist audioServiceCurrentPlaylist = audioService.getPlaylist();
					isPlayingCurrent = (audioServiceCurrentPlaylist == null || audioServiceCurrentPlaylist.isSameAs(playlist));
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist receivedPlaylist = Audio370251_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistToService(playlist);

					refreshPlaylistAdapter();
					applyShuffleIcon(getShuffleMode());
					applyRepeatIcon(getRepeatMode());

					if (isPlayingCurrent)
					{
						// We were already playing the same playlist, so we'll use that.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshMenuItem();
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status names which request failed; only an expand failure needs UI work,
				// since only expanding shows progress on the refresh item.
				final String status = intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus intentStatus = PlaylistStatus.valueOf(status);

					switch (intentStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshMenuItem();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Holds the registered manager receiver, with the same null-means-unregistered rule as the
	 * other receivers.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate and used by onStart and onStop, so registration depends on onCreate
	 * having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a background pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when the track-info dialog is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Texts shown in the track-info dialog, written by fillTrackInfo and carried through the saved
	 * instance state so a recreated dialog shows the same content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose details are being fetched; set before the progress dialog is shown, cleared
	 * when the lookup finishes or is cancelled, and saved in the instance state so a recreated
	 * screen restarts the lookup.
	 */
	AudioItem pendingTrackItem;

	BaseMetadataTask metadataTask;
	/**
	 * URI of the last live-stream lookup that failed; while an item has the same URI, the dialog
	 * shows an empty result at once instead of querying again.
	 */
	volatile String lastFailedUrl;

	/**
	 * True while the track-info dialog is up; both the OK button and cancelling set it back to
	 * false.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the track resources need expansion through the playlist manager; it decides
	 * between loading and building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not started from the notification; the first place that sees
	 * both a list and a bound service consumes it once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity retains state for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the item is found; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is true only for lists the manager can
	 * expand.
	 */
	private boolean needRefreshAction;

	/**
	 * Shuffle on tints the button with the accent color; any other mode restores the shuffle
	 * drawable and tints it with the dimmer icon color. A missing button is skipped.
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					int color = accentColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				default:
				{
					int color = iconColor;
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates the local list, then the service list, then the icon, preferences and toast, in that
	 * order; a null message, as sent from the options menu, changes the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service may hold this list or another one; the shuffle flag is applied to it either
		// way so the next advance honours the new mode.
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is shuffled again only when its order differs from the local
				// list, as hasSameOrder reports; when both refer to one already-shuffled list this
				// avoids shuffling it twice.
				boolean isOtherPlaylist = (playlist == null || !audioServicePlaylist.hasSameOrder(playlist));
				if (isOtherPlaylist)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		applyShuffleIcon(shuffleMode);

		// commit writes synchronously, so getShuffleMode reads the new name straight after this
		// call.
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREFS_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, both in the
	 * accent color; OFF shows the plain drawable in the icon color.
	 */
	private void applyRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					int color = accentColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					int color = accentColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				default:
				{
					int color = iconColor;
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service is told first so the running player uses the new mode at once, then the local
	 * list, icon and preferences follow; a null or empty message suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		applyRepeatIcon(repeatMode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. playing counts only while the service plays this
	 * screen's list; for example playing=true with the service on another list still shows the
	 * play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the seek bar up on every call because onStop clears the field; with the service on
	 * this list it fills progress, times and title, otherwise it resets every control to zero and
	 * the no-track text.
	 */
	private void updateSeekBarAndTime()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached yet or the shown
					// text is null or the no-track string, so an error message or a current title
					// survives this refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int pos = audioService.getPosition();
					// A position of -1 means the player cannot report one, and it is shown as zero
					// rather than passed to the formatter; the duration below follows the same
					// rule.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int dur = audioService.getDuration();
					setTotalTimeText(((dur != -1) ? TimeFormatter.format(dur) : "0:00"));

					// While playing, progressUpdater is posted one second ahead and keeps
					// reposting itself until playback stops or the seek bar is cleared.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each call; it seeks only when the user dragged
				// the bar and the service still plays this list, which can change after the
				// listener was attached.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without a matching service the bar is disabled so a drag cannot seek a different
				// list, and every label shows the stopped defaults.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the list's playback
	 * state name and current index, in this activity's private preferences; refreshPlaylistAdapter
	 * scrolls back to the stored row.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, firstVisibleIndex);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());

						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The list this screen shows. It is replaced by the manager's result or by the service's own
	 * instance when isSameAs matches in onServiceConnected, so the two may then share one object.
	 */
	private Playlist playlist;

	@Override
	public void onRowClick(int pos)
	{
		// Negative positions, such as an adapter reporting no position, are ignored before any
		// index is set.
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns true only when both the service and the local list exist and isSameAs matches
	 * them.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.isSameAs(audioService.getPlaylist());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which is how
	 * onContextItemSelected recovers both; the header uses the track title when the item exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a cell radio as well as the enabled flag, since
			// setRingtoneOfType refuses ringtones without one.
			if (ringtoneEnabled && hasCellRadio())
			{
				menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio370251_activity_title);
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
		return parentActivityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen: with access granted and a request
	 * pending, the storage check continues; otherwise the pending request is dropped. Every result
	 * is then passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingItemIndex != -1)
				{
					checkStoragePermissionAndSet(pendingType, pendingItemIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes transport clicks. Play hands this list to the service and starts the play action;
	 * pause and stop send their actions; prev and next go through the service only when it plays
	 * this list; the two indicators change modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The list is set before the intent is sent so the service plays this list;
					// the track index falls back to 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackNumber = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}

			else if (id == R.id.prev)
			{
				// When the service is on another list, previous and next only move this list's
				// cursor and redraw the rows, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position set in onCreateTrackContextMenu. An id of -1 means the
		// item is not a per-track entry.
		int pos = item.getItemId();

		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// The dialog's prepare step, onPrepareDialog, reads pendingTrackItem and starts the
			// lookup, so the item must be stored before showDialog.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}

			case MENU_GROUP_RINGTONE:
			{
				// On API 23 and later the system write-settings access is checked first; without
				// it a dialog leads to the settings screen, and onActivityResult resumes with the
				// storage permission check.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(SET_RINGTONE, pos);
					}
					else
					{
						checkWriteSettingsPermission(SET_RINGTONE, pos);
					}
					return true;
				}

				break;
			}

			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(SET_NOTIFICATION, pos);
					}
					else
					{
						checkWriteSettingsPermission(SET_NOTIFICATION, pos);
					}
					return true;
				}

				break;
			}

			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(SET_ALARM, pos);
					}
					else
					{
						checkWriteSettingsPermission(SET_ALARM, pos);
					}
					return true;
				}

				break;
			}

			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							// buildListeningText already wraps the text in the listening-to
							// format; the empty check only covers a result with no characters at
							// all.
							String text = buildListeningText(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			}

			// Builds a play intent for the service, wraps it in a pending intent, and hands it to
			// the cache service to fire after the download finishes; a second pending intent lets
			// that path reload the saved list first.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each pending intent gets its own request code from RequestCodes.next,
						// since pending intents that differ only in extras but share a request
						// code are treated as the same intent.
						int progressRequestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent serviceIntent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", pos);
						serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_MANAGER_PREFIX", Audio370251_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TITLE", title);
						}

						Intent playListIntent = Audio370251_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						serviceIntent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playListIntent, 0));
						PendingIntent pendingServiceIntent = PendingIntent.getService(this, progressRequestCode, serviceIntent, 0);
						if (pendingServiceIntent != null)
						{
							// A bound cache service is called directly; otherwise it is started
							// with an intent carrying the same URI, autoplay flag and pending
							// intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingServiceIntent);
							}
							else
							{
								Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", true);
								intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY_INTENT", pendingServiceIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached only when PendingIntent.getService returns null; the selection
						// still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;
			}

			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				break;
			}

			// Cancelling needs a bound cache service; without one the selection falls through to
			// the final return.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_AGAIN:
			{
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only on the row that is current in the service's copy of this
			// list; autoResume is switched off so the track stays paused or stopped.
			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}

			// The current track seeks to zero and its cached progress resets; any other track only
			// has its cached progress reset, which needs the cache service.
			case MENU_GROUP_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean didAction = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(pos), 0);
						}
						didAction = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(pos), 0);
						didAction = true;
					}

					if (didAction)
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
			}

			case MENU_GROUP_REMOVE_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Groups that break out of the switch still report the selection as handled.
		return true;
	}

	/**
	 * Wires the inflated controls, sets up the list, restores saved state, reads the launching
	 * intent, and then either builds the list from resources or asks the playlist manager to load
	 * one; theme colors are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370251_activity_title);

		// Set up buttons
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The list view must exist in the layout; later code uses recyclerView without null
		// checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean newTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			lastFailedUrl = savedInstanceState.getString(TRACK_INFO_LAST_FAILED_URL);

			pendingTrackItem = savedInstanceState.getParcelable(TRACK_INFO_PENDING_ITEM);
			if (pendingTrackItem != null)
			{
				newTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The saved status text is shown right away, before the service reconnects and
			// refreshes it.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// If the user taps on the notification, wait to resume playback until they say so.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the intent names no track to play.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// For example a launcher start gives true, while a rotation with saved state or a tap on
		// the notification gives false, so playback is not restarted in those cases.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// When the manager is already loading, no second request is sent; its broadcast will
		// deliver the list, and only the refresh flags and progress are set here.
		if (!Audio370251_PlaylistManager.isLoading(this))
		{
			// Load or expand the playlist if we need to.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio370251_track_types, R.array.Audio370251_track_files);
			// DAY_IN_MILLIS is one day, so a saved file up to a day old is loaded; a limit of 0 is
			// passed while the track-info dialog is involved.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A limit of 0 is used while the track-info dialog is involved.
				loadPlaylistFile(((showingTrackInfo || newTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS));
			}
			else
			{
				// Build the playlist from the track resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path and builder settings appear in requestPlaylistExpand. Both must
				// match for isSameAs comparisons.
				builder.path = "Audio370251/playlist_837495_417767_370251";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio370251_track_files,
						R.array.Audio370251_track_titles, R.array.Audio370251_track_descriptions,
						R.array.Audio370251_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				// When audioService is still null here, refreshPlaylistAdapter skips autoplay and
				// onServiceConnected performs it instead.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Check whether the playlist of this activity can be expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio370251_track_types, R.array.Audio370251_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio370251_PlaylistManager.isExpanding(this))
			{
				// If the manager is already expanding the file, show the progress wheel.
				updateRefreshMenuItem();
			}
		}

		// Volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The progress dialog's cancel stops the lookup task and removes the dialog so the next show
	 * recreates it; the track-info dialog's OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Removes the share item when sharing is off and the refresh item when no expansion is needed;
	 * a refresh progress requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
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
				updateRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		if (super.onCreateOptionsMenu(inflater, menu, false))
		{
			return true;
		}

		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference so later callbacks find no
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = false;
		switch (item.getItemId())
		{
			// This screen always reports that there is no current track for this item.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first because refreshPlaylistAdapter scrolls back to
				// it when the expanded list arrives.
				savePlaylistPosition();
				requestPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// Prefers the service's now-playing text plus a shareable URI, for example the
			// listening-to text for "Song" followed by a space and the URI; otherwise it uses this
			// list's current item, and finally the app name.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isPrepared())
				{
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}

				else if (playlist != null)
				{
					int trackNumber = playlist.getCurrentIndex();
					if (trackNumber != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildListeningText(currentItem);
					}
				}

				if (text.length() == 0)
				{
					text += getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			// The shuffle entries leave result false, so the item is also passed to super.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the list position every time the screen leaves the foreground and clears
	 * configChanging.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		configChanging = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when its field
	 * is non-empty. For the progress dialog, the lookup matching the pending item's type is
	 * started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the no-title string instead of a blank line.
					final String titleString = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					titleText.setText(titleString);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier could be clamped to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams are looked up online, except when an earlier lookup on the same URI
				// failed (lastFailedUrl). In that case an empty result is shown at once.
				if (item.type.isLiveStream())
				{
					// A live stream whose URI differs from lastFailedUrl starts an online lookup;
					// a repeat of the failed URI skips straight to an empty result.
					if (isNotLastFailedUrl(item.uri))
					{
						pendingTrackItem = item;
						BaseMetadataTask.BaseMetadataTaskCallback metadataCallback = new BaseMetadataTask.BaseMetadataTaskCallback()
						{
							@Override
							public void onResult(BaseMetadataTask task, ItemResult result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(BaseMetadataTask task, Exception error)
							{
								// The failed URI is recorded before the empty result is shown, so
								// the next request for the same stream skips the lookup.
								lastFailedUrl = item.uri;
								showTrackInfo(item, ItemResult.empty());
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(metadataCallback);
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ItemResult.empty());
					return;
				}

				pendingTrackItem = item;
				BaseMetadataTask.BaseMetadataTaskCallback metadataCallback = new BaseMetadataTask.BaseMetadataTaskCallback()
				{
					@Override
					public void onResult(BaseMetadataTask task, ItemResult result)
					{
						showTrackInfo(item, result);
					}

					@Override
					public void onError(BaseMetadataTask task, Exception error)
					{
						// A local lookup error shows the dialog with no metadata, which
						// fillTrackInfo turns into title and description only.
						showTrackInfo(item, null);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(metadataCallback);
					metadataTask = task;
					try
					{
						final String name = item.uri;
						final String folder = (playlist != null) ? playlist.folder : null;
						// The asset path joins the list folder and the item URI; for example
						// folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
						// folder leaves "a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + name : name;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							// When the asset cannot be opened, the dialog switch is posted to the
							// handler so it runs after this prepare call returns.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets are looked up by URI as files.
				FileInfoTask task = new FileInfoTask(metadataCallback);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, for example after a restore that saved none, the progress
			// dialog is removed on the next handler turn.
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
	}

	/**
	 * Clears the task and pending item at once, then switches dialogs on the handler: removes the
	 * progress dialog, fills the fields, resets the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ItemResult metadata)
	{
		// Finished the task. Get rid of its reference.
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio370251.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Real metadata appends its title after a blank line and builds a stats block from status,
	 * listeners and bitrate; otherwise only the item title is used. Artist, album and year are
	 * always blanked here, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ItemResult metadata)
	{
		if (metadata != null && metadata != ItemResult.empty())
		{
			final String sep = System.getProperty("line.separator");
			if (metadata.getTitle().length() > 0)
			{
				trackInfoTitle = item.title + sep + sep + metadata.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			StringBuilder builder = new StringBuilder();
			// A non-zero status selects the online text and zero the offline text; each figure
			// then goes on its own line.
			builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(sep)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(sep)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(sep)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate));

			trackInfoShoutcast = builder.toString();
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
	}

	/**
	 * A null URL counts as failed, so a live item without a URI never starts a lookup.
	 */
	private boolean isNotLastFailedUrl(String url)
	{
		return (url != null && !url.equals(lastFailedUrl));
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes so the menu
	 * reflects the preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeMenuItem = shuffleMenu.findItem(menuItemId);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}
				}
				MenuItem modeMenuItem = repeatMenu.findItem(menuItemId);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type, SET_RINGTONE, SET_NOTIFICATION or SET_ALARM; a granted
	 * permission sets the sound for the pending row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed to super.
		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Syncs with the manager after the screen returns from being stopped: an expanded status
	 * triggers a new expand, and a saved status reloads the file if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio370251_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise no offset is written and restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable(TRACK_INFO_PENDING_ITEM, pendingTrackItem);
		}

		outState.putString(TRACK_INFO_LAST_FAILED_URL, lastFailedUrl);

		outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is refreshed on every start from the preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second onStart from binding again while a bind is pending or
		// connected.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.STATE_CHANGED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.POSITION_CHANGED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.TRACK_CHANGED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so with no service it shows the stopped defaults;
		// onServiceConnected calls it again once the service exists.
		updateSeekBarAndTime();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the sync task, unbinds
	 * the service and unregisters all receivers, then drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio370251_PlaylistManager.isSaving(this))
			{
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet; both flags
		// are reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing seekBar also stops progressUpdater, which only reposts while seekBar is
		// non-null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the text color is passed on,
	 * where -1 means take the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int primaryTextColor)
	{
		if (toolbarPrimaryColor != -1)
		{
			toolbarColor = toolbarPrimaryColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryTextColor);
	}

	// Semi-transparent white until the theme colors are applied.
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
	 * it from the accent color.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true when the connection arrives; serviceBindRequested is true from the
	 * bindService call until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Null whenever the cache service is not connected; the context menu handlers fall back to
	 * starting it by intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected void onUserLeaveHint()
	{
	}

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the context menu and
	 * the share item of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	// Toggles the current time text on each tick while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility, so with a one-tick period the label is shown for one
			// tick and hidden for the next.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Leaves the current-time label visible after stopping, since a stop during a hidden tick
	 * would otherwise leave it hidden; nothing happens before the label has been found.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run copies the service position to the seek bar and time label, then reposts itself one
	 * second later while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private TextView trackTitleView;

	/**
	 * statusText is recorded even when the title view cannot be found, so the saved state and the
	 * no-track comparisons still see the latest text.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private TextView currentTimeView;

	/**
	 * The label is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private TextView totalTimeView;

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 means not resolved yet; onCreate resolves it once.
	 */
	int appNameResId = -1;

	private int displayRotation = -1;

	/**
	 * Row index from the launching intent, or -1; it is consumed by refreshPlaylistAdapter or
	 * onServiceConnected, whichever first finds both a list and a service.
	 */
	private int autoPlayTrack = -1;

	private Toast toast = null;

	/**
	 * One Toast is reused, so rapid mode toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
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

	private static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

	/**
	 * A fixed-name file, unlike getPreferences, which is private to this activity; modes go here
	 * while the list position goes to the activity's own preferences.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name falls back to SEQUENTIAL when absent; the list and service are consulted
	 * only when no preferences object is returned. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getModePreferences();
		String nameString = null;
		Playlist.ShuffleMode playlistMode = null;
		if (prefs != null)
		{
			nameString = prefs.getString(SHUFFLE_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(nameString);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getModePreferences();
		String nameString = null;
		Playlist.RepeatMode playlistMode = null;
		if (prefs != null)
		{
			nameString = prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());
			playlistMode = Playlist.RepeatMode.valueOf(nameString);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getRepeatMode();
			}
			else
			{
				playlistMode = Playlist.RepeatMode.OFF;
			}
		}
		return playlistMode;
	}

	/**
	 * Before API 23 (M) no separate grant exists, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean hasWriteAccess;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWriteAccess = Settings.System.canWrite(this);
		}
		else
		{
			hasWriteAccess = true;
		}

		return hasWriteAccess;
	}

	/**
	 * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasCellRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds an empty list carrying the same path, source, modes and owner as the resource-built
	 * list so isSameAs matches, hands it to the manager, and asks it to expand the resource arrays
	 * and save the result.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370251_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio370251/playlist_837495_417767_370251";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		// The shell list is stored in the manager's static slot before the service starts.
		Audio370251_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370251_track_files);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370251_track_titles);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370251_track_descriptions);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370251_track_types);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenuItem();
	}

	// Shows the progress on the refresh item, or defers it until the menu exists.
	private void updateRefreshMenuItem()
	{
		boolean startLater;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		}
		else
		{
			startLater = true;
		}
		// For example, a refresh before the menu is created leaves startProgressWhenReady true,
		// and onCreateOptionsMenu starts the progress once the item exists.
		startProgressWhenReady = startLater;
	}

	/**
	 * Removes the progress view if the item exists and always drops any deferred start.
	 */
	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * With -1, the accent color comes from the toolbar theme's primary color when the theme
	 * attribute resolves and otherwise stays at its last value. The icon color is then derived
	 * from the accent color, and both tint the controls.
	 */
	private void applyThemeColors(int toolbarForeColor)
	{
		int color = toolbarForeColor;
		if (color == -1)
		{
			int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0)
			{
				color = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResourceId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		iconColor = accentColor;
		int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResourceId), accentColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Keys in the activity's private preferences written by savePlaylistPosition.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Keys for the saved instance state of the track-info dialog.
	 */
	private static final String TRACK_INFO_PENDING_ITEM = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String TRACK_INFO_LAST_FAILED_URL = "LastBad7Html";
	private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";

	/**
	 * Keys for the saved refresh-menu, expansion and status state.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Records the request, then either asks for storage permission, showing a rationale dialog
	 * first when the platform advises one, or sets the sound at once when permission is already
	 * granted.
	 */
	private void checkStoragePermissionAndSet(int type, int itemIndex)
	{
		pendingType = type;
		pendingItemIndex = itemIndex;

		// The type doubles as the permission request code, which is how onRequestPermissionsResult
		// knows which sound to set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Try again.
								ActivityCompat.requestPermissions(Audio370251.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Fall through to clear info.
							}

							default:
							{
								pendingType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(message, okListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission granted. Set the ringtone.
			switch (type)
			{
				case SET_ALARM:
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				case SET_NOTIFICATION:
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case SET_RINGTONE:
				{
					setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			}

			// The pending request is consumed once the sound has been set.
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult continues the flow.
	 */
	private void checkWriteSettingsPermission(int type, int itemIndex)
	{
		pendingType = type;
		pendingItemIndex = itemIndex;

		final String message = getString(R.string.write_settings_permission_request);

		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.PelnoNia.RINGTONETITANICORIGINALMP3"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Fall through to clear info.
					}

					default:
					{
						pendingType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the button value passed
	 * to onClick.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.show();
	}

	/**
	 * Requires mounted external storage and a valid row; live streams are refused, and so are
	 * ringtones without a cell radio. Otherwise the ringtone service is started with the item,
	 * folder and type, and it replies through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneOfType(int itemIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * With a title, any artist, album and year join in parentheses, for example "Song (A, B)" for
	 * artist A and album B, followed by the URI when shareable. Without a title the URI alone is
	 * used, and the result is always wrapped in the listening-to format.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String text = title + " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					title = text + ")";
				}

				listeningText = title;
				if (item.isUrlShareable())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					listeningText = item.uri;
				}
			}
		}

		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * -1 means no pending request; the pair survives the dialogs and the system settings screen
	 * until a result clears it.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Group ids name the action while item ids carry the row position, as set in
	 * onCreateTrackContextMenu.
	 */
	static private final int MENU_GROUP_RINGTONE = 1;
	static private final int MENU_GROUP_NOTIFICATION = 2;
	static private final int MENU_GROUP_ALARM = 3;
	static private final int MENU_GROUP_SHARE = 4;
	static private final int MENU_GROUP_TRACK_INFO = 6;
	static private final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	static private final int MENU_GROUP_DOWNLOAD = 12;
	static private final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static private final int MENU_GROUP_PLAY = 14;
	static private final int MENU_GROUP_PLAY_AGAIN = 15;
	static private final int MENU_GROUP_PAUSE = 16;
	static private final int MENU_GROUP_STOP = 17;
	static private final int MENU_GROUP_REWIND = 18;
	static private final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	/**
	 * Set when the connection arrives and cleared only in onDestroy.
	 */
	private AudioService audioService;

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// On connection the cache service is pointed at the shared cache data file and
			// preloads this screen's own cache file.
			audioCacheService.setCurrent("audio_cache.dat");
			audioCacheService.preload("Audio370251_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheControl = null;
		}
	};

	private AudioCacheControl cacheControl;

	/**
	 * On connection it refreshes controls, restarts the paused blink, reconciles playlists, runs
	 * any pending autoplay and updates the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBarAndTime();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
					{
						blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist audioServiceCurrentPlaylist = audioService.getPlaylist();
				// A service holding a non-empty list keeps it; this screen adopts the service's
				// instance only when isSameAs says it is the same list, so both then share one
				// object.
				if (audioServiceCurrentPlaylist != null && audioServiceCurrentPlaylist.size() != 0)
				{
					// The audio service already has a playlist.

					boolean isSameList = playlist.isSameAs(audioServiceCurrentPlaylist);
					if (isSameList)
					{
						playlist = audioServiceCurrentPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServiceCurrentPlaylist);
						}
					}
				}
				else
				{
					// A service with no list or an empty one takes this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A pending autoplay runs once, after the service is bound. Both flags are cleared
				// so it does not run again on the next bind. As in refreshPlaylistAdapter, it does
				// not interrupt anything: it plays when the service is stopped, or paused on a
				// different list.
				boolean startPlaying = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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

			applyShuffleIcon(getShuffleMode());
			applyRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Sets the current index, looks the row up through the adapter, and plays only when both the
	 * item and the service exist. The service is started before binding so playback continues
	 * after unbinding.
	 */
	private void playTrack(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(itemIndex);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.extra.TRACK_INDEX", itemIndex);

			startService(intent);

			// The cached title view is dropped so the next title update looks it up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarAndTime();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the current track if the service plays the same list.
	private void transferPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServiceCurrentPlaylist = audioService.getPlaylist();
			if (audioServiceCurrentPlaylist != null)
			{
				// The service list is used only when it already matches the local list, or when
				// isSameAs says it is the same list as the new one; any other list is left
				// untouched.
				Playlist.syncState();

				// If it's not the same playlist, try to get the current track ID.
				if (!audioServiceCurrentPlaylist.matches(playlist))
				{
					if (!audioServiceCurrentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int currentTrackIndex = audioServiceCurrentPlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item actually
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by URI.
					if (currentTrackIndex == -1 || !AudioItem.areSame(audioServiceCurrentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The new list takes the service's playback state so rows show what is actually
				// playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service reports.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Creates the adapter or swaps in the current list, scrolls to the saved row, and then runs
	 * autoplay when a service exists. Autoplay never interrupts playback: it plays only when the
	 * service is stopped or paused on another list.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370251);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null)
		{
			listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay the method returns early, so autoPlayPending is
				// cleared only after a play attempt was considered.
				if (!autoPlayPending)
				{
					return;
				}

				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The manager loads the saved JSON file; maxAge limits how old a file it will accept, in
	 * milliseconds.
	 */
	private final void loadPlaylistFile(long maxAge)
	{
		Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.action.LOAD", null, this, Audio370251_PlaylistManager.class);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is stored in the manager's static slot before the save request starts.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370251.PlaylistManager.action.SAVE", null, this, Audio370251_PlaylistManager.class);
		intent.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio370251_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Extra names read from the launching intent in onCreate.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * The file name shared by load, save, expand and the reload intent bundled with
	 * download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio370251_playlist.json";

	/**
	 * Background pass that reconciles each row's cache record with the files on disk and with the
	 * player's state; it returns whether anything changed, and onPostExecute redraws the list when
	 * so.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio370251 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean keepCache = CachePreferences.isCachingEnabled();
				final boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

				final boolean hasService = (activity.audioService != null);
				boolean servicePlaylistMatch = false;
				AudioItem currentItem = null;
				if (hasService)
				{
					servicePlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is the empty item so
					// no row is treated as current.
					currentItem = (servicePlaylistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				}

				final int end = activity.playlist.size();
				for (int seq = 0; seq < end && !isCancelled(); ++seq)
				{
					AudioItem item = activity.playlist.getItem(seq);
					if (item != null)
					{
						String uri = item.uri;

						boolean isCurrentItem = hasService && item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A record marked downloaded loses that mark when caching is off or
							// its file is gone.
							if (cacheItem.downloaded)
							{
								boolean shouldHaveFile = keepCache && activity.cacheFileExists(cacheItem.fileName);
								if (!shouldHaveFile)
								{
									// The file is no longer available, so mark the item as not cached.
									activity.audioCacheService.setDownloaded(uri, false);

									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A record in the DOWNLOADED state without the flag is repaired
								// either way: flagged when the file exists, reset to NONE
								// otherwise.
								boolean shouldHaveFile = keepCache && activity.cacheFileExists(cacheItem.fileName);
								if (shouldHaveFile)
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Queued downloads start only with the service present and
							// auto-download on; a PLAYING or STREAMING record is set to STOPPED
							// unless it is the service's current item on this list.
							if (hasService)
							{
								final CacheItem.CacheState cacheState = cacheItem.state;

								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start queued downloads if the queue feature is enabled.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// The cache service thinks something is playing, but we may have switched to a different playlist.
									if (!servicePlaylistMatch || !isCurrentItem)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// The current item's record follows the player, streaming or playing while
						// playback runs and paused while paused.
						if (servicePlaylistMatch && isCurrentItem)
						{
							// If it's our current playlist item, update its cache state.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Skipped after cancellation, which onStop requests, so a cancelled pass never redraws
			// the list.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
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

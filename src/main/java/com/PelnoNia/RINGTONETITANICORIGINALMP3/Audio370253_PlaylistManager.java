/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome to listeners through local broadcasts. Each state change is also written to private
 * shared preferences, so the static readStatus helpers can query progress without a service
 * instance. A successful load or expand becomes the static current playlist. Expand uses that
 * playlist as its template, and save writes it out. Cancel requests are handled in onStartCommand,
 * before the intent is queued, so they take effect while a queued job is still running.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370253_PlaylistManager extends IntentService {

	/**
	 * Extra keys use this prefix, while action and broadcast names use getPrefix(), so callers
	 * must use each for its own role.
	 */
	private static final String EXTRA_PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.";
	/**
	 * Preference file whose only key here is "STATUS".
	 */
	private static final String PREFS_NAME = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager";

	/**
	 * Static, so it outlives the service instance between jobs. Load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request and never cleared, so every later job on this instance counts
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background service that loads, expands and saves playlists and
	 * broadcasts the outcome of each operation.
	 */
	public Audio370253_PlaylistManager() {
		super("Audio370253_PlaylistManager");
	}

	/**
	 * Builds the intent that loads the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The zero max age turns off the staleness check in loadPlaylist, because that check only
		// applies when maxAgeMillis > 0.
		final Intent loadIntent = new Intent(getPrefix() + "action.LOAD", null,
				context, Audio370253_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Loads the playlist file; returns null when it is missing, stale,
	 * cancelled or unreadable.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus status = null;
			try {
				// The time is taken before the load, so the age is measured from when the request
				// began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// For example, with a timestamp 30 minutes old and the default one-day limit,
					// age is 1,800,000 ms and the playlist is fresh. A timestamp in the future
					// gives a negative age, which counts as stale.
					final long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))
						status = PlaylistStatus.STALE;
					else {
						playlist = playlistLoader.toPlaylist(this);
						// FRESH is set after toPlaylist returns, so an IOException from toPlaylist leaves
						// ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed())
					status = PlaylistStatus.ERROR_LOADING;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Stays null on success and when the loader was cancelled, so the status then stays
			// LOADING or FRESH.
			if (status != null)
				setStatus(status);
		}
		return playlist;
	}

	public static String getPrefix() {
		return "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370253.PlaylistManager.";
	}
	
	/**
	 * Lets other components swap the playlist that the next expand or save will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. On success the status goes SAVING, then SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader is stored in the field, and onDestroy leaves it running while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is updated first so broadcastError can read it. commit() writes synchronously, so
	 * a readStatus call right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPrefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status field, so callers call setStatus first.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any job, because every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is marked cancelled only when no save is underway, so a save that is being
		// written is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
		&& (playlistLoader.isRunning() || playlistLoader.isPending())) 
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// When the extra is absent the limit defaults to one day; createLoadIntent passes
				// 0 to accept any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, from any of three signals,
					// and it takes precedence over a loaded result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see it.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
							loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else  {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status field holds the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot is taken, so a concurrent setCurrentPlaylist cannot change the
				// template partway through.
				final Playlist template = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					final String playlistId = template.id;
					// All four resource ids must be supplied. The default 0 is not a valid id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(template.id, template.title);
							if (playlistExpander != null) {
								final String [] files = resources.getStringArray(filesResId);
								final String [] titles = resources.getStringArray(titlesResId);
								final String [] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = template.description;
								playlistExpander.category = template.category;
								// The new playlist keeps the template's id, title, description and
								// category, and takes its tracks from the four parallel arrays.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This catches a cancel that arrived while the builder was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener gets it before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving follows the broadcast, so the status moves from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null current playlist as a save
				// error.
				savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// nothing more to do here, onStartCommand() handles cancelling
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before super queues the intent, so it can stop a loader or
		// builder that the worker thread is running now.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel(); 
			// The cancel intent is still queued by super, and its branch in onHandleIntent does
			// nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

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

/**
 * Background Service to load, expand and save playlists.
 * 
 * All requested work is done in a single worker thread, and the results are
 * reported with local broadcasts and stored as a status in Shared Preferences.
 */
public class Audio370255_PlaylistManager extends IntentService
{
	/**
	 * Action to load the playlist given by the String extra EXTRA_FILENAME.
	 */
	static final String ACTION_LOAD = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.LOAD";
	/**
	 * Action to expand the current playlist. It is expanded using
	 * the resources given by the EXTRA_*_RES_ID fields.
	 */
	static final String ACTION_EXPAND = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.EXPAND";
	/**
	 * Action to save the current playlist to the filename given by the EXTRA_FILENAME field.
	 */
	static final String ACTION_SAVE = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.SAVE";
	/**
	 * Action to cancel the currently running loading or expanding.
	 */
	static final String ACTION_CANCEL = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast message that is sent out after the playlist has been successfully loaded. 
	 */
	static final String PLAYLIST_LOADED = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast message that is sent out after the playlist has been successfully saved. 
	 */
	static final String PLAYLIST_SAVED = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast message that is sent out after the playlist has been successfully expanded. 
	 */
	static final String PLAYLIST_EXPANDED = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast message that is sent out after an error has occured.
	 * There are various different errors, identified by the
	 * EXTRA_STATUS value.
	 */
	static final String ERROR = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.ERROR";
	/**
	 * Broadcast message that is sent out when the playlist could
	 * not be loaded. The reason is given by the EXTRA_STATUS value.
	 */
	static final String PLAYLIST_NOT_LOADED = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Extra parameter to pass to an intent giving the filename from which to load a playlist.
	 */
	static final String EXTRA_FILENAME = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME";
	/**
	 * Extra parameter to pass to an intent giving the PlaylistStatus when an error occurs.
	 */
	static final String EXTRA_STATUS = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS";
	/**
	 * Extra parameter to pass to an intent giving the maximum age of the loaded playlist,
	 * in milliseconds. 0 accepts a playlist of any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra parameter to pass to an intent giving an id of the playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra parameter to pass to an intent indicating that after a Playlist
	 * is expanded it should also be saved.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra parameter to give the resource ID from which to get the String[] of the oggs or mp3s to expand.
	 */
	static final String EXTRA_FILES_RES_ID = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra parameter to give the resource ID from which to get the String[] of the titles of the oggs or mp3s to expand.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra parameter to give the resource ID from which to get the String[] of the descriptions of the oggs or mp3s to expand.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra parameter to give the resource ID from which to get the String[] of the track types of the oggs or mp3s to expand.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A PlaylistStatus value indicating the state of the last requested work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The broadcast manager used to report completion and errors of the service. 
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The loader we're using to load the current playlist. This reference needs to be kept so we can
	 * cancel the loading if necessary.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The builder we're using to expand the playlist, if any. This reference needs to be kept so we can
	 * cancel the building if necessary.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Name of the Shared Preferences in which the status is stored under the key "STATUS".
	 */
	private static final String SHARED_PREFERENCE_FILE = "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager";

	/**
	 * Returns the prefix on which the actions and broadcasts are based.
	 */
	public static String getActionPrefix()
	{
		// This string must stay the common start of every ACTION_* and broadcast constant above;
		// the EXTRA_* keys use a different prefix and are not covered.
		return "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370255.PlaylistManager.";
	}
	
	/**
	 * Builds a loading intent that will load the given playlist, whatever its age. 
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes this start this service directly, so no intent filter is
		// needed for ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio370255_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Specifying 0 means no expiration (we'll take whatever we get)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			
		return intent;
	}
	
	/**
	 * Public constructor required by the framework.
	 *
	 */
	public Audio370255_PlaylistManager()
	{
		super("Audio370255_PlaylistManager");
	}
	
	/**
	 * For a given playlist filename, open the resource and return the Playlist from it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Stored in the field before loading starts so that onStartCommand and onDestroy, running
		// on the main thread, can mark this loader cancelled while load() runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTimeMillis = System.currentTimeMillis();
				// This runs in the service's worker thread so that
				// it can be stopped with the ACTION_CANCEL Intent.
				loader.load(this, filename);
				
				// Only use the result if loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age is measured from when loading began, so time spent loading does not
					// count. Example: saved at 1,000 and started at 61,000 gives an age of 60,000
					// ms.
					long ageOfPlaylist = startTimeMillis - loader.timestamp;
					
					// A maxAge of 0 accepts a playlist of any age,
					// otherwise a stale playlist is rejected.
					if (maxAge > 0L)
					{
						// A negative age means the saved time lies in the future, for example
						// after a clock change, and is treated as stale rather than fresh.
						if (ageOfPlaylist < 0L || ageOfPlaylist > maxAge)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					playlist = loader.toPlaylist(this);
	
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the playlist as
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException because it is a subclass;
				// swapping the order would report a missing file as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the last stored status, or PlaylistStatus.UNKNOWN if
	 * no status has been stored yet.
	 */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreference = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (sharedPreference != null && sharedPreference.contains("STATUS"))
		{
			String statusName = sharedPreference.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given Playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, so onDestroy checks for SAVING before cancelling
			// whatever loader is stored there.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent listenerIntent = new Intent();
					listenerIntent.setAction(PLAYLIST_SAVED);
					listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
					listenerIntent.putExtra(EXTRA_FILENAME, filename);
					
					// We are not passing any "object" here, just notifying the Activity that an intent occurred.
					broadcastManager.sendBroadcast(listenerIntent);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status and stores it in the Shared Preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads this.status, not the stored
		// preference.
		this.status = status;
		SharedPreferences sharedPreference = getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);

		if (sharedPreference != null)
		{
			SharedPreferences.Editor editor = sharedPreference.edit();
			if (editor != null)
			{					
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so other components calling getStatus see the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error with the current status, for the given
	 * filename and playlist id if they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent listenerIntent = new Intent();
		listenerIntent.setAction(ERROR);
		listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast reports whatever
		// status is current.
		listenerIntent.putExtra(EXTRA_STATUS, status.name());
		// Add the filename only if one is known.
		if (filename != null)
		{
			listenerIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			listenerIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// We are not passing any "object" here, just notifying the Activity that an intent occurred.
		broadcastManager.sendBroadcast(listenerIntent);
	}
	
	/**
	 * Returns the current playlist. This was the playlist
	 * loaded or expanded with the LOAD or EXPAND intents.
	 * It can be null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true is the playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true is the playlist manager is currently saving
	 * or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets up the broadcast manager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stop the loading or expanding when the service is stopped.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// The loader is cancelled by setting its state directly instead of calling a cancel
			// method as the expander does.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Performs the work requested of this service and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// LOADING has already been stored, so an empty filename still briefly shows as
				// loading before the error is recorded.
				if (filename == null || "".equals(filename))
				{
					// No filename was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = null;
					// Note that once this service is cancelled
					// all future operations are cancelled too.
					playlist = loadPlaylist(filename, maxAge);

					// Report a cancellation if the service, the loader or the expander was cancelled.
					if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Reached on STALE, NOT_FOUND or ERROR_LOADING, the last also when the
						// loader failed without throwing.
						Intent listenerIntent = new Intent();
						listenerIntent.setAction(PLAYLIST_NOT_LOADED);
						listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						listenerIntent.putExtra(EXTRA_STATUS, status.name());
						listenerIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(listenerIntent);
					}
					else
					{
						Intent listenerIntent = new Intent();
						listenerIntent.setAction(PLAYLIST_LOADED);
						listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Remember the loaded playlist as the current one.
						currentPlaylist = playlist;
						listenerIntent.putExtra(EXTRA_FILENAME, filename);
						listenerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// We are not passing any "object" here, just notifying the Activity that an intent occurred.
						broadcastManager.sendBroadcast(listenerIntent);
					}

				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int fileResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String filename = null;
				boolean save = false;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// The arguments are resource IDs of string arrays
					fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so save can be true with no filename;
					// savePlaylist then reports ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Create the expanded playlist from the given resource
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								// The resource IDs default to 0 when missing, and getStringArray
								// throws Resources.NotFoundException for an ID that does not
								// exist.
								String[] files = resources.getStringArray(fileResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Copy the settings of the current playlist to the builder.
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								// build() is called on the object returned by addTracks, so the
								// expander field is what gets cancelled, whatever addTracks
								// returns.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Let the AudioService know the playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Replace the current playlist with the expanded one.
						if (expandedPlaylist != null)
						{
							// Send out an intent to tell the activity that the Playlist was expanded.
							Intent listenerIntent = new Intent();
							listenerIntent.setAction(PLAYLIST_EXPANDED);
							listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							listenerIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// We are not passing any "object" here, just notifying the Activity that an intent occurred.
							broadcastManager.sendBroadcast(listenerIntent);
						}
						
						if (save)
						{
							// Saving happens after the PLAYLIST_EXPANDED broadcast, so listeners
							// see EXPANDED first and later SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);					
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Set to true once ACTION_CANCEL has been received. No further loading
	 * or expanding is done afterwards.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Handles ACTION_CANCEL as soon as it arrives, before the queued intents are
	 * processed, by cancelling the running loader and expander and stopping the service.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This flag is never reset, so every later load or expand in this service instance
				// is reported as cancelled.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf() ends the service, and onDestroy then cancels any loader or expander
				// that is still running.
				stopSelf();
			}
		}
		
		// ACTION_CANCEL is still passed to the super call and queued, which is why onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

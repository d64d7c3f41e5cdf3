/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and makes it the
 * process-wide current playlist. An expand builds a new playlist from the current one plus four
 * resource string arrays, and may then save it. A save writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, where the static
 * getStatus helpers read it; cancel intents are handled in onStartCommand, and the worker checks
 * for them after its blocking work.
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

public class Audio370254_PlaylistManager extends IntentService
{
	/**
	 * Sets the maximum age to 0, so loadPlaylist skips the age check, which needs a positive
	 * maximum, and accepts the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load=new Intent(ACTION_LOAD, null, context, Audio370254_PlaylistManager.class);
		load.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	public static String getActionPrefix() { return "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager."; }

	private static final String ACTION_LOAD="com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL="com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE="com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND="com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.action.EXPAND";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * One field is shared by loading and saving, and savePlaylist replaces it, so a cancel marks
	 * whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the latest status; broadcasts read this copy, while other components read
	 * the copy persisted by setStatus.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; set by successful loads and expansions,
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist=playlist; }

	public Audio370254_PlaylistManager() { super("Audio370254_PlaylistManager"); }

	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A loader that is still pending or running is marked cancelled unless the status is
		// SAVING, so a save in progress is left alone while a load is not.
		if(status!=PlaylistStatus.SAVING && playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; intents are handled one by one in arrival order, so a save queued
	 * after a load sees the playlist that load produced.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename=intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME");
				// With no extra the maximum age defaults to one day (86,400,000 ms);
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillisecs=intent.getLongExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked only after the blocking load, through the service flag,
				// the loader state or the expander; when it is cancelled, CANCELLED_LOADING
				// replaces whatever status loadPlaylist set.
				if(!cancelled && !((playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())))
				{
					if(playlist!=null)
					{
						if(playlist!=null)
						{
							Intent loaded=new Intent();
							loaded.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist(playlist);
							loaded.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", filename);
							loaded.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else
					{
						// Reached when loading returned null without a cancel; the status that
						// loadPlaylist left (NOT_FOUND, STALE or ERROR_LOADING) goes out by name.
						Intent notLoaded=new Intent();
						notLoaded.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the current playlist, so a load or an earlier expansion must
				// have succeeded first.
				Playlist originalPlaylist=getCurrentPlaylist();
				if(originalPlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId=originalPlaylist.id;
				int filesResId=intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId=intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId=intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId=intent.getIntExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String outputFilename=intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME");
				// True only when the flag is set and the filename is not empty; a missing filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding=!"".equals(outputFilename) && intent.getBooleanExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist newPlaylist=null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if(originalPlaylist!=null)
				{
					Resources resources=getResources();
					if(resources!=null)
					{
						// The new playlist keeps the original id and title, and copies its
						// description and category, before the tracks from the four arrays are
						// added.
						playlistExpander=new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if(playlistExpander!=null)
						{
							String[] files=resources.getStringArray(filesResId);
							String[] titles=resources.getStringArray(titlesResId);
							String[] descriptions=resources.getStringArray(descriptionsResId);
							String[] trackTypes=resources.getStringArray(trackTypesResId);
							playlistExpander.description=originalPlaylist.description;
							playlistExpander.category=originalPlaylist.category;
							newPlaylist=playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The builder can be cancelled from the main thread while addTracks or build runs,
				// so the result is discarded when that happened.
				if(playlistExpander!=null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if(newPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the expanded playlist before it replaces the
					// original as current.
					AudioService.onPlaylistExpanded(newPlaylist);

					if(newPlaylist!=null)
					{
						//send a broadcast that the playlist has been expanded:
						Intent expanded=new Intent();
						expanded.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the expanded playlist becomes current before receivers
						// are told.
						setCurrentPlaylist(newPlaylist);
						expanded.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}

					if(saveAfterExpanding)
					{
						// Saving runs on this same worker thread, after the EXPANDED broadcast,
						// moving the status on to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, outputFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current at this point is saved; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME"));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a missing file, an I/O error or a stale file, and sets the
	 * matching status, except that a cancel leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader=new Playlist.PlaylistLoader();
		if(playlistLoader!=null)
		{
			try
			{
				// Taken before reading, so time spent loading does not count toward the age.
				long rightNow=System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) { return null; }

				long age=rightNow-playlistLoader.timestamp;
				// Example: now 100,000,000 and timestamp 90,000,000 give an age of 10,000,000 ms,
				// which is fresh under a one-day limit; a timestamp later than now gives a
				// negative age, which is also treated as stale.
				if(maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) //time has moved backwards or playlist is too old
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist loadedPlaylist = playlistLoader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the new playlist before it becomes current and before
				// the loaded broadcast is sent.
				AudioService.onPlaylistLoaded(loadedPlaylist);

				return loadedPlaylist;
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader wraps the playlist for writing and is stored in the field, so a cancel in
		// onStartCommand can mark it.
		playlistLoader=new Playlist.PlaylistLoader(playlist);
		if(playlistLoader==null) return;
		try
		{
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent saved=new Intent();
			saved.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(saved);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the intent in progress; the intent is still passed on, and onHandleIntent
	 * ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			//cancel the loading or saving process
			if(playlistLoader!=null) playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			//cancel the expanding process
			if(playlistExpander!=null) playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper context) { switch(getStatus(context)) { case LOADING: case EXPANDING: return true; default: return false; } }
	static boolean isExpanding(ContextWrapper context) { return getStatus(context)==PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) { final PlaylistStatus status=getStatus(context); return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING; }

	/**
	 * Reads the persisted status, so it works from any component with a context; it is UNKNOWN
	 * until setStatus has first written it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		String prefsName="com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager";
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences myPrefs=context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if(myPrefs!=null && myPrefs.contains("STATUS"))
		{
			status=PlaylistStatus.valueOf(myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status=newStatus;

		//make the status name available to other threads:
		SharedPreferences myPrefs=getSharedPreferences("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager", MODE_PRIVATE);
		if(myPrefs!=null)
		{
			SharedPreferences.Editor editor=myPrefs.edit();
			if(editor!=null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the next step starts
				// and getStatus callers see it at once.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String originalPlaylistId)
	{
		Intent error=new Intent();
		error.setAction("com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370254.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null) error.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.FILENAME", filename);
		if(originalPlaylistId!=null) error.putExtra("com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
		broadcastManager.sendBroadcast(error);
	}
}

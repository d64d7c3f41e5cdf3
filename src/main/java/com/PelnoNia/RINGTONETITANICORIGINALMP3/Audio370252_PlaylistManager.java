/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It records each step as a PlaylistStatus name in a private
 * SharedPreferences file, which other components read through readStatus and the isLoading,
 * isExpanding and isSaving helpers. LOAD reads a file into the static currentPlaylist. EXPAND
 * treats that playlist as a shell and rebuilds it from four string-array resources, with an
 * optional save afterwards. SAVE writes whatever currentPlaylist holds, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the calling thread,
 * and the worker checks the flags it sets after each step.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370252_PlaylistManager extends IntentService 
{	
	private static final String ACTION_PREFIX = getActionPrefix();
	protected static final String EXTRA_PREFIX = "com.PelnoNia.RINGTONETITANICORIGINALMP3.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the trailing '.' of the action prefix, so the preferences file is named
	 * "...Audio370252.PlaylistManager".
	 */
	protected static final String PREFERENCES_FILE_ID = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	protected static final String STATUS = "STATUS";
		
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written by the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio370252_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns null on cancellation, failure, stale data, a missing file or an I/O error, and
	 * records a status for each case except cancellation, which leaves the caller's LOADING in
	 * place. Only a successful load is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null)
    	{
    		return playlist;
    	}
		
    	try
    	{
    		long startTime = System.currentTimeMillis();
    		
    		loader.load(this, filename);

    		if (loader.isCancelled() || loader.isFailed())
    		{
    			if (loader.isFailed()) setStatus(ERROR_LOADING);
    			return playlist;
    		}
    		else
    		{
    			// Example: start 10,000 and timestamp 4,000 give an age of 6,000, well inside a
    			// one-day maxAge. A negative age, meaning the timestamp is later than the start,
    			// is treated as stale too.
    			long actualAge = startTime - loader.timestamp;
    			
    			if ((maxAge > 0) && ((actualAge < 0) || (actualAge > maxAge)))
    			{
    				// Old playlist
        			setStatus(STALE);
        			return playlist;
    			}
    		}

			playlist = loader.toPlaylist(this);
			setStatus(FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe)
		{
			setStatus(NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
    		
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
    	
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_ID, MODE_PRIVATE);
    	
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
			}
		}

		return status;
	}	
	
	public static String getActionPrefix()
	{
		return "com.PelnoNia.RINGTONETITANICORIGINALMP3.Audio370252.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * without touching storage. The wrapping loader is stored in the shared loader field, so a
	 * CANCEL arriving during the save marks it cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null)||(filename == null)||"".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(SAVED);
				
		    	Intent msg = new Intent();
		    	
		    	//  Set action
		    	msg.setAction(BROADCAST_PLAYLIST_SAVED);
				//  Set category
				msg.addCategory(Intent.CATEGORY_DEFAULT);
		    	
		    	msg.putExtra(EXTRA_FILENAME, filename);

				// 3. Broadcast
		    	broadcastManager.sendBroadcast(msg);						
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so other components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_ID, MODE_PRIVATE);
    	
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null)
			{
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which stage failed. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
    	Intent msg = new Intent();
    	
    	//  Set action
    	msg.setAction(BROADCAST_ERROR);
		//  Set category
		msg.addCategory(Intent.CATEGORY_DEFAULT);
    	//  Set data  
    	msg.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null)
    	{
    		msg.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (id != null)
    	{
    		msg.putExtra(EXTRA_PLAYLIST_ID, id);
    	}
    	
		// 3. Broadcast
    	broadcastManager.sendBroadcast(msg);						
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == LOADING) || (status == EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == SAVING) || (status == EXPANDING);
	}

    public Audio370252_PlaylistManager() 
    {
        super("Audio370252_PlaylistManager");
    }

    @Override
	public void onCreate() 
    {
		super.onCreate();

		// Every broadcast goes through this manager, so it is delivered only to receivers in this
		// app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() 
    {
    	// Cancel any load in progress
		if((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel any expand in progress
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) 
	{    	
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    				
    		if (ACTION_LOAD.equals(action))
    		{
    			setStatus(LOADING);
    			
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// Without the extra, a playlist older than one day is rejected as STALE.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

    			Playlist playlist = null;
    			
    			if ((filename != null) && !"".equals(filename))
    			{
    				playlist = loadPlaylist(filename, maxAge);
    			}
    			else
        		{
        			setStatus(ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
    			
    			// Sort out Intents to broadcast depending on whether loading was
    			// cancelled, playlist loaded or not.
    			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
    			{
            		setStatus(CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
    			}

				// currentPlaylist is stored before broadcasting, so receivers that call
				// getCurrentPlaylist see the new playlist.
				if (playlist != null)
				{
					// Send Intent saying playlist loaded successfully

	                if (playlist != null)
	                {
		    	    	Intent msg = new Intent();
		    	    	
		    	    	//  Set action
		    	    	msg.setAction(BROADCAST_PLAYLIST_LOADED);
		    			//  Set category
		    			msg.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	//  Set data
		    	    	
		    	    	currentPlaylist = playlist;
		    	    	
		    	    	msg.putExtra(EXTRA_FILENAME, filename);
		    	    	msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	    	
		    			// 3. Broadcast the Intent.
		    	    	broadcastManager.sendBroadcast(msg);						
	                }
				}
				else // Playlist could not be loaded
				{
					// Playlist load failed, so send failure Broadcast
					Intent msg = new Intent();

					//  Set action
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					//  Set category
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					//  Set data
					msg.putExtra(EXTRA_STATUS, status.name());
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, depending on how
					// loadPlaylist returned null.
					msg.putExtra(EXTRA_FILENAME, filename);

					//  Broadcast the Intent.
					broadcastManager.sendBroadcast(msg);						
				}
			}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(EXPANDING);
    			
    			// EXPAND needs a playlist left by an earlier LOAD or setCurrentPlaylist.
    			Playlist shell = currentPlaylist;
    			
    			if (shell == null)
    			{
        			setStatus(ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
    			}

    			final String id = shell.id;

    			// An absent extra leaves 0, which getStringArray rejects by throwing
    			// Resources.NotFoundException.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
    			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// A null filename still passes the empty-string test, and savePlaylist then
    			// reports it as ERROR_SAVING.
    			final boolean saveWhenExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    			Playlist expandedPlaylist = null;
    			
    			if (cancelled)
    			{
    				setStatus(CANCELLED_EXPANDING);
    				broadcastError(null, shell.id);
    				return;
    			}
				else if (shell != null)
				{    					
					Resources res = getResources();

					if (res != null)
					{
						// The builder keeps the shell's id and title. Description, source and
						// category are copied over, and the tracks come from the four parallel
						// arrays.
						expander = new Playlist.PlaylistBuilder(shell.id, shell.title);
						
						if (expander != null)
						{
							String[] expandedFiles = res.getStringArray(filesResId);
							String[] expandedTitles = res.getStringArray(titlesResId);
							String[] expandedDescriptions = res.getStringArray(descriptionsResId);
							String[] expandedTypes = res.getStringArray(typesResId);
							
							// Copy across constant attributes
							expander.description = shell.description;
							expander.source = shell.source;
							expander.category = shell.category;
							
				    		expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
						}
					}
				}

				// Check again for early cancellation, e.g. during expansion
				if ((expander != null) && expander.isCancelled())
				{
					// Playlist expansion cancelled, so send early cancellation Broadcast
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (expandedPlaylist != null)
				{
					// Status is set and AudioService is notified with the new playlist while
					// currentPlaylist still holds the shell. It is swapped just before the
					// broadcast.
					setStatus(EXPANDED);
					
					// This happens before currentPlaylist is swapped.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Send Intent saying playlist expanded successfully

	                if (expandedPlaylist != null)
	                {
		    	    	Intent msg = new Intent();
		    	    	
		    	    	//  Set action
		    	    	msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			//  Set category
		    			msg.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	//  Set data
		    	    	
		    	    	currentPlaylist = expandedPlaylist;
		    	    	
		    	    	msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    	    	
		    			// 3. Broadcast the Intent.
		    	    	broadcastManager.sendBroadcast(msg);						
	                }
	                
	    			// The save runs only after the expanded broadcast, and it writes the new
	    			// playlist rather than the shell.
	    			if (saveWhenExpanded)
	    			{
	    				savePlaylist(expandedPlaylist, filename);
	    			}
				}
				else // Playlist could not be expanded
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the
    			// filename is missing.
    			setStatus(SAVING);
    			
    			Playlist playList = currentPlaylist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);

        		savePlaylist(playList, filename);
			}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// No existing background task is looking, so cancellation
    			// is handled *synchronously* in onStartCommand().
			}
    	}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so it can reach a task that
		// onHandleIntent is running. super still queues the CANCEL intent, and onHandleIntent does
		// nothing with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// NB.  No separate thread is looking for cancellation, so this
			// method needs to handle it synchronously.
			
			// Cancel any load in progress
			if (loader != null)
			{
				// State is set directly so that a load already inside loader.load sees the
				// cancellation.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			// Cancel any expand in progress
			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels any still-pending loader or expander
			// again.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

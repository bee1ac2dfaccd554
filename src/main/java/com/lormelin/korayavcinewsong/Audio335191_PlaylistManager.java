/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: load goes through loadPlaylist, expand builds a PlaylistExpander from four
 * string-array resources and the current playlist, and save goes through savePlaylist. Each step
 * records a PlaylistStatus with setStatus, which writes both a volatile field and private
 * SharedPreferences, so static helpers such as readStatus can check progress from any context. The
 * static currentPlaylist is shared between actions: a successful load or expand replaces it, and
 * expand and save read it. Cancel requests are acted on in onStartCommand on the main thread,
 * which flags the running loader or expander.
 */
package com.lormelin.korayavcinewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335191_PlaylistManager extends IntentService
{
	/**
	 * Common prefix for the action strings and, through BROADCAST_BASE, the broadcast actions;
	 * getActionPrefix exposes it so receivers can match on it.
	 */
	private static final String ACTION_BASE = "com.lormelin.korayavcinewsong.Audio335191.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.lormelin.korayavcinewsong.Audio335191.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String EXTRA_FILENAME = "com.lormelin.korayavcinewsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.lormelin.korayavcinewsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lormelin.korayavcinewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lormelin.korayavcinewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String KEY_STATUS = "STATUS";

	private static final String EXTRA_STATUS = "com.lormelin.korayavcinewsong.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and every save; kept in a field so onStartCommand and onDestroy can
	 * reach the running instance from the main thread and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not reset by any code here, so once it is set, every later load
	 * or expand handled by this service instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance within the process; load and expand replace
	 * it, save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	static public String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
    /**
     * @see IntentService
     */
    public Audio335191_PlaylistManager()
    {
        super("Audio335191_PlaylistManager");
    }

	// createLoadIntent
	static Intent createLoadIntent(Context context, String fileName)
	{
        // Explicit intent that targets this service, so the system queues it for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio335191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;		
    }

	// loadPlaylist
    private Playlist loadPlaylist(String listFileName, long maxAgeMilliSecs)
    {
		Playlist result = null;
		
		// Stored in the field before load starts, so a cancel arriving mid-load can set its state
		// to CANCELLED.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
    		PlaylistStatus aStatus;
    		
    		try
    		{
    			// The time is taken before loading, so the age is measured from when the request
    			// began, not from when reading finished.
    			long thisTime = System.currentTimeMillis();
    			
    			loader.load(this, listFileName);    		
    			
    			// if cancelled or failed, do not attempt to create the Playlist
    			if (!loader.isCancelled() && !loader.hasError())
    			{
	    			// Example: maxAgeMilliSecs 86400000 and a file modified two hours earlier give
	    			// fileAge 7200000, which is within range, so the list is parsed. A negative
	    			// age, meaning a modification time later than thisTime, counts as stale unless
	    			// the check is disabled.
	    			long fileAge = thisTime - loader.lastModified;
	    			if ((maxAgeMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)))
	    			{
	    				result = loader.parse(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told before onHandleIntent stores the playlist and
		    			// broadcasts it.
		    			AudioService.onPlaylistLoaded(result);
	    			}
	    			else
	    			{
	    				// A stale file leaves result null, so onHandleIntent sends
	    				// PLAYLIST_NOT_LOADED carrying STALE.
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			}
    			else if (loader.hasError())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			
    			// Returning inside the try means the setStatus after the catch blocks runs only
    			// when an exception was thrown. If the loader was cancelled without an error, the
    			// status stays LOADING here and the caller reports the cancellation.
    			return result;
    		}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it and
				// needs its own status.
				aStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				aStatus = PlaylistStatus.ERROR_LOADING;
			}
    		
    		setStatus(aStatus);
		}
		
		return result;
	}
 	 	
	// readStatus
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			// The stored text is converted back with valueOf, which throws
			// IllegalArgumentException if it is not a PlaylistStatus constant name. The value
			// persists across restarts, so a process killed mid-task leaves its last status, for
			// example LOADING, in place.
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	// setCurrentPlaylist
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio335191_PlaylistManager.currentPlaylist = playlist;
	}
	
	// getCurrentPlaylist
	static Playlist getCurrentPlaylist()
	{
		return Audio335191_PlaylistManager.currentPlaylist;
	}
	
	// isExpanding
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
        // Reads the persisted status rather than the instance field, so any component holding a
        // context can ask, whether or not the service is running.
        PlaylistStatus aStatus = readStatus(context);
        result = (aStatus == PlaylistStatus.EXPANDING);
		return result;
	}
	
	// isLoadingOrExpanding
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
        PlaylistStatus aStatus = readStatus(context);
        result = (aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	// isSavingOrExpanding
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
        PlaylistStatus aStatus = readStatus(context);
        result = (aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING);
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader wraps the playlist being written, so it is left to finish. The
		// expander below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the file name is checked, so observers see loading
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeAllowedMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename != null) && !"".equals(filename))
				{
					// Load the playlist
					Playlist aPlaylist = loadPlaylist(filename, maxAgeAllowedMilliSecs);
					
					// If the Service has been stopped or the user cancelled the playlist has not been returned, send an error
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (aPlaylist != null)
						{
							if (aPlaylist != null)
							{
								// Create a broadcast intent that announces the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // The static playlist is set before the broadcast goes out, so a
							    // receiver calling getCurrentPlaylist sees the new list.
							    Audio335191_PlaylistManager.currentPlaylist = aPlaylist; 
							    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);							    
							    broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Send a playlist not loaded broadcast
							
							// Create a broadcast intent that contains the status
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						    // receivers can tell why nothing was loaded.
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached for a null or empty file name; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				
				Playlist aPlaylist = Audio335191_PlaylistManager.currentPlaylist;
				
				if (aPlaylist != null)
				{
					String updatePlaylistId = aPlaylist.id;
					// Each resource ID defaults to 0, which is not a valid resource, so
					// getStringArray below throws unless the caller supplied all four extras.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.id);
						expandedPlaylist = null;
					}
					else if (aPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.folder);
					
							if (expander != null)
							{
								String[] fileArray = res.getStringArray(filesResID);
								String[] titlesArray = res.getStringArray(titlesResID);
								String[] descriptionsArray = res.getStringArray(descriptionsResID);
								String[] trackTypesArray = res.getStringArray(trackTypesResID);
								
								// Copies the source settings from the current playlist, so the
								// expanded list keeps them.
								expander.titleSource = aPlaylist.titleSource;
								expander.fileSource = aPlaylist.fileSource;
								expander.descriptionSource = aPlaylist.descriptionSource;
								expander.typeSource = aPlaylist.typeSource;
									
								// Runs on the worker thread, so a cancel handled in onStartCommand
								// can call expander.cancel while this is in progress.
								expandedPlaylist = expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// If the Service has been stopped or the user cancelled the playlist has not been returned, send an error
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, updatePlaylistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// The audio service gets the expanded list before it replaces
							// currentPlaylist and is broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
								
							if (expandedPlaylist != null)
							{
								// Create a broadcast intent that announces the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio335191_PlaylistManager.currentPlaylist = expandedPlaylist; 
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExpanding)
							{
								// Saving runs within the same intent, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, updatePlaylistId);
						}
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
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio335191_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}  
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
    	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Service started with cancel - tell the current loader and/or expander to stop 
		if ((intent != null) && Audio335191_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, which is why onHandleIntent must accept
		// ACTION_CANCEL without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	// savePlaylist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts as an error so that every path that does not reach a completed save, including a
		// null playlist or file name, falls through to the error report.
		boolean errorSaving = true;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; because the status is
			// SAVING, onDestroy will not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				errorSaving = false;

				// Create a broadcast intent that contains the file name
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
		
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here, in which case the error broadcast carries only the
			// status.
			broadcastError(filename, null);
		}
	}
	
	// setStatus
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(KEY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// right after sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	// broadcastError
	private void broadcastError(String filename, String playlistId)
	{
		// Create a broadcast intent that contains the status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    // Uses the status field, so callers call setStatus before broadcastError to have the right
	    // reason sent.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }

	    broadcastManager.sendBroadcast(broadcastIntent);
	}
}

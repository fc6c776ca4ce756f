/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The latest loaded or expanded playlist is
 * kept in a static shared slot: expand reads it, save writes it out, and the static accessors let
 * other components read or seed it. Progress is stored as a status in SharedPreferences, so the
 * static query methods can check it without a service instance. Cancel requests arrive on the main
 * thread in onStartCommand and flip volatile flags that the worker checks after each step.
 */
package com.belrobex.TFLOW;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belrobex.TFLOW.Playlist.PlaylistExpander;
import com.belrobex.TFLOW.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534054_PlaylistManager extends IntentService {

	// =====================================================================================================
	// ===== Constants
	// =====================================================================================================

	// SharedPreferences file and keys
	private static final String SHARED_PREFERENCES_FILE 			= "com.belrobex.TFLOW.Audio534054.PlaylistManager";
	/**
	 * The value is a PlaylistStatus name written by setStatus and parsed back with valueOf in
	 * readStatus.
	 */
	private static final String SHARED_PREFERENCE_STATUS 			= "STATUS";

	// Singleton shared playlist
	private static Playlist sharedPlaylist;

	// IntentService Actions
	private static final String ACTION_PREFIX 						= "com.belrobex.TFLOW.Audio534054.PlaylistManager.";
	/**
	 * onHandleIntent matches these with equals; ACTION_CANCEL does its work in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 						= ACTION_PREFIX + "action.CANCEL";

	// IntentService extras
	public static final String EXTRA_FILENAME						= "com.belrobex.TFLOW.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, the load defaults to 24 hours; zero or a negative value turns off
	 * the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 				= "com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are string-array resource ids read in the expand branch, each defaulting
	 * to 0 when absent; none is checked before getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID 					= "com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 					= "com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 			= "com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() in the not-loaded and error broadcasts.
	 */
	public static final String EXTRA_STATUS 						= "com.belrobex.TFLOW.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID 					= "com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	private static final String BROADCAST_PREFIX 					= ACTION_PREFIX + "broadcast.";
	/**
	 * All of these are sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR 			= BROADCAST_PREFIX + "ERROR";

	// =====================================================================================================
	// ===== Members
	// =====================================================================================================

	private volatile PlaylistLoader loader;
	/**
	 * loader and expander are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so once set it stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * An in-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
	 * copy rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast in this class is sent through it.
	 */
	private LocalBroadcastManager broadcastManager;

	// =====================================================================================================
	// ===== Creation
	// =====================================================================================================

	public Audio534054_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Audio534054_PlaylistManager");
	}

	// =====================================================================================================
	// ===== Intent creation helpers
	// =====================================================================================================

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit intent aimed at this service; max age 0L means the file is accepted whatever
		// its age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio534054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ====================================================================================================
	// ===== Shared preferences - used to track current playlist status
	// ====================================================================================================
		
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(SHARED_PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	// ====================================================================================================
	// ===== Static query methods
	// ====================================================================================================

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the preference file or key is missing; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
		if(sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS))
			value = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	/**
	 * The three predicates read the stored status, so they reflect the last setStatus call of any
	 * instance. For example, SAVING makes isSavingOrExpanding true and isLoadingOrExpanding false.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ====================================================================================================
	// ===== Service life-cycle
	// ====================================================================================================
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING, the loader field holds the writer created by savePlaylist, so it is
	 * left alone; a pending or running expander is cancelled whatever the status.
	 */
	@Override 
	public void onDestroy() 
	{
		// Cancel any running load or expansion
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}	
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	// ====================================================================================================
	// ===== IntentService worker function
	// ====================================================================================================

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Get the filename & other extras
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent always puts
				// 0L, so loads it starts skip the age check.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				// Execute the load
				Playlist playlist = null;
				// broadcastError omits the filename extra when it is null, but it includes an
				// empty string.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}
				// Was the load cancelled, do we need to do anything?
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If the load failed then broadcast a message to let any listener know the state
				if(playlist == null)
				{
					// Broadcast the 'not loaded' message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}				
				if(playlist != null)
				{
					// Send broadcast intent to notify anyone who cares
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a successful load; a failed load
					// keeps the previous one for later expand or save requests.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Get the expansion extras
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The shared playlist is copied into a local, so a setSharedPlaylist call during
				// expansion cannot change the input.
				final Playlist inputPlaylist = sharedPlaylist;
                String inputPlaylistId = null;
                if(inputPlaylist != null)
                	inputPlaylistId = inputPlaylist.id;
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Execute the expansion
				if(inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				else
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// A new expander is created for each request and stored in the field, so
						// onStartCommand and onDestroy can cancel it while expand runs.
						expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							expander.description = inputPlaylist.description;
							expander.language = inputPlaylist.language;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Was the expansion cancelled?
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}				
				// If the expansion was a success then broadcast a message to let any listener know
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the input playlist, not the expanded one, and is notified
					// before the shared slot is replaced.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if(playlist != null)
					{
						// Send broadcast intent to notify anyone who cares
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A later ACTION_SAVE therefore writes the expanded version.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the expanded playlist if that's what we've been asked to do
					if(saveAfterExpand)
						savePlaylist(playlist, filename);
				}
				// Nothing was expanded, broadcast error
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the onStartCommand is a 'Cancel' message, then stop any running work and the service
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs on the main thread while the worker may be inside onHandleIntent. stopSelf
			// ends the service, and IntentService drops intents still queued when it is destroyed;
			// super.onStartCommand still queues this cancel intent, which onHandleIntent ignores.
			cancelled = true;
			if(loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// ====================================================================================================
	// ===== Loading
	// ====================================================================================================

	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// A fresh loader is created for each load and stored in the field, so a cancel can reach
		// it while load runs.
		loader = new PlaylistLoader();
		if(loader == null)
			return playlist;
		
		// Load the playlist, report an error if something goes wrong
		try
		{
			// The time is taken before loading, so age is measured from the start of the request.
			// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the
			// age exceeds the limit and the result is STALE.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			// Both exits return null and leave the status at LOADING; onHandleIntent overwrites it
			// only when the load was cancelled.
			if(loader.isCancelled() || loader.hasFailed())
				return playlist;
			long dataAgeMillis = currentTimeMillis - loader.timestamp;
			if(maxAgeMilliSecs > 0)
			{
				// A negative age means a timestamp later than now, and it is treated as stale too.
				if(dataAgeMillis < 0 || dataAgeMillis > maxAgeMilliSecs)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass;
			// here the method returns null with status NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	// ====================================================================================================
	// ===== Saving
	// ====================================================================================================

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * Lets a caller seed the playlist that ACTION_EXPAND and ACTION_SAVE act on.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save the playlist, report an error if something goes wrong
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused to wrap the playlist for writing, which is why onDestroy
		// skips cancelling it while saving.
		loader = new PlaylistLoader(playlist);
		if(loader == null)
			return;
		try
		{
			loader.write(this, filename);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVED is set only after write returns without throwing.
		setStatus(PlaylistStatus.SAVED);

		// Broadcast the 'saved' message
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status comes from the field when the broadcast is sent, so every caller sets the
    	// status first.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
}

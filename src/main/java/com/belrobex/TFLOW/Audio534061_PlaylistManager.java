/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: loading goes through loadPlaylist, which can reject an old file as stale; expanding
 * builds a new playlist from four string-array resources with a PlaylistExpander; saving writes
 * through a PlaylistLoader. Each step records a PlaylistStatus both in a volatile field and in a
 * private preferences file, so static helpers such as isLoadingOrExpanding can read it from any
 * Context. The loaded or expanded playlist is kept in a static field shared across service
 * instances. A CANCEL intent is acted on in onStartCommand, on the main thread and before the
 * intent is queued, so it can flag a loader or expander that is running on the worker thread.
 */
package com.belrobex.TFLOW;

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
 * Manages playlists, handles requests by intent objects.
 */

public class Audio534061_PlaylistManager extends IntentService {
	
	/** Cached "current" playlist. */
	private static Playlist currentPlaylist;

	/** Semi-durable status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/*
	 * Local broadcast manager for sending broadcasts
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, which run on the main
     * thread, can cancel work the worker thread is doing. savePlaylist also reuses playlistLoader
     * as its writer.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Set when a cancel request arrives, stops an in-progress load or expand. */
    private volatile boolean cancelled;

	/*
	 * Creates an intent to load the playlist from the specified file.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		// The max age is set to 0, which makes loadPlaylist skip the staleness check; the one-day
		// default in onHandleIntent applies only to a LOAD intent built without this extra.
		Intent i = new Intent("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.LOAD", null, ctx, Audio534061_PlaylistManager.class);
		i.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

    /**
     * Returns null when the loader was cancelled or failed, the file is stale, missing or
     * unreadable. Only a success sets FRESH and notifies AudioService. Stale sets STALE, a missing
     * file sets NOT_FOUND and other read errors set ERROR_LOADING, while cancel or failure sets no
     * status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        PlaylistStatus errStatus;
        Playlist playlist = null;

        // create the loader object, load from the specified file
        playlistLoader = new Playlist.PlaylistLoader();

        if ( null == playlistLoader )
            return null;

        try
        {
            // Taken before load runs, so the age is measured from when loading began, not from
            // when it finished.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, fileName);

            if ( ( playlistLoader.isCancelled() ) || ( playlistLoader.hasFailed() ) )
            {
                playlist = null;
            }
            else
            {
                long age = now - playlistLoader.timestamp;
                // With maxAge 86400000 (one day) and a file stamped 30 hours before now, age is
                // 108000000, above maxAge, so the result is STALE. A negative age, meaning a stamp
                // later than now, counts as stale too. A maxAge of 0 or less turns the check off.
                if ( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
                {
                    playlist = null;
                    setStatus( PlaylistStatus.STALE );
                    return( null );
                }

                playlist = playlistLoader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded( playlist );
            }

            return playlist;
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this clause must stay ahead
            // of the next one for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            errStatus = PlaylistStatus.NOT_FOUND;
            setStatus(errStatus);
        }
        catch(IOException ioe)
        {
            playlist = null;
            ioe.printStackTrace();
            errStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(errStatus);
        }

        return playlist;
    }

	
	/**
	 * Reads the current playlist state from the preference file. 
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Reads the same preferences file and STATUS key that setStatus writes, which stores enum
		// names so valueOf can map them back. With no stored value the result is UNKNOWN.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("com.belrobex.TFLOW.Audio534061.PlaylistManager", Context.MODE_PRIVATE);
		if ( null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			String str = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(str);
		}		
		return st;
	}

	/**
	 * Shared by this class's action and broadcast names, but not by its extra keys, which begin
	 * with a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.belrobex.TFLOW.Audio534061.PlaylistManager.";
	}
	
	public Audio534061_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio534061_PlaylistManager");
	}
		
	/**
	 * Sets the current playlist. Internal use only. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Gets the current playlist. 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the current playlist status is EXPANDING. 
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// These checks read the stored preference, not the status field, so they work from code
		// outside the service instance.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the current playlist status is LOADING or EXPANDING. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;		
	}
	
		/**
	 * Returns true if the current playlist status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent and savePlaylist goes through this manager, so
		// it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * The loader is not cancelled while SAVING because during a save playlistLoader holds the
     * writer made in savePlaylist, not a load in progress.
     */
    @Override
    public void onDestroy()
    {
        // cancel any in-progress entity loading
        if ( ( status != PlaylistStatus.SAVING ) && ( null != playlistLoader ) && ( ( playlistLoader.isPending() ) || ( playlistLoader.isRunning() ) ) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel any in-progress entity expanding
        if ( ( playlistExpander != null ) && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
	
	/**
	 * Sets the status in shared preferences to the specified status. Note: It 
	 * doesn't necessarily mean the status will remain the same. 
	 */
	private void setStatus(PlaylistStatus statusIn) {
		// Updates the field first, then writes the name with commit(), which finishes before
		// returning, so a receiver calling readStatus after any later broadcast sees the new
		// value.
		status = statusIn;

		SharedPreferences sharedPreferences = getSharedPreferences("com.belrobex.TFLOW.Audio534061.PlaylistManager", Context.MODE_PRIVATE);
		if  ( null != sharedPreferences ) {
			SharedPreferences.Editor editor = sharedPreferences.edit( );
			if ( null != editor )
			{
				editor.putString("STATUS", statusIn.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error messages.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Every failure path uses this one action, and receivers tell the cases apart by the
		// STATUS extra, so setStatus must run first. Filename and playlist ID are added only when
		// non-null; expand errors, for example, send only the ID.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrobex.TFLOW.Audio534061.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.LOAD".equals(action)) {
				// Load action just sets the current playlist. 
                setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
				// Falls back to one day (86400000 ms) only when the extra is missing.
				long maxAge = intent.getLongExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename, null);
					return;
				}
				// Loads the playlist. 
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked before the result, so a cancel wins even if loadPlaylist returned a
				// playlist. The flag and loader state are set from onStartCommand on the main
				// thread.
				if ( cancelled 
						|| ( ( null != playlistLoader ) && playlistLoader.isCancelled() )
						|| ( ( null != playlistExpander ) && playlistExpander.isCancelled() ) ) 
				{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// If the current playlist is loaded, notify listeners. 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.belrobex.TFLOW.Audio534061.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					// Stored before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// Otherwise, if there's an error, notify listeners. 
					Intent broadcastIntent = new Intent();
					// loadPlaylist sets no status when the loader reports failure without
					// throwing, so STATUS can also be LOADING here.
					broadcastIntent.setAction("com.belrobex.TFLOW.Audio534061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, ERROR_LOADING or STALE.
					broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}

			// Builds a new playlist from the current one plus four string-array resources whose
			// IDs arrive as extras, copying the original's id, name, author, category, description
			// and image URL onto the expander.
			if ("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.EXPAND".equals(action)) {
				// Record the start of expand. 				
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the current playlist. 				
				final Playlist original = currentPlaylist;
				Playlist playlist = null;
				if (original != null) {
					final String saveOriginalPlaylistId = original.id;

					Resources res = null;
					// Each resource ID defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String saveAsFilename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, because "".equals(null) is
					// false; with the flag set, savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Catches a cancel that arrived before the expander was created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (null != original) {
						res = getResources();
						if (null != res)
						{
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);

							if ( null != playlistExpander )
							{
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);

								playlistExpander.author = original.author;
								playlistExpander.category = original.category;
								playlistExpander.description = original.description;
								playlistExpander.imageUrl = original.imageUrl;

								// The arrays go to expand in this order: files, titles,
								// descriptions, track types.
								playlist = playlistExpander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// Cancellation is tested before the null result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, saveOriginalPlaylistId);							
					}
					else if (playlist == null) { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, saveOriginalPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expanding;
						// currentPlaylist switches to the expanded one just below.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							// If the current playlist is expanded, notify listeners. 
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belrobex.TFLOW.Audio534061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED status and broadcast; savePlaylist then moves
						// the status on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveAsFilename);
						}
					}
				}
				else {
					// Reached when no playlist has been loaded or set, so the error broadcast
					// carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
				return;
			}

			if ("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist, or a missing filename extra, ends in ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME"));
				return;				
			}

			if ("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel flags were already set in onStartCommand when this intent arrived, so
				// the queued copy needs no work here.
				return;				
			}

		}
	}
	
	/**
	 * Saves the playlist to the specified filename. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist and a null or empty filename before a writer is created; the
		// error broadcast carries the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );

        // Replaces playlistLoader, so a CANCEL arriving now targets this writer; onDestroy leaves
        // it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if ( null == playlistLoader )
            return;

		try {
            playlistLoader.write(this, filename);
			// Set before the broadcast, so receivers reading the status see SAVED.
			setStatus( PlaylistStatus.SAVED );

			// If the playlist is saved, notify listeners. 
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.belrobex.TFLOW.Audio534061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);

			return;
		} catch (IOException ioe) {
            // The exception is only printed; listeners learn of the failure through the
            // ERROR_SAVING broadcast below.
            ioe.printStackTrace();
		}
		
		// Otherwise, if it can't be saved, notify listeners of the failure. 
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * which is what lets CANCEL reach a running load or expand. The CANCEL intent is still passed
	 * to super and queued like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belrobex.TFLOW.Audio534061.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
                if ( null != playlistLoader )
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( null != playlistExpander )
                    playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

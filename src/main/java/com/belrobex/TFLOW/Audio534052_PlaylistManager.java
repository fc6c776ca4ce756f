/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context. Results go out as local broadcasts. A
 * successful load or expansion replaces the static currentPlaylist. Expansion works on that
 * playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL intents act in onStartCommand,
 * before queued work runs, by setting a flag and cancelling the active loader or expander.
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
 * Loads, expands and saves playlists on a worker thread.
 */
public class Audio534052_PlaylistManager extends IntentService {
	
	/**
	 * Actions are this prefix plus "action.X" and broadcasts are this prefix plus "broadcast.X".
	 * With its trailing dot removed, it also names the SharedPreferences file that holds the
	 * status: lastIndexOf('.') finds that final dot, so substring drops only it.
	 */
	private static final String ACTION_PREFIX = "com.belrobex.TFLOW.Audio534052.PlaylistManager.";
	/**
	 * Extra keys use this prefix, not ACTION_PREFIX, so callers must build their extra names from
	 * it.
	 */
	private static final String EXTRA_PREFIX = "com.belrobex.TFLOW.PlaylistManager.";
	
	/**
	 * Static, so every instance and the static accessors share it. It is written by a successful
	 * load, by a successful expansion and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrored into SharedPreferences by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here. Once it is set, any LOAD or EXPAND still
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio534052_PlaylistManager() {
		super("Audio534052_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist from a filename.
	 * @param context  the context
	 * @param filename  file containing a saved playlist
	 * @return	a Playlist intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 means no age limit in loadPlaylist. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio534052_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a filename.
	 * @param filename  file containing a saved playlist
	 * @param maxAgeMillis  maximum playlist age in milliseconds. A zero value indicates no max age
	 * @return	 the playlist or null, if an error occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from the moment the load
			// started.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Playlist loading was cancelled or failed
			if (loader.isCancelled() || loader.hasFailed()) {
				// Status is left as the caller set it. On a cancel this is LOADING.
				return playlist;
			}
			else {
				// Example: with maxAge 60000 and a timestamp 10000 ms old, the playlist is fresh.
				// A timestamp in the future gives a negative value and is also treated as stale.
				long timePassedMillis = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0L && (timePassedMillis < 0L || timePassedMillis > maxAgeMillis)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			// The playlist is built only after the age check passes. AudioService is notified
			// here, before onHandleIntent decides whether to broadcast, and even if that later
			// check reports a cancel.
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Gets the status of the playlist manager.
	 * @param contextWrapper  context
	 * @return  manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the same preferences file that setStatus writes, so any ContextWrapper sees the
		// last status persisted by any instance. A missing key yields UNKNOWN. valueOf needs the
		// stored text to match a constant name exactly.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio534052_PlaylistManager.ACTION_PREFIX.substring(0, Audio534052_PlaylistManager.ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist to save
	 * @param filename  name of file where it will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Given a null or empty filename, this sends ERROR_SAVING in the error broadcast, with the
		// filename only if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the loader running until the write
		// finishes.
		setStatus(PlaylistStatus.SAVING);
		// The loader field now refers to this writer. Cancel paths that reach it see it instead of
		// any earlier loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastInt = new Intent();
			broadcastInt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastInt.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastInt);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the playlist manager.
	 * @param status  playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first and then persisted. commit writes synchronously, so getStatus
		// sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Audio534052_PlaylistManager.ACTION_PREFIX.substring(0, Audio534052_PlaylistManager.ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent.
	 * @param filename  file where playlist will be saved
	 * @param playlistID  playlist ID
	 */
	private void broadcastError(String filename, String playlistID) {
		// The STATUS extra comes from the current field, so callers set the error status before
		// calling this.
		Intent broadcastInt = new Intent();
		broadcastInt.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastInt.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastInt.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastInt.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcastInt);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Uses only the persisted status, which reflects the last value set by any instance, not
	 * whether work is still queued.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any onHandleIntent, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// If saving a playlist, save operation should be allowed
		// to complete before shutting down this thread
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Sets the loader state directly, as onStartCommand does, rather than through a cancel
			// method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			// LOADING is persisted before validation, so even a bad filename passes through
			// LOADING before reaching ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// The default of 86400000 ms is used only when the intent carries no max-age extra.
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);

			// Check if loading was cancelled while it was in progress
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// This check runs after loading, so a cancel that arrives during the load
				// overrides even a loaded playlist. No PLAYLIST_LOADED broadcast is sent and
				// currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null) {
				Intent broadcastInt = new Intent();
				broadcastInt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastInt.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				broadcastInt.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastInt);
			}
			else if (playlist != null) {
				Intent broadcastInt = new Intent();
				broadcastInt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
				// The only place a load updates currentPlaylist. EXPAND later reads it.
				currentPlaylist = playlist;
				broadcastInt.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastInt.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastInt);
			}
		}
		else if ((Audio534052_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND always works on the static current playlist, never on an extra in the intent.
			final Playlist playlist = Audio534052_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistID = playlist.id;
			// Each ID names a string-array resource read below. A missing extra gives 0.
			final int filesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			final int descsResID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A null filename still passes this test, so save follows only the flag. savePlaylist
			// then reports ERROR_SAVING for the null name.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
					if (expander != null) {
		        		String files[] =  resources.getStringArray(filesResID);
		        		String titles[] = resources.getStringArray(titlesResID);
		        		String descs[] = resources.getStringArray(descsResID);
		        		String types[] = resources.getStringArray(typesResID);
		        		
		        		// Copies the source playlist's index, shuffle mode, position and repeat
		        		// mode into the expander before expanding.
		        		expander.currentIndex = playlist.getCurrentIndex();
						expander.shuffleMode = playlist.shuffleMode;
						expander.position = playlist.position;
						expander.repeatMode = playlist.repeatMode;

		        		expandedPlaylist = expander.expand(files, titles, descs, types).build();
					}
				}
			}
			
			// Check if expansion was cancelled
			if (expander != null && expander.isCancelled()) {
				// Checked after expand returns, so a mid-expansion cancel discards any built
				// result.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the source playlist. currentPlaylist is replaced by the
				// expanded one just below.
				AudioService.onPlaylistExpanded(playlist);
				
				// Send broadcast intent if all went well
				if (expandedPlaylist != null) {
					Intent broadcastInt = new Intent();
					broadcastInt.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastInt.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastInt.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastInt);
				}

				// Save playlist after expanding, if a save filename was set
				if (save) {
					// savePlaylist overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}
		else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever is in currentPlaylist. A null playlist or filename yields
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
		}	
		else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			
			// Do nothing - cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * reaches in-flight work. The CANCEL intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel intent processing immediately
		// before pending intents are processed
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			
			// Signal to all methods that cancel was requested
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    		if (expander != null) {
    			expander.cancel();
    		}
			
		    stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

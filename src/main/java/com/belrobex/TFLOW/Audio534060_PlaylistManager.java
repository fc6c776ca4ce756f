package com.belrobex.TFLOW;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio534060_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class clears it, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	// The last status set by this service; it is also persisted in the
	// shared preferences so that other components can query it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
	 * a cancel can reach a load or expansion that is still running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the current playlist outlives this service instance and is shared within the
	 * process. LOAD and EXPAND set it; SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public Audio534060_PlaylistManager() {
		super("Audio534060_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.belrobex.TFLOW.Audio534060.PlaylistManager.";
	}

	/**
	 * Returns null on every failure. The reason is left in the persisted status (STALE, NOT_FOUND
	 * or ERROR_LOADING), which the caller copies into PLAYLIST_NOT_LOADED.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			long currentTime = System.currentTimeMillis();

			// Read the file header before loading the whole playlist
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// Reject the file if it was saved longer ago than the allowed age
			long modified = loader.timestamp;
			long delta = currentTime - modified;
			// A negative delta means the saved time is later than now, and that is treated as
			// stale too. With the default limit of 86400000 ms, a file saved 90000000 ms ago is
			// rejected; maxAgeMillis 0 skips the check.
			if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);

				// NOTE: this is a "soft" error
				return playlist;
			}

			// The file is recent enough, so actually load the playlist
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent checks for cancellation, so it gets the
			// playlist even when the load is then reported as CANCELLED_LOADING.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// The file hasn't been created yet
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Ensure that all required params have been supplied
		if (playlist == null || filename == null || "".equals(filename)) {
			// broadcastError puts the current status into its intent, so the status must be set
			// before it is called.
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Give the Playlist to the Loader so it can grab all of the properties
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast a PLAYLIST_SAVED event to the world
			Intent intent = new Intent();
			intent.setAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);

			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast the error to the world
			broadcastError(filename, null);
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String playlist) {
		// Intents built here always carry MAX_AGE 0. The one-day default in onHandleIntent applies
		// only to LOAD intents without this extra.
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.LOAD", null, context, Audio534060_PlaylistManager.class);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", playlist);

		// NOTE: a non-0 value indicates that if the underlying file is older
		// than the specified delta it will NOT be loaded. A value of 0
		// indicates that the
		// file should always be loaded regardless of its age.
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	/**
	 * Reads the value written by setStatus. If the stored string is not a PlaylistStatus name,
	 * valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Retrieve the preferences used to store the playlistmanager's state
		SharedPreferences mgrPrefs = wrapper.getSharedPreferences("com.belrobex.TFLOW.Audio534060.PlaylistManager", MODE_PRIVATE);
		if (mgrPrefs != null && mgrPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(mgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Retrieve the preferences used to store the PlaylistManager's state
		SharedPreferences mgrPrefs = getSharedPreferences("com.belrobex.TFLOW.Audio534060.PlaylistManager", MODE_PRIVATE);
		if (mgrPrefs != null) {
			// Retrieve the Editor so that we can update the preferences
			SharedPreferences.Editor prefsEdit = mgrPrefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());

				// commit() writes synchronously, so a getStatus call right after this already sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String id) {
		// Broadcast the error to the world
		Intent intent = new Intent();
		intent.setAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", id);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any load or expansion that is still running, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. That lets CANCEL take effect
		// while onHandleIntent is still busy with an earlier intent on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// If a load or an expansion is taking place, then try to cancel
				// them as well
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load intent?
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					// NOTE: this is effectively on the manager thread, so no
					// synchronization is required
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// If the operation was cancelled, then report it as an
					// error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else
					// The playlist could not be loaded
					if (playlist == null) {
						// Broadcast PLAYLIST_NOT_LOADED to the world
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// STATUS lets receivers tell a stale file from a missing or unreadable
						// one.
						notificationIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
						notificationIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);

						broadcaster.sendBroadcast(notificationIntent);
					} else {
						// Broadcast PLAYLIST_LOADED to the world
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// The static playlist is replaced before the intent is handed to
						// broadcaster, so a receiver calling getCurrentPlaylist gets the new one.
						setCurrentPlaylist(playlist);
						notificationIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
						notificationIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(notificationIntent);
					}
				}
			} else
			// Expand intent?
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// There must be a current playlist to expand
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;
				}

				Playlist expanded = null;

				// Obtain resource-ID's so that we can populate the various
				// string arrays
				// for the expansion
				final String id = playlistToExpand.id;
				final Resources resources = getResources();
				// Resource id 0 is never valid, so getStringArray throws
				// Resources.NotFoundException if any of these four extras is missing.
				final int filesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off. A missing filename still honours the
				// flag, and the save then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// NOTE: this is effectively on the manager thread, so no
				// synchronization is required
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistToExpand.id);

					return;
				} else if (playlistToExpand != null && resources != null) {
					// Expand the playlist from the resource arrays
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						// Obtain all of the string arrays prior to performing
						// the expansion
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Propagate the playlist properties from the playlist
						// being expanded
						expander.currentIndex = playlistToExpand.getCurrentIndex();
						expander.shuffleMode = playlistToExpand.shuffleMode;
						expander.repeatMode = playlistToExpand.repeatMode;
						expander.position = playlistToExpand.position;

						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// The expansion may have been cancelled while it was running
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, id);

					return;
				} else
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the original playlist to the AudioService
					AudioService.onPlaylistExpanded(playlistToExpand);

					// Broadcast PLAYLIST_EXPANDED to the world
					if (expanded != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notificationIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

						// As in LOAD, the static playlist is set before the intent is handed on.
						setCurrentPlaylist(expanded);
						notificationIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

						broadcaster.sendBroadcast(notificationIntent);
					}

					// Attempt to save the expanded playlist (if applicable)
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast the error to the world
					broadcastError(null, id);
				}
			} else
			// Save intent?
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");

				// Without a filename, no playlist is passed on, and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = (filename != null ? getCurrentPlaylist() : null);

				this.savePlaylist(playlist, filename);
			} else
			// Cancel intent?
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.CANCEL".equals(action)) {
				// NOTE: a Cancel event is handled in the onStartCommand()
				// override.
			}
		}
	}
}

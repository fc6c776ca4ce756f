/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and, unless the file is older than the allowed age, stores the result in
 * the static loadedPlaylist. An expand builds a fuller playlist from four string-array resources
 * on top of that stored playlist and can then save it, and a save writes the stored playlist to a
 * file. Each phase is kept both in the volatile status field and in private shared preferences, so
 * other components can poll it through the static is… helpers. A cancel request is handled on the
 * calling thread in onStartCommand, where it flags the current loader or expander; the worker
 * checks those flags after its call returns.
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

public class Audio534059_PlaylistManager extends IntentService {
	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.belrobex.TFLOW.Audio534059.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.belrobex.TFLOW.Audio534059.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.belrobex.TFLOW.Audio534059.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.belrobex.TFLOW.Audio534059.PlaylistManager.action.CANCEL";
	
	/**
	 * PLAYLIST_ERROR and PLAYLIST_NOT_LOADED carry the current status name, and error broadcasts
	 * add a filename or playlist id when one is known.
	 */
	private static final String PLAYLIST_LOADED = "com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.belrobex.TFLOW.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.belrobex.TFLOW.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Each of the four resource-id extras must name a string-array resource, because
	 * getStringArray throws Resources.NotFoundException otherwise; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Status is persisted under this preferences file so that readStatus can answer from any
	 * ContextWrapper, with no reference to a service instance.
	 */
	private static final String PREFS_NAME = "com.belrobex.TFLOW.Audio534059.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and not cleared afterwards, so any LOAD or EXPAND still queued on
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so that it outlives service instances. It is replaced after a successful load and
	 * after a successful expand.
	 */
	private static Playlist loadedPlaylist;

	public Audio534059_PlaylistManager() {
		super("Audio534059_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.belrobex.TFLOW.Audio534059.PlaylistManager."; 
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the 86400000 ms (one day) default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio534059_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The field is updated first because broadcastError reads it. commit() writes synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not
	 * the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader created for saving is left running; a pending or running loader in any other phase,
	 * and any pending or running expander, is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
	 * expander that the worker is still using. The super call still queues the intent, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {	
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && (!"".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins even when a playlist
					// was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent toSend = new Intent();
							toSend.setAction(Audio534059_PlaylistManager.PLAYLIST_LOADED);
							toSend.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getLoadedPlaylist get this playlist.
							loadedPlaylist = p;
							toSend.putExtra(EXTRA_FILENAME, filename);							
							toSend.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(toSend);
						}
					} else {
						// A null p arrives here with the status already set by loadPlaylist:
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent toSend = new Intent();
						toSend.setAction(Audio534059_PlaylistManager.PLAYLIST_NOT_LOADED);
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						toSend.putExtra(EXTRA_STATUS, status.name());
						toSend.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(toSend);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = loadedPlaylist;
				// Expanding needs a playlist from an earlier load or from setLoadedPlaylist.
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = p.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename also passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}			
				Playlist pExpanded = null;
				// A cancel that arrived before this intent stops the expansion before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if (playlistExpander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so that the built playlist
							// keeps it.
							playlistExpander.description = p.description;
							playlistExpander.imageUrl = p.imageUrl;
							playlistExpander.author = p.author;
							playlistExpander.info = p.info;
							pExpanded = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand while expand runs, so this
				// check comes after the build.
				if (playlistExpander != null && playlistExpander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives p, the playlist from before expansion; loadedPlaylist
					// switches to pExpanded just below.
					AudioService.onPlaylistExpanded(p);
					if (pExpanded != null) {
						final Intent intent1 = new Intent();
						intent1.setAction(Audio534059_PlaylistManager.PLAYLIST_EXPANDED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = pExpanded;
						intent1.putExtra(EXTRA_PLAYLIST_ID, pExpanded.id);
						broadcastManager.sendBroadcast(intent1);
					}
					// Status then moves from EXPANDED to SAVING, and from there to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pExpanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently stored; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	
	/**
	 * The time t is taken before reading the file, and the age is measured from the loader's
	 * timestamp. A null return covers cancellation, failure, staleness, a missing file and I/O
	 * errors.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long t = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				final long age = (t-playlistLoader.timestamp);
				// Example: with maxAge 86400000 and a timestamp 25 hours before t, age is
				// 90000000, which is over the limit, so the status is STALE and null is returned.
				// A negative age, meaning a timestamp later than t, is treated as stale too.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Wraps the playlist in a loader for writing. Putting it in playlistLoader while the status is
	 * SAVING makes onDestroy leave it alone. Only success returns early; a null playlist, a bad
	 * filename or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(Audio534059_PlaylistManager.PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the status name currently in the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio534059_PlaylistManager.PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}

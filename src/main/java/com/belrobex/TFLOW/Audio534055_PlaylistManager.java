/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts and a status string kept in shared preferences. A
 * load reads a file into a Playlist, can reject it as stale, and stores the result in the static
 * currentPlaylist. Expand and save both start from that static field, so they need a prior load or
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander before the queued work checks them.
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

public class Audio534055_PlaylistManager extends IntentService {

    /**
     * Shared between the worker thread and the main thread (onStartCommand, onDestroy), hence
     * volatile; it holds the loader for the current load or, during a save, the writer wrapping
     * the playlist.
     */
    private volatile Playlist.PlaylistLoader _playlistFile;
    private volatile Playlist.PlaylistExpander _playlistBuilder;
    /**
     * Set only by a cancel intent and never cleared here, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean _cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus _status;

    private static final String ACTION_LOAD = "com.belrobex.TFLOW.Audio534055.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrobex.TFLOW.Audio534055.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.belrobex.TFLOW.Audio534055.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.belrobex.TFLOW.Audio534055.PlaylistManager.action.SAVE";
    private static final String PACKAGE_PREFIX = "com.belrobex.TFLOW.Audio534055.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.belrobex.TFLOW.Audio534055.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.belrobex.TFLOW.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.belrobex.TFLOW.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Created in onCreate, which the service lifecycle runs before any intent reaches
     * onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager _broadcaster;
    /**
     * Static, so it lasts across intents and service instances within the process; it is replaced
     * by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio534055_PlaylistManager () {
        // Used to name the worker thread, important only for debugging.
        super("Audio534055_PlaylistManager");
        // Starts at UNKNOWN so the name() calls on _status have a value before any setStatus.
        this._status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent for this service that loads the playlist from the specified file.
     * The maximum age is set to 0, so the age of the saved file is not checked.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns the loaded playlist or null. On null, the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
     * Replacing _playlistFile lets a cancel intent reach this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this._playlistFile = new Playlist.PlaylistLoader();
        if (_playlistFile != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                _playlistFile.load(this, filename);
                if (!_playlistFile.isCancelled() && !_playlistFile.hasFailed()) {
                    // check age of file
                    long fileAge = now - _playlistFile.timestamp;
                    // Example: with a 24-hour limit (86,400,000 ms) and a file timestamp
                    // 90,000,000 ms before now, fileAge exceeds the limit, so the playlist is
                    // marked STALE and left null. A timestamp in the future gives a negative age
                    // and is also STALE.
                    if (maxAgeMilliSecs > 0
                            && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = _playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here on the worker thread, before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }

            } catch (FileNotFoundException e) {
                // the specified file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status of the playlist manager from the shared preferences.
     * @return Current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Package-prefix for playlist-related actions.
     * @return the prefix
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Set the current playlist in the app.
     * @param playlist Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts SAVED with the filename. If the
     * playlist or filename is missing, or the write throws, it sets ERROR_SAVING and broadcasts an
     * error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writer replaces _playlistFile; onDestroy leaves it alone because the status is
        // SAVING.
        this._playlistFile = new Playlist.PlaylistLoader(playlist);
        if (_playlistFile == null) {
            return;
        }
        try {
            _playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast that the playlist has been saved
            Intent commandResultIntent = new Intent();
            commandResultIntent.setAction(Audio534055_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            commandResultIntent.putExtra(EXTRA_FILENAME, filename);
            _broadcaster.sendBroadcast(commandResultIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when write threw, since the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted status in step.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a static getStatus call right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a write in progress is not marked cancelled.
        // Otherwise, a pending or running load or expand is cancelled when the service is torn
        // down.
        if (_status != PlaylistStatus.SAVING && _playlistFile != null
                && (_playlistFile.isPending() || _playlistFile.isRunning())) {
            _playlistFile.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
        }
        if (_playlistBuilder != null && (_playlistBuilder.isPending() || _playlistBuilder.isRunning())) {
            _playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error along with the current status
        Intent commandResultIntent = new Intent();
        commandResultIntent.setAction(Audio534055_PlaylistManager.BROADCAST_ERROR);
        commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        commandResultIntent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null) {
            commandResultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            commandResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcaster.sendBroadcast(commandResultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING counts as saving too, since an expand ends in a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so this default applies only to intents that
                // lack the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (((long) 24) * 60 * 60 * 1000));    // defaults to 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked before the loader's own state because a cancel intent sets this flag
                    // even if it arrived before the loader was created.
                    if (_cancelled) {
                        // the load was cancelled, so an error is broadcast instead of the result
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if ((_playlistFile != null && _playlistFile.isCancelled())
                            || (_playlistBuilder != null && _playlistBuilder.isCancelled())) {
                        // loading or expanding has been cancelled, so the result is not broadcast
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Receivers get the reason from EXTRA_STATUS, as set by loadPlaylist.
                    if (playlist == null) {
                        // broadcast unable to load playlist
                        Intent commandResultIntent = new Intent();
                        commandResultIntent.setAction(Audio534055_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        commandResultIntent.putExtra(EXTRA_STATUS, _status.name());
                        commandResultIntent.putExtra(EXTRA_FILENAME, filename);
                        _broadcaster.sendBroadcast(commandResultIntent);
                    } else {
                        if (playlist != null) {
                            // broadcast the result
                            Intent commandResultIntent = new Intent();
                            commandResultIntent.setAction(Audio534055_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist that expand and
                            // save read later.
                            currentPlaylist = playlist;
                            commandResultIntent.putExtra(EXTRA_FILENAME, filename);
                            commandResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            _broadcaster.sendBroadcast(commandResultIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expands the shared playlist from a prior load rather than one passed in the
                // intent.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with SAVE_AFTER_EXPANDING true still gives save =
                    // true, since only the empty string is excluded. savePlaylist then sets
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this._playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (_playlistBuilder != null) {
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                String[] files = resources.getStringArray(filesResourceId);
                                // Time zone, formats and the adjacent-on-next-page setting carry
                                // over from the source playlist to the expanded one.
                                _playlistBuilder.timeZone = playlistToExpand.timeZone;
                                _playlistBuilder.timeFormat = playlistToExpand.timeFormat;
                                _playlistBuilder.dateFormat = playlistToExpand.dateFormat;
                                _playlistBuilder.adjacentOnNextPage = playlistToExpand.adjacentOnNextPage;
                                // expand takes files first, which is a different order from the
                                // one the arrays are read in above.
                                playlist = _playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expand discards any built playlist, even a non-null one.
                    if (_playlistBuilder != null && _playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, while currentPlaylist and the
                        // broadcast carry the newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (playlist != null) {
                            // broadcast the result
                            Intent commandResultIntent = new Intent();
                            commandResultIntent.setAction(Audio534055_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            commandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            commandResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            _broadcaster.sendBroadcast(commandResultIntent);
                        }

                        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, so this only marks SAVING early; with no
                // current playlist it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                _cancelled = true;

                // cancel the playlist loader
                if (_playlistFile != null) {
                    _playlistFile.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                }

                // cancel the playlist expander
                if (_playlistBuilder != null) {
                    _playlistBuilder.cancel();
                }

                // Stops the service, which then runs onDestroy.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

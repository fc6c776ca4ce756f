package com.belrobex.TFLOW;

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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Results go
 * out through LocalBroadcastManager, so only receivers in this process see them, and each status
 * is also written to SharedPreferences.
 */
public class Audio534056_PlaylistManager extends IntentService {

    /**
     *  Actions available to send to PlaylistManager
     */
    private static final String ACTION_LOAD = "com.belrobex.TFLOW.Audio534056.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belrobex.TFLOW.Audio534056.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belrobex.TFLOW.Audio534056.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belrobex.TFLOW.Audio534056.PlaylistManager.action.CANCEL";

    /**
     * Extras passed in messages to PlaylistManager
     */
    private static final String EXTRA_FILENAME = "com.belrobex.TFLOW.PlaylistManager.extra.FILENAME";

    /**
     * Default maximum age (24 hours, in ms) of a playlist file that is still
     * loaded
     */
    private static final long DEFAULT_PLAYLIST_EXPIRATION = DateUtils.DAY_IN_MILLIS;

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist broadcast events
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.ERROR";

    /**
     * Extras passed in broadcast messages from PlaylistManager
     */
    private static final String EXTRA_PLAYLIST_ID = "com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.belrobex.TFLOW.PlaylistManager.extra.STATUS";

    /**
     * The extra identifying the resource ID of the String array of files for expanding
     */
    private static final String EXTRA_FILES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The extra indicating if the playlist should be automatically saved once
     * the expanding is done
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status of the current operation, saved in SharedPreferences so other
    // components can discover this service's state
    private static final String PREFS_NAME = "com.belrobex.TFLOW.Audio534056.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The playlist being loaded, saved, or expanded
    private static Playlist loadedPlaylist;

    // The loader and the expander doing the actual work; either can be
    // cancelled.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Local broadcast manager used to post success or error messages
     */
    private LocalBroadcastManager broadcastManager;

    public Audio534056_PlaylistManager() {
        super("Audio534056_PlaylistManager");
    }

    /**
     * Creates an intent that, when started, will load a playlist
     *
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio534056_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
        // however old it is. An intent without this extra falls back to the 24 hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist
     *
     * @param playlistFile the filename that holds the playlist
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String playlistFile,
                                       final long playlistExpiration) {
        Playlist readPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Don't load playlists that are older than we want to have
                final long startTime = System.currentTimeMillis();
                // startTime is taken before the read, so a file written during the read gets a
                // negative age.
                fileLoader.load(this, playlistFile);
                if (!((fileLoader.isCancelled()) || (fileLoader.hasFailed()))) {
                    // Example: with a 24 hour limit (86,400,000 ms), a file 90,000,000 ms old is
                    // STALE and one 3,600,000 ms old is FRESH. A negative age counts as too old
                    // unless the limit is 0 or less.
                    final long fileAge = startTime - fileLoader.timestamp;
                    if ((playlistExpiration <= 0)
                            || ((fileAge >= 0) && (fileAge <= playlistExpiration))) {
                        readPlaylist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(readPlaylist);
                    } else {
                        // The file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return readPlaylist;
    }

    /**
     * Read the saved status value for this service's operation
     *
     * @param context the context for reading the preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // This returns UNKNOWN when nothing has been saved yet.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws.
                readStatus = PlaylistStatus.valueOf(prefs.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    /**
     * Determines if this thread is doing an expanding or some other operation
     *
     * @return true if this thread is expanding, or false if doing something else
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the persisted status, so it shows the last value setStatus wrote, even after
        // the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if this thread is doing a loading or an expanding
     *
     * @return true if this thread is loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING)
                || (readStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if this thread is doing a saving or an expanding
     *
     * @return true if this thread is saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING)
                || (readStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return the prefix used by this service's names
     */
    public static String getPrefix() {
        return "com.belrobex.TFLOW.Audio534056.PlaylistManager.";
    }

    /**
     * @param loadedPlaylist the loadedPlaylist to set
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        // This replaces the playlist that later EXPAND and SAVE requests will use.
        Audio534056_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * @param outputData          the playlist to save
     * @param saveWriterFilename  the name of the file to save to
     */
    private void savePlaylist(final Playlist outputData, final String saveWriterFilename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // any file.
        if ((outputData == null) || (saveWriterFilename == null)
                || "".equals(saveWriterFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveWriterFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(outputData);
            if (fileLoader != null) {
                try {
                    fileLoader.write(this, saveWriterFilename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the file has been saved
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveWriterFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveWriterFilename, null);
                }
            }
        }
    }

    /**
     * Sets the status of the current operation
     *
     * @param status the status to save
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status. commit() writes
        // synchronously, so readStatus sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message indicating an error
     *
     * @param filename   the file involved, or null
     * @param playlistId the ID of the playlist involved, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, or the broadcast carries the previous status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the last loaded or expanded playlist
     *
     * @return the last loaded or expanded playlist, or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set here, because every broadcast is sent from onHandleIntent, which only
        // runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is not cancelled while status is SAVING, so a write in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null)
                    && ((fileLoader.isPending()) || (fileLoader.isRunning()))) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null)
                && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The operation that will load or expand a playlist
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only one intent is handled at a time, so the fileLoader and expander fields belong
            // to the current request.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Only load playlists that are no older than this long, in milliseconds
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_EXPIRATION);
                if ((playlistFile == null) || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(playlistFile,
                            maxAge);

                    // Don't bother signalling the playlist has been loaded if
                    // loading has been cancelled
                    if ((cancelled) || ((fileLoader != null) && (fileLoader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (loadedPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as NOT_FOUND or
                        // STALE.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep a reference to the last playlist loaded so
                            // other threads can pick it up if they need it
                            Audio534056_PlaylistManager.loadedPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);

                            // Broadcast the playlist's ID with the event
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // The playlist to be expanded, if one is available
                final Playlist loadPlaylist = loadedPlaylist;
                String loadDestPlaylistId = null;
                if (loadPlaylist != null) {

                    loadDestPlaylistId = loadPlaylist.id;

                    // All four resource ids must be supplied. A missing one reads as 0, and
                    // getStringArray rejects 0 with Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveWriterFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename other than "". A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveWriterFilename))
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Don't bother expanding if the service has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadPlaylist.id);
                        return;
                    } else if (loadPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    loadPlaylist.id, loadPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResourceId);
                                final String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);
                                // Carry the loaded playlist's settings over to
                                // the expanded playlist
                                expander.currentIndex = loadPlaylist.getCurrentIndex();
                                expander.shuffleMode = loadPlaylist.shuffleMode;
                                expander.position = loadPlaylist.position;
                                expander.repeatMode = loadPlaylist.repeatMode;

                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is reported as CANCELLED_EXPANDING even if a
                    // playlist was produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadDestPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know the playlist has been
                        // expanded
                        AudioService.onPlaylistExpanded(loadPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers and later SAVE requests see it.
                            Audio534056_PlaylistManager.loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveWriterFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadDestPlaylistId);
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the current static playlist. When none has been loaded it is null and
                // ends as ERROR_SAVING.
                final Playlist playlistToSave = loadedPlaylist;
                final String saveWriterFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, saveWriterFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the current request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Just stop the service
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }
}

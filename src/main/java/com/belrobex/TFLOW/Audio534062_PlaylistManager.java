/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. Each step writes its status name to SharedPreferences through setStatus, so other
 * components can poll it with getStatus and the isXxx helpers. Results go out as local broadcasts.
 * The playlist is kept in a static field that a LOAD or EXPAND fills and that EXPAND and SAVE
 * read, so those two only do useful work after a playlist has been loaded or set. A CANCEL intent
 * is handled on the main thread in onStartCommand; it sets flags that the worker checks after each
 * long step.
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

public class Audio534062_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance within the process; a successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also persists it for getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current LOAD or the writer of the current SAVE; each job replaces it, and
     * CANCEL marks it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared here, so for the rest of this instance a LOAD reports
     * CANCELLED_LOADING and an EXPAND stops early.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio534062_PlaylistManager() {
        super("Audio534062_PlaylistManager");
    }

    /**
     * Puts a max age of 0, and loadPlaylist only checks age when it is above 0, so a file of any
     * age is accepted; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534062.PlaylistManager.action.LOAD", null, context,
                Audio534062_PlaylistManager.class);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences name and mode 0 (MODE_PRIVATE) as setStatus, so this reads what that
        // method commits.
        SharedPreferences prefs = context.getSharedPreferences("com.belrobex.TFLOW.Audio534062.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Matches the leading part of the action and broadcast names, but not the extra keys, which
     * lack the Audio534062 segment.
     */
    public static String getPrefix() {
        return "com.belrobex.TFLOW.Audio534062.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. Cancel and
     * failure leave the status at whatever the caller set; the other cases set STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist dataFile = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Read before load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return dataFile;
                // Example: with max age 86400000 and a timestamp 90000000 ms before now, the age
                // exceeds the limit, so the status is STALE; a future timestamp gives a negative
                // age and is stale too.
                long playlistAge = now - playlistFile.timestamp;
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    dataFile = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent stores the playlist in the static
                    // field and broadcasts.
                    AudioService.onPlaylistLoaded(dataFile);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return dataFile;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null name fails before any writer is made, with ERROR_SAVING and an ERROR
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile with a writer matters for onDestroy, which leaves it alone
            // while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect without waiting in the queue. The intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null && "com.belrobex.TFLOW.Audio534062.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is only writing (status SAVING) is not cancelled, so a save can run to the
        // end.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms (24 × 60 × 60 × 1000, one day), used only when the
                // extra is missing.
                long maxAgeMillis = intent.getLongExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading, so a cancel that arrives once the file is read still
                    // turns a loaded playlist into CANCELLED_LOADING. A cancelled expander left
                    // over from an earlier EXPAND has the same effect.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = loaded;
                            intent2.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local hides the static field; the write at the end uses the class-qualified
                // name to reach the static.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Playlist newPlaylist = null;
                    String playlistId = loadedPlaylist.id;

                    // A missing id extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int fileNamesResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int authorResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int ttlsResId = intent.getIntExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that came before this point skips the expansion completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist == null)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so CANCEL and onDestroy can reach it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(authorResId);
                                String[] tTypes = resources.getStringArray(ttlsResId);

                                // The id and name go through the constructor. The other metadata
                                // is copied here.
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;

                                newPlaylist = expander.expand(fileNames, titles, descriptions, tTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expander never leads
                    // to an EXPANDED broadcast, even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and a
                            // later SAVE see the expanded one.
                            Audio534062_PlaylistManager.loadedPlaylist = newPlaylist;
                            intent2.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before the save succeeds or fails.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME"));
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist checks its arguments; savePlaylist then sets SAVING
                // again or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME"));
            } else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.action.CANCEL".equals(action)) {
                // This action is handled by onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next step or
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.belrobex.TFLOW.Audio534062.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the status field, so each caller sets the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}

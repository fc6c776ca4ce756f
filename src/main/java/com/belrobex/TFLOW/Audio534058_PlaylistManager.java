/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the last loaded or expanded playlist in a process-wide static, and reports each outcome
 * through local broadcasts. Every state change goes through setStatus, which mirrors it into
 * private shared preferences so the static readStatus helpers can see progress from outside the
 * service. Expanding works on whatever playlist a prior load or setCurrentPlaylist left in place,
 * and can chain into a save. A CANCEL intent is handled as soon as it arrives, flagging the
 * instance and stopping any loader or expander, so a running load or expand can end in a cancelled
 * status.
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

public class Audio534058_PlaylistManager extends IntentService {

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no staleness limit,
     * so a saved copy is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio534058_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the status last written by setStatus, returning UNKNOWN when nothing has been stored
     * yet; the stored value is the enum constant's name, turned back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (p == null) return ret;
        if (p.contains("STATUS")) {
            String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(s);
        }
        return ret;
    }
    /**
     * EXPANDING counts in both this pair and the next, so during an expansion both this and
     * isSavingOrExpanding are true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    private static final String PREFERENCES_FILENAME = "com.belrobex.TFLOW.Audio534058.PlaylistManager";

    /**
     * Callers can use the prefix to match any action or broadcast of this service; extras use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    };
    private static final String ACTION_PREFIX = "com.belrobex.TFLOW.Audio534058.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.belrobex.TFLOW.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Shared by every instance in the process; set by a successful load or expand and by
     * setCurrentPlaylist, and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist = null;

    public Audio534058_PlaylistManager() {
        super("Audio534058_PlaylistManager");
    }

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never cleared, so it affects every later request this instance handles.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the request in progress, used for both loading and saving; kept in a
     * field so onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    // convenience methods for working with the playlist

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return p;
        try {
            // Time is taken before loading so the age is measured from when the request started.
            long currentTime = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            // On cancel or failure this returns null without setting a status, leaving the LOADING
            // status set by the caller.
            if (playlistStore.isCancelled() || playlistStore.hasFailed())
                return p;
            long age = currentTime - playlistStore.timestamp;
            // A maxAge of 0 or less skips the check. Example: maxAge 86400000 and a file stamped
            // 25 hours earlier gives age 90000000, which exceeds it, so the result is STALE and
            // null; a negative age, from a timestamp ahead of the clock, is also STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores the playlist in currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(p);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist p, String fileName) {
        // Any missing input ends in ERROR_SAVING with an error broadcast and nothing written.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set here as well so that onDestroy, which leaves the loader alone while
        // saving, spares this write even when it is reached from an expand.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(p);

        if (playlistStore == null) return;
        try {
            playlistStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            // The SAVED broadcast carries only the file name.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists its name for
     * readStatus; commit writes synchronously, so the stored value is current before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences p = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (p == null)
            return;
        SharedPreferences.Editor editor;
        if ((editor = p.edit()) == null)
            return;
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }

    /**
     * Error broadcasts report the current status, so callers set the failing status before calling
     * this; file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(i);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop all pending operations but never interrupt a save operation

        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // The loader is cancelled by assigning its state directly rather than through a method
            // call.
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no branch
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty name fails before any loader is created.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist p = loadPlaylist(fileName, maxAge);
            // Checked after loading so a cancel that arrived during the load wins over any result,
            // even a loaded playlist.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // playlist was loaded; store it

            if (p != null) {
                // Only a loaded playlist replaces currentPlaylist; a failed load leaves the
                // previous one in place.
                currentPlaylist = p;
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra(EXTRA_FILENAME, fileName);
                bIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(bIntent);
            } else {
                Intent bIntent = new Intent();
                bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                bIntent.putExtra(EXTRA_STATUS, status.name());
                bIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(bIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a later setCurrentPlaylist cannot change the playlist this
            // request works on.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistID = current.id;
            // Each ID must name a string-array resource; each defaults to 0 when its extra is
            // absent.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null name still reads the save flag, and savePlaylist then ends in ERROR_SAVING;
            // only an empty name skips saving outright.
            if (!"".equals(fileName))
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist p;
            // A cancel received before expansion starts ends the request with no expander created.
            if (cancelled) {
                p = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            }
            else if (current != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        // The current playlist's default URLs and groups are handed to the
                        // expander before the new arrays are expanded.
                        playlistExpander.defaultLyricsURL = current.playlistDefaultLyricsURL;
                        playlistExpander.defaultPhotoURL = current.playlistDefaultPhotoURL;
                        playlistExpander.defaultWebsiteURL = current.playlistDefaultWebsiteURL;
                        playlistExpander.defaultGroups = current.playlistDefaultGroups;
                        p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        p = null;
                    }
                } else {
                    p = null;
                }
            } else {
                p = null;
            }

            // Cancellation is checked before success, so a cancelled expansion is reported as
            // cancelled even if it produced a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
            }
            else if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // is swapped to the expanded one just below.
                AudioService.onPlaylistExpanded(current);

                if (p != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
                // The save runs on this same worker thread, so it finishes before the next queued
                // request starts.
                if (saveAfterExpanding) savePlaylist(p, fileName);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; a null one ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        }
    }

}

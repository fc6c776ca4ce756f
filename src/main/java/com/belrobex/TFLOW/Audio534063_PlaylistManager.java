/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, handling queued
 * intents one at a time. It reports each outcome to in-process receivers through local broadcasts.
 * A load reads a file through a PlaylistLoader, rejects it when it is older than a maximum age,
 * and on success stores it in a static current playlist shared across the process. An expand
 * builds a larger playlist from that current playlist plus four string-array resources named by
 * the intent, makes it current, and can then save it. Each step records its status both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static read helpers, while cancel intents are intercepted in onStartCommand before they are
 * queued.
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

public class Audio534063_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names only; the extra keys below use a different,
     * shorter prefix.
     */
    static public String getActionPrefix(){
        return "com.belrobex.TFLOW.Audio534063.PlaylistManager.";
    }

    /**
     * Written on the worker thread but read by onDestroy on the main thread, hence volatile;
     * broadcastError sends its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save, so cancelling through this
     * field affects whichever job created it last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and only ever set to true, so after a cancel every later load or
     * expand handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance and can be read or replaced by other components
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;

    static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

    static final String PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    static final String ERROR = getActionPrefix()+"broadcast.ERROR";
    static final String PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Used when a LOAD intent has no max-age extra: 3,600,000 ms per hour times 24 gives
     * 86,400,000 ms.
     */
    private static final long default_stale_max_age_millisecs = 3600000L * 24L; // 1 day

    static final String EXTRA_FILENAME = "com.belrobex.TFLOW.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.belrobex.TFLOW.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.belrobex.TFLOW.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio534063_PlaylistManager() {
        super("Audio534063_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
     * ages.
     */
    static Intent createLoadIntent(final Context fromContext, final String fileName){
        final Intent intent = new Intent(ACTION_LOAD, null, fromContext, Audio534063_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error.
     * Cancellation and failure leave the status at LOADING, while the other cases set STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs){
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        if (this.loader != null) {
            try {
                // The time is taken before loading so that the load's own duration does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return playlist;

                long ageMillisecs = (now - this.loader.timestamp);
                // Example: a file stamped two days ago with the one-day default gives 172,800,000
                // > 86,400,000, so it is STALE. A timestamp in the future gives a negative age and
                // is treated as stale too.
                if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.loader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it current
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the name that updateStatus persisted, giving UNKNOWN when the key is absent. A stored
     * string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.belrobex.TFLOW.Audio534063.PlaylistManager", MODE_PRIVATE);
        if (preferences != null){
            if (preferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading, and also as saving below, because an expand can end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer, so its state is left untouched here.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A pending or running expansion is cancelled so the worker sees isCancelled and stops
        // with CANCELLED_EXPANDING.
        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies; createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, default_stale_max_age_millisecs);
                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (fileName == null || "".equals(fileName)){
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Cancellation is checked before the result, so even a successfully loaded
                // playlist is dropped once a cancel has arrived.
                if (this.cancelRequested || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }  else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why loading stopped, for example STALE or
                    // NOT_FOUND, or LOADING when the loader was cancelled or failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist originalPlaylist = null;
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                int filesResId = 0;
                int trackTitlesResId = 0;
                int trackDescriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
                // one it ends with ERROR_EXPANDING.
                originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                originalPlaylistId = originalPlaylist.id;
                // Each resource id falls back to 0 when its extra is missing.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A save follows only when the flag is set and the name is not empty. A null name
                // still passes this test but is then rejected by savePlaylist, which reports
                // ERROR_SAVING.
                saveAfterExpanding = (!"".equals(fileName) && saveAfterExpanding);

                if (this.cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        final String [] expandedTrackFileNames;
                        final String [] expandedTrackTitles;
                        final String [] expandedTrackDescriptions;
                        final String [] expandedTrackTypes;
                        // The expander gets the original id and name, and the lines below copy
                        // title, author, description and image URL so the expanded playlist keeps
                        // its metadata.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (this.expander != null) {
                            expandedTrackFileNames = res.getStringArray(filesResId);
                            expandedTrackTitles = res.getStringArray(trackTitlesResId);
                            expandedTrackDescriptions = res.getStringArray(trackDescriptionsResId);
                            expandedTrackTypes = res.getStringArray(trackTypesResId);
                            this.expander.title = originalPlaylist.title;
                            this.expander.author = originalPlaylist.author;
                            this.expander.description = originalPlaylist.description;
                            this.expander.imageUrl = originalPlaylist.imageUrl;
                            expandedPlaylist = this.expander.expand(expandedTrackFileNames, expandedTrackTitles, expandedTrackDescriptions, expandedTrackTypes).build();
                        }
                    }
                }

                // Covers a cancel that reached the expander through onStartCommand or onDestroy
                // while expand was running.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before the current playlist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                // Runs after PLAYLIST_EXPANDED is sent, so receivers then get PLAYLIST_SAVED or
                // ERROR as a second broadcast, and the status moves on from EXPANDED.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, fileName);

            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; a null current playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    /**
     * Wraps the playlist in a new loader, which also replaces the loader field, and writes it out.
     * Success sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)){
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.write(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first so a following broadcastError reports this status. commit writes
     * synchronously, so a readStatus call right afterwards sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.belrobex.TFLOW.Audio534063.PlaylistManager", MODE_PRIVATE);
        if (preferences != null){
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelRequested = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Error broadcasts always carry the current status name, while the file name and playlist id
     * are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

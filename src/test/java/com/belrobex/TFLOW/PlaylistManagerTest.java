/*
 * Runs the playlist manager for the Audio534052 screen on the test thread, using the intents its
 * screen sends, against a local media server on port 8089 that is started before each test and
 * stopped after it. A receiver records each manager broadcast as its action suffix, plus :STATUS
 * when the broadcast carries a status extra. Tests pass playlists in and out through the manager's
 * static current playlist and read each intent's outcome from getStatus. This lets expand, save
 * and load be chained and their results compared.
 */
package com.belrobex.TFLOW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belrobex.TFLOW.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio534052's manager driven with the intents its screen sends, against the media server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named under this prefix, while extras use the shorter EXTRA
     * prefix below.
     */
    private static final String PREFIX = "com.belrobex.TFLOW.Audio534052.PlaylistManager.";
    private static final String EXTRA = "com.belrobex.TFLOW.PlaylistManager.extra.";
    /**
     * The app-private file that expand, save and load all name, so a test's save is what its later
     * load reads.
     */
    private static final String FILE = "Audio534052_playlist.json";
    private static final String URL = "http://localhost:8089/";

    /**
     * Broadcasts in order, for example PLAYLIST_NOT_LOADED:STALE.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // Started fresh for each test; tearDown stops it unless the test already stopped it and
        // nulled the field.
        server = MediaServer.start(8089);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null when the broadcast has no status, in which case only the action suffix is
                // recorded.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A test that stops the server itself nulls the field so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** The skeleton the screen hands over before EXPAND (Audio534052.expandPlaylist). */
    private Playlist skeleton() {
        // Among the fields set here, activityClassName is read back from the expanded playlist in
        // the first test.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Audio534052/playlist_974969_849092_534052";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.belrobex.TFLOW.Audio534052";
        return builder.build();
    }

    private Intent expandIntent() {
        // Explicit intent to the manager class; the resource arrays give the files, titles,
        // descriptions and track types to expand.
        Intent expandIntent = new Intent(PREFIX + "action.EXPAND", null, app, Audio534052_PlaylistManager.class);
        expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio534052_track_files);
        expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio534052_track_titles);
        expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio534052_track_descriptions);
        expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio534052_track_types);
        expandIntent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag, the expand ends in SAVED status and broadcasts PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expandIntent;
    }

    private Intent loadIntent() {
        Intent loadIntent = new Intent(PREFIX + "action.LOAD", null, app, Audio534052_PlaylistManager.class);
        loadIntent.putExtra(EXTRA + "FILENAME", FILE);
        // One day in milliseconds: a saved list older than this loads as STALE rather than FRESH.
        loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return loadIntent;
    }

    private Intent saveIntent() {
        Intent saveIntent = new Intent(PREFIX + "action.SAVE", null, app, Audio534052_PlaylistManager.class);
        saveIntent.putExtra(EXTRA + "FILENAME", FILE);
        return saveIntent;
    }

    /** Handles the intent on this thread, as the manager's worker would, and delivers its broadcasts. */
    private PlaylistStatus handle(Intent intent) {
        // create() yields a created instance; calling onHandleIntent directly runs the work
        // synchronously instead of on the service's worker. Idling the main looper then delivers
        // the local broadcasts before the status is read.
        Robolectric.buildIntentService(Audio534052_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The status comes from a static accessor, so it reflects the last intent handled.
        return Audio534052_PlaylistManager.getStatus(app);
    }

    /**
     * Collects each item's URI in playlist order for whole-list comparison.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void feedBecomesItsEpisodesAndTheSavedListLoadsBackFresh() {
        Audio534052_PlaylistManager.setCurrentPlaylist(skeleton());
        // The feed entry in the resources is replaced by its episodes: the three plain entries
        // keep their places and three episode URIs follow, six in all.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()));
        Playlist expanded = Audio534052_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("sunrise.mp3", URL + "audio/coffee_time.mp3", URL + "stream", URL + "audio/episode1.mp3",
                URL + "audio/episode2.mp3", URL + "audio/episode3.mp3"), uris(expanded));
        // Index 5 is the last episode; its type, title, album, artist and year come from the feed
        // served on the local port.
        AudioItem episode = expanded.getItem(5);
        assertEquals(Arrays.asList(TrackType.FILE, "Episode 3", "Stand-in Podcast", "Stub Host", "2024"),
                Arrays.asList(episode.type, episode.title, episode.album, episode.artist, episode.year));
        assertEquals("com.belrobex.TFLOW.Audio534052", expanded.activityClassName);

        // Loaded within the day, so FRESH; the load yields a new object equal in content to the
        // saved one, folder included.
        assertEquals(PlaylistStatus.FRESH, handle(loadIntent()));
        Playlist loaded = Audio534052_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.contentEquals(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void oldListIsStaleAndMissingFileNotFound() {
        Playlist old = skeleton();
        // Two days old, twice the one-day limit the load intent sets, so the saved file loads as
        // STALE.
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Audio534052_PlaylistManager.setCurrentPlaylist(old);
        assertEquals(PlaylistStatus.SAVED, handle(saveIntent()));
        assertEquals(PlaylistStatus.STALE, handle(loadIntent()));

        // With the file gone, the same load reports NOT_FOUND; both failures broadcast
        // PLAYLIST_NOT_LOADED with the status appended.
        app.deleteFile(FILE);
        assertEquals(PlaylistStatus.NOT_FOUND, handle(loadIntent()));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts);
    }

    @Test
    public void unreachableFeedLeavesTheOtherEntries() {
        // With the server stopped before expanding, the feed cannot be fetched, yet the expand
        // still saves and keeps the three entries that needed no fetch.
        server.stop();
        // Nulled so tearDown does not stop it again.
        server = null;
        Audio534052_PlaylistManager.setCurrentPlaylist(skeleton());
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent()));
        assertEquals(Arrays.asList("sunrise.mp3", URL + "audio/coffee_time.mp3", URL + "stream"),
                uris(Audio534052_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelledExpandReportsOnlyTheCancel() {
        Audio534052_PlaylistManager.setCurrentPlaylist(skeleton());
        Intent expandIntent = expandIntent();
        // One manager instance receives both intents, so the cancel given to onStartCommand is
        // seen by the expand that follows.
        Audio534052_PlaylistManager manager = Robolectric.buildIntentService(Audio534052_PlaylistManager.class, expandIntent).create().get();
        // CANCEL reaches the manager before onHandleIntent runs the expand, so the only broadcast
        // is ERROR:CANCELLED_EXPANDING, with no expanded or saved broadcast.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio534052_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expandIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts);
    }
}

/*
 * Exercises the audio playback service in Robolectric by sending it action intents, then checking
 * the local broadcasts it emits and the state it leaves in the shared playlist. setUp registers
 * one receiver that flattens each broadcast into a string such as STATE_CHANGED:Playing and
 * appends it to events. It then starts the service and hands it a three-track playlist. Each send
 * call runs onStartCommand and then drains the main looper, so broadcasts posted by the service
 * are recorded before the next assertion. Tests clear events between phases so each assertion sees
 * only what the steps just taken produced.
 */
package com.belrobex.TFLOW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService through its action intents; ShadowMediaPlayer gives every track 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every data source gets the media info set in setUp, so this address serves only to build
     * source keys, as the failing-track test does when it installs an exception for one of them.
     */
    private static final String URL = "http://localhost:8089/";
    /**
     * Prefix for every extra key; both the receiver and send build their keys from it.
     */
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";

    /**
     * Broadcasts in arrival order, each flattened to its action suffix plus any known extras;
     * tests compare it to an expected list and clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a duration of 1000 ms, so getDuration returns 1000 and
        // finishTrack's 1100 ms idle runs past the end of any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are heard; any other broadcast from the service never reaches
        // events.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.belrobex.TFLOW.broadcast." + name);
        }
        // Added so broadcasts sent with the DEFAULT category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, leaving for example STATE_CHANGED.
                String name = intent.getAction().substring("com.belrobex.TFLOW.broadcast.".length());
                // String extras are appended in this fixed order, so a broadcast carrying
                // STATE=Playing becomes STATE_CHANGED:Playing.
                String[] extras = {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                for (String extra : extras) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        name += ":" + intent.getStringExtra(EXTRA + extra);
                    }
                }
                // SEEK_POSITION is an int extra and is appended last; a seek to 500 gives
                // POSITION_CHANGED:500.
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    name += ":" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                }
                events.add(name);
            }
        }, filter);
        // setupService runs the service's create step before any playlist is assigned.
        service = Robolectric.setupService(AudioService.class);
        playlist = build("test");
        service.setPlaylist(playlist);
    }

    /**
     * Three tracks with titles A, B and C and empty descriptions; index 1 is B, which is why
     * playing index 1 broadcasts NOW_PLAYING_TEXT_CHANGED:B.
     */
    private static Playlist build(String id) {
        return new Playlist.PlaylistExpander(id, "AudioTest/playlist_" + id)
                .expand(new String[]{URL + "a.mp3", URL + "b.mp3", URL + "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"file", "file", "file"})
                .build();
    }

    /**
     * A negative index means no TRACK_INDEX extra, for actions such as PAUSE and STOP that take
     * none.
     */
    private void send(String action, int index) {
        Intent intent = new Intent("com.belrobex.TFLOW.audio.action." + action);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        // Calls onStartCommand directly, then idles the main looper so everything the command
        // posted, broadcasts included, has run before returning.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp, so the current track's
        // completion fires inside this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPauseResumeSeekStop() {
        // Expected order: track change, preparing, the now-playing text of track B, then playing.
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:B",
                "STATE_CHANGED:Playing"), events);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);

        events.clear();
        send("PAUSE", -1);
        // PLAY of the same index after PAUSE resumes: only STATE_CHANGED:Playing follows, with no
        // TRACK_CHANGED or Preparing.
        send("PLAY", 1);
        // seekTo is a direct call, so the looper is idled by hand to deliver POSITION_CHANGED.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "POSITION_CHANGED:500"), events);

        events.clear();
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        // After STOP the position reads -1 and the now-playing text falls back to the no_track
        // string, while the playlist stays assigned.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatMode() {
        // With repeat off, NEXT from the last index 2 is expected to land on 0, and PREVIOUS at 0
        // stays at 0.
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, PREVIOUS from 0 wraps to the last index 2, and the end of track 2 moves
        // on to 0 while still playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK replays index 0 when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat off, the end of the last track leaves no current index (-1) and broadcasts
        // TRACK_CHANGED, then Stopped.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        events.clear();
        finishTrack();
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Stopped"), events);
    }

    @Test
    public void nextAndPreviousFollowShuffleOrder() {
        // The shuffled order is fixed here; from index 0, three presses of NEXT visit each of the
        // three indices once, and with ALL_TRACKS the last press returns to 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 0);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            order.add(playlist.getCurrentIndex());
            // The service and the playlist must report the very same item object at every step.
            assertSame(playlist.getCurrentItem(), service.getCurrentItem());
            send("NEXT", -1);
        }
        assertTrue(order.containsAll(Arrays.asList(0, 1, 2)));
        assertEquals(0, playlist.getCurrentIndex());
        // PREVIOUS from 0 goes back to the last index in the shuffled order, the third one
        // recorded.
        send("PREVIOUS", -1);
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        // Immutable pending intent aimed at the service with action load; the service is expected
        // to fire it.
        PendingIntent load = PendingIntent.getService(app, 7,
                new Intent(app, AudioService.class).setAction("load"), PendingIntent.FLAG_IMMUTABLE);
        // Asks to play index 1 of a playlist id other than the current one, passing the pending
        // intent that loads it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load), 0, 2);
        // The service fires the load intent and stays stopped until the playlist arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = build("other");
        // onPlaylistLoaded is static; after idling the looper, the service has adopted the new
        // playlist and plays the requested index 1 in it.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingTrackStopsAndBroadcastsError() {
        // ShadowMediaPlayer throws this IOException when the c.mp3 source is set, so playing index
        // 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "c.mp3"), new IOException("unreachable"));
        send("PLAY", 2);
        assertTrue(service.isStopped());
        // Only the last broadcast is checked, so earlier state broadcasts from the attempt do not
        // affect the result.
        assertEquals("ERROR:" + app.getString(R.string.error_unable_to_play_track), events.get(events.size() - 1));
    }
}

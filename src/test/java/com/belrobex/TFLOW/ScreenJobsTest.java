/*
 * Runs every user job of each audio screen listed in SCREENS, one parameterized run per screen,
 * driving the screen only through its views, menus and dialogs. Each test gets a new TestHost in
 * setUp and closes it in tearDown. launch opens the screen from its launcher intent and waits
 * through the host until the list has more than STREAM rows, so the ASSET, FILE and STREAM indices
 * exist. After a click or a menu pick, helpers call host.runServices so the started services do
 * their work, and host.await waits until the screen reaches the expected state. Rows, status icons
 * and menu entries are read the way a user sees them: by row text, icon content descriptions and
 * menu titles.
 */
package com.belrobex.TFLOW;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs each audio screen offers, run through the screen from its launcher entry with the media
 * server stand-in up, in the host that TestHost completes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /** The screens under test; a screen joins with one line. */
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(
            Audio534052.class, Audio534054.class, Audio534055.class, Audio534056.class, Audio534058.class,
            Audio534059.class, Audio534060.class, Audio534062.class, Audio534063.class);

    /**
     * Row indices of three playlist entries of different kinds: the asset track, a remote file and
     * a live stream.
     */
    private static final int ASSET = 0, FILE = 1, STREAM = 2;

    /**
     * name = {1} labels each run with the second array element, the screen's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            list.add(new Object[]{screen, screen.getSimpleName()});
        }
        return list;
    }

    private final Class<? extends AppCompatActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by restart, so it must be read after any restart call, not cached.
     */
    private TestHost host;

    /**
     * The name argument only feeds the run label and is not stored.
     */
    public ScreenJobsTest(Class<? extends AppCompatActivity> screen, String name) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void opensWithTitleAndFeedEpisodes_savesOnStop_loadsOnNextStart() {
        ActivityController<? extends AppCompatActivity> c = launch(screen, -1);
        AppCompatActivity a = c.get();
        // The title resource is looked up by name as <screen>_activity_title, so each screen must
        // define one.
        int title = a.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", a.getPackageName());
        assertEquals(a.getString(title), String.valueOf(a.getSupportActionBar().getTitle()));
        List<String> shown = rowTexts(a);
        // At least six rows plus an episode title show that the feed was expanded into its
        // episodes.
        assertTrue(shown.toString(), shown.size() >= 6 && shown.toString().contains("Episode 3"));

        File saved = a.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        // Deleted first, so its presence after stop proves the stop step wrote it.
        assertTrue(saved.delete());
        c.pause().stop();
        host.runServices();
        assertTrue("saved on stop", saved.exists());
        c.destroy();

        // With the server down, the second launch can fill its rows only from the saved file, so
        // equal rows show the list was loaded back.
        host.stopServer();
        AppCompatActivity again = launch(screen, -1).get();
        assertEquals("loaded back without the feed", shown, rowTexts(again));

        // Counts bindings, then stops a new screen before the looper lets its service connect; the
        // count must be back where it was.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        Robolectric.buildActivity(screen).create().start().stop();
        assertEquals("stopped before its service connects, it lets go of the binding",
                bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tapPlaysPausesAndPlaysAgain_withTitleSeekBarAndTimes() {
        Activity a = launch(screen, -1).get();
        tapRow(a, FILE);
        assertPlaying(a, FILE);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The seek bar maximum equals the track length TestHost sets, shown as 0:30.
        assertEquals(TestHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:30", text(a, R.id.time_total));
        // 3.5 s of looper time reads as 0:03; progress must be at least 2900 ms, leaving room for
        // start-up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(a, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2900);

        a.findViewById(R.id.pause).performClick();
        awaitNotPlaying(a, "paused");
        // Three paused seconds leave the time at 0:03.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(a, R.id.time_current));

        a.findViewById(R.id.play).performClick();
        assertPlaying(a, FILE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Resuming from 0:03 and running 2.5 s more gives 0:05; a restart would have given 0:02.
        assertEquals("resumed, not restarted", "0:05", text(a, R.id.time_current));
    }

    @Test
    public void previousAndNext() {
        Activity a = launch(screen, -1).get();
        tapRow(a, ASSET);
        assertPlaying(a, ASSET);
        // NEXT from the asset row goes to the file row, and PREVIOUS comes back.
        a.findViewById(R.id.next).performClick();
        assertPlaying(a, FILE);
        a.findViewById(R.id.prev).performClick();
        assertPlaying(a, ASSET);
    }

    @Test
    public void seekingWithTheSeekBar() {
        Activity a = launch(screen, -1).get();
        tapRow(a, FILE);
        assertPlaying(a, FILE);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The default key step of a seek bar is a twentieth of its maximum, 1500 of 30000 ms, so
        // ten DPAD_RIGHT presses reach 15 s.
        for (int i = 0; i < 10; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        host.runServices();
        assertEquals("0:15", text(a, R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        String time = text(a, R.id.time_current);
        // Either 0:16 or 0:17 is accepted, because the seek and the looper clock are not aligned
        // to whole seconds.
        assertTrue("the player goes on from there: " + time, time.equals("0:16") || time.equals("0:17"));
    }

    @Test
    public void shuffleAndRepeat_fromMenuAndIndicators_keptAcrossScreens() {
        ActivityController<? extends AppCompatActivity> c = launch(screen, -1);
        Activity a = c.get();
        // A new menu is built for each check, so the checked state reflects the modes at that
        // moment.
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_off).isChecked());
        pickOption(a, R.id.shuffle_mode_on);
        pickOption(a, R.id.repeat_mode_single);
        assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_single).isChecked());

        // Tapping an indicator toasts the mode it switches to: shuffle on goes off, and repeat
        // single goes to all songs.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();

        // The next screen in SCREENS, wrapping from the last to the first; it must see the modes
        // left by this one, shuffle off and repeat all.
        Activity other = launch(SCREENS.get((SCREENS.indexOf(screen) + 1) % SCREENS.size()), -1).get();
        assertTrue(optionsMenu(other).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu(other).findItem(R.id.repeat_mode_all).isChecked());
        // Repeat all goes to off on the next tap.
        other.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(other.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenu() {
        Activity a = launch(screen, -1).get();
        tapRow(a, FILE);
        assertPlaying(a, FILE);
        pickOption(a, R.id.stop);
        awaitNotPlaying(a, "stopped");
        // Stop returns the current time to 0:00, unlike pause.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void goToTheCurrentTrack() {
        Activity a = launch(screen, -1).get();
        pickOption(a, R.id.goto_current_track);
        // With nothing played yet, going to the current track toasts no_current_track.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshTheExpandableListFromTheMenu() {
        Activity a = launch(screen, -1).get();
        List<String> before = rowTexts(a);
        File saved = a.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        Menu menu = optionsMenu(a);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // From the pick until the refresh finishes, the refresh item's action view holds a
        // spinner; afterwards the deleted file exists again and the rows are unchanged.
        assertTrue(a.onOptionsItemSelected(refresh));
        assertNotNull("spinner while refreshing", refresh.getActionView());
        host.runServices();
        host.await("refreshed", () -> refresh.getActionView() == null);
        assertTrue("expanded and saved again", saved.exists());
        assertEquals(before, rowTexts(a));
    }

    @Test
    public void trackInfo_assetAndRemoteFile() {
        Activity a = launch(screen, -1).get();
        Dialog info = trackInfo(a, ASSET);
        assertTrue(rowText(a, ASSET).contains(text(info, R.id.title_text)));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; the device prepares it on every show.
        a.removeDialog(2);
        info = trackInfo(a, FILE);
        assertFalse(text(info, R.id.title_text).isEmpty());
        TextView artist = info.findViewById(R.id.artist_text);
        // The artist field is checked only when the dialog shows it, and then it must hold the tag
        // read from the file itself.
        if (artist != null && artist.getVisibility() == View.VISIBLE) {
            assertEquals("the file's own tag", "Stub Artist", artist.getText().toString());
        }
    }

    @Test
    public void trackInfo_liveStreamStatusFrom7Html() {
        Activity a = launch(screen, -1).get();
        // Opened twice, so the second showing must fill the status again.
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(a, STREAM);
            String status = text(info, R.id.shoutcast_text);
            // The status must contain each line formatted with the values the served page gives: 7
            // of 11 current listeners, peak 15, max 100 and bitrate 128.
            assertTrue(status, status.contains(a.getString(R.string.metadata_status_online))
                    && status.contains(a.getString(R.string.metadata_current_listeners, 7, 11))
                    && status.contains(a.getString(R.string.metadata_peak_listeners, 15))
                    && status.contains(a.getString(R.string.metadata_max_listeners, 100))
                    && status.contains(a.getString(R.string.metadata_bitrate, 128)));
            info.dismiss();
        }
    }

    @Test
    public void trackInfo_errorPath() {
        Activity a = launch(screen, -1).get();
        // With the server down, the dialog still opens with the row's title but shows no stream
        // status.
        host.stopServer();
        Dialog info = trackInfo(a, STREAM);
        assertTrue(rowText(a, STREAM).contains(text(info, R.id.title_text)));
        View status = info.findViewById(R.id.shoutcast_text);
        assertTrue("no status without its page", status == null || status.getVisibility() != View.VISIBLE);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm_throughThePermissionFlow() {
        Activity a = launch(screen, -1).get();
        // Write-settings access starts denied, so the first pick goes through the grant flow and
        // the later picks need none.
        writeSettings(false);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Ringtone and alarm come from the asset row, the notification sound from the file
            // row.
            assertTrue(pickRowMenu(a, i == 1 ? FILE : ASSET, entries[i]));
            if (i == 0) {
                // System settings write access: the screen asks, the user agrees and grants it.
                confirm();
                // The screen opened the system write-settings page with startActivityForResult.
                Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
                writeSettings(true);
                // The grant is set before the result is delivered, so the screen finds access
                // allowed when it handles the result.
                shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
                // Storage: the runtime permission request, granted.
                String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
                assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
                shadowOf(app).grantPermissions(asked);
                // The storage grant is given to the app first and then reported to the screen with
                // the same request code.
                a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                        new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            }
            final int type = types[i];
            // Each pick must end with a default sound of its type set.
            host.await("default sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    @Test
    public void shareATrackFromItsRowMenu_andNowPlayingFromTheActionBar() {
        Activity a = launch(screen, -1).get();
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_share));
        String shared = sharedText(a);
        String title = text(rows(a).get(FILE).findViewById(R.id.audio_row_title));
        // The shared text must name the row's track and its server address.
        assertTrue(shared, shared.contains(title) && shared.contains("http://localhost:8089/"));

        tapRow(a, ASSET);
        assertPlaying(a, ASSET);
        // The action bar share describes the track now playing, as shown in the player bar title.
        pickOption(a, R.id.share);
        shared = sharedText(a);
        assertTrue(shared, shared.contains(text(a, R.id.track_title)));
    }

    @Test
    public void autoPlaysTheTrackNamedByTheLaunchingIntent() {
        // launch puts FILE into the AutoPlayTrack extra, so the screen starts that row on its own.
        Activity a = launch(screen, FILE).get();
        assertPlaying(a, FILE);
    }

    @Test
    public void downloadATrackFromItsRowMenu() {
        download(launch(screen, -1).get(), FILE);
    }

    @Test
    public void downloadAndPlay_playsTheFile() {
        Activity a = launch(screen, -1).get();
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_download_and_play));
        assertPlaying(a, FILE);
        // The player's last source must be the cached file, not the remote URL.
        assertPlayedFrom(cachedFile(a, FILE));
    }

    @Test
    public void cancelADownload() {
        Activity a = launch(screen, -1).get();
        // selectRowMenu runs no services, so the download is still queued when cancel is picked;
        // afterwards the row has no status, no file is left, and download is offered again.
        assertTrue(selectRowMenu(a, FILE, R.string.audio_context_menu_download));
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_cancel_download));
        assertStatus(a, FILE, 0);
        assertFalse(cachedFile(a, FILE).exists());
        assertOffered(a, FILE, R.string.audio_context_menu_download);
    }

    @Test
    public void deleteADownload() {
        Activity a = launch(screen, -1).get();
        File file = download(a, FILE);
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_delete_download));
        // Waits until both the file is gone and the row shows no status.
        host.await("deleted", () -> !file.exists() && status(a, FILE) == null);
        assertOffered(a, FILE, R.string.audio_context_menu_download);
    }

    @Test
    public void playPauseResumeRestartAndStopADownloadedTrackFromItsRowMenu() {
        Activity a = launch(screen, -1).get();
        File file = download(a, FILE);
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_play));
        assertPlaying(a, FILE);
        assertPlayedFrom(file);
        // 3.5 s of play, to 0:03, before pausing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));

        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_pause));
        awaitNotPlaying(a, "paused");
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_resume));
        assertPlaying(a, FILE);
        // Resume keeps the position at 0:03.
        assertEquals("resumed, not restarted", "0:03", text(a, R.id.time_current));

        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_restart));
        // Restart jumps to 0:00 and plays on, reaching 0:02 after 2.5 s.
        assertEquals("0:00", text(a, R.id.time_current));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("plays on from the start", "0:02", text(a, R.id.time_current));

        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_stop));
        awaitNotPlaying(a, "stopped");
    }

    @Test
    public void cacheIndex_savedAndLoadedOnTheNextStart_oldScreenIndexMergedOnce() throws Exception {
        String episode = "http://localhost:8089/audio/episode1.mp3";
        // An old per-screen index that marks the episode as downloaded is written before launch;
        // the launch must merge it into the shared cache and delete the old file.
        File oldIndex = writeOldIndex(episode);
        ActivityController<? extends AppCompatActivity> c = launch(screen, -1);
        host.await("the old index merged", () -> !oldIndex.exists());
        assertStatus(c.get(), rowOf(c.get(), episode), R.string.cache_state_downloaded);
        download(c.get(), FILE);

        // restart replaces the host, so both the merged episode and the file downloaded here must
        // come back from the saved index.
        c = restart(c);
        assertStatus(c.get(), FILE, R.string.cache_state_downloaded);
        assertStatus(c.get(), rowOf(c.get(), episode), R.string.cache_state_downloaded);

        // A second old index, written after the merge, is left in place on the next start, which
        // shows the merge runs only once.
        writeOldIndex(episode);
        restart(c);
        assertTrue("merged once only", oldIndex.exists());
    }

    @Test
    public void downloadWhileTheServerIsDown_endsInErrorWithoutHarm() {
        Activity a = launch(screen, -1).get();
        host.stopServer();
        // Downloading with the server down must end with an error status, an empty cache folder
        // and the cache service out of the foreground, with download offered again and asset
        // playback still working.
        assertTrue(pickRowMenu(a, FILE, R.string.audio_context_menu_download));
        assertStatus(a, FILE, R.string.cache_state_error);
        String[] files = new File(AudioCacheMap.getFolder()).list();
        assertTrue("nothing left on disk", files == null || files.length == 0);
        assertTrue("out of the foreground", shadowOf(host.service(AudioCacheService.class).get()).isForegroundStopped());
        assertOffered(a, FILE, R.string.audio_context_menu_download);
        tapRow(a, ASSET);
        assertPlaying(a, ASSET);
    }

    // ---- the screen, as a user sees and drives it ----

    private ActivityController<? extends AppCompatActivity> launch(Class<? extends AppCompatActivity> cls, int autoPlay) {
        // Launcher MAIN intent to the screen; a negative autoPlay leaves out the AutoPlayTrack
        // extra.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
        if (autoPlay >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlay);
        }
        // setup() takes the screen through create, start, post-create, resume and visible.
        ActivityController<? extends AppCompatActivity> c = Robolectric.buildActivity(cls, intent).setup();
        // More than STREAM rows, that is at least four, so every row index the tests use exists.
        host.await("the playlist", () -> rows(c.get()).size() > STREAM);
        return c;
    }

    /** Ends the app's process with the screen, then starts the screen again from its launcher entry. */
    private ActivityController<? extends AppCompatActivity> restart(ActivityController<? extends AppCompatActivity> c)
            throws Exception {
        // The screen is fully taken down before the host is closed and a new one is made; then the
        // screen launches again in the new host.
        c.pause().stop().destroy();
        host.close();
        host = new TestHost();
        return launch(screen, -1);
    }

    /** Lays the list out and returns its rows in order. */
    private List<View> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Measured at 480 by 8000 pixels so that a view holder is laid out for every row;
        // findViewHolderForAdapterPosition gives null for a row that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        // No adapter yet means no rows, which keeps launch waiting.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private List<String> rowTexts(Activity a) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(a)) {
            texts.add(allText(row));
        }
        return texts;
    }

    private String rowText(Activity a, int row) {
        return allText(rows(a).get(row));
    }

    /**
     * Depth-first joining of every TextView's text, each followed by a newline; leaf views that
     * are not text views add nothing.
     */
    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private void tapRow(Activity a, int row) {
        rows(a).get(row).performClick();
        host.runServices();
    }

    /** The entry with this title in the row menu as a long press builds it, or null. */
    private MenuItem rowMenuItem(Activity a, int row, int title) {
        // Filled the way a long press fills it, by asking the row to create its context menu;
        // entries are then matched by title text.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        rows(a).get(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void assertOffered(Activity a, int row, int title) {
        assertNotNull("row menu entry " + a.getString(title) + " in row " + row, rowMenuItem(a, row, title));
    }

    /** Picks the row menu entry with this title; the services it starts have not run yet. */
    private boolean selectRowMenu(Activity a, int row, int title) {
        assertOffered(a, row, title);
        // The item is looked up again and passed to onContextItemSelected; idling the looper runs
        // what the handler posted, but not the services it started.
        boolean handled = a.onContextItemSelected(rowMenuItem(a, row, title));
        shadowOf(getMainLooper()).idle();
        return handled;
    }

    /** Picks the row menu entry with this title and runs what it starts. */
    private boolean pickRowMenu(Activity a, int row, int title) {
        boolean handled = selectRowMenu(a, row, title);
        host.runServices();
        return handled;
    }

    /** The row's offline cache state as its status icon tells it, or null when it shows none. */
    private String status(Activity a, int row) {
        View status = rows(a).get(row).findViewById(R.id.audio_row_status);
        // A hidden status icon counts as no status, whatever its description.
        CharSequence state = status.getVisibility() == View.VISIBLE ? status.getContentDescription() : null;
        return state == null ? null : state.toString();
    }

    private void assertStatus(Activity a, int row, int state) {
        // A state of 0 means the row must show no status.
        assertEquals(state == 0 ? null : a.getString(state), status(a, row));
    }

    private int rowOf(Activity a, String uri) {
        // Finds the row by matching item URIs through the adapter, failing the test when none
        // matches.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (uri.equals(adapter.getItem(i).uri)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + uri);
    }

    /** The file that the offline cache holds, or would hold, for the row's track. */
    private File cachedFile(Activity a, int row) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // The path comes from the cache map of the shared index file, whether or not that file
        // exists yet.
        return new File(AudioCacheService.getCacheMap(AudioCacheMap.INDEX_FILE).getPath(adapter.getItem(row).uri));
    }

    /** Downloads the row's track from its row menu: the row shows queued, downloading, then downloaded. */
    private File download(Activity a, int row) {
        assertTrue(selectRowMenu(a, row, R.string.audio_context_menu_download));
        // Checked in order: queued after the pick, downloading during the transfer, downloaded
        // once the services have run.
        assertStatus(a, row, R.string.cache_state_queued);
        assertEquals(a.getString(R.string.cache_state_downloading), statusWhileDownloading(a, row));
        assertStatus(a, row, R.string.cache_state_downloaded);
        File file = cachedFile(a, row);
        assertTrue("on disk: " + file, file.length() > 0);
        return file;
    }

    /**
     * Runs the started services and returns the row's status as the downloader reports the transfer
     * under way. A file this short is done within the same main-looper turn, so the row is redrawn at that
     * report, as the adapter redraws it on a status change.
     */
    private String statusWhileDownloading(Activity a, int row) {
        // One-element array, so the anonymous receiver can store the status it sees.
        String[] seen = new String[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
                seen[0] = status(a, row);
            }
        };
        IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.FileDownloader.broadcast.DOWNLOADING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after AudioCacheService's receiver, so it hears the report after the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host.runServices();
        // Unregistered so that later downloads in the test neither redraw the list nor overwrite
        // the captured value.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return seen[0];
    }

    /** Writes an old per-screen cache index, of an earlier version, holding a download of this track. */
    private File writeOldIndex(String uri) throws Exception {
        // A 1024-byte file of zeros is put in the cache folder as the old download.
        File audio = new File(AudioCacheMap.getFolder(), "old.mp3");
        audio.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[1024]);
        }
        // The entry is marked downloaded by both the flag and the state, then written under the
        // screen's own old index name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(uri, audio.getPath());
        old.setDownloaded(uri, true);
        old.setState(uri, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, screen.getSimpleName() + "_cache.dat", old);
        // Returned so the test can watch it disappear once merged.
        return app.getFileStreamPath(screen.getSimpleName() + "_cache.dat");
    }

    private Menu optionsMenu(Activity a) {
        // A fresh menu is created and prepared on each call, so checked states come from the
        // screen's current modes.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pickOption(Activity a, int id) {
        a.onOptionsItemSelected(optionsMenu(a).findItem(id));
        host.runServices();
    }

    private void awaitNotPlaying(Activity a, String what) {
        // Not playing means the play button shows and the pause button does not.
        host.await(what, () -> a.findViewById(R.id.play).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.pause).getVisibility() != View.VISIBLE);
    }

    /** The player was last given this file to play. */
    private void assertPlayedFrom(File file) {
        // host.played records the sources given to the player; the last one must be this file's
        // data source.
        assertEquals(DataSource.toDataSource(file.getPath()), host.played.get(host.played.size() - 1));
    }

    /** Waits until the row's track plays and the player bar shows it. */
    private void assertPlaying(Activity a, int row) {
        // The row text is read once, before waiting; the player bar title must be non-empty and
        // appear in it.
        String rowText = rowText(a, row);
        host.await("row " + row + " playing", () -> a.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.play).getVisibility() != View.VISIBLE
                && !text(a, R.id.track_title).isEmpty() && rowText.contains(text(a, R.id.track_title)));
    }

    private Dialog trackInfo(Activity a, int row) {
        assertTrue(pickRowMenu(a, row, R.string.audio_context_menu_track_info));
        // Waits for a showing dialog that has the title view, so an unrelated latest dialog cannot
        // pass.
        host.await("track info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is confirmed; its positive button is clicked and the started
        // services run.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runServices();
    }

    private void writeSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid to allowed or errored.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String sharedText(Activity a) {
        // Takes the next started activity, which must be a SEND intent, and returns its text
        // extra.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(Dialog d, int id) {
        return text(d.findViewById(id));
    }

    private static String text(View view) {
        // Casts to TextView, so the id must name one.
        return ((TextView) view).getText().toString();
    }
}

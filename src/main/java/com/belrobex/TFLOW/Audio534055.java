package com.belrobex.TFLOW;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays the tracks of a playlist and shows playback controls.
 */
public class Audio534055 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate; onStart registers all three receivers through it and onStop
     * unregisters them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker activityResolver = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534055_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Built once when the class loads: "Audio".toLowerCase() + "_event" gives "audio_event", which
     * getEventName returns on every call.
     */
    private static final String EVENT = "Audio".toLowerCase() + "_event";
    private static String getEventName() { return EVENT; }

    /**
     * Static, so its value is shared by all instances and survives recreation of the activity
     * within the same process.
     */
    private static boolean firstRun = true;
    /**
     * Set by onToolbarSwatchReady only when a real color (not -1) arrives, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;

    // Message ids for dialogs
    protected final static int SHOW_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog API; onCreateDialog builds and onPrepareDialog fills a dialog
     * according to which of these two values it receives.
     */
    protected final static int GETTING_TRACK_INFO = 3;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved in
     * onSaveInstanceState and restored in onCreate so the dialog state outlives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing, so it can be
     * saved and compared with the no_track string to decide whether the title should be replaced
     * or cleared.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and again
     * after onDestroy, which is why every use is guarded.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the bindService result from onStart and is set again on connection; cleared on
     * disconnection and in onStop, so onStart binds again whenever it is false.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs at a time: a new cache connection cancels the previous task before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The view inflated for the SHOW_TRACK_INFO dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved and restored across
     * recreation and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog; a null or empty value hides that section's
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and onCreate uses
     * that to pick a maximum age of 0 when loading the playlist.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackHtml with a live stream's uri to decide whether to fetch its metadata
     * again; saved and restored with the instance state. Declared volatile, so a write on one
     * thread is visible to reads on another.
     */
    volatile String lastBad7Html;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays; when true the list
     * comes from the playlist manager, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshPlaylistView to find both a playlist and the service consumes
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in every onPause.
     */
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request that arrived before the menu existed, so
     * onCreateOptionsMenu can start the animation once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and restored after recreation.
     */
    private boolean needRefreshAction;
    /**
     * -1 means not yet set; onCreate fills it once from ColorUtils.getAccentColor, and share
     * actions pass it to ColorUtils.getColorName for fallback text.
     */
    int fallbackLabelId = -1;
    private Playlist playlist;
    /**
     * -1 means nothing is pending; 1, 2 and 3 select ringtone, notification and alarm. The value
     * and the playlist position in pendingPermissionTrack travel through the permission dialogs
     * and results, and each outcome resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private BindingRecord pendingCacheQuery;
    /**
     * Together with serviceBinding this keeps onStart from binding twice and tells onStop whether
     * there is a binding to undo.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast instance is reused by showToast, so each new message updates the text of that same
     * toast before showing it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces both with colors derived from the toolbar
     * theme or from the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int dimIconColor = -536870913;
    /**
     * Feature switches that gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped on every blinker tick; the tick applies the current value before flipping, so
     * visibility alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick sets the current time label visible or invisible from blinkVisible and then
     * inverts the flag, so the label blinks while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Besides stopping the blinker, forces the label visible so it cannot stay hidden if the blink
     * stopped on an invisible phase. Until currentTimeView has been looked up it does nothing, not
     * even stopping the blinker.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created when the activity object is constructed, so it posts to that thread's looper; track
     * info results are moved onto it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position once per second while playing; it reschedules itself through
     * seekBar.postDelayed only while isPlaying is true, so the loop ends on its own after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; reset to -1 once
     * the autoplay decision has been made.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the binding started in onStart or playTrack: it stores the service, refreshes the
     * controls, reconciles the screen's playlist with the service's and performs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceRef; later steps still check
            // audioService for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;

            // Run before the playlist hand-over so the controls reflect whatever the service is
            // playing right now.
            refreshPlaybackUi();

            // If service is paused, start blinking current time TextView.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's list,
                // starting at position 0 with auto-resume off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // When the service already plays an equivalent list, the screen adopts the
                    // service's instance so both share one current index and player state, and the
                    // adapter is rebound to it.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay may start only when the service is stopped, or paused on some other
                // playlist. For example, a service paused on this same playlist gives false, so
                // reopening the screen leaves that session paused.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
                // An explicit track index wins over autoPlayOnStart, and both flags are cleared
                // whether or not playback started, so autoplay is attempted at most once per
                // launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Set shuffle and repeat mode indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from the stored preferences, not from the service's
            // playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceConnected = false;
        }
    };

    /**
     * On connection it selects the shared cache file, merges this screen's own cache file into it,
     * then restarts the CacheSyncTask against the merged data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The selection must come before the merge so the screen's records are merged into the
            // shared file rather than into whatever file was selected before.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio534055_cache.dat");
            // Cancelling any earlier task keeps only one sync working on the cache at a time.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The owner must be set before execute, because doInBackground reads the service,
            // playlist and view fields through it.
            cacheTask.owner = Audio534055.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears every cache reference so download actions fall back to sending intents to the
            // service.
            cacheBound = false;
            pendingCacheQuery = null;
            audioCacheService = null;
        }
    };

    /**
     * Sets a ringtone, notification or alarm sound (type 1, 2 or 3) from the track at position
     * once storage write permission is granted. The pending fields are stored first so the
     * asynchronous paths (rationale dialog, permission result) can resume the same request; when
     * permission is already held the action runs at once and the fields are cleared.
     */
    private void checkStoragePermissionAndSet(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;

        // Without permission there are two routes: a rationale dialog when Android asks for one,
        // otherwise a direct request whose request code is the type, which
        // onRequestPermissionsResult matches against cases 1 to 3.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // OK requests the permission using the stored type as request code; the
                        // negative button or any other button abandons the request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt user to grant permission, with status indication
                                // returned to onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio534055.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                // Prompt user to grant permission, with status indication
                // returned to onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission was already granted, so perform write operation.
            switch (type) {
                // Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm; any
                // other value does nothing.
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reached only on the already-granted path, after the action has been started.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * From API level 23 writing system settings needs a user-granted permission that
     * Settings.System.canWrite reports; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First stage of the ringtone flow when system settings cannot be written: after a
     * confirmation dialog it opens the system screen for this app, and onActivityResult continues
     * with the storage check when the user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;

        // Show an explanation to the user asynchronously. After the user
        // sees the explanation, let the user change the setting.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {

                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 is the value onActivityResult checks for when the user
                        // comes back from the settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI selects this application on the system's
                        // manage-write-settings screen.
                        intent.setData(Uri.parse("package:" + "com.belrobex.TFLOW"));
                        // Once user changes permission, the result is handled
                        // in onActivityResult().
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        // Dismissing the confirmation abandons the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the grant is checked again rather than trusting the
        // result code; if granted and a request is still pending, the flow continues to the
        // storage permission check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still be set; a dialog cancel in the meantime resets them to -1
                // and ends the flow here.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        // Every result, including code 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitle(final String titleText) {
        // Stored before the view lookup so the text is kept for saving even when the layout has no
        // title view.
        statusText = titleText;

        // The view is looked up lazily and cached; onStop and playTrack reset the cache to force a
        // new lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error actions through the local
     * broadcast manager, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.belrobex.TFLOW.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies service broadcasts to the controls. It returns at once unless the service plays this
     * screen's playlist, so playback started from another playlist never changes this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // The state extra must hold an exact PlaybackState constant name; Enum.valueOf throws
            // for any other value, including null.
            if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
                final int audioPlayerType = intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, ends any blinking and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs the full refresh, which also sets the seek bar maximum and
                    // restarts the per-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label that Playing
                    // and Stopped later stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear track title display if playback is stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared only when it shows something other than the
                            // no_track text.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the playlist display, e.g. if the playing track name changes.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so the list reflects which track is playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been looked up; a missing
                // extra moves the bar to 0.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, when the
                // service is stopped and the title shows real text, the title is cleared instead.
                // For example, stopped with statusText "Song A" and message "Song B" gives an
                // empty title.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                final String msg = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the Audio534055_PlaylistManager service; the loaded or expanded list
     * itself is fetched from the manager's static getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist also counts as playing it.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from preferences first and applied to the loaded list, so a
                // stored list cannot override the user's current shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio534055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is rebound, so the current index
                    // carried over from the service is already set when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update mode indicators, which were written to shared prefs
                    // when they were changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager's SAVE action,
                    // which also sets it as the manager's current playlist.
                    savePlaylist();

                    // A service that was playing the old list, or had none, now receives the new
                    // instance with its start position reset to 0.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // Restart blinking if the service is paused on this playlist, since the
                    // refresh above may have stopped it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same hand-over as PLAYLIST_LOADED, except the list is not saved again here,
                // because expandPlaylist already asks the manager to save after expanding.
                Playlist expandedPlaylist = Audio534055_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update mode indicators, which were written to shared prefs
                    // when they were changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops whether or not an expanded list arrived.
                stopRefreshAnimation();
            }
            else if ("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the manager's common key prefix rather than this screen's;
                // the name must match a PlaylistStatus constant or valueOf throws.
                final String statusName = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error ends the refresh animation; loading and saving
                    // errors are ignored here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected if the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The playlist field, not newPlaylist, is compared with the service's list below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.contentEquals((Object) playlist)) {
                    // A service holding a different playlist is left alone: the method returns
                    // without handing anything over, so another screen's session keeps its list.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the item the
                    // service is actually playing; otherwise the current item is looked up in the
                    // new list, first as an item and then by uri. For example, a current item at
                    // index 4 of the old list and index 2 of the new one gives 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any index outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list whenever the service
                // has a list, even when contents matched.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service has no playlist yet, it receives the new one directly. startPosition
            // is reset to 0 on every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs setContentView, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534055_activity_title);

        // The music controls are inflated from a ViewStub; -1 equals View.NO_ID, so the inflated
        // root keeps the id declared in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflatedLayout = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout; onClick dispatches every click by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout: it is used below without a null check, and many
        // methods call recyclerView.getAdapter directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Quote: "If the content of the RecyclerView does not change the size of the RecyclerView,
        // it's a good idea to set this to true to improve layout performance."
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so the first value is kept for the life of the instance.
        if (fallbackLabelId == -1) {
            fallbackLabelId = ColorUtils.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean isGettingTrackInfo = false;

        // Saved fields are restored before the playlist logic below, which reads showingTrackInfo,
        // the pending info item and playlistIsExpandable.
        if (savedInstanceState != null) {
            // Restore state members from saved instance
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = (gettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The offset defaults to 0 when it was never saved, which happens when the dialog was
            // not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags are restored rather than recomputed, so a pending refresh animation
            // survives rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // A missing extra gives -1, which means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is allowed only on a fresh creation that did not come from the notification;
        // recreation after rotation has a saved bundle and so never autoplays again.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no new request is sent; the flags are computed only
        // on a fresh start, because after recreation they were restored above.
        if (Audio534055_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio534055_track_types, R.array.Audio534055_track_files);
            }
            // An expansion in progress shows the refresh animation, which is deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Audio534055_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio534055_track_types, R.array.Audio534055_track_files);
            // Expandable lists are loaded from the saved file through the manager, and the result
            // arrives at PlaylistManagerReceiver.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 is 24 × 60 × 60 × 1000, one day in milliseconds; 0 is passed instead
                // while track info was showing or being fetched.
                long maxAgeMilliseconds =
                        (showingTrackInfo || isGettingTrackInfo) ? 0 : 86400000; // milliseconds
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A fixed list is built directly from the resource arrays and shown at once,
                // without the manager; it uses the same playlist name as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio534055/playlist_974969_849092_534055";
                expander = expander.loadTracks(this, R.array.Audio534055_track_files,
                        R.array.Audio534055_track_titles,
                        R.array.Audio534055_track_descriptions,
                        R.array.Audio534055_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name records the owner activity, which the service's notification
                // reopens.
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // This code requires the layout to include an inserted contentAdLayout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is passed as found, without a null check here.
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is recorded only when a default display exists; otherwise it stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar color scheme to the music controls.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when no row is fully visible) plus the
     * player state name and current index, in this activity's private preferences;
     * refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Player state and index are written only when a playlist exists; the list
                    // position is written regardless.
                    final String STATE = "playerState";
                    final String TRACK = "currentTrack";

                    if (playlist != null) {
                        editor.putString(STATE, playlist.playerState.name());
                        editor.putInt(TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tints the controls: -1 means take the primary text color of the toolbar theme, otherwise the
     * given color is used. The dim color is derived from the theme's inactive color, or equals
     * iconColor when no toolbar theme is set. Playback icons and texts get iconColor, while the
     * shuffle and repeat indicators start dim until their update methods recolor them.
     */
    private void applyThemeColors(int toolbarColor) {
        // When no toolbar theme is found, iconColor keeps its previous value.
        if (toolbarColor == -1) {
            int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRef != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarThemeRef));
            }
        }
        else {
            iconColor = toolbarColor;
        }

        dimIconColor = iconColor;
        int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0) {
            dimIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, toolbarThemeRef), iconColor);
        }

        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(iconColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dim here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the full color when a mode is on.
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by checkStoragePermissionAndSet; the
     * track comes from pendingPermissionTrack because the result carries only the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An interrupted request delivers empty arrays, hence the length check before reading
        // grantResults[0].
        switch (requestCode) {
            case 1: // Ringtone
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, even for codes handled by the base
        // class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The central gate for the UI: true only when the service exists and its playlist counts as
     * the same as this screen's, as decided by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies without recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a binding still pending from an earlier call
        // is not started twice.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; the play button sends the same value.
            intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so under Android's service rules its
        // lifetime does not depend only on this binding. A failed bind leaves cacheBound false so
        // the next onStart tries again.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
            // The default category is added to the filter along with the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Each receiver is created only when absent, so repeated onStart calls without onStop do
        // not register duplicates.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrobex.TFLOW.Audio534055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop cleared seekBar and the title view, so this refresh looks them up again.
        refreshPlaybackUi();
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. It looks up the seek
     * bar every time and does nothing without one. When the service is not playing this playlist,
     * all controls are reset to their idle state.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Without a track only the progress is reset; the maximum and the labels keep their
            // values.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing is shown yet or it shows no_track, so
                // text set earlier by broadcasts is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String timeText;
                // A position of -1 shows 0:00 with the bar at 0.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    timeText = TimeFormatter.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                // A duration of -1 shows 0:00 as the total time.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    String durationText = TimeFormatter.format(duration);
                    setTotalTimeText(durationText);
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second progress loop, which stops by itself once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh. Only user drags seek, and only while the
            // service plays this playlist; the time label follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // The buttons follow the service's real playing state.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so no row still shows a playing marker.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Playback counts as playing only when it is this
     * screen's playlist, so another playlist's playback leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null value that differs from lastBad7Html; null gives false. For example,
     * with lastBad7Html equal to "x", "x" gives false and "y" gives true.
     */
    private boolean isNewTrackHtml(final String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Final step of the ringtone flow, reached once permissions are in place. It needs mounted
     * external storage, a playlist, a valid position, a non-live track and, for ringtones only,
     * telephony; each failed check shows a toast instead. The item, folder and type then go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives null, which ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio cannot take a ringtone, but notification and
                    // alarm sounds still proceed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio534055.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getRingtoneTypeName(final int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are valid; callers in this class pass no
                // others.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Undoes what onStart set up: saves an expandable playlist, cancels the cache sync, unbinds
     * both services, unregisters the three receivers and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so overlapping saves are not
        // queued.
        if (playlistIsExpandable) {
            boolean isSaving = Audio534055_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the background loop stops reading the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound when the connection has completed or is still pending. The flags
        // are reset so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // audioCacheService is cleared because onServiceDisconnected is not delivered for an
        // unbind the app makes itself.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Each receiver is set to null so onStart registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again instead of using stale references.
        trackTitleView = null;
        seekBar = null;

        // Any running refresh animation is ended; a new one is shown after restart if the manager
        // is still expanding.
        stopRefreshAnimation();
    }

    /**
     * For expandable lists, coming back to this screen refreshes the playlist from the manager's
     * last status: EXPANDED expands again, SAVED loads with a one-day maximum age, and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // AdHelper.reset runs only for expandable playlists.
        if (playlistIsExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio534055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is one day, the same value onCreate passes.
                long maxAgeMilliseconds = 86400000; // milliseconds
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Binds the playlist to the list view, restores the saved scroll row and then runs any pending
     * autoplay. When the service is not connected yet, the autoplay flags stay set for
     * onServiceConnected to use.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist, so the adapter
        // instance stays the same.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio534055);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row that savePlaybackState stored, or row 0 when none was stored.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if audioService.isStopped() is true, or the service is
                // paused on a different playlist. A session paused on this same playlist is left
                // paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                // Same rule as the explicit-track case above, starting from track 0.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is cleared again in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything restored in onCreate is written here; the pending info item is stored only when
     * non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause, not only when leaving the
        // screen.
        savePlaybackState();
        configurationRetained = false;
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down, so
     * late callbacks see null.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is forced into the toolbar with its own icon when visible. The refresh item is kept
     * only when needRefreshAction is set, and an animation requested before the menu existed
     * starts now. The base class finishes through its own three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem null when the item is removed makes startRefreshAnimation defer
        // instead of touching a missing item.
        if (needRefreshAction) { // can be displayed even if playlist does not need refreshing
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made through the toolbar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * SHOW_TRACK_INFO inflates the view that onPrepareDialog fills; OK and cancel both clear
     * showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose
     * onPrepareDialog step starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates it again and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills or starts work for a dialog each time it is shown: SHOW_TRACK_INFO copies the stored
     * fields into the view, and GETTING_TRACK_INFO launches the task that fetches info for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO:
                // Nothing is filled unless the flag is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title string instead of a blank line.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, line and text only when the string is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the description has been laid
                                // out; before layout the scroll view has no content height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO:
                // Without an item to fetch, an unavailable message is posted instead.
                if (gettingTrackInfoItem != null) {
                    AudioItem item = gettingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastBad7Html;
                        // otherwise info is shown at once with empty metadata.
                        if (isNewTrackHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamTrackInfoCallback taskCallback = new StreamTrackInfoCallback(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(taskCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Files are read either from the app's assets or from their remote uri,
                        // and both paths report through the same file callback.
                        gettingTrackInfoItem = item;
                        FileTrackInfoCallback taskCallback = new FileTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uriStr = item.uri;
                                String folderStr = playlist.folder;
                                // The asset path joins folder and uri: folder "music" and uri
                                // "a.mp3" give "music/a.mp3", and an empty or null folder gives
                                // just "a.mp3".
                                String filename = (folderStr != null && !"".equals(folderStr)) ?
                                        folderStr + "/" + uriStr : uriStr;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a failure runnable is posted instead of running the task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedRunnable(this, item));
                                }
                            }

                        }
                        else {
                            RemoteInfoTask streamInfoTask = new RemoteInfoTask(taskCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    // Posted rather than run directly, so it runs after this dialog preparation
                    // completes.
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
                break;
        }
    }

    /**
     * Called when a fetch finishes. It clears the pending task state at once, then on the
     * handler's thread removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    // Compared by identity with TrackInfo2.empty(), so only real metadata produces
                    // the stream status block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the metadata is added below the item title after a
                        // blank line: "Radio" with song "Tune" gives "Radio", two line breaks,
                        // "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow on separate lines.
                        String shoutcastStatus = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(shoutcastStatus).append(newLine);

                        String listenerStatus = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        sb.append(listenerStatus).append(newLine);

                        String peakListenersStatus = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sb.append(peakListenersStatus).append(newLine);

                        String maxListenersStatus = getString(R.string.metadata_max_listeners, info.maxListeners);
                        sb.append(maxListenersStatus).append(newLine);

                        String bitrateStatus = getString(R.string.metadata_bitrate, info.bitrate);
                        sb.append(bitrateStatus);

                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = sb.toString();
                        trackInfoDescription = item.description;
                    }
                    else {
                        // Without metadata only the item's title and description are shown.
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dispatches control clicks by view id. Prev and next go through the service when it plays
     * this playlist and otherwise only move the local current index; play hands this playlist to
     * the service and plays its current track; repeat cycles OFF, ONE_TRACK, ALL_TRACKS; shuffle
     * toggles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list, prev only moves this list's selection and
                // redraws; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.play) {
                if (audioService != null) {
                    // The service always takes this screen's list before playing, replacing
                    // whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the list's current index, or track 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() :
                            0;
                    intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        }
    }

    /**
     * Recolors the shuffle button for the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and tints it fully; every other mode resets
                // the drawable and dims it.
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list, reshuffling it for SHUFFLE, then to the service's list, then
     * stores it under "PLAYLIST_MODE" where getShuffleMode reads it. A null or empty toastText
     * shows no toast, which the menu entries use.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from the local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the full
     * icon color; OFF and any other mode show the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator and stores it under
     * "REPEAT_MODE", where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String REPEAT_MODE = "REPEAT_MODE";
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty messages are ignored; the same toast object is created once and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        boolean isTelephonyEnabled = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means the device has no voice radio, which blocks ringtone actions.
            isTelephonyEnabled = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isTelephonyEnabled;
    }

    /**
     * Items not handled here leave returnValue false and fall through to the base class, which
     * also happens for the shuffle entries and for repeat entries selected without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row and player state are saved before expanding, so the list can
                // return to the same row afterwards.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.goto_current_track:
                // This entry always reports no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's track; otherwise the local current item is
                // used, and when both give nothing a text naming the fallback color is shared.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    // Remote tracks add their uri after the title, separated by a space.
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlaying.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    text = getNowPlayingText(nowPlaying);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackLabelId));
                }
                // Shared as plain text through the system chooser for ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                returnValue = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
            }
            default:
                break;
        }

        // Let the base class handle options not handled here.
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Builds share text for an item: title, then artist, album and year in parentheses, each
     * present part separated by ", ". For example "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)". Remote items add their uri; an item without a title uses its uri alone.
     * The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem nowPlaying) {
        String descr = "";

        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAttributes = (hasArtist || hasAlbum || hasYear);

                if (hasAttributes) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                descr = title;
                // The uri is appended only for remote items, after a space.
                if (nowPlaying.isRemote()) {
                    if (descr.length() > 0) {
                        descr += " ";
                    }
                    descr += nowPlaying.uri;
                }
            }
            else {
                // With no title and no uri the description is empty.
                String uri = nowPlaying.uri;
                if (uri != null && uri.length() > 0) {
                    descr = nowPlaying.uri;
                }
                else {
                    descr = "";
                }
            }
        }

        return getString(R.string.listening_to, descr);
    }

    /**
     * Each entry's item id is the row position and its group id selects the action in
     * onContextItemSelected. Invalid positions get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track info entry is added only for a non-null item.
                    menu.add(6 /* groupId */, position, Menu.NONE /* order */, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs both the switch and a phone radio; the other entries depend only
                // on their switches.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. Groups 1 to 3 run
     * the two-stage ringtone permission flow; 4 shares; 6 fetches track info; 11 to 13 download,
     * download then play, or cancel; 14 and 15 play; 16 and 17 pause or stop only the current
     * track; 18 resets saved progress; 19 deletes the cached copy. Unknown groups, and a position
     * of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean returnValue = true;

        final int position = menuItem.getItemId();

        if (position != -1) {
            final int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: { // Set ringtone
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first; only when it is held does
                        // the storage permission check follow.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        // The share text comes from getNowPlayingText for the chosen row, not from
                        // the playing track.
                        if (playlist != null) {
                            AudioItem nowPlaying = playlist.getItem(position);
                            if (nowPlaying != null) {
                                String text = getNowPlayingText(nowPlaying);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: { // Display track info.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            item.type.isLiveStream();
                            // The progress dialog's preparation step starts the fetch for this
                            // item.
                            gettingTrackInfoItem = item;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: { // Download, then play when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable, non-live items can be downloaded.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh id keeps this PendingIntent from matching an earlier one,
                            // since Android reuses PendingIntents with equal intents and request
                            // codes.
                            int id = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item.title;
                            // When download is complete, have notification send intent to
                            // play track at the appropriate position.
                            Intent intent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent carries everything the service needs to play this
                            // track once the download finishes: index, player type, playlist id,
                            // the manager's prefix and, when present, the title.
                            intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", position);
                            intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX", Audio534055_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.belrobex.TFLOW.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the service reload the saved playlist
                            // file through the manager.
                            Intent loadPlaylistIntent = Audio534055_PlaylistManager.createLoadIntent(this, "Audio534055_playlist.json");
                            PendingIntent pendingLoadPlaylist =
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

                            PendingIntent notificationIntent =
                                    PendingIntent.getService(this, id, intent, 0 /* flags */);
                            if (notificationIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the same request is sent as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, notificationIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", notificationIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Plain download: direct call when bound, otherwise a DOWNLOAD intent
                            // with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                                intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download
                    // Cancelling works only while the cache service is bound; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // This is the same action as onItemClick.
                    // Same path as tapping a row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause and stop apply only when the service plays this playlist and the
                        // position is its current track.
                        audioService.startPosition = 0;
                        // Auto-resume is switched off before pausing.
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: { // Reset progress
                    // For the current track of this playlist the service seeks to 0 and the cache
                    // progress is zeroed; for any other row only the cache progress is zeroed,
                    // which needs the cache service.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // The list redraws only when some progress was actually reset.
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent is
                            // sent to it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    returnValue = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            // An item id of -1 does not name a row, so the base class handles it.
            returnValue = super.onContextItemSelected(menuItem);
        }

        return returnValue;
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) { // sanity check
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; without it the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a deferred start is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file; it answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534055.PlaylistManager.action.LOAD", null, this, Audio534055_PlaylistManager.class);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534055_playlist.json");
        // The maximum age in milliseconds is passed through unchanged for the manager to apply.
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager through its
     * static current playlist before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534055.PlaylistManager.action.SAVE", null, this, Audio534055_PlaylistManager.class);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534055_playlist.json");
        Audio534055_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. An empty playlist carrying
     * name, source, modes and owner class is set as the manager's current playlist, and the intent
     * carries only the array resource ids. The manager answers with PLAYLIST_EXPANDED or an ERROR
     * status and saves the result afterwards.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent rather than the activity.
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534055_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio534055/playlist_974969_849092_534055";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Same name as the list built in onCreate, so the expanded list describes the same
        // playlist.
        Playlist p = expander.build();
        Audio534055_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534055_track_files);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534055_track_titles);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534055_track_descriptions);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534055_track_types);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534055_playlist.json");
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // until onStop.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A toolbar color of -1 leaves the control background unchanged. The title text color always
     * goes to applyThemeColors, where -1 again means use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String titleText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(titleText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A named preferences file, so the stored modes are shared by any code that opens the same
     * name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.belrobex.TFLOW.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default. valueOf never returns null, so the
     * fallback below is reached only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String PLAYLIST_MODE = "PLAYLIST_MODE";
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that matches no ShuffleMode constant makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(name);
        }
        // The fallback prefers the local list's mode, then the service's, then SEQUENTIAL.
        if (result == null) {
            result = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode: "REPEAT_MODE" with OFF as default, falling back to the local
     * list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String REPEAT_MODE = "REPEAT_MODE";
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if (result == null) {
            result = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Selects position in the local list, then hands the list to the service and starts PLAY at
     * that index. Without an adapter item or a service only the selection changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a position the adapter does not have gives null and
        // nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem nowPlaying = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (nowPlaying != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null; // will cause track title display to be refreshed.

            // If the service is not connected yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls; otherwise they refresh right away.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's current item, off the main thread. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list for a true result unless the task was cancelled.
     * owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534055 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // The owner's fields are read from the background thread once at the start; a playlist
            // replaced later is not seen by this run.
            final AudioCacheService cacheService = owner.audioCacheService;
            final Playlist playlist = owner.playlist;

            if (playlist != null && cacheService != null) {
                // Storage and network conditions are sampled once for the whole loop.
                boolean storageReadable = DeviceState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a service, cached files are checked, queued downloads started and playing
                // states corrected; without one only the file checks run.
                if (owner.audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is used in place of a current item.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each pass, so onStop or a new connection
                    // stops it between items.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Compared by isSameTrack, so a matching track counts even when it is
                            // a different object.
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Reset cache state if the file is not present on the device.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A pinned item stays pinned only when DeviceState.isStorageReadable() is
                                // true and its cache file name is non-empty and exists on disk.
                                // Otherwise the pin is cleared and the list is marked changed.
                                if (cacheItem.cached) {
                                    boolean keepCache = (storageReadable &&
                                            cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!keepCache) {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED item is pinned under the same storage and file
                                    // check, and otherwise reset to NONE. Either way the list is
                                    // marked changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepCache = (storageReadable &&
                                                cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (keepCache) {
                                            cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is started only when NetworkState.isDownloadAllowed()
                                // is true, and only for downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update playing state of the current item.
                            if (isSamePlaylist && isCurrentItem) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // the record is left as is.
                                CacheItem.CacheState state = null;
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(uri, state);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run; queued downloads and playing
                    // states wait for a run with the service connected.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Reset cache state if the file is not present on the device.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepCache = (storageReadable &&
                                            cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!keepCache) {
                                        cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCache = (storageReadable &&
                                            cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (keepCache) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            // The boxed result is unboxed in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the views untouched even if records changed.
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

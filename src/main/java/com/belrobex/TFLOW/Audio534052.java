package com.belrobex.TFLOW;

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
 * Acts as the click listener for the transport buttons and as the row-tap and row-context-menu
 * listener for PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu all land here.
 */
public class Audio534052 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet chosen; onCreate replaces it with the accent color, and its color name is
     * the last-resort text when a share has nothing else to say.
     */
    int defaultColor = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker instance serves every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Both pending fields hold -1 when no sound request is in progress. They carry the request
     * type and track index across the permission prompt and the system settings screen, and every
     * path that finishes or abandons a request puts them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private BindingRecord bindingRecord;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors: primaryColor tints active controls and text, iconColor tints
     * shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while a binding is still pending.
     */
    private boolean bindingInProgress = false;
    /**
     * All five flags start true and nothing here changes them; they gate the context menu entries
     * and whether share is pinned to the action bar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted to it run on the UI thread; used to show and remove dialogs from
     * task callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * These fields hold exactly what DIALOG_TRACK_INFO displays; onSaveInstanceState writes them
     * out and onCreate reads them back, so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set from the context menu, read by onPrepareDialog to
     * start the fetch, and saved so a recreated activity knows a fetch was in flight.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose fetch returned the shared empty result. Declared volatile
     * because a task listener may write it while the UI thread reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * True when the playlist is built by the manager service (loaded from a file or expanded)
     * rather than directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification, and cleared once an
     * auto-play decision has been made with the service present.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * Holds the result of bindService, so onStop unbinds only a binding that was accepted.
     */
    private boolean cacheBound;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 after its first use.
     */
    private int autoPlayTrackIndex = -1;
    private AudioCacheService cacheService;
    // Toggles the current time display on and off while playback is paused
    private final Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so until the first time text
            // is shown there is nothing to toggle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Starting from false, the first tick hides the time and sets the flag true, the
                // next shows it again, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once, then reposts itself every 1000 ms while the
     * service reports playing. The chain ends when playback stops or when onStop nulls seekBar, so
     * syncPlaybackUi must post it again to resume updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String s = "0:00";
                    // -1 is the service's "no position" value; the text then stays at "0:00".
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                        seekBar.setProgress(progress);
                    } else {
                        seekBar.setProgress(progress);
                    }

                    setCurrentTimeText(s);

                    // Posting through the seek bar runs the next tick on the UI thread, where the
                    // view fields may be touched.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the action bar: share is pinned with its own icon or removed, and the refresh item is
     * kept only for playlists the manager can refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Kept in a field so updateRefreshItem and hideRefreshItem can swap the spinner in and out
        // later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed left progressPending set; the spinner is
            // applied now that the item exists.
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the parent class is called with the already-used
        // inflater.
        boolean superResult = super.onCreateOptionsMenu(inflater, menu, false);
        if (superResult) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs each time the menu opens, so the checked radio items always match the stored modes
     * rather than whatever was last tapped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                // Modes without their own item fall back to checking "off".
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean superReturn = super.onPrepareOptionsMenu(menu);
        return superReturn;
    }

    /**
     * Items that leave handled false go on to the parent class; the shuffle items change the mode
     * without setting it, so they reach the parent too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast; no scrolling to a track happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position, then asks the manager service to rebuild the playlist from
            // the resource arrays; the new list arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text comes from the service's current track when it has one, else from the
            // activity's playlist, else from the default color's name.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped and only the
                    // URI, if any, remains.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps the text in listening_to, so it is used as
                    // it stands.
                    final AudioItem item3 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item3);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // Shuffle items pass no toast text, so setShuffleMode shows nothing; the checked item
            // already shows the change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Without a playlist the repeat items are left unhandled and reach the parent class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes through startService with the service's own stop action, so the service
            // handles it like any other command; the item counts as handled even with no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
        }

        // The if/else only passes the parent's result through.
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Order matters: controls are inflated and wired first, the list is set up, saved state is
     * restored, the launching intent is read, and only then is the playlist built or requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534052_activity_title);
        // The controls bar arrives through a ViewStub; after inflation the stub is gone from the
        // hierarchy and the button lookups below find the inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 the inflated root keeps the id from its own layout instead
            // of being given a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached; the lookup runs only when no earlier call stored
        // them.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the activity layout must contain
        // R.id.recycler.
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        recyclerView = list;
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first run picks the accent color; defaultColor stays -1 until then.
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means an info fetch was interrupted by recreation;
            // gettingTrackInfo then forces a fresh playlist load below.
            AudioItem track = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrack = track;
            if (track != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing scroll position defaults to 0, the top of the info dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last title back on screen before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags let a recreated screen keep the refresh spinner and the refresh
            // item without asking the manager again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // A null intent leaves autoPlayTrackIndex at -1 and fromNotification false.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: a fresh launch gives true; a rotation has saved state and gives false; opening
        // from the notification gives false, so returning to a playing track never restarts it.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // A new load or build starts only when the manager is idle; if it is already busy, its
        // result will still arrive as a broadcast.
        if (!Audio534052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534052_track_types, R.array.Audio534052_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The value is the maximum age in milliseconds: 0 when track info was pending or
                // shown, otherwise 86400000 ms, which is 24 hours.
                startPlaylistLoad(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list can be filled right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio534052/playlist_974969_849092_534052";
                Playlist.PlaylistExpander resourceBuilder = builder.loadTracks(this, R.array.Audio534052_track_files,
                        R.array.Audio534052_track_titles, R.array.Audio534052_track_descriptions,
                        R.array.Audio534052_track_types);
                // Stored shuffle and repeat modes are applied before build so the new playlist
                // starts in the user's modes.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // The service may not be bound yet, so any auto-play is decided later in
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Saved state already holds these flags after recreation; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio534052_track_types, R.array.Audio534052_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner now, or marks it pending if the menu has not been built.
            if (Audio534052_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may call it again with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Binds the services and registers receivers every time the screen becomes visible, matching
     * the teardown in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a pending bind from playTrack is not repeated.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent i = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here.
            i.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only while unregistered, so the null checks stop a second
        // registration of the same receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so it usually shows the idle state; onServiceConnected
        // calls it again with real data.
        syncPlaybackUi();
    }

    /**
     * Mirror of onStart: saves, cancels background work, unbinds, unregisters, and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since an expansion
        // run here is started with save-after-expanding.
        if (playlistExpandable && !Audio534052_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) stops the loop in CacheSyncTask at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or pending binding is unbound. Both flags are cleared so onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // cacheService is cleared too, so later menu actions fall back to sending intents to the
        // cache service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar ends the progress updater chain; nulling titleView makes the next sync
        // look the title view up and retitle it.
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner is not restored on the next menu build.
        hideRefreshItem();
    }

    /**
     * Only manager-built playlists need refreshing after the screen was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            // EXPANDED leads to a new expansion from resources; SAVED reloads the file with a
            // 24-hour maximum age; other states are left alone.
            PlaylistStatus playlistStatus = Audio534052_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, so onCreate can tell that case from a missing
        // value.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while it is shown; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // Saving progressPending keeps a spinner that was requested before the menu existed.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration is done in onCreate, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Menu items carry the track index as their item id and the action as their group id;
     * onCreateContextMenu adds groups 1 to 4 and 6, and groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i = null;

        int id = item.getItemId();
        // -1 is the id of an item not created by onCreateContextMenu, so it goes to the parent.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The returns in each case decide whether the parent sees the item; cases that break fall
        // through to return true at the end.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a ringtone, notification or alarm sound needs write-settings access first
            // and storage permission second; both paths store the request type and track index so
            // the flow can resume after each prompt.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, id);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION, id);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM, id);
                    }
                    return true;
                }
                break;

            // Shares the chosen row's text; a missing playlist or item shows an error toast and no
            // share starts.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem aiShare = playlist.getItem(id);
                        if (aiShare != null) {
                            String text = buildNowPlayingText(aiShare);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;

            // Download then play: allowed only for downloadable items that are not live streams,
            // and the action is reported as handled even when nothing was started.
            case 11:
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps different tracks
                            // from matching one existing PendingIntent, since intent extras are
                            // not part of that match.
                            final int chooseTrack = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String playlistName = ai.title;
                            final int playerType = 0;
                            final Intent playIntent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", playerType);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The prefix tells the playback service which playlist manager's
                            // actions to use.
                            final String prefix = Audio534052_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (playlistName != null && !playlistName.isEmpty()) {
                                playIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", playlistName);
                            }

                            // Wrapped as a PendingIntent so the playback service can reload the
                            // saved playlist file when it needs to.
                            Intent loadIntent = Audio534052_PlaylistManager.createLoadIntent(this, "Audio534052_playlist.json");
                            final PendingIntent piLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT", piLoad);

                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent is reused as is.
                            final PendingIntent play = PendingIntent.getService(this, chooseTrack, playIntent, 0);
                            if (play != null) {
                                // A bound cache service is called directly; otherwise the download
                                // goes through an intent to the cache service with the same
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(ai.uri, false, true, play);
                                } else {
                                    i = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.belrobex.TFLOW.extra.FROM_URI", ai.uri);
                                    i.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
                                    i.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", play);
                                    startService(i);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Always returns true, even when the item was not found or not downloadable.
                return true;

            // Download without playing; same item rules as the previous case.
            case 12:
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(id);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(ai.uri);
                        } else {
                            i = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.belrobex.TFLOW.extra.FROM_URI", ai.uri);
                            i.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                return true;

            // Cancelling needs a bound cache service; with none, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }

                return true;

            // Both groups play the track immediately.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the track the service is currently playing from this same
            // playlist.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }

                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }

                return true;

            // Resets the stored progress of a track to 0. For the playing track the service also
            // seeks to 0; startPlayer only decides whether the list is redrawn to show the reset.
            case 18: {
                boolean startPlayer = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }

                        startPlayer = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            startPlayer = true;
                        }
                    }

                    // Redraws every row so the progress shown in the list matches the reset value.
                    if (startPlayer) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            // Deletes the cached file, directly through a bound cache service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(ai.uri);
                        } else {
                            i = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.belrobex.TFLOW.extra.FROM_URI", ai.uri);

                            startService(i);
                        }
                    }
                }

                return true;

            // Track info: only records the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingTrack = ai;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Cancels any info fetch and drops references so callbacks arriving later do not touch this
     * instance's state.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: each is created once and then refreshed by onPrepareDialog on every
     * showDialog call until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
            // scroll position.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // An indeterminate spinner shown while a fetch runs.
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates a
                // new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Runs on every showDialog, so the info view is filled fresh each time and the progress dialog
     * starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title text.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description each have a heading, a
                // separator line and a text; all three are shown when the value is non-empty and
                // set GONE otherwise, so empty fields leave no gap.
                view = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // This block shows the stream status text built in showTrackInfo.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // scrolling before layout would have no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams are queried only when the URL differs from the last one whose status
            // page failed; a repeat request for that one shows empty info instead.
            if (pendingTrack != null) {
                final AudioItem ai = pendingTrack;
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoTaskListener(ai));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{ai.uri});
                    } else {
                        showTrackInfo(ai, TrackInfo2.empty());
                    }
                } else {
                    final TrackInfoTaskListener taskListener = new TrackInfoTaskListener(ai);
                    // Asset tracks are read through an asset file descriptor; the item uri is
                    // relative to the playlist folder.
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        pendingTask = assetTask;
                        try {
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
                            // or null folder uses the uri alone.
                            String filePath = ai.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the dialog removal is
                            // posted, so it happens after the current showDialog call returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched by URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{ai.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no pending track, such as after the fetch finished during recreation, the
                // progress dialog is simply dismissed.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio534052_activity_title);
    }


    /**
     * The names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 is treated as no swatch color, which leaves the controls bar background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            LinearLayout layout;
            toolbarColor = backColor;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Passing foreColor on, including -1, lets applyThemeColors fall back to the toolbar
        // theme.
        this.applyThemeColors(foreColor);
    }

    /**
     * The request code is the pending request type passed to requestPermissions, so each case maps
     * it to a RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Only a granted first result continues; a denial just falls through to the reset
                // below.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // Cleared after every result, including denials and codes handled by the parent.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The grant is checked directly rather than through resultCode; if access is now allowed the
     * flow moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row taps start the tapped track.
     */
    @Override
    public final void onItemClick(final int location) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (location < 0) {
            return;
        }

        playTrack(location);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track index as its item id and a group id that onContextItemSelected
     * maps to an action.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indices get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener per fetch, bound to the item being looked up; both callbacks end in onComplete.
     */
    public class TrackInfoTaskListener implements BaseHttpTask.Listener, TrackInfoTask.Listener {
        AudioItem trackItem;

        @Override
        public void onComplete(final TrackInfo2 trackInfo) {
            // Only the shared empty result counts, compared by identity; a live stream that
            // returns it is remembered so the next request for the same URL is answered without a
            // fetch.
            if (trackItem != null && trackItem.type.isLiveStream() && trackInfo == TrackInfo2.empty()) {
                lastBadHtml = trackItem.uri;
            } else {
                lastBadHtml = null;
            }

            // Cleared before showing so a later cancel does not act on a finished task.
            pendingTask = null;
            showTrackInfo(trackItem, trackInfo);
            trackItem = null;
        }

        /**
         * The four values passed in are not used; this path shows the same dialog as an empty
         * result, built from the item's own title and description.
         */
        @Override
        public void onTrackInfoReady(String title, String album, String artist, String year) {
            onComplete(TrackInfo2.empty());
        }

        TrackInfoTaskListener(AudioItem track) {
            trackItem = track;
        }
    }

    /**
     * Cached view; nulling it forces a lookup and lets syncPlaybackUi retitle.
     */
    private TextView titleView;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh menu item existed.
     */
    private boolean progressPending;
    /**
     * Nulled in onStop to end the progress updater; syncPlaybackUi looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Inflated by onCreateDialog; null until the info dialog is first created.
     */
    private View trackInfoView;
    // Preference keys
    private static final String LAST_LIST_INDEX_KEY = "listIndex";
    /**
     * LAST_LIST_INDEX_KEY lives in the activity's own getPreferences file, while the two mode keys
     * live in the named file from getPrefs.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    // Permission requests
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the write-settings screen; kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Each receiver field is null while unregistered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Connection to the playback service; it reconciles the screen's playlist with the service's
     * and handles pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and unwrapped, which works only because the
            // service runs in this process.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            syncPlaybackUi();
            // Blinking the time marks a paused track of this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing below runs until the playlist exists; refreshPlaylistAdapter handles
            // auto-play for playlists that arrive after the connection.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                // An empty service gets this screen's playlist.
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(tempPlaylist)) {
                    // When both hold the same playlist, the service's instance is adopted so the
                    // list shows the service's current index and order.
                    playlist = tempPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }

                // An explicit track index from the launching intent wins over the generic
                // auto-play flag. Both are cleared after use, so a later reconnect does not
                // restart playback. As in refreshPlaylistAdapter, playback starts only when the service
                // is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(tempPlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Refreshes the indicators because the stored modes may differ from what the icons
            // showed before binding.
            updateModeIcons();
        }

        // Only serviceBound is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private int displayRotation = -1;
    /**
     * Last text set as the track title; saved in the instance state.
     */
    private String statusText;

    /**
     * Connection to the cache service; each connection selects the cache files and starts a new
     * sync of cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this playlist's own cache file is
            // merged into it.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio534052_cache.dat");
            // A sync still running from an earlier connection is cancelled so two tasks never
            // update the same items at once.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio534052.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
            bindingRecord = null;
        }
    };

    /**
     * May be called from a task callback, so only the pending fields are cleared here and
     * everything that touches views is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // A null or empty result shows the item title alone and an empty status block.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";

                    } else {
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // breaks, then "Song"; an empty song title leaves "Radio".
                        String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? trackItem.title + lineEnding + lineEnding + trackInfo.getSongTitle() : trackItem.title;

                        int status = trackInfo.status;
                        int listenerCount = trackInfo.currentListeners;
                        int maxListenerCount = trackInfo.uniqueListeners;
                        int peakListeners = trackInfo.peakListeners;
                        int maximumListeners = trackInfo.maxListeners;
                        int bitrate = trackInfo.bitrate;

                        // Status 0 reads offline and any other value online; the listener counts
                        // and bitrate follow on separate lines.
                        int statusId = status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + lineEnding + getString(R.string.metadata_current_listeners, listenerCount, maxListenerCount) + lineEnding + getString(R.string.metadata_peak_listeners, peakListeners) + lineEnding + getString(R.string.metadata_max_listeners, maximumListeners) + lineEnding + getString(R.string.metadata_bitrate, bitrate);
                    }

                    // These fields are always cleared here, so their dialog rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    // A new dialog starts at the top; only recreation restores a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Marks the track current, hands the whole playlist to the service and sends PLAY with the
     * index; with no service or no adapter item, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem ai = null;
        // The item is read through the adapter, so the index must be valid for the adapter's
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }

        // startPosition 0 and autoResume false make the track start from the beginning.
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Nulled so the next syncPlaybackUi shows the new track's title.
            titleView = null;

            // When no binding exists yet, the same play intent is used to bind, and
            // onServiceConnected then syncs the UI.
            if (!serviceBound) {
                // Bind to Music Service and update the UI.
                bindingInProgress = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Remembers the list scroll and the player state so a later refresh or launch restores them.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // NO_POSITION, an empty or unmeasured list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(Audio534052.LAST_LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        // Stores the state name and current index alongside the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the next step.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the modes are shared by any screen using the
     * same file name.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("com.belrobex.TFLOW.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Reads the stored mode; with nothing stored the default name gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode currentMode = null;
        if (pref != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            currentMode = Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The playlist, then the service, then SEQUENTIAL are used only when no preferences object
        // was obtained.
        if (currentMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return currentMode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode currentMode = null;
        if (pref != null) {
            currentMode = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (currentMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            currentMode = Playlist.RepeatMode.OFF;
        }

        return currentMode;
    }

    /**
     * True only when both exist and the service holds this same playlist; transport buttons and
     * broadcasts depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * Off uses the plain icon in the inactive color; on keeps the drawable and switches to the
     * active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator;
        int iconColor2;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor2 = iconColor;
                    break;
                case SHUFFLE:
                    iconColor2 = primaryColor;
                    break;
                // Unknown modes get the plain icon in the inactive color and return at once.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(iconColor2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off uses the repeat icon in the inactive color; one-track and all-tracks use their icons in
     * the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int iconColor2;
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor2 = iconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor2 = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor2 = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(iconColor2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist, to the service's playlist and to preferences,
     * then updates the icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist backgroundPlaylist = null;
        if (audioService != null) {
            backgroundPlaylist = audioService.getPlaylist();
        }

        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the screen's list;
            // when both are one object, already shuffled above, it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !backgroundPlaylist.hasSameOrder(playlist))) {
                backgroundPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saving the name means getShuffleMode returns this mode from now on, including for
        // playlists built later.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Only clicks on the indicator pass text; menu selections pass null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the service first, then the screen's playlist, icon and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before startService, so the
     * service finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belrobex.TFLOW.Audio534052.PlaylistManager.action.SAVE", null, this, Audio534052_PlaylistManager.class);
        saveIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534052_playlist.json");

        Audio534052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The playlist passed to the manager here gets no tracks loaded on this side; the track arrays
     * are sent by resource id along with the file name.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belrobex.TFLOW.Audio534052.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534052_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio534052/playlist_974969_849092_534052";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio534052_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534052_track_files);
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534052_track_titles);
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534052_track_descriptions);
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534052_track_types);
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534052_playlist.json");
        // The expanded playlist is saved by the manager, which is why the expanded-broadcast
        // handler does not save it again.
        expandIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expanding error hides it.
        updateRefreshItem();
    }

    /**
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.belrobex.TFLOW.Audio534052.PlaylistManager.action.LOAD", null, this, Audio534052_PlaylistManager.class);
        loadIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534052_playlist.json");
        loadIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Example: with lastBadHtml "u1", "u1" gives false and "u2" gives true; a null url always
     * gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * From API 23 write access to system settings is a per-app switch that
     * Settings.System.canWrite reports; earlier versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Shows the spinner if the menu item exists, otherwise marks it pending for
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Also clears any pending spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    private MenuItem refreshMenuItem;

    /**
     * Attaches or updates the list adapter, restores the saved scroll position and makes the
     * auto-play decision.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534052));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the position written by savePlaybackPosition, defaulting to the top.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int lastIndex = pref.getInt(LAST_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Finally, check if we should start playing immediately.
        if (playlist != null && audioService != null) {
            // An explicit index from the intent is tried before the generic auto-play flag.
            if (autoPlayTrackIndex >= 0) {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                // Example: service paused on another playlist starts this one; service paused on
                // this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is cleared even when playback did not start, so it is used once.
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending auto-play nothing more happens.
                if (!shouldAutoPlay) {
                    return;
                }

                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Reads the service and redraws the seek bar, times, title and play/pause buttons.
     */
    private void syncPlaybackUi() {
        // Looked up again on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing from this same playlist;
            // otherwise everything is reset and disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none is shown or it is the
                    // no_track placeholder, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    // -1 is the service's "no value" answer for position and duration; both then
                    // show "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the once-a-second updater, which ends whenever playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each call; it only reacts to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Drags seek only when this playlist is playing, but the time text follows
                        // the finger either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play shown, both times "0:00", placeholder title
                // and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is cached after the first lookup; the blink timer also relies on this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Leaves the time visible so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking is started only for paused playback of this playlist.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Used on the Stopped state; looks up the bar if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Pause shows only when playing and the service holds this playlist; example: the service
     * playing another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrentPlaylist;

        int visible = View.VISIBLE;
        int gone = View.GONE;
        playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(gone);
            } else {
                playButton.setVisibility(visible);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(visible);
            } else {
                pauseButton.setVisibility(gone);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state always has the last
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE marks a device without
     * one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text from an item's fields and wraps it with listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples: artist "A", year "1999" gives "Song (A, 1999)"; album "B" with year
                // "1999" gives "Song (B, 1999)"; year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add a space and their URI after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with no title falls back to its URI.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Step two of setting a sound: ensures storage permission, then starts the set; the request
     * type doubles as the permission request code.
     */
    private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;
        // Without permission the flow pauses here and resumes in onRequestPermissionsResult with
        // the stored values.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first and only OK
            // requests permission; Cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Uses the stored type, which is the request code
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio534052.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                    return;
                                }
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Permission already held: the sound is set now and the pending values cleared.
        switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Step one of setting a sound: explains and opens the system write-settings screen;
     * onActivityResult continues the flow.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The screen is opened for this app's package, and the result returns
                            // with REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.belrobex.TFLOW"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which; back or tapping
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and a radio for ringtones; the first failure shows a toast and stops.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a radio; notification and alarm sounds do not.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type; its
                    // result comes back as a local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Picks the active and inactive control colors and tints every control with them.
     */
    private void applyThemeColors(int color) {
        // -1 derives the active color from the toolbar theme's primary text color; if no toolbar
        // theme is set, primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The inactive color is a toolbar-theme variant of the active one, or the same color when
        // no theme is set.
        iconColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, toolbarTheme), primaryColor);
        }
        // Transport buttons and time and title texts get the active color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon recolor
        // them for modes that are on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Keeps the service's playlist in step with a newly loaded one, carrying over the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The activity's playlist field is compared; the receivers set it to the new
                // playlist before calling.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index if its item still matches the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service had no playlist or the playlists match; a different
            // playlist returns early above and keeps the service's own.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        // The field is read once into a local so a disconnect nulling it cannot cause a failure
        // between the check and the use.
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getCachePath(path)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons; service commands go through startService with the service's own
     * actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play starts the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // screen's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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
        }
    }

    /**
     * Loads the ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position on every pause, so it survives the process being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrobex.TFLOW.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: loaded and expanded playlists become the screen's playlist, a
     * missing file triggers an expansion, and an expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set false when there is no service or the service holds a different playlist from
            // the one the screen held before this result.
            boolean useAsServicePlaylist = true;
            if ("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useAsServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio534052_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The new playlist takes the stored modes, so user preferences win over
                    // whatever was saved in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Written back so the file carries the stored modes.
                    savePlaylist();
                    // The service is given the new playlist only if it held the earlier version of
                    // it or none at all.
                    if (useAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved file, or one too old, leads to a rebuild from the resource arrays.
            if ("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as a load except for the save, because the manager saves after expanding,
            // and the spinner is hidden at the end.
            if ("com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    useAsServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio534052_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (useAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager returned no playlist.
                hideRefreshItem();
                return;
            }
            // Only ERROR carries a status to act on; PLAYLIST_SAVED needs nothing.
            if (!"com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrobex.TFLOW.Audio534052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expanding errors change the UI, by removing the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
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
     * Mirrors service events onto the controls; broadcasts are ignored unless the service is
     * playing this same playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra is parsed by name into a PlaybackState.
            if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
                intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button with the position reset.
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
                    // Stopped resets the bar and clears the title, but keeps the no_track
                    // placeholder if it is shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full sync, which also restarts the progress updater.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0.
            if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes the placeholder; a non-empty one is dropped while the service
            // is stopped so a stale title does not come back.
            if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; only ERROR sets the message as the title.
            if (!"com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and service fields from its
         * background thread.
         */
        Audio534052 activity;

        /**
         * Returns whether any item changed so onPostExecute knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            // A null player means the playback service is not connected, so only file checks run.
            AudioService player = activity.audioService;
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to check and the result is
            // false.
            if (currentPlaylist != null && cache != null) {
                boolean storageReadable = DeviceState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (player != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    // For another playlist a placeholder item is compared, so no track here counts
                    // as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so onStop and a new connection can
                    // stop it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A cached flag with an unreadable store or a missing file is
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with its file present gets the cached
                                    // flag; without the file it goes back to NONE.
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading once downloads are allowed.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A playing or streaming mark on any track that is not the
                                    // current one is reset to STOPPED.
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves its status alone.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = cache;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player only the cached flags are checked against the files.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is returned boxed because the task is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled or unchanged sync leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

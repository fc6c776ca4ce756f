/*
 * Drives an audio player screen built around a playlist. The tracks appear in a RecyclerView, and
 * the play/pause buttons, seek bar, time labels and title mirror the state of a bound
 * AudioService, while user commands go to that service as intents. The playlist is either built in
 * place from resource arrays or, when it can be expanded, obtained from
 * Audio534054_PlaylistManager, whose LOAD, EXPAND and SAVE results arrive as local broadcasts and
 * replace the activity's playlist with the manager's shared playlist object. Both services and the
 * three receivers are connected in onStart and released in onStop. Once the cache service
 * connects, a CacheSyncTask reconciles its per-track records with files on disk. Context-menu
 * actions cover setting ringtone, notification and alarm sounds behind the WRITE_SETTINGS and
 * storage permissions, sharing, downloads, and a track-info dialog filled by background tasks.
 */
package com.belrobex.TFLOW;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every UI event comes back into methods of this
 * class. CacheSyncTask reads the playlist, cacheService and audioService fields from its
 * background thread through a reference to this activity.
 */
public class Audio534054
        extends AndromoActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the colour as unset. onCreate then replaces it with the theme accent colour. The
     * share paths turn it into a colour name through ColorUtils when no track text can be built.
     */
    int
        fallbackColor;

    /**
     * Dark vibrant swatch colour from onToolbarSwatchReady. It is stored only when the palette
     * actually supplied one, and it is applied at once to the music controls background.
     */
    private int
        toolbarColor;

    /**
     * Compared in isDifferentFromLast. It is saved under "LastBad7Html" so it survives
     * recreation.
     */
    volatile String
        lastHtml;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so
     * it can be saved under StatusText and compared against the no_track string by refreshControls
     * and the service receiver.
     */
    private String
        statusText;

    /**
     * playlistExpandable is true when the resource arrays describe a playlist the manager must
     * expand; it switches on loading, saving in onStop and reloading in onRestart. autoPlayPending
     * asks for track 0 to start once both the playlist and the service exist. retainingInstance is
     * set when a non-configuration instance is requested and cleared by the next onPause.
     */
    private boolean
        playlistExpandable,
        autoPlayPending,
        retainingInstance;

    /**
     * True while the track-info dialog (id 2) is up. It is saved so a recreated activity lowers
     * the playlist max age to 0 and captures the dialog's scroll offset before going away.
     */
    boolean
        showingTrackInfo;

    /**
     * Assigned in onCreate. The redraw paths reach the adapter through getAdapter() on this view.
     */
    protected RecyclerView
        recyclerView;

    protected LinearLayoutManager
        layoutManager;

    /**
     * The list this activity shows. It is replaced as a whole, either by the manager's shared
     * playlist when a load or expansion broadcast arrives, or by the service's own instance on
     * connection. isPlaybackActive compares it with the service's list to decide whether the
     * service is playing this activity's tracks.
     */
    private Playlist
        playlist;

    private BindingRecord
        pendingBinding;

    /**
     * Looked up again in every refreshControls call and nulled in onStop. The progressUpdater loop
     * stops reposting once this field is null.
     */
    private SeekBar
        seekBar;

    /**
     * Cached lazily by the three setters. titleView is also cleared in onStop and after
     * playTrackAt, so the next setTrackTitle call looks the view up again.
     */
    private TextView
        currentTimeView,
        totalTimeView,
        titleView;

    /**
     * The refresh menu item, kept only while needRefreshAction is true. startRefreshAnimation can
     * attach the progress view only once this exists; otherwise it postpones the request.
     */
    private MenuItem
        refreshItem;

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * startProgressWhenReady records an animation request made before the menu existed, so
     * onCreateOptionsMenu can start it. Both are saved across recreation.
     */
    private boolean
        needRefreshAction,
        startProgressWhenReady;

    /**
     * The sound request waiting on a permission decision. pendingRequestType holds the context
     * menu group (1 ringtone, 2 notification, 3 alarm) and pendingSoundType holds the playlist
     * position of the track. -1 in either means nothing is pending.
     */
    private int
        pendingRequestType,
        pendingSoundType;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType
        streamMode;

    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as GettingTrackInfo so
     * a recreated activity still has it when that dialog is prepared again, and it is cleared once
     * the result is shown or the fetch is cancelled.
     */
    AudioItem
        pendingInfoItem;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing a second one behind it.
     */
    private Toast
        toast;

    private ImageButton
        playButton;

    private ImageButton
        pauseButton;

    /**
     * Set from the binder in playbackConnection.onServiceConnected and cleared only in onDestroy.
     * It is null until the first bind completes, so every command path checks it before building
     * an intent from its action names.
     */
    private AudioService
        audioService;

    /**
     * serviceBound turns true only after the playback connection has delivered the service.
     * bindRequested covers the gap between bindService and that callback, so onStart never binds
     * twice, and onStop unbinds when either flag is set. The menu flags gate the ringtone,
     * notification, alarm and share context entries and the share action. cacheBound holds the
     * result of binding the cache service.
     */
    private boolean
        serviceBound,
        bindRequested,
        ringtoneMenuEnabled,
        notificationMenuEnabled,
        alarmMenuEnabled,
        shareMenuEnabled,
        shareActionEnabled,
        cacheBound;

    /**
     * Content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View
        trackInfoView;

    /**
     * Tints for the player controls. activeColor is used for the transport buttons and labels and
     * for shuffle or repeat when on. inactiveColor marks shuffle and repeat when off.
     * applyThemeColors recomputes both.
     */
    private int
        activeColor,
        inactiveColor;

    /**
     * The three receivers are created and registered with broadcastManager in onStart and
     * unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver
        audioReceiver;

    private SetRingtoneReceiver
        ringtoneReceiver;

    private PlaylistManagerReceiver
        playlistReceiver;

    /**
     * LocalBroadcastManager obtained in onCreate. Registering the receivers with it means only
     * broadcasts sent through a LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager
        broadcastManager;

    /**
     * Set when the cache connection delivers its binder and cleared on disconnect or onStop. While
     * it is null, download and delete requests start AudioCacheService with an intent instead.
     */
    private AudioCacheService
        cacheService;

    /**
     * At most one task is tracked: a new cache connection cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask
        cacheSyncTask;

    // Handler to use for UI items.
    private final Handler
        handler;

    /**
     * Background task fetching track info for dialog 3. The MetadataFetchTask, AssetInfoTask and
     * RemoteInfoTask instances are all stored here. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask
        infoTask;

    /**
     * Vertical scroll of the track-info ScrollView. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 by showTrackInfo for every new
     * dialog.
     */
    int
        trackInfoScrollY;

    /**
     * Text for the sections of the track-info dialog. onPrepareDialog hides a section whose string
     * is null or empty. All six are saved and restored with the instance state.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * displayRotation is read from the default display in onCreate and stays -1 if there is none.
     * autoPlayTrack comes from the AutoPlayTrack intent extra; -1 means none, and it is set back
     * to -1 once refreshList or the service connection has acted on it.
     */
    private int
        displayRotation,
        autoPlayTrack;

    /**
     * Phase of the blinker: the visibility applied on its next run, after which it is flipped.
     */
    private boolean
        blinkVisible;

    private static boolean
        defaultEnabled;

    /**
     * Shared by every instance. isParentReachable asks it, with this activity and the string
     * "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker
        parentChecker;

    static {
        defaultEnabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the analytics event name. "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives palette colours for the toolbar. A darkVibrant of -1 means no swatch was found, so
     * the controls keep their background. dominant is passed to applyThemeColors, where -1 again
     * means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int dominant) {
        if (darkVibrant != -1) {
            toolbarColor = darkVibrant;
            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(dominant);
    }

    /**
     * Constructor
     */
    public Audio534054() {
        // Field defaults for a new instance. -1 marks fallbackColor, the pending permission
        // request, displayRotation and autoPlayTrack as unset, both binding flags start false, and
        // the menu flags enable every context action and the share action.
        super();

        fallbackColor = -1;

        pendingRequestType = -1;
        pendingSoundType = -1;

        streamMode = PlayerType.STREAM;

        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;

        serviceBound = false;
        bindRequested = false;

        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        // Use this property to disable the share action
        // in the action bar.
        shareActionEnabled = true;
        blinkVisible = false;
        // Get a handler for UI stuff.
        handler = new Handler();
        // No display rotation known yet.
        displayRotation = -1;
        // Set auto play track to invalid.
        autoPlayTrack = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One local manager instance is used to register and unregister all three receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534054_activity_title);

        // The music controls are in a ViewStub; inflate them here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout rather than
            // overriding it with a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up only if not cached yet and gets this activity as
        // click listener. onClick then dispatches by view id.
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

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so the many notifyDataSetChanged calls in this class do not request a relayout of its
        // parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while still unset, so a colour that is already set survives.
        if (fallbackColor == -1) {
            fallbackColor = ColorUtils.getAccentColor(this);
        }

        // taskPending records that the track-info dialog was showing or an info fetch was in
        // flight before recreation. Either case forces a fresh playlist load with max age 0
        // further down.
        boolean taskPending = false;
        // Restores the keys written by onSaveInstanceState, so each key name here must match the
        // one used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            taskPending = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                taskPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed to the view at once, so it shows before the service
            // reconnects and refreshControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a track to start on launch. fromNotification suppresses the
            // plain auto play of track 0 below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play applies only to a fresh launch. A restored activity, or one opened from the
        // notification, never starts track 0 by itself. Example: a launch with no saved state and
        // no notification flag gives true, and a later rotation recreates with a bundle and gives
        // false.
        autoPlayPending = ((savedInstanceState == null) && !(fromNotification));

        // When the playlist manager is idle, the playlist is built or requested here. Otherwise
        // the manager's pending result broadcast supplies it through PlaylistManagerReceiver.
        if (!Audio534054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                                    this,
                                    R.array.Audio534054_track_types,
                                    R.array.Audio534054_track_files);
            // An expandable playlist is requested from the saved file. The refresh action is
            // offered so the user can expand it again from the menu.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load a playlist now.  Use the playlist if it's less than a day old.
                long maxAge = 24 * 60 * 60 * 1000;
                // maxAge drops from 86,400,000 ms (one day) to 0 when the track-info dialog or a
                // fetch was active before recreation.
                if (showingTrackInfo || taskPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Keep name, source, modes and activityClassName equal to those set in
                // expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio534054/playlist_974969_849092_534054";
                // Builds the playlist directly from the four resource arrays. Shuffle and repeat
                // come from the saved preferences, so the list starts in the user's last modes.
                Playlist.PlaylistExpander expander = builder.loadTracks(this,
                                                                    R.array.Audio534054_track_files,
                                                                    R.array.Audio534054_track_titles,
                                                                    R.array.Audio534054_track_descriptions,
                                                                    R.array.Audio534054_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                // Show the list now.
                refreshList();
            }
        }
        else {
            // Manager busy on a fresh start: expandability is still computed so the refresh item
            // appears. A restored activity already has these values from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio534054_track_types,
                        R.array.Audio534054_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh animation starts, or is postponed until the menu
            // exists. PlaylistManagerReceiver stops it when PLAYLIST_EXPANDED or an expansion
            // error arrives.
            if (Audio534054_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the stream so that volume buttons work as expected.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the ad layout now; onDelayedAdLoad repeats the same call later on the same layout.
        AdHelper.loadAd(this, adLayout);

        // Use a Display object to check screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme until a palette swatch
        // arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Derives activeColor from the given colour or, for -1, from the primary text colour of the
     * toolbar theme. It then derives inactiveColor from activeColor and tints each control that
     * exists. If accentColor is -1 and the toolbar theme attribute resolves to 0, activeColor
     * keeps its previous value.
     */
    private void applyThemeColors(int accentColor) {

        // -1 means the accent color is taken from the toolbar theme.
        if (accentColor == -1) {
            int toolbarThemeId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarThemeId));
                activeColor = accentColor;
            }
        }
        else {
            activeColor = accentColor;
        }

        // Use the accent color or the tint of the toolbar theme.
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is changed through ThemeUtils only when a
        // toolbar theme exists.
        int toolbarThemeId =
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, toolbarThemeId), activeColor);
        }

        // Theme the media player buttons.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Theme the playing text.
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }

        TextView currentTrackTime = (TextView) findViewById(R.id.time_current);
        if (currentTrackTime != null) {
            currentTrackTime.setTextColor(activeColor);
        }

        // Theme the media player buttons.
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTrackTime = (TextView) findViewById(R.id.time_total);
        if (totalTrackTime != null) {
            totalTrackTime.setTextColor(activeColor);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons always see the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when non-null, because onCreate treats the presence of this key as an info
        // fetch in progress.
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so the stored values are
        // current even if the activity never reaches onStop.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained. The next onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Reconnects everything onStop released: it binds AudioService, starts and binds
        // AudioCacheService, registers the three receivers, then redraws the controls from
        // whatever service state is already known.
        super.onStart();

        // Reload the streaming preference.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The start intent carries PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent bindIntent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads outlive the binding.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when no binding can be made, which leaves cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop nulls the
        // fields, so one registration exists per started period.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager reports outcomes with actions under this activity's own prefix, and
        // PlaylistManagerReceiver dispatches on them.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls at once. onServiceConnected refreshes them again once the binder
        // arrives.
        refreshControls();
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired. An expandable playlist is saved unless the manager is
        // already saving or expanding. Then the cache sync is cancelled, both services are
        // unbound, the receivers are unregistered, and cached views are dropped.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio534054_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache unbind. The task checks isCancelled on each track, so its
        // loop ends early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is included because a bind may still be pending; unbinding the same
        // connection releases it either way.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop, which reposts itself only while the
        // field is non-null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // Runs only for expandable playlists. The ad state is reset, then the manager's last
        // status decides the next step: EXPANDED expands again, and SAVED reloads the file with a
        // one-day limit. Any other status leaves the current list in place.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio534054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit onCreate uses.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the track-info fetch and drops the service reference. The service bindings were
        // already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes share or refresh when disabled. refreshItem is captured
        // here because startRefreshAnimation can attach its progress view only once the item
        // exists. A request made earlier is replayed through startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the "Share" menu item here.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Show the share menu item in the action bar.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Handle the "Refresh" menu item here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Do the other items below.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio button in shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                            R.id.shuffle_mode_off
                                            :
                                            R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Radio button in repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed in the switch, leave repeat_mode_off checked.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        // Secondly go through the standard stuff.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled starts false, so any id not matched below goes on to the superclass.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist. Without one, handled stays false and the item goes
            // on to the superclass.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // Refresh first saves the list position and playback state, then asks the
                    // manager to expand the playlist again. The new list arrives as
                    // PLAYLIST_EXPANDED.
                    savePlaybackState();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a service intent built from the service's own stop action and
                // class.
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    // The share text is built in order. First comes the service's now-playing
                    // title, skipped when empty or equal to no_track, plus the URI of a remote
                    // track. Without a track in the service, the playlist's current item is used.
                    // Empty text falls back to naming fallbackColor. Example: a remote track
                    // titled T gives listening_to(T), a space, then its URI.
                    String text = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }

                        // Add the URL of remote tracks.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                    else {
                        // Playlist, not playing.  Just build the track text and send it.
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            // A current index of -1 means no track is selected, so nothing is
                            // built and the fallback applies.
                            text = buildTrackText(playlist.getCurrentItem());
                        }
                    }

                    if (text.length() == 0) {
                        // Build the fallback text now.
                        text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");

                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        // Dispatches the transport buttons by view id. Play and pause act only when the service is
        // bound. Prev and next go to the service when it holds this activity's playlist; otherwise
        // they move only the local selection.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this activity's playlist before the play intent, so
                    // TRACK_INDEX refers to the same list. startPosition is reset to 0, as on
                    // every hand-over in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index falls back to 0.
                    playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlaybackActive also guarantees audioService is non-null for the intent built
                // here.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // previous() and next() change only the activity's current index. The adapter
                    // is redrawn so the rows reflect the new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
                // toast each time.
                switch (getRepeatMode()) {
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

    /*******************************************************
     **********             Context Menu                           **********
     *******************************************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one row. Each entry uses the row position as its item id and a group
        // id that names the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // onContextItemSelected reads both back. An invalid position, or no playlist, leaves the
        // menu empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNotPhoneDevice, which returns true when there is no
            // TelephonyManager or its phone type is not PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && isNotPhoneDevice()) {
                menu.add(1,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id, and the group id selects the action.
        int position = item.getItemId();

        // An item ID of -1 is not one of the track items.
        if (position != -1) {
            // Only the share, pause and stop branches fill this intent.
            Intent intent = null;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one path. With WRITE_SETTINGS already
                // allowed, the storage check runs now; otherwise the settings screen is offered
                // first and onActivityResult resumes the request.
                case 1:
                    // Ringtone.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (shareMenuEnabled) {
                        // Share needs a playlist and a readable item. The text comes from
                        // buildTrackText, with the fallbackColor name if it comes back empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            String text = "";
                            if (audioItem != null) {
                                text = buildTrackText(audioItem);
                                if (text.length() == 0) {
                                    // Build the fallback text now.
                                    text = getString(R.string.listening_to, ColorUtils.getColorName(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        // Track info: the item is stored for the fetch and progress dialog 3 is
                        // shown. Its onPrepareDialog starts the background query.
                        AudioItem itemToGetInfoFor = playlist.getItem(position);
                        if (itemToGetInfoFor != null) {
                            itemToGetInfoFor.type.isLiveStream();
                            pendingInfoItem = itemToGetInfoFor;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row's track.
                case 14:
                case 15:
                    // Play.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                                            "com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 11:
                    // Download, then play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct from earlier ones for other tracks. The system hands back
                            // an existing PendingIntent when both the request code and an equal
                            // intent match.
                            int requestCode = IdGenerator.next();
                            Playlist workingPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent =
                                new Intent("com.belrobex.TFLOW.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);

                            if (workingPlaylist != null) {
                                playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", workingPlaylist.id);
                            }
                            playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio534054_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", trackTitle);
                            }

                            // Add the intent that loads the playlist in case the service
                            // has no matching playlist when the queued intent is run.
                            Intent loadIntent =
                                Audio534054_PlaylistManager.createLoadIntent(this, "Audio534054_playlist.json");
                            playIntent.putExtra(
                                "com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                         IdGenerator.next(),
                                                         loadIntent,
                                                         0));

                            // With flags 0, a matching PendingIntent that already exists would be
                            // returned unchanged.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 16:
                    // Pause.
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Set to start.
                    if (audioService != null) {
                        if (playlist != null) {
                            // trackWasPlaying means the row is the service's current track within
                            // this same playlist. That track is also seeked to 0 in the service;
                            // any other row only has its stored progress reset, which needs the
                            // cache service.
                            boolean trackWasPlaying =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            boolean redraw = false;
                            if (trackWasPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                // Tell the service to change the audio position.
                                audioService.seekTo(0);

                                // Reset the saved position of the track as well.
                                if (cacheService != null) {
                                    // setProgress2 records progress 0 for the row's URI in the
                                    // cache service.
                                    cacheService.setProgress2(playlist.getUri(position), 0);
                                }
                                redraw = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                                redraw = true;
                            }
                            if (redraw) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent =
                                    new Intent(
                                        "com.belrobex.TFLOW.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                deleteIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass. Known groups return true even when their
                // guard skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23, WRITE_SETTINGS is granted at install time, so the runtime check applies
        // only from API 23 on.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the user to allow writing to system settings and opens the
     * permission screen if the user agrees.
     *
     *  @param  requestType The context menu group of the request (1 ringtone,
     *                      2 notification sound, 3 alarm sound).
     *  @param  itemPosition The position in the recycler view of the item
     *                       for which the permission is being requested.
     */
    private void requestWriteSettingsPermission(int requestType, int itemPosition) {
        // Save the request type and playlist position.
        pendingRequestType = requestType;
        // The request is kept in fields because the answer arrives later, through onActivityResult
        // with request code 50.
        pendingSoundType = itemPosition;

        // Get yes/no confirmation from the user first.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // One listener serves both buttons, and the button constant decides. Anything
                    // other than the positive button clears the pending request.
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Send an intent to launch the Settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.belrobex.TFLOW"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingSoundType = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Shows any formatted message using a confirmation dialog.
     *
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share buttonListener, and cancelListener covers dismissal by back or
        // outside touch. Callers must therefore reset any pending state in both listeners.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                // Set the button listener.
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback that indicates if we have storage access to set a ringtone or
     * notification sound.
     *
     * @param   requestCode     The context menu group of the request.
     * @param   permissions     Passed to the parent class only.
     * @param   grantResults    An array where we check the permission set result.
     */
    @Override
    public void onRequestPermissionsResult(
                    int requestCode,
                    String[] permissions,
                    int[] grantResults) {
        // The request code is the context menu group that was passed to requestPermissions, so 1,
        // 2 and 3 map to ringtone, notification and alarm. pendingSoundType holds the playlist
        // position saved by setSoundWithPermission.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, now set it as a ringtone.
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, now set it as a notification sound.
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, now set it as an alarm sound.
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every outcome, granted or not, including codes
        // handled by the superclass.
        pendingRequestType = -1;
        pendingSoundType = -1;
    }

    /**
     * Handles the result for a settings change request.
     *
     * @param   requestCode     The code for the request.
     * @param   resultCode      The result code for the activity.
     * @param   data            Other data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the settings screen. If writing is now allowed and a request is still
        // pending, it continues into the storage check; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingSoundType);
                }
            }
            else {
                pendingRequestType = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // True when there is no telephony service or the device has a phone radio.
    private boolean isNotPhoneDevice() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*******************************************************
     **********    Preferences and playback modes              **********
     *******************************************************/

    private void savePlaybackState() {
        // Stores three values in the activity's own preferences: the first fully visible row, the
        // playlist's player state, and its current index. refreshList scrolls back to listIndex.
        // commit() writes synchronously.
        if (layoutManager != null) {
            // Save the playback state of the playlist before exiting.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // -1 means that no item is completely visible.
                // Just use 0 instead.
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // App-level preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences("com.belrobex.TFLOW.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The preferences win, and a missing key yields SEQUENTIAL. The playlist, then the
        // service, then SEQUENTIAL are consulted only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode =
                Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Applies the mode to the activity's playlist and to the service's playlist, reshuffling
        // when shuffle is turned on, then updates the icon and saves the mode. The service list is
        // reshuffled only if its order differs from the activity list's new order. When both
        // fields hold the same object, it is therefore shuffled once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist workingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (workingPlaylist != null) {
            workingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!workingPlaylist.hasSameOrder(playlist)) {
                        workingPlaylist.shuffle();
                    }
                }
                else {
                    workingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save shuffle mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE changes only the tint. The other cases also reset the drawable to the plain
        // shuffle icon with the inactive tint.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode. A missing key yields OFF, and the playlist, service
        // and OFF fallbacks are used only without a preferences object.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Tell the service the desired repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
        // drawable, told apart by the inactive or active tint.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //-------------------------------------------------------------------
    // Set the ringtone and notification sound
    //-------------------------------------------------------------------

    private void setSoundWithPermission(int requestType, int position) {
        // Save the request type and playlist position.
        pendingRequestType = requestType;
        // The request is saved before asking, because the permission result arrives later in
        // onRequestPermissionsResult, which reads these fields.
        pendingSoundType = position;

        // Check to see if writing is allowed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation is shown first and the request
            // is made only after OK. pendingRequestType doubles as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio534054.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingSoundType = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingSoundType = -1;
                        }
                    });
            } else {
                // Permission not granted yet but app can request it.
                ActivityCompat.requestPermissions(Audio534054.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestType);
            }
        } else {
            // Permission granted, so use the file now.
            switch (requestType) {
                // Permission already held: the sound is set right away, and the pending request is
                // cleared after the switch.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingSoundType = -1;
        }
    }

    private void setAsSound(int position, int soundType) {
        // Requires mounted external storage, a playlist, a valid position and a track that is not
        // a live stream. The ringtone case is also refused when isNotPhoneDevice returns false.
        // The work itself is done by SetRingtoneService, which receives the item, the playlist
        // folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Check to see if the audio item is a stream.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone can only be set on a device with a phone.
                        if (!isNotPhoneDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException. Every caller here passes one of the three.
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    //-------------------------------------------------------------------
    // broadcast handling
    //-------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belrobex.TFLOW.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //-------------------------------------------------------------------
    // GUI-related functionality
    //-------------------------------------------------------------------

    private void refreshControls() {
        // Re-reads the seek bar every time, since onStop nulls it. With no service, or with the
        // service on another playlist, everything resets to 0:00 and the no_track title. Otherwise
        // the bar's range is the service duration, and the position, times and title come from the
        // service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlaybackActive()) {
                // Audio player is not available.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Audio player is available.
                seekBar.setEnabled(true);

                // Set the seekbar range and progress.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the displayed track title.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int streamPosition = audioService.getPosition();
                    String trackTime = "0:00";
                    // A position of -1 means unknown, so the bar goes to 0 and the label stays
                    // 0:00.
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        trackTime = TimeFormatter.format(streamPosition);
                    }
                    else {
                        // No position is known.
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(trackTime);

                    final int total = audioService.getDuration();
                    String totalTime = "0:00";
                    if (total != -1) {
                        totalTime = TimeFormatter.format(total);
                    }
                    setTotalTime(totalTime);

                    // Keep the progress updated while playing.
                    if (audioService.isPlaying()) {
                        // Queues one progressUpdater run. It keeps requeuing itself every 1000 ms
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // No track loaded now.
                    seekBar.setProgress(0);
                }

                // Watch for user actions.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        /**
                         * Notification that the progress level has changed.
                         *
                         * @param seekBar
                         * 		The SeekBar whose progress has changed
                         * @param progress
                         * 		The current progress level.
                         * @param fromUser
                         * 		True if the progress change was initiated by the user.
                         */
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek. Programmatic setProgress calls from the
                            // updaters also reach this callback, but with fromUser false, so they
                            // are ignored. The label follows the drag even when the service holds
                            // another playlist.
                            if (fromUser && (audioService != null)) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                // A playing service shows the pause button, but updatePlayButtons also requires
                // isPlaybackActive.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        boolean postpone = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            postpone = false;
        }
        startProgressWhenReady = postpone;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The shared toast is created once with empty text and
        // reused.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Blinker task

    private void stopBlinking() {
        // Leaves the time label visible whatever phase the blinker stopped in. Nothing happens
        // until currentTimeView has been looked up by setCurrentTime.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. The paused state starts
     * it, and stopBlinking stops it.
     */
    private Blinker
        blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Set the visibility of the label here.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                            (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Updates the seekbar and the current time every second while playing.
    private Runnable
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // Requeues only while playing. Pausing, stopping, or onStop nulling
                        // seekBar ends the loop.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    //------------------------------------------------
    // The playback column
    private void updatePlayButtons(boolean isPlaying) {
        // showPlay true means this playlist is playing: play is hidden and pause shown. Example:
        // if the service plays another activity's playlist, isPlaybackActive is false, so the play
        // button is shown here.
        boolean showPlay = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaybackActive() {
        // True only when the service is bound and holds the same playlist as this activity,
        // according to isSamePlaylist. The service receiver ignores every broadcast while this is
        // false.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //-------------------------------------------------------------------
    // list handling
    //-------------------------------------------------------------------
    @Override
    public void onItemClick (int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int trackNumber) {
        // Selects the track in the activity playlist. If the adapter has an item at that index and
        // the service is bound, it hands the playlist to the service and starts playback there.
        // titleView is dropped so the next title update looks the view up again.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;

        if ((currentItem != null) && (audioService != null)) {
            // Update the shared playlist that the service is using.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackNumber);
            startService(i);

            titleView = null;

            // If the bind callback has not arrived yet, the play intent itself is used to bind.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                // Bind to the service if not bound yet.
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Just refresh the controls here since the binding already exists.
                refreshControls();
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's shared playlist with an empty expander carrying the same name,
        // source and modes as onCreate's direct build. It then asks the manager to expand from the
        // four resource arrays and save the result to Audio534054_playlist.json. The refresh
        // animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534054.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio534054_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio534054/playlist_974969_849092_534054";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio534054_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534054_track_files);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534054_track_titles);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534054_track_descriptions);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534054_track_types);

        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534054_playlist.json");

        // Request saving after expanding.
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh animation.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener, which routes onItemClick and onCreateContextMenu back here. Later calls
            // only swap the playlist in.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534054));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackState, or to row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                boolean startToo = false;
                // A track from the launching intent wins over auto play of track 0, and it is used
                // only once.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean inSync = playlist.isSamePlaylist(servicePlaylist);

                    // Playback starts only when the service is stopped, or is paused on a
                    // different playlist. Playback that is running, or paused on this playlist, is
                    // left alone.
                    startToo =
                        audioService.isStopped() ||
                        (audioService.isPaused() && !inSync);

                    if (startToo) {
                        // Autoplay the desired track.
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean inSync = playlist.isSamePlaylist(servicePlaylist);

                    startToo =
                        audioService.isStopped() ||
                        (audioService.isPaused() && !inSync);

                    if (startToo) {
                        // Autoplay first track.
                        playTrackAt(0);
                    }
                }

                // autoPlayPending is cleared once both the playlist and the service exist, whether
                // or not playback started, so auto play is tried only once.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, keeping the
     * service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when both the service and the new list exist. When the service's list differs
        // in content from the activity list and is not the same playlist as the new one, the
        // method returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item there is the one
                    // being played. Otherwise the playing item is looked up in the new list, first
                    // as an item, then by URI. Example: the service index is 3 but the playing
                    // item U is not at 3 in its list; U sits at 5 in the new list, so 5 is
                    // selected.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Look for the current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                // Try matching by URL.
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Make sure that the playback state is correct.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset every time the service receives a playlist from this activity,
            // as in every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Translates service broadcasts into UI updates, but only while the service holds this
            // activity's playlist.
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                // The service now has a different playlist so this
                // activity is no longer up-to-date.
                return;
            }

            // State changes update buttons, seek bar, blinker and title, and the list is redrawn
            // afterwards for every state.
            if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
                intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Update the displayed track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing for the buttons, and progress and
                        // time are reset to 0.
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused keeps the position and starts blinking the time label.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets the bar and label to 0 and blanks any title other than
                        // no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the progress seek bar.
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Set the current track time label.
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows no_track. Non-empty text is blanked while the
                // service is stopped and a title other than no_track is shown.
                String text = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");

                if ((text != null) && (text.length() != 0)) {
                    // Clear the text when the service is stopped and a title is shown.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. TRACK_CHANGED matches neither this branch
                // nor the others and is ignored.
                String errorMessage = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service-update decision is taken before playlist is replaced. isSamePlaylist() here
            // still compares against the old activity playlist, so the service is switched to the
            // loaded list only when it was using this activity's list or had none at all.
            if ("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service uses this activity's playlist or none.
                // Get the original value first.
                boolean updateServicePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Now replace the playlist used by this activity.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes are read from preferences before the list is replaced, then written onto
                // the new list, so a loaded file cannot override the user's current shuffle and
                // repeat choice.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Use the shared playlist rather than what may be in the intent.
                Playlist sharedPlaylist = Audio534054_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize the playlist used by the service with this one.
                    Audio534054.this.syncServicePlaylist(playlist);

                    // Redraw the list.
                    Audio534054.this.refreshList();

                    // Set the shuffle and repeat icons for the newly-loaded playlist.
                    Audio534054.this.updateShuffleIcon(Audio534054.this.getShuffleMode());
                    Audio534054.this.updateRepeatIcon(Audio534054.this.getRepeatMode());

                    // Hands the loaded list back to the manager for saving, which also sets it as
                    // the shared playlist.
                    Audio534054.this.savePlaylist();

                    // Reinstate the playlist used by the service.
                    if ((audioService != null) && updateServicePlaylist) {
                        // Runs after syncServicePlaylist, which may already have handed the list
                        // over. Doing it again also resets startPosition to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are redrawn last, after the service may have received the new list,
                    // so isPlaybackActive reflects the hand-over.
                    Audio534054.this.refreshControls();

                    // Resume blinking if paused.
                    if ((audioService != null) && Audio534054.this.isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This means that the playlist needs expansion so expand it now.
                expandPlaylist();
            }
            else if ("com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // See if the service uses this activity's playlist or none.
                // Get the original value first.
                boolean updateServicePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Now replace the playlist used by this activity.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Same steps as PLAYLIST_LOADED minus the save, because expandPlaylist already
                // asked the manager to save after expanding.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Use the shared playlist rather than what may be in the intent.
                Playlist sharedPlaylist = Audio534054_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Synchronize the playlist used by the service with this one.
                    Audio534054.this.syncServicePlaylist(playlist);

                    // Redraw the list.
                    Audio534054.this.refreshList();

                    // Set the shuffle and repeat icons for the newly-loaded playlist.
                    Audio534054.this.updateShuffleIcon(Audio534054.this.getShuffleMode());
                    Audio534054.this.updateRepeatIcon(Audio534054.this.getRepeatMode());

                    // Reinstate the playlist used by the service.
                    if ((audioService != null) && updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when no shared playlist came back.
                Audio534054.this.stopRefreshAnimation();
            }
            else if (!"com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belrobex.TFLOW.Audio534054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling here, which stops the refresh animation.
                // PLAYLIST_SAVED matches neither branch and is ignored.
                String value = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio534054.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection
        playbackConnection =
            new ServiceConnection() {
                /**
                 * Called when a connection to the Service has been established, with
                 * the IBinder of the communication channel to the Service.
                 *
                 * @param name
                 * 		The concrete component name of the service that has been
                 * 		connected.
                 * @param service
                 * 		The IBinder of the Service's communication channel.
                 */
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Get the service from the reference held by the ServiceBinder.
                    Audio534054.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    // Bound now. bindRequested stays set until onStop unbinds.
                    serviceBound = true;

                    // Controls and blinker are updated before the playlist sync below, using the
                    // service's list as it is at connection time.
                    refreshControls();

                    // Resume blinking if paused.
                    if ((audioService != null) && Audio534054.this.isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    // Synchronize the playlist used by the service with this one.
                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A non-empty service list that is the same playlist is adopted as this
                        // activity's playlist object, so both share one instance. An empty or
                        // missing service list gets the activity's list instead. A different
                        // non-empty list is left alone.
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;

                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            // If there isn't a playlist in the service, just assign this one.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;

                            audioService.setAutoResume(false);
                        }

                        // Start autoplay now if applicable.
                        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                        if (autoPlayTrack >= 0) {
                            // A track number from the launching intent wins over plain autoplay of
                            // track 0. Both flags are cleared here so refreshList does not start
                            // playback a second time. As in refreshList, playback starts only when the
                            // service is stopped, or paused on another playlist.
                            if (canAutoPlay) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            if (canAutoPlay) {
                                playTrackAt(0);
                            }
                            autoPlayPending = false;
                        }
                    }

                    // Update the buttons.
                    updateShuffleIcon(Audio534054.this.getShuffleMode());
                    // The icons follow the modes saved in preferences, not the service's modes.
                    updateRepeatIcon(Audio534054.this.getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the flag is cleared. audioService keeps its reference until onDestroy
                    // or the next connection.
                    Audio534054.this.serviceBound = false;
                }
            };

    private ServiceConnection
        cacheConnection =
            new ServiceConnection() {
                /**
                 * Called when a connection to the Service has been established, with
                 * the IBinder of the communication channel to the Service.
                 *
                 * @param name
                 * 		The concrete component name of the service that has been
                 * 		connected.
                 * @param service
                 * 		The IBinder of the Service's communication channel.
                 */
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Get the service from the reference held by the ServiceBinder.
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    // Selects audio_cache.dat, merges Audio534054_cache.dat into it, then starts a
                    // new CacheSyncTask, cancelling any one still running.
                    cacheBound = true;

                    cacheService.selectCacheFile("audio_cache.dat");

                    cacheService.loadAndMerge("Audio534054_cache.dat");

                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio534054.this;
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Clears the cache reference, so download and delete requests fall back to
                    // intents until the next connection.
                    Audio534054.this.cacheBound = false;
                    Audio534054.this.cacheService = null;
                    Audio534054.this.pendingBinding = null;
                }
            };

    /**
     * Runs in the background to bring the cache service's per-track records in line with the files
     * on disk and with what the service is playing. It reads the activity's fields through
     * activity, which the caller sets before execute(). onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534054
            activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            if ((playlist != null) && (cache != null)) {
                // Storage readability and the download permission are sampled once per run, not
                // per track.
                boolean storageReadable = DeviceState.isStorageReadable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist currentItem is AudioItem.empty(), and sameItem is
                    // computed against that instead of the service's item.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int trackIndex = 0, size = playlist.size();
                            (trackIndex < size) && !isCancelled();
                            ++trackIndex) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String podcastUrl = audioItem.uri;
                            boolean sameItem = audioItem.isSameTrack(currentItem);
                            if (cache.hasItem(podcastUrl)) {
                                CacheItem item = cache.getCacheItem(podcastUrl);
                                // A cached item keeps its flag only while storage is readable
                                // with a non-empty file name whose file exists.
                                if (item.cached) {
                                    // Reset the cache status flag if it's wrong.
                                    boolean cachedFileValid =
                                        storageReadable &&
                                        (cache != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        new File(cache.getCachePath(item.fileName)).exists();
                                    if (!cachedFileValid) {
                                        cache.setItemFlag(podcastUrl, false);

                                        changed = true;
                                    }
                                }
                                else {
                                    // An item marked DOWNLOADED but not flagged as cached gets the
                                    // flag when its file exists, and is reset to NONE when it does
                                    // not.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean newState =
                                            storageReadable &&
                                            (cache != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0) &&
                                            new File(cache.getCachePath(item.fileName)).exists();
                                        if (newState) {
                                            cache.setItemFlag(podcastUrl, true);
                                        }
                                        else {
                                            cache.setItemStatus(podcastUrl, CacheItem.CacheState.NONE);
                                        }

                                        // In any case, the status has changed.
                                        changed = true;
                                    }
                                }

                                // Now check the state of the download.
                                CacheItem.CacheState downloadState = item.state;
                                // QUEUED downloads start here only when NetworkState allows
                                // downloading and the track is downloadable and not a live stream.
                                if (autoDownload && (downloadState == CacheItem.CacheState.QUEUED)) {
                                    // Start download.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri);
                                    }
                                }
                                else if ((downloadState == CacheItem.CacheState.PLAYING) ||
                                         (downloadState == CacheItem.CacheState.STREAMING)) {
                                    // Check to see if this is the active item.
                                    if (!isCurrent || !sameItem) {
                                        // The state is wrong.  Reset it.
                                        cache.setItemStatus(podcastUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reset the state if this item is the one being played.
                            if (isCurrent && sameItem) {
                                // The record of the track being played is set from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused. Any
                                // other state leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(podcastUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setItemStatus(podcastUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(podcastUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and play states are left
                    // untouched.
                    for (int trackIndex = 0, size = playlist.size();
                         (trackIndex < size) && !isCancelled();
                         ++trackIndex) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String podcastUrl = audioItem.uri;
                            if (cache.hasItem(podcastUrl)) {
                                CacheItem item = cache.getCacheItem(podcastUrl);
                                if (item.cached) {
                                    // Reset the cache status flag if it's wrong.
                                    boolean cachedFileValid =
                                        storageReadable &&
                                        (cache != null) &&
                                        (item.fileName != null) && (item.fileName.length() > 0) &&
                                        new File(cache.getCachePath(item.fileName)).exists();
                                    if (!cachedFileValid) {
                                        cache.setItemFlag(podcastUrl, false);

                                        changed = true;
                                    }
                                }
                                else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean newState =
                                            storageReadable &&
                                                (cache != null) &&
                                                (item.fileName != null) && (item.fileName.length() > 0) &&
                                                new File(cache.getCachePath(item.fileName)).exists();
                                        if (newState) {
                                            cache.setItemFlag(podcastUrl, true);
                                        }
                                        else {
                                            cache.setItemStatus(podcastUrl, CacheItem.CacheState.NONE);
                                        }

                                        // In any case, the status has changed.
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // changed is boxed because this AsyncTask uses raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                // The list is redrawn only when some record changed and the activity still has its
                // RecyclerView.
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    //-------------------------------------------------------------------
    // Saving and restoring the playlist
    //-------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load Audio534054_playlist.json, passing maxAge in milliseconds.
        // Results come back through PlaylistManagerReceiver: PLAYLIST_LOADED installs the shared
        // playlist, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534054.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Audio534054_PlaylistManager.class);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
                        "Audio534054_playlist.json");

        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The shared playlist is set before the intent is started, so the manager saves this
        // activity's current list under the same filename that loadPlaylist reads.
        Intent intent = new Intent("com.belrobex.TFLOW.Audio534054.PlaylistManager.action.SAVE",
                null,
                this,
                Audio534054_PlaylistManager.class);
        intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
                "Audio534054_playlist.json");

        // Save the current playlist in case an update just occurred.
        Audio534054_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    //-------------------------------------------------------------------
    // Track info handling
    //-------------------------------------------------------------------

    private String buildTrackText(AudioItem audioItem) {
        // Formats the title followed by album, artist and year in parentheses, leaving out missing
        // parts and their commas. It appends the URI for remote tracks and falls back to the URI
        // when there is no title. Example: title "Song", album "A", year "1999", no artist gives
        // "Song (A, 1999)"; a title with no extras gives "Song".
        String title = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if ((name != null) && (name.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title = name + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                else {
                    title = name;
                }

                // If this track is from a remote source, add the URL to the text.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                name = audioItem.uri;
                if ((name != null) && (name.length() > 0)) {
                    title = audioItem.uri;
                }
            }
        }

        // Wrapped in listening_to even when title is empty.
        title = getString(R.string.listening_to, title);
        return title;
    }

    private boolean isDifferentFromLast(String url) {
        // A null URL counts as not different. Example: after a stream at URL U returned no
        // metadata, lastHtml holds U, so a new request for U returns false and skips the network
        // fetch.
        boolean newRequest = (url != null) && !url.equals(lastHtml);
        return newRequest;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Clear the task and item saved for getting data in the background here.
        infoTask = null;
        pendingInfoItem = null;

        // Now schedule the display of the dialog.
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Remove the progress dialog.
                        removeDialog(3);

                        String description = "";
                        // Metadata counts as present unless it is null or the empty instance. The
                        // stream's song title goes under the item title after a blank line. status
                        // != 0 is reported as online.
                        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                            String lineSeparator = System.getProperty("line.separator");

                            trackInfoTitle =
                                (trackInfo.getSongTitle().length() > 0) ?
                                    audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                    :
                                    audioItem.title;

                            description = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            description += lineSeparator;
                            description += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                            description += lineSeparator;
                            description += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                            description += lineSeparator;
                            description += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                            description += lineSeparator;
                            description += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = description;

                        // Artist, album and year are emptied here, so those sections are hidden;
                        // the description comes from the item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;

                        // Set the scroll position to the top.
                        trackInfoScrollY = 0;

                        // Show the track info dialog.
                        showingTrackInfo = true;
                        showDialog(2);
                        // A live stream that gave no metadata has its URI remembered, so asking
                        // for the same stream again shows the dialog without refetching.
                        if (audioItem.type.isLiveStream() && ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))) {
                            lastHtml = audioItem.uri;
                        }
                    }
                });
        }
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        // Dialog 2 is filled from the stored strings each time it is shown. Each section's
        // heading, divider and value become visible together, or are hidden together when the
        // string is empty.
        if (dialogType == 2) {
            // Assign the track information now.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the title.
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist data.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Set the album data.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Set the year data.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast data.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Set the description data.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        // Restore the scroll position saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogType == 3) {
            // Dialog 3 starts the fetch for pendingInfoItem. Live streams query stream metadata,
            // assets are read through their file descriptor, and other items use RemoteInfoTask.
            // Each path ends in showTrackInfo.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Only query a stream again if it differs from the last one.
                    if (!isDifferentFromLast(audioItem.uri)) {
                        // Same stream as the last empty result, so the dialog is shown at once
                        // with empty info.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    else {
                        pendingInfoItem = audioItem;

                        BaseHttpTask.Listener callback = new BaseHttpTask.Listener() {
                            @Override
                            public void onComplete(TrackInfo2 Track) {
                                infoTask = null;
                                pendingInfoItem = null;

                                showTrackInfo(audioItem, Track);
                            }
                        };

                        MetadataFetchTask infoTask = new MetadataFetchTask(callback);
                        this.infoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    }
                }
                else {
                    pendingInfoItem = audioItem;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(String title, String album, String artist, String year) {
                            infoTask = null;
                            pendingInfoItem = null;

                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        this.infoTask = infoTask;
                        try {
                            String path = audioItem.uri;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set.
                            if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioe) {
                            // An unreadable asset still opens the dialog, with empty info, posted
                            // to the handler.
                            ioe.printStackTrace();

                            // Clear the task and pending info item.
                            this.infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        this.infoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on a later turn of the
                // handler's loop rather than during prepare.
                handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        // Creates the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose
        // cancel stops infoTask. Dialog 2 inflates trackInfoView and clears showingTrackInfo on OK
        // or cancel.
        Dialog dialog = null;

        switch (dialogType) {
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel has no effect when no task is running; the dialog is
                                // removed only after a running task is cancelled.
                                if (infoTask != null) {
                                    infoTask.cancel(true);

                                    infoTask = null;
                                    pendingInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The track info is no longer shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The track info is no longer shown.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                return super.onCreateDialog(dialogType);
        }

        return dialog;
    }

    //-------------------------------------------------------------------
    // Ad display update

    @Override
    public
    void onDelayedAdLoad() {
        // Reloads the ad into the same layout onCreate filled.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

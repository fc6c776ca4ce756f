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

public class Audio534056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from ColorUtils, and the share
     * paths use its colour name as fallback text.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request type (1 ringtone, 2 notification, 3 alarm) kept across the
     * permission dialog, the system settings screen and the permission callback; -1 means nothing
     * is pending, and every outcome resets it.
     */
    private int permissionRequestType = -1;
    /**
     * Playlist index of the track the pending request targets; onRequestPermissionsResult and
     * onActivityResult read it back because those callbacks carry no track index of their own.
     */
    private int permissionRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Toast toast = null;
    /**
     * Provisional tint, replaced by applyThemeColors, which onCreate calls; the shuffle and repeat
     * indicators switch between this and inactiveColor to show their on and off states.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a binding that never completed.
     */
    private boolean bindRequested = false;
    /**
     * Taken from bindService's return value in onStart and set again on connection; onStop uses it
     * to decide whether to unbind the cache connection.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Player connection: on connect it grabs the service, refreshes the controls, resumes the
     * paused-time blink, reconciles the activity and service playlists, and consumes any pending
     * auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binderService) {
            ServiceBinder playerBinder = (ServiceBinder)binderService;
            audioService = (AudioService)playerBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so isPlayingCurrentPlaylist compares the
            // activity's list with whatever the service already held.
            refreshPlayerUi();

            if(audioService != null) {
                // If the service is paused on this playlist, the current time starts flashing, the
                // same cue the Paused broadcast gives.
                if(isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed the activity's list
                // without starting playback, and auto-resume is turned off.
                if(playlistCopy == null || playlistCopy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays this list, the activity adopts the service's
                    // instance so the list rows show the service's current index and state, and
                    // the adapter is pointed at that same object.
                    if(playlist.isSamePlaylist(playlistCopy)) {
                        playlist = playlistCopy;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                }

                // An explicit track from the launching intent takes precedence over the
                // first-track start. Both are cleared, so each binding starts playback at most
                // once, and only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(playlistCopy));
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialPlayPending = false;
                } else if(initialPlayPending) {
                    if(canAutoPlay) {
                        playTrackAt(0);
                    }
                    initialPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences rather than from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // bindRequested stays true here, so onStart will not bind again until onStop has
            // unbound and cleared it.
            serviceBound = false;
        }
    };
    /**
     * Cache connection: on connect it selects the shared cache file, merges this screen's own
     * cache file into it, then restarts CacheSyncTask so that only one reconciliation pass runs at
     * a time.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binderService) {
            ServiceBinder cacheBinder = (ServiceBinder)binderService;
            cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio534056_cache.dat");
            if(cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The owner must be set before execute, because doInBackground reads the playlist and
            // both services from it.
            cacheTask.owner = Audio534056.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Both cache references are dropped together, so the context-menu cache actions fall
            // back to sending intents while the service is gone.
            serviceHandle = null;
            cacheService = null;
        }
    };
    private AudioCacheService cacheService;
    private BindingRecord serviceHandle;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the visibility the next blink tick applies; resetBlink forces the view visible again
     * independently of this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, which flashes it while
     * playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, the UI thread, so callbacks from the track
     * info tasks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Updates the seek bar and time text, then schedules itself again after 1000 ms only while the
     * service reports playing, so the loop ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Mirrors the text last put in the title view; it is saved with the instance state and
     * compared with the no_track string to decide when a title may be replaced.
     */
    private String statusText;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and
     * whichever of the service connection or refreshPlaylistView runs first with both a playlist
     * and a service consumes it.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    /**
     * Whether the track arrays need expanding by the playlist manager; it controls loading in
     * onCreate, saving in onStop and reloading in onRestart, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it makes the first
     * track start once the playlist and service are both available.
     */
    private boolean initialPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is on screen; it is saved so that a recreated activity does
     * not reuse the saved playlist over the restored dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside dialog 2, captured in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields of dialog 2, filled before showDialog(2) and read back by onPrepareDialog and
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows; it is parcelled on save so
     * that a recreated activity starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight for dialog 3; cancelling the dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup came back empty; a repeat request for the
     * same uri skips the network fetch, and the value is saved under the "LastBad7Html" key.
     */
    volatile String lastTrackUrl;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillisecs
     * through as an extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.belrobex.TFLOW.Audio534056.PlaylistManager.action.LOAD", null, this, Audio534056_PlaylistManager.class);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534056_playlist.json");
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * The intent only names the file, so the playlist to write goes through the manager's static
     * slot and must be placed there before the service is started.
     */
    private void savePlaylistService() {
        Intent playlistIntent = new Intent("com.belrobex.TFLOW.Audio534056.PlaylistManager.action.SAVE", null, this, Audio534056_PlaylistManager.class);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534056_playlist.json");
        Audio534056_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Builds an empty playlist shell carrying the name, current modes and activity class, leaves
     * it in the manager's static slot, then sends the resource array ids so the manager can fill
     * it in and save the result; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        // Uses the application context, so the intent does not reference this activity instance.
        Intent playlistIntent = new Intent("com.belrobex.TFLOW.Audio534056.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio534056_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio534056/playlist_974969_849092_534056";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio534056_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534056_track_files);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534056_track_titles);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534056_track_descriptions);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534056_track_types);
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534056_playlist.json");
        playlistIntent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the row saved under
     * "listIndex", then consumes pending auto-play. For example, with autoPlayTrack 3 and the
     * service stopped, track 3 plays and the request is cleared; if the service is instead paused
     * on this same list, nothing plays, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if(playlistView == null) {
            return;
        }

        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534056));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences from getPreferences, a separate store from the getPrefs
        // file that holds the shuffle and repeat modes.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if(playlist != null) {
            // Without a bound service, both pending flags are left as they are, so the player
            // connection can act on them later.
            if(audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if((audioService.isStopped()) || (audioService.isPaused() && !playingThisList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if(initialPlayPending) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if((audioService.isStopped()) || (audioService.isPaused() && !playingThisList)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear, so it returns early.
                    return;
                }
                initialPlayPending = false;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text on screen instead of queueing
     * a toast each.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the view lazily, so it works even when called before the controls were looked up
     * elsewhere.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a blink stopped midway never leaves the
     * time hidden.
     */
    private void resetBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the activity's playlist, and to the service's copy when one exists, then
     * redraws the indicator, stores the name under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistCopy = null;
        if(audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if(playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the freshly
                // shuffled local list; when both are the same object, hasSameOrder matches and the
                // list is shuffled once rather than twice. A missing local list counts as a
                // difference.
                boolean playlistChanged = (playlist != null ? !playlistCopy.hasSameOrder(playlist) : true);
                if(playlistChanged) {
                    playlistCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards reads the
                // new value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, redraws the indicator, stores
     * the name under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins: a missing key gives OFF, and a stored name that matches no
     * constant makes valueOf throw. The playlist or service fallback is used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = preferences.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(name);
        }

        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = preferences.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-private store that holds scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belrobex.TFLOW.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under "listIndex", with the playlist's state and current
     * index alongside. NO_POSITION, for example from an empty list or a row too tall to be fully
     * shown, is stored as 0 so refreshPlaylistView scrolls to the top.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches the
     * service's playlist; most control updates and every AudioServiceReceiver action depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it. The result hides the ringtone menu entry and blocks
     * ringtone setting.
     */
    private boolean hasTelephony() {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Before the options menu exists there is no item to spin, so the request is deferred through
     * startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates statusText even when the view cannot be found, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * May be called from fetch task callbacks, so it posts the UI work. It removes progress dialog
     * 3, builds the title and listener statistics, and shows dialog 2. For example, item title
     * "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // The empty sentinel is compared by identity with TrackInfo2.empty(), so only
                    // that exact object counts as carrying no metadata.
                    if(info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A nonzero status selects the online string; zero selects offline.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Remembering the uri only after an empty result for a live stream means the
                    // next request for it goes straight to the empty path in onPrepareDialog.
                    if(item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
                        lastTrackUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null uri never counts as new, so such an item skips the fetch and shows empty info at
     * once.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastTrackUrl);
    }

    /**
     * Formats "title (album, artist, year)", dropping the parts that are missing, appends the uri
     * for remote items, and falls back to the bare uri when there is no title. For example, title
     * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String controllerNowPlaying = "";

        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                controllerNowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    controllerNowPlaying += " (";

                    if (hasAlbum) {
                        controllerNowPlaying += album;
                        if (hasArtist) {
                            controllerNowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            controllerNowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        controllerNowPlaying += artist;
                        if (hasYear) {
                            controllerNowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        controllerNowPlaying += year;
                    }

                    controllerNowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (controllerNowPlaying.length() > 0) {
                        controllerNowPlaying += " ";
                    }
                    controllerNowPlaying += item.uri;
                }
            } else {
                String sourceUrl = item.uri;
                if ((sourceUrl != null) && sourceUrl.length() > 0) {
                    controllerNowPlaying = item.uri;
                }
            }

            nowPlaying = controllerNowPlaying;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requires external storage to report "mounted" and a valid item; live streams are refused,
     * and a ringtone is refused on a device without telephony. Otherwise the item, folder and type
     * go to SetRingtoneService, which reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(Audio534056.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if(hasTelephony || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Audio534056.this, SetRingtoneService.class);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio534056.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio534056.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio534056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio534056.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Asks for storage access first; the request type (1 ringtone, 2 notification, 3 alarm) doubles as request code.
    private void handleStoragePermissionAndSet(int requestType, int index) {
        permissionRequestType = requestType;
        permissionRequestTrack = index;
        // A result of 0 is PERMISSION_GRANTED; any other result leads into the request path.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request waits for the dialog: the positive button asks
            // with the stored type as request code, while the negative button or a cancel drops
            // the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio534056.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                        } else {
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound type, so onRequestPermissionsResult can finish
            // the job with the stored track index.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // Permission is already held: the matching sound type is applied now and the pending
        // values are cleared.
        switch(requestType) {
        case 1:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package
     * with request code 50; onActivityResult checks again and continues with the storage step.
     */
    private void requestWriteSettings(int requestType, int index) {
        permissionRequestType = requestType;
        permissionRequestTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.belrobex.TFLOW"));
                    startActivityForResult(intent, 50);
                } else {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A toolbar colour of -1 means no swatch was produced, so the controls keep their background;
     * the content colours are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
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

    /**
     * With -1, the active colour comes from the toolbar theme's primary text colour; otherwise the
     * given colour is used. The inactive colour is derived from the active one through the same
     * theme, and the play, pause, title and time controls get the active tint while the shuffle
     * and repeat indicators start inactive.
     */
    private void applyThemeColors(int contentColor) {
        if(contentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, themeId));
            }
        } else {
            this.activeColor = contentColor;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, themeId), this.activeColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * Throws for anything other than the three RingtoneManager types, so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeName = getString(resId);
        return typeName;
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL restores
     * the shuffle icon in the inactive tint. Any other constant falls to the default branch, which
     * returns early after tinting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
     * only in tint, active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. When the service is
     * playing this playlist, the bar, times and title reflect the service and the progress loop
     * starts; otherwise every control returns to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the no_track text is showing, so text already set by a broadcast
                    // is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String date = "0:00";
                    if(position != -1) {
                        seekBar.setProgress(position);
                        date = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(date);

                    int duration = audioService.getDuration();
                    date = "0:00";
                    if(duration != -1) {
                        date = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(date);

                    // Starts the once-a-second progress loop; progressUpdater keeps it going while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. A user drag seeks the service
                // only while it plays this playlist, and the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Depends on onCreate having found the RecyclerView; the list is redrawn so that
                // no row still shows a playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause are shown one at a time; a service playing a different playlist counts as not
     * playing, so this screen offers Play.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index current, then, when the adapter has the item and the service is bound, hands
     * the playlist to the service and sends its play action with TRACK_INDEX. titleView is dropped
     * so the next title update looks the view up again. When no service is present, only the
     * current index changes.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Binding here covers the case where the service was never connected; the connection
            // callback then refreshes the controls.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // Points the service at the freshly loaded playlist, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the loaded list to the playlist field before calling, so the
        // contentEquals test compares the service's copy with that new list. A different list that
        // isSamePlaylist still matches gets the current track located by item and then by uri; for
        // example, a track at index 4 in the old list that sits at 6 in the new one makes 6
        // current. A list that does not match at all leaves the service untouched.
        if(audioService != null && newPlaylist != null) {
            Playlist playlistCopy = audioService.getPlaylist();
            if(playlistCopy != null) {
                Playlist.sync();
                boolean isSamePlaylist = playlistCopy.contentEquals((Object)playlist);
                if(!isSamePlaylist) {
                    boolean isSameAlbum = playlistCopy.isSamePlaylist(newPlaylist);
                    if(!isSameAlbum) {
                        return;
                    }
                    int playlistIndex = playlistCopy.getCurrentIndex();
                    // The service copy's own index is trusted only when it points at the item the
                    // service is actually playing.
                    if(playlistIndex == -1 || !AudioItem.areSame(playlistCopy.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlayerItem = audioService.getCurrentItem();
                        if(currentPlayerItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentPlayerItem);
                            if(playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentPlayerItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The player state is copied over so the rows of the new list show the same
                // playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service holds no playlist at all; the new list then becomes
            // its playlist without any index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if(index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        // Play always pushes the activity's playlist into the service and starts at its current
        // index, or 0 without a playlist, with player type 0.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise only
            // the local selection moves, and the rows are redrawn to show it.
            if(isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio534056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio534056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, while repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            if(repeatMode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if(repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else if(repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Feature switches for the context menu entries and the share action; all are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which onContextItemSelected reads back. An index
     * outside the playlist adds nothing, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    int itemId = index;
                    int order = 0;
                    contextMenu.add(6, itemId, order, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    int itemId = index;
                    int order = 0;
                    contextMenu.add(1, itemId, order, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    int itemId = index;
                    int order = 0;
                    contextMenu.add(2, itemId, order, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    int itemId = index;
                    int order = 0;
                    contextMenu.add(3, itemId, order, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    int itemId = index;
                    int order = 0;
                    contextMenu.add(4, itemId, order, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateContextMenu; -1 marks an entry that does
        // not belong to a track.
        int index = menuItem.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch(groupId) {
        case 1:
            // The ringtone, notification and alarm groups each need write-settings access first
            // and storage access second; the settings request resumes the storage step from
            // onActivityResult.
            if(ringtoneEnabled) {
                if(canWriteSettings()) {
                    handleStoragePermissionAndSet(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                return true;
            }
            break;
        case 2:
            if(notificationEnabled) {
                if(canWriteSettings()) {
                    handleStoragePermissionAndSet(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                return true;
            }
            break;
        case 3:
            if(alarmEnabled) {
                if(canWriteSettings()) {
                    handleStoragePermissionAndSet(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
                return true;
            }
            break;
        // Sharing sends the item's formatted now-playing text as plain text to whatever app
        // accepts ACTION_SEND.
        case 4:
            if(shareEnabled) {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if(item != null) {
                        String metadata = buildNowPlayingText(item);
                        if(metadata.length() == 0) {
                            metadata = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, metadata);
                    } else {
                        Toast.makeText(Audio534056.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio534056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Dialog 3 is shown first, and its onPrepareDialog starts the actual fetch for
        // pendingTrackItem.
        case 6:
            if(playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        // Downloads the track and then plays it: a PendingIntent for the player's play action
        // carries the index, playlist id, manager prefix, title and a nested PendingIntent that
        // reloads the playlist. Each gets its own IdGenerator request code, so PendingIntents
        // built from equal intents stay distinct. The download goes to the bound cache service, or
        // else travels in a DOWNLOAD intent.
        case 11:
            if(playlist != null) {
                AudioItem item = playlist.getItem(index);
                if(item != null && item.isDownloadable()) {
                    if(!item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String metadata = item.title;
                        Intent broadcastIntent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null, this, AudioService.class);
                        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", index);
                        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                        if(playlistCopy != null) {
                            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX", Audio534056_PlaylistManager.getPrefix());
                        if(metadata != null && !metadata.isEmpty()) {
                            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", metadata);
                        }
                        Intent playlistLoadIntent = Audio534056_PlaylistManager.createLoadIntent(this, "Audio534056_playlist.json");
                        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, broadcastIntent, 0);
                        if(playIntent != null) {
                            if(cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        return true;
                    }
                }

            }
            break;
        // Download only: through the bound service, or else an intent with AUTOPLAY set to false.
        // Live streams and items that cannot be downloaded are skipped.
        case 12:
            if(playlist != null) {
                AudioItem item = playlist.getItem(index);
                if(item != null && item.isDownloadable()) {
                    if(!item.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                            intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; no intent fallback exists for it.
        case 13:
            if(playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    cacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrackAt(index);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return true;
        // Pause, and stop below, apply only when this index is the current track of the list the
        // service is playing; otherwise the switch breaks and the item still counts as handled.
        case 16:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        // Restarts a track from 0: the current track is seeked in the player and its stored cache
        // progress reset, while any other track only has its cache progress reset, which needs the
        // bound cache service.
        case 18:
            if(audioService != null && playlist != null) {
                boolean updated = false;
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if(isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if(cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    updated = true;
                } else if(cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(index), 0);
                    updated = true;
                }

                if(updated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Deletes the cached file through the bound service, or else sends a DELETE intent for the
        // item's uri.
        case 19:
            if(playlist != null) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    if(cacheService != null) {
                        cacheService.deleteCache(item.uri);
                    } else {
                        intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item.uri);
                        startService(intent);
                    }

                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Cases that break out of the switch end here, so the menu item is consumed even when no
        // action ran.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings; once access is granted, the pending
        // request continues to the storage permission step, and a refusal drops it.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(permissionRequestType != -1 && permissionRequestTrack != -1) {
                    handleStoragePermissionAndSet(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls and wires their listeners, restores saved track info and flags, reads
     * the auto-play extras, then either starts a playlist load or builds the playlist directly;
     * theme colours come last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534056_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The list is set up before any playlist work, because refreshPlaylistView and playTrackAt
        // use playlistView without checking it.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        boolean trackInfoPending;
        if(savedInstanceState != null) {
            // A restored dialog or an interrupted fetch marks track info as pending, which makes
            // the playlist load below ask for a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // For example, a launch from the launcher sets it true, while a launch from the
        // notification or a recreation after rotation leaves it false, so playback does not
        // restart.
        initialPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already busy with a job started by an earlier instance, no new load
        // starts; the eventual broadcast delivers the playlist instead.
        if(!Audio534056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534056_track_types, R.array.Audio534056_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // a saved playlist up to one day old is reused unless track info is being restored
                loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Without expandable tracks the playlist is built synchronously from the resource
                // arrays and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio534056/playlist_974969_849092_534056";
                Playlist.PlaylistExpander tracks = expander.loadTracks(this, R.array.Audio534056_track_files,
                        R.array.Audio534056_track_titles, R.array.Audio534056_track_descriptions,
                        R.array.Audio534056_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // On a fresh start the flags are recomputed from the arrays; a recreated activity
                // keeps the values it restored.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534056_track_types, R.array.Audio534056_track_files);
            }
            if(Audio534056_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Applies theme-derived colours now; onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; id 3 is the progress dialog shown during a fetch, and cancelling it
     * cancels the task and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action, keeps the refresh item only when needRefresh is set, and starts a
     * spinner deferred by startRefreshSpinner now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any in-flight info fetch so its callback does not act on this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved first so the list returns to the same row once the expanded
        // playlist arrives.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // Share text prefers the service's now-playing text, plus the uri for a remote item, then
        // the local current item, and finally the accent colour name, so the text is never empty.
        case R.id.share: {
            String shareText = "";
            if(audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        // The shuffle items report unhandled after applying the mode, so the superclass also
        // receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    // Shows or hides one heading/line/text group of the track info dialog; true when the text was set.
    private boolean updateInfoSection(int headingId, int lineId, int textId, String text) {
        // Returns true only when the text view exists and received the text; the caller uses this
        // to decide whether to restore the description's scroll.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        if(text != null && text.length() > 0) {
            if(heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if(line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if(textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if(heading != null) {
                heading.setVisibility(View.GONE);
            }
            if(line != null) {
                line.setVisibility(View.GONE);
            }
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Each time dialog 2 shows, it is filled from the trackInfo fields. Each time dialog 3 shows,
     * the fetch for pendingTrackItem starts: live streams use MetadataFetchTask, assets use
     * AssetInfoTask on an asset descriptor, and other items use RemoteInfoTask; with no pending
     * item, dialog 3 is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                updateInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if(updateInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posting defers the scroll until the dialog has laid out its views, when
                        // the offset can take effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream fetches listener statistics only when its uri differs from the
                    // last empty result; otherwise it shows empty info at once.
                    if(isNewTrackUrl(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new BaseHttpTask.Listener() {
                            @Override
                            public void onComplete(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        // The callback can arrive off the UI thread, so the fields are cleared
                        // here and the dialog swap is posted to uiHandler.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The playlist folder prefixes the asset name: folder "music" and uri
                        // "a.mp3" give "music/a.mp3", and an empty or null folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types chosen in handleStoragePermissionAndSet; a grant result of
     * 0 is PERMISSION_GRANTED, and an empty result array, as from an interrupted request, does
     * nothing. The pending values are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                setAsRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * For expandable playlists it acts on the manager's stored status: EXPANDED expands again,
     * SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio534056_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * The keys written here are the ones onCreate reads back; the dialog's scroll offset is taken
     * live from its scroll view when the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service, registers the three local receivers once each, then
     * refreshes the controls, which show the no-track state until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The player is only bound with BIND_AUTO_CREATE here, not started; playback itself is
            // started later through startService calls.
            Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
            filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views and
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio534056_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistService();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, then maps each
     * player state onto the controls, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
                RecyclerView.Adapter adapter;
                int playerType = intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                case Playing:
                    refreshPlayerUi();
                    updatePlayControls(true);
                    resetBlink();
                    break;
                case Paused:
                    updatePlayControls(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    resetBlink();
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayControls(false);
                    resetBlink();
                    // On stop the title is blanked, except when it already shows the no_track
                    // text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a stopped player with a title already set blanks it
                // instead of showing the new text.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if("com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.belrobex.TFLOW.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's list,
     * takes the stored modes and is synced into the service; a missing saved file triggers
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist: true when the service had none or was playing that one.
                boolean playlistPushed = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio534056_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Written back straight away, so the saved file matches the list as adjusted
                    // by the service sync and the stored modes.
                    savePlaylistService();

                    if(playlistPushed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike a load, an expansion is not saved here, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean playlistPushed = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio534056_PlaylistManager.getLoadedPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playlistPushed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.belrobex.TFLOW.Audio534056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread, checking each playlist item's cache record against the files on disk
     * and the player's state, and returns whether any record changed; onPostExecute then redraws
     * the list. Owner fields are read once at the start.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534056 owner;
        @Override
        protected final void onCancelled() {}
        @Override
        protected final Object doInBackground(Object[] parameters) {
            int count;
            boolean changed = false;

            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;
            if(playlist != null && cacheService != null) {
                // With storage unreadable, a saved file counts as absent, so saved entries lose
                // their flag.
                boolean keepCache = DeviceState.isStorageReadable();
                boolean keepDownloads = NetworkState.isDownloadAllowed();
                if(audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a different playlist the empty item stands in, so no track in this list
                    // is treated as the current one.
                    AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean sameAlbum = item.isSameTrack(currentItem);

                            if(cacheService.hasItem(uri)) {
                                boolean present;

                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    // An entry counts as present only if storage is readable, it
                                    // has a non-empty file name and that file exists.
                                    present = (keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if(!present) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    present = (keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if(present) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only while downloads are allowed. Live
                                // streams and items that cannot be downloaded stay queued.
                                if(keepDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !sameAlbum)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if(isSamePlaylist && sameAlbum) {
                                CacheItem.CacheState newState = null;
                                AudioCacheService cache = null;
                                boolean doStateChange = true;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                        cache = cacheService;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                        cache = cacheService;
                                    }
                                } else if(audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    cache = cacheService;
                                } else {
                                    doStateChange = false;
                                }

                                if(doStateChange) {
                                    cache.setItemStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run; playback states are left
                    // alone.
                    count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;

                            if(cacheService.hasItem(uri)) {
                                boolean present;

                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    present = (keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if(!present) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    present = (keepCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if(present) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or an unchanged result skips the redraw.
            if(!isCancelled() && changed) {
                if(owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}

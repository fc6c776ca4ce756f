/*
 * Drives an audio player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, seek and track-change requests to a bound AudioService as start
 * intents. onStart binds the playback and cache services and registers three local broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them. Between those calls, UI
 * updates arrive from the service connection callbacks or from broadcasts. Expandable playlists go
 * through Audio534062_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist
 * field and sync it into the service. Context menu actions set ringtones after the write-settings
 * and storage permission steps, fetch track metadata into a dialog, and manage cached downloads,
 * while CacheSyncTask reconciles cache entries with files on disk off the main thread.
 */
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
 * Audio Player
 */
public class Audio534062 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    // parent class checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // arguments passed in the intent to start the player
    static final String AUTO_PLAY_TRACK_ID = "AutoPlayTrack";
    // unique id for the dialog that displays metadata for a track
    private static final int DIALOG_TRACK_INFO = 2;
    // unique id for the dialog that allows cancellation of fetching metadata
    private static final int DIALOG_GETTING_INFO = 3;
    // menu item group ID for setting ringtones
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    // menu item group ID for setting notification sounds
    private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
    // menu item group ID for setting alarm sounds
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    // menu item group ID for sharing
    private static final int MENU_ITEM_GROUP_SHARE_TRACK = 4;
    // menu item group ID for audio track info
    private static final int MENU_ITEM_GROUP_AUDIO_TRACK_INFO = 6;
    // menu item group IDs for CacheService-controlling operations
    private static final int MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_FILE     = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD   = 13;
    // menu item group ID for playing
    private static final int MENU_ITEM_GROUP_PLAY = 14;
    /**
     * Handled exactly like MENU_ITEM_GROUP_PLAY in onContextItemSelected: both fall through to
     * playTrack with the row index that was stored as the menu item id.
     */
    private static final int MENU_ITEM_GROUP_PLAY_FILE = 15;
    // menu item group ID for play-controlling operations
    private static final int MENU_ITEM_GROUP_PLAY_OPERATION = 16;
    /**
     * Acted on only when the row is the current track of the very playlist the service holds; any
     * other row makes the stop entry do nothing.
     */
    private static final int MENU_ITEM_GROUP_STOP         = 17;
    /**
     * Rewinds the row's stored progress to zero in the cache service, and also seeks the player to
     * 0 when the row is the service's current track of this playlist.
     */
    private static final int MENU_ITEM_GROUP_PROGRESS     = 18;
    /**
     * Removes the row's cached file through the bound cache service, or through a DELETE intent to
     * AudioCacheService when no cache service is bound.
     */
    private static final int MENU_ITEM_GROUP_DELETE_FILE       = 19;
    // request codes for the storage permission and the write settings screen
    private static final int REQUEST_WRITE_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve as both the storage permission request codes and the selector of the
     * RingtoneManager type, in startRingtoneRequest and again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    /**
     * The only code onActivityResult reacts to; on return from the write-settings screen it
     * resumes the pending ringtone request if writing settings is now allowed.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // maximum age of a saved playlist file
    private static final long PLAYLIST_EXPIRATION_MILLISECONDS = 86400000L;

    // used to develop a unique event name
    private static final String EVENT_CLASS_NAME = "Audio";
    // name of the shared preferences collection
    private static final String PREF_PREFIX = "com.belrobex.TFLOW.AudioActivity";
    // shuffle mode preference name
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    // repeat mode preference name
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Set up in onCreate with a fixed size and a linear layout manager; layoutManager also
     * supplies the first fully visible row that savePreferences stores as listIndex and
     * updatePlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // saved swatch color
    private int swatchColor;
    // cached status text
    private String statusText;
    // track to start playing once the service is connected
    private int autoPlayTrack = -1;
    // request code of a pending ringtone request
    private int pendingRequestCode = -1;
    // playlist index of a pending ringtone request
    private int pendingPermissionCode = -1;
    // track info values. Set when gathering track info/metadata and used to
    // repopulate the controls in the dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, read from the live dialog in onSaveInstanceState and
     * reapplied in onPrepareDialog; it is reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be visible. Its OK button and cancel clear it, it is
     * saved across recreation, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a fetch task, and it is cleared when a result
     * arrives or the fetch is cancelled. It is saved as a parcelable, so a recreated activity
     * treats the info dialog as showing.
     */
    AudioItem pendingItem;
    // the running metadata task, if any
    TrackInfoTask metadataTask;
    // last-known bad HTML string, used to suppress repeated metadata task
    // requests for streams with no metadata or which cause errors
    volatile String lastBadHtml;
    // PlaylistManagerReceiver to receive broadcasts from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;
    // whether this playlist can be expanded asynchronously
    private boolean playlistExpandable;
    // whether to autoplay the first track once possible
    private boolean autoPlayPending;
    // whether we're changing configurations (e.g., orientation)
    private boolean configChanging;
    // the menu item used to show playlist expansion progress
    private MenuItem refreshItem;
    // whether the progress should start when the menu item is ready
    private boolean progressStartPending;
    // whether the refresh action is shown
    private boolean refreshActionNeeded;
    // AudioServiceReceiver to receive broadcast messages from AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // SetRingtoneReceiver to receive broadcast from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // the local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // the current playlist
    private Playlist playlist;
    private BindingRecord serviceBinding;
    // the type of player we'll use
    private PlayerType playerType = PlayerType.STREAM;
    // the UI SeekBar widget
    private SeekBar seekBar;
    // the UI TextView that contains the current time
    private TextView currentTimeView;
    // the UI TextView that displays the total track time.
    private TextView totalTimeView;
    // the UI TextView widget used for the track title. Use the
    // setTrackTitle(String) method to set the text
    private TextView trackTitleView;
    // the play button
    private ImageButton playButton;
    // the pause button
    private ImageButton pauseButton;
    /**
     * The value -1 means unset; onCreate then replaces it with the accent color, whose name
     * becomes the fallback share text when no track text is available.
     */
    protected int themeColor = -1;
    // the toast reused for status messages
    private Toast toast = null;
    // the active color. This is the color used for the "highlighted" version
    // of a button or the color used when an indicator is enabled.
    private int activeColor = -0x20000001;
    // the inactive color. This is the color used for the "normal" version
    // of a button or the color used when an indicator is disabled.
    private int inactiveColor = -0x20000001;
    // used to bind to and unbind from AudioService
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart and playTrack do not bind twice while a connection is
     * still pending. onStop clears it together with serviceBound so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds the return value of bindService from onStart, so it turns true as soon as binding is
     * requested, before cacheConnection reports a connection.
     */
    private boolean cacheServiceBound;
    /**
     * Non-null only between cacheConnection connecting and onStop or a disconnect; each caller
     * that needs the cache falls back to a start intent for AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Only one sync runs at a time: a new cache connection cancels the previous task before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags gate both the entries added in onCreateContextMenu and the handling of the same
     * groups in onContextItemSelected, so one flag removes an action in both places.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each BlinkTimer run, so successive runs alternate the current time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata task callbacks update fields and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    // used to maintain the reference to the service link
    private AudioService audioService;

    /**
     * Binding completes asynchronously, so the UI refresh and any pending auto-play wait for this
     * callback rather than running right after bindService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder carries a reference to the service; audioService can still be null after
        // this, so every block below checks it before use.
        ServiceBinder binder = (ServiceBinder) service;
        // get service
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;

        updateControls();

        // A paused service that holds this same playlist is shown by blinking the current time
        // text.
        if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
        // Nothing below runs until both a local playlist and the service exist; with a null
        // playlist the later PLAYLIST_LOADED broadcast performs the sync instead.
        if (playlist != null && audioService != null) {
          Playlist aList = audioService.getPlaylist();

          // A non-empty service list that is the same playlist replaces the local one, so
          // activity, adapter and service share one object and one current index. A different
          // playlist in the service is left alone, and an empty or missing one receives the local
          // list.
          if (aList != null && aList.size() != 0) {
            if (playlist.isSamePlaylist(aList)) {
              // use the service's copy of the playlist
              playlist = aList;
              // A fresh connection resets the start position and disables the service's own
              // auto-resume. Playback is started only by the explicit requests below.
              audioService.startPosition = 0;
              audioService.setAutoResume(false);

              PlaylistAdapter adapter =
                      (PlaylistAdapter) recyclerView.getAdapter();

              if (adapter != null) {
                adapter.setPlaylist(aList);
              }
            }
          }
          else {
            // if service hasn't been initialized, do it now, using
            // local version
            audioService.setPlaylist(playlist);
            // Reset after handing over the local list, as in the branch above, so the service does
            // not resume from an earlier position or start playing by itself.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
          }
          // start playing requested track, if any. As in updatePlaylistView, this only happens
          // when the service is stopped, or paused on another playlist.
          boolean idle = audioService.isStopped()
                  || (audioService.isPaused() && !playlist.isSamePlaylist(aList));
          // The service counts as idle when stopped, or when paused on a different playlist.
          // autoPlayTrack comes from the start intent and is cleared after the check even when
          // nothing played. Example: AutoPlayTrack 3 with a stopped service plays row 3, while a
          // service already playing this list keeps its track.
          if (autoPlayTrack >= 0) {
            if (idle) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else if (autoPlayPending) {
            // A fresh launch with no requested track starts row 0 under the same idle rule; the
            // flag is cleared either way so a later reconnection does not start it.
            if (idle) playTrack(0);
            autoPlayPending = false;
          }
        }
        // Indicators read the modes from preferences, so they are refreshed even when no playlist
        // or service is available.
        updateIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
    };

    /**
     * Connecting to the cache service sets up its cache file and then starts a CacheSyncTask that
     * compares cache entries with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheServiceBound = true;
        // Both calls run before the sync task starts, so the task works on the cache state they
        // leave behind.
        audioCacheService.selectCacheFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio534062_cache.dat");
        // A sync still running from an earlier connection is cancelled, so only one task writes
        // cache flags at a time.
        if (cacheTask != null) {
          cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly in the background, so it is handed the
        // outer instance instead of copies.
        cacheTask.activity = Audio534062.this;
        cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        audioCacheService = null;
        serviceBinding = null;
      }
    };

    /**
     * Each run flips the current time view's visibility; trackTitleBlinker drives the runs between
     * start and stop, and stopBlinking forces the view back to VISIBLE.
     */
    private class BlinkTimer implements Runnable {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                  : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    }

    /**
     * Drives BlinkTimer, which toggles the current time view rather than the title; started for
     * the paused state and stopped for other states.
     */
    private Blinker trackTitleBlinker = new Blinker(
            new BlinkTimer());

    /**
     * Copies the service position into the seek bar and time text and reposts itself one second
     * later only while the service reports playing, so the refresh ends on its own after a pause
     * or stop. A position of -1 means none: the bar receives -1 and the text shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
        if (audioService == null)
          return;
        if (seekBar != null) {
          int newPosition = audioService.getPosition();
          if (newPosition != -1) {
            seekBar.setProgress(newPosition);
            setCurrentTimeText(TimeFormatter.format(newPosition));
          }
          else {
            seekBar.setProgress(newPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    };

    /**
     * Builds the share text for one playlist row. The title gets a parenthesised list of the
     * non-empty album, artist and year, joined by ", ". Example: title "Song", empty album, artist
     * "Band", year "2001" gives "Song (Band, 2001)". A remote item then gets a space and its uri
     * appended, and the whole text is placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
          String album = item.album;
          String artist = item.artist;
          String year = item.year;
          boolean album1 = album != null && album.length() > 0;
          boolean artist1 = artist != null && artist.length() > 0;
          boolean year1 = year != null && year.length() > 0;
          // With no album, artist or year the title stays bare, with no empty parentheses.
          if (album1 || artist1 || year1) {
            StringBuilder builder = new StringBuilder();
            builder.append(title).append(" (");
            if (album1) {
              builder.append(album);
              if (artist1)
                builder.append(", ").append(artist);
              if (year1)
                builder.append(", ").append(year);
            }
            else if (artist1) {
              builder.append(artist);
              if (year1)
                builder.append(", ").append(year);
            }
            else if (year1) {
              builder.append(year);
            }
            builder.append(")");
            title =  builder.toString();
          }
          // The space is added only when there is text before it, so a remote item with a title
          // reads "title uri".
          if (item.isRemote()) {
            if (title.length() > 0) title += " ";
            title += item.uri;
          }
          nowPlayingText = title;
        }
        else {
          // Without a title, the uri alone is used; with neither, an empty string goes into the
          // format string.
          String uri = item.uri;
          if (uri != null && uri.length() > 0) {
            nowPlayingText = item.uri;
          }
        }
      }
      return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs the storage permission step for setting a ringtone, notification or alarm sound on the
     * given row, either asking for permission first or carrying out the request at once.
     */
    private void startRingtoneRequest(int requestCode, int itemIndex) {
      // The request code and row are kept in fields because the dialog and permission callbacks
      // come back later without them.
      pendingRequestCode = requestCode;
      pendingPermissionCode = itemIndex;
      if (ContextCompat.checkSelfPermission(this,
              "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
        // When a rationale is due, the system permission request is made only after the user taps
        // OK; the cancel button or dismissing the dialog drops the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
          showToastDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                      if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio534062.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                pendingRequestCode);
                        return;
                      }
                      pendingRequestCode = -1;
                      pendingPermissionCode = -1;
                    }
                  }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                      pendingRequestCode = -1;
                      pendingPermissionCode = -1;
                    }
                  });
          return;
        }
        // Without a rationale the permission is requested directly, and onRequestPermissionsResult
        // finishes the job using pendingPermissionCode as the row.
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        return;
      }
      // With the permission already held, the request code is mapped to a RingtoneManager type and
      // handled at once; an unknown code does nothing.
      switch (requestCode) {
        case REQUEST_WRITE_RINGTONE:
          startRingtoneRequestForGranted(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_NOTIFICATION:
          startRingtoneRequestForGranted(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_ALARM:
          startRingtoneRequestForGranted(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the immediate path so that neither onActivityResult nor a permission result
      // replays the same request.
      pendingRequestCode = -1;
      pendingPermissionCode = -1;
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist file with the given maximum age.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
      Intent intent = new Intent(
              "com.belrobex.TFLOW.Audio534062.PlaylistManager.action.LOAD",
              null, this, Audio534062_PlaylistManager.class);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
              "Audio534062_playlist.json");
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
    }

    // fills the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
      String shoutcast;
      // TrackInfo2.empty() is compared by identity and treated as no metadata, just like null.
      if (metadata != null && metadata != TrackInfo2.empty()) {
        String nl = System.getProperty("line.separator");
        // A non-empty song title goes under the item's title after a blank line. Example: item
        // "Radio" and song "Live Set" give "Radio", an empty line, then "Live Set".
        trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + nl + nl + metadata.getSongTitle() : item.title;
        // A nonzero status is shown as online. The five lines are status, current and unique
        // listeners, peak, maximum, and bitrate.
        shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)).append(nl)
                .append(getString(R.string.metadata_current_listeners,
                        Integer.valueOf(metadata.currentListeners),
                        Integer.valueOf(metadata.uniqueListeners))).append(nl)
                .append(getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(metadata.peakListeners))).append(nl)
                .append(getString(R.string.metadata_max_listeners,
                        Integer.valueOf(metadata.maxListeners))).append(nl)
                .append(getString(R.string.metadata_bitrate,
                        Integer.valueOf(metadata.bitrate)))
                .toString();
      }
      else {
        // Without metadata only the item's title is used and the stream section stays empty, which
        // onPrepareDialog then hides.
        trackInfoTitle = item.title;
        shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // This path blanks artist, album and year; only the TrackInfoTask listener in
      // onPrepareDialog fills them from file tags.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
    }

    /**
     * Called from the live stream fetch's completion listener and from the known-bad path in
     * onPrepareDialog. The dialog work is posted to the main-thread handler, and the task fields
     * are cleared first so a late cancel of the progress dialog no longer cancels a finished task.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo2 metadata) {
      // clear the item (task is complete)
      metadataTask = null;
      pendingItem = null;

      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GETTING_INFO);
            setTrackInfo(item, metadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            // A live stream that yielded no metadata is remembered in lastBadHtml, so the next
            // info request for the same uri fails isNewHtml and shows empty info at once without
            // fetching.
            if (item.type.isLiveStream() && (metadata == null || metadata == TrackInfo2.empty()))
              lastBadHtml = item.uri;
          }
        });
      }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE only applies the active tint
     * to whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton buttonView = (ImageButton)
              findViewById(R.id.indicator_shuffle);
      if (buttonView != null) {
        int color;
        switch (shuffleMode) {
          case SEQUENTIAL: {
            buttonView.setImageDrawable(
                    getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
          }
          case SHUFFLE: {
            color = activeColor;
            break;
          }
          default: {
            buttonView.setImageDrawable(
                    getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
            buttonView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
            return;
          }
        }
        buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }

    /**
     * Applies the mode to the local list and to the service's list and persists it. The local list
     * is shuffled on SHUFFLE; the service's list is shuffled only when the local list is null or
     * hasSameOrder reports a different order, so one object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
          playlist.shuffle();
        }
      }
      Playlist aList = null;
      if (audioService != null) aList = audioService.getPlaylist();
      if (aList != null) {
        aList.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !aList.hasSameOrder(playlist))) {
          aList.shuffle();
        }
      }
      updateShuffleIndicator(mode);
      // The mode name is written with commit(), a synchronous write, and getShuffleMode reads it
      // back with valueOf.
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putString(PLAYLIST_MODE_PREF, mode.name());
          editor.commit();
        }
      }
      if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * ONE_TRACK shows the repeat-one icon with the active tint; ALL_TRACKS and OFF both show the
     * plain repeat icon and differ by the final tint, active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView buttonView = (ImageView)
              findViewById(R.id.indicator_repeat);
      if (buttonView != null) {
        int color;
        switch (repeatMode) {
          case ONE_TRACK: {
            buttonView.setImageDrawable(
                    getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp)
            );
            color = activeColor;
            break;
          }
          case ALL_TRACKS: {
            buttonView.setImageDrawable(
                    getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp)
            );
            buttonView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
          }
          case OFF:
          default: {
            buttonView.setImageDrawable(
                    getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp)
            );
            color = inactiveColor;
            break;
          }
        }
        buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator, then persists the
     * name so getRepeatMode, the indicator and the options menu agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (audioService != null)
        audioService.setRepeatMode(repeatMode);
      if (playlist != null)
        playlist.repeatMode = repeatMode;
      updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putString(REPEAT_MODE_PREF, repeatMode.name());
          editor.commit();
        }
      }
      if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * back key or an outside touch goes to the cancel listener instead.
     */
    private void showToastDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
      android.support.v7.app.AlertDialog.Builder dialogBuilder =
              new android.support.v7.app.AlertDialog.Builder(this);
      dialogBuilder.setMessage(message)
              .setPositiveButton(android.R.string.ok, onClickListener)
              .setNegativeButton(android.R.string.cancel, onClickListener)
              .setOnCancelListener(onCancelListener)
              .create().show();
    }

    /**
     * The pause button is shown only when asked for and the service holds this playlist; one of
     * play and pause is visible and the other GONE. Both views are looked up lazily and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
      showPauseButton = showPauseButton && isPlayingPlaylist();
      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
        if (showPauseButton)
          playButton.setVisibility(View.GONE);
        else
          playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
        if (showPauseButton) {
          pauseButton.setVisibility(View.VISIBLE);
        }
        else {
          pauseButton.setVisibility(View.GONE);
        }
      }
    }

    // whether a cached file with the given name exists
    private boolean isCachedFileAvailable(String fileName) {
      // The field is read once into a local, because CacheSyncTask calls this off the main thread
      // while onStop or a disconnect may clear it.
      AudioCacheService service = audioCacheService;
      return service != null && fileName != null && fileName.length() > 0
              && new File(service.getCachePath(fileName)).exists();
    }

    // whether the stream has not already failed to deliver metadata
    private boolean isNewHtml(String html) {
      // A null uri returns false, so such a stream goes straight to showing empty info.
      return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On OK, opens the system screen that lets the user grant write-settings to this package; the
     * answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes from the
     * pending fields kept here.
     */
    private void startWriteSettingsRequest(int requestCode, int itemIndex) {
      pendingRequestCode = requestCode;
      pendingPermissionCode = itemIndex;
      showToastDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.belrobex.TFLOW"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                  }
                  pendingRequestCode = -1;
                  pendingPermissionCode = -1;
                }
              }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingPermissionCode = -1;
                }
              });
    }

    // hands the given playlist to the service, keeping the service's current
    // track if it belongs to the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
      // When the service holds a list with different contents that is still the same playlist, its
      // current track is carried into newPlaylist. The service's current index is kept if it still
      // points at the service's current item; otherwise that item is looked up in newPlaylist by
      // object, then by uri. Example: the service plays uri X at index 2 and the reloaded list has
      // X at 5, so index 5 becomes current. A different playlist makes the method return without
      // touching the service.
      if (audioService != null && newPlaylist != null) {
        Playlist aList = audioService.getPlaylist();
        if (aList != null) {
          Playlist.sync();
          if (!aList.contentEquals((Object) playlist)) {
            if (!aList.isSamePlaylist(newPlaylist)) {
              return;
            }
            int current = aList.getCurrentIndex();
            if (current == -1 || !AudioItem.areSame(aList.getItem(current),
                    audioService.getCurrentItem())) {
              AudioItem item = audioService.getCurrentItem();
              if (item != null) {
                current = newPlaylist.indexOf(item);
                if (current == -1) {
                  current = newPlaylist.indexOfUri(item.uri);
                }
              }
              else {
                current = -1;
              }
            }
            // An index that is -1 or out of range in the new list leaves newPlaylist's own current
            // index unchanged.
            if (newPlaylist.isValidIndex(current)) {
              newPlaylist.setCurrentIndex(current);
            }
          }
          // The service's playback state is copied onto the new list before it replaces the
          // service's list, and startPosition is reset to 0.
          newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
      }
    }

    /**
     * One Toast instance is created lazily and reused with new text, so quick successive messages
     * replace each other; null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
      if (toastMessage != null && toastMessage.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(toastMessage);
          toast.show();
        }
      }
    }

    /**
     * A swatch of -1 means none: the active color then comes from the toolbar theme's primary text
     * color when that attribute is set, and otherwise keeps its current value. The inactive color
     * is derived from the active one through the toolbar theme, or equals it without a theme.
     * Transport buttons and time and title text get the active color, while the shuffle and repeat
     * indicators start inactive until updateIndicators retints them.
     */
    private void applyThemeColors(int swatchTheme) {
      if (swatchTheme == -1) {
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
          activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
        }
      }
      else {
        activeColor = swatchTheme;
      }
      // the inactive color defaults to the active color
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.wrapWithTheme(this, toolbarTheme), activeColor);
      }
      ImageView buttonView = (ImageView)
              findViewById(R.id.play);
      if (buttonView != null)
        buttonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
      buttonView = (ImageView)
              findViewById(R.id.pause);
      if (buttonView != null)
        buttonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
      // set foreground colors
      TextView recTextView =
              (TextView) findViewById(R.id.track_title);
      if (recTextView != null)
        recTextView.setTextColor(activeColor);
      recTextView = (TextView) findViewById(R.id.time_current);
      if (recTextView != null)
        recTextView.setTextColor(activeColor);

      buttonView = (ImageView) findViewById(R.id.prev);
      if (buttonView != null)
        buttonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
      buttonView = (ImageView) findViewById(R.id.next);
      if (buttonView != null)
        buttonView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
      buttonView =
              (ImageView) findViewById(R.id.indicator_shuffle);
      if (buttonView != null) {
        buttonView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
      }
      buttonView =
              (ImageView) findViewById(R.id.indicator_repeat);
      if (buttonView != null)
        buttonView.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
      recTextView =
              (TextView) findViewById(R.id.time_total);
      if (recTextView != null)
        recTextView.setTextColor(activeColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for ringtones a phone radio; each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist's folder and the type, and
     * reports back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void startRingtoneRequestForGranted(int index, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        if (playlist != null) {
          AudioItem item;
          if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
          }
          else {
            item = null;
          }
          if (item != null) {
            if (item.type.isLiveStream()) {
              Toast.makeText(this,
                      getString(R.string.unable_to_set_live_stream,
                              getRingtoneTypeName(ringtoneType)),
                      Toast.LENGTH_LONG).show();
              return;
            }
            if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
              return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(intent);
            return;
          }
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String contents) {
      if (totalTimeView == null)
        totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
        totalTimeView.setText(contents);
    }

    /**
     * Marks trackNum current in the local list, then hands the whole list to the service and
     * starts its play action with TRACK_INDEX set. The adapter row is fetched only to confirm the
     * index exists; with no adapter, row or service, only the local index changes.
     */
    private void playTrack(int trackNum) {
      // mark the current track number
      if (playlist != null) playlist.setCurrentIndex(trackNum);
      PlaylistAdapter adapter = (PlaylistAdapter)
              recyclerView.getAdapter();
      AudioItem item = adapter != null ?
              (AudioItem) adapter.getItem(trackNum) : null;
      if (item != null && audioService != null) {
        // set the current playlist
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackNum);
        startService(intent);

        // update the cached title view
        trackTitleView = null;
        // If the service is not bound yet, the same play intent also binds it, and
        // onServiceConnected refreshes the controls once the connection arrives.
        if (!serviceBound) {
          // UI updates will be handled in onServiceConnected
          serviceBindRequested = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
          return;
        }
        updateControls();
      }
    }

    private void setCurrentTimeText(String contents) {
      if (currentTimeView == null)
        currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
        currentTimeView.setText(contents);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
      return EVENT_CLASS_NAME.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
      int rtResource = -1;
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          rtResource = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          rtResource = R.string.notification_sound;
          break;
        case RingtoneManager.TYPE_ALARM:
          rtResource = R.string.alarm_sound;
          break;
        default:
          throw new IllegalArgumentException(
                  "Invalid type: " + ringtoneType);
      }
      return getString(rtResource);
    }

    /**
     * statusText keeps the last title so updateControls can tell whether the no_track text is
     * showing and onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null)
        trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
        trackTitleView.setText(title);
    }

    /**
     * Builds a playlist through the expander without loading any tracks, carrying the identifier,
     * source, current shuffle and repeat modes and this class name, and parks it in the manager.
     * It then asks the manager service to expand it from the resource arrays and save it to the
     * JSON file. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
      Intent intent = new Intent(
              "com.belrobex.TFLOW.Audio534062.PlaylistManager.action.EXPAND",
              null,
              this.getApplicationContext(),
              Audio534062_PlaylistManager.class);
      Playlist.PlaylistExpander expander =
              new Playlist.PlaylistExpander(this);
      // set the identifier
      expander.name = "Audio534062/playlist_974969_849092_534062";
      // set the source
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      // use the current repeat and shuffle mode as defaults for new playlists
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      // set the class name
      expander.activityClassName = this.getClass().getName();
      Audio534062_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio534062_track_files);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio534062_track_titles);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio534062_track_descriptions);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio534062_track_types);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
              "Audio534062_playlist.json");
      // save the playlist once it is expanded
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // start the progress indicator
      startRefreshAnimation();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The saved listIndex scroll
     * position is restored each time. Auto-play follows the same idle rule as onServiceConnected,
     * and when called from onCreate before binding, audioService is still null, so auto-play is
     * left for the connection callback.
     */
    private void updatePlaylistView() {
      if (recyclerView == null) return;
      PlaylistAdapter adapter;
      // create an adapter if we don't already have one
      if (recyclerView.getAdapter() == null) {
        adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio534062);
        recyclerView.setAdapter(adapter);
      }
      else {
        // just change the playlist in the existing adapter
        adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }
      // restore the scroll state
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int idx = prefs.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(idx);
      }
      // Handle auto-play
      if (playlist != null && audioService != null) {
        // autoPlayTrack is cleared after the check even when the service was busy, and
        // autoPlayPending is cleared whenever both playlist and service exist.
        if (autoPlayTrack >= 0) {
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !same)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !same)) {
            playTrack(0);
          }
        }
        autoPlayPending = false;
      }
    }

    private SharedPreferences getPrefs() {
      return getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored. Without a
     * preferences object it uses the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null)
        mode = Playlist.RepeatMode.valueOf(
                preferences.getString(REPEAT_MODE_PREF,
                        Playlist.RepeatMode.OFF.name()));
      // if we can't find the preferred repeat mode, get the current one
      if (mode == null) {
        if (playlist != null)
          mode = playlist.repeatMode;
        else if (audioService != null)
          mode = audioService.getRepeatMode();
        else
          mode = Playlist.RepeatMode.OFF;
      }
      return mode;
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when none is stored. Without a
     * preferences object it uses the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null)
        mode = Playlist.ShuffleMode.valueOf(
                preferences.getString(PLAYLIST_MODE_PREF,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
      // if we can't find the preferred shuffle mode, get the current one
      if (mode == null) {
        if (playlist != null)
          mode = playlist.shuffleMode;
        else if (audioService != null)
          mode = audioService.getShuffleMode();
        else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
    }

    // saves the list position and the playlist state
    private void savePreferences() {
      // Nothing is saved until the layout manager exists. A position of -1, returned when no row
      // is fully visible, is stored as 0, and the player state and current track are saved
      // alongside it when a playlist exists.
      if (layoutManager != null) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
          position = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
            editor.putInt("listIndex", position);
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
     * True when the service holds the same playlist, whatever its playback state; the receivers,
     * buttons and seek listener use it to decide whether service events and actions apply to this
     * screen.
     */
    private boolean isPlayingPlaylist() {
      return (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the user must grant write-settings in system settings; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
        return Settings.System.canWrite(this);
      }
      return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a voice
     * radio, counts as no phone, which hides and blocks the ringtone action.
     */
    private boolean isPhoneAvailable() {
      TelephonyManager manager =
              (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null ||
              manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu has not supplied refreshItem yet, the request is remembered in
     * progressStartPending, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
      boolean pending = refreshItem == null;
      if (!pending) {
        refreshItem.setActionView(R.layout.refresh_progress);
      }
      progressStartPending = pending;
    }

    /**
     * Puts the seek bar and time text back to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
      if (seekBar == null)
        seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
        seekBar.setProgress(0);
      setCurrentTimeText("0:00");
    }

    /**
     * Also clears any pending start, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
      if (refreshItem != null) {
        refreshItem.setActionView(null);
      }
      progressStartPending = false;
    }

    /**
     * Rebuilds the player controls from the service's state, or shows the stopped, no-track look
     * when the service is missing or holds another playlist.
     */
    private void updateControls() {
      // Looked up on every call because onStop sets seekBar to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
        // Only a service holding this playlist drives the bar; otherwise the else branch resets
        // everything to the no_track state.
        if (audioService != null && isPlayingPlaylist()) {
          seekBar.setEnabled(true);
          // The bar's maximum is the track duration, and positions from the service are set
          // against it; -1 from getPosition or getDuration shows 0:00.
          if (audioService.hasTrack()) {
            int totalDuration = audioService.getDuration();
            seekBar.setMax(totalDuration);
            // set trackTitleView to title of this track
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
              // The title is refreshed only when no view is cached, no title is cached, or the
              // no_track text is showing, so a title set by a broadcast is not overwritten.
              setTrackTitle(audioService.getNowPlayingText());
            }
            // get the current player position
            int currentPosition = audioService.getPosition();
            String currentTimeText = "0:00";
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              currentTimeText = TimeFormatter.format(currentPosition);
            }
            else
              seekBar.setProgress(0);
            setCurrentTimeText(currentTimeText);

            String totalTimeText = "0:00";
            if (totalDuration != -1)
              totalTimeText = TimeFormatter.format(totalDuration);

            setTotalTimeText(totalTimeText);
            // The once-a-second refresh is started only while playing, and progressRunnable
            // reposts itself from there.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressRunnable, 1000L);
            }
          }
          else {
            seekBar.setProgress(0);
          }
          // Seeks only for user drags and only while the service still holds this playlist, but
          // the time text follows the drag in either case.
          seekBar.setOnSeekBarChangeListener(
                  new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar,
                                                        int progress,
                                                        boolean fromUser) {
                      if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                          audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                      }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                  });
          updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
          // Shows the stopped look and redraws the rows so none appears as playing.
          seekBar.setEnabled(false);
          seekBar.setProgress(0);

          // display the stopped state
          updatePlayPauseButtons(false);

          setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
          setTrackTitle(getString(R.string.no_track));
          stopBlinking();

          RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Parks the current list in the manager as the one to write, then starts the SAVE action for
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
      Intent intent = new Intent(
              "com.belrobex.TFLOW.Audio534062.PlaylistManager.action.SAVE",
              null, this, Audio534062_PlaylistManager.class);
      intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
              "Audio534062_playlist.json");
      // set the playlist to be saved
      Audio534062_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
    }

    private void startBlinking() {
      if (trackTitleBlinker != null)
        trackTitleBlinker.start();
    }

    /**
     * The blinker is stopped only when the time view has been found, and the view is then forced
     * visible so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {
      if (trackTitleBlinker != null && currentTimeView != null) {
        trackTitleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Both modes are read from preferences rather than from the playlist, so the indicators show
     * the persisted choice.
     */
    private void updateIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index is not a row and is ignored.
     */
    @Override
    public final void onItemClick(int index) {
      if (index < 0) return;
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as its item id and a group id to name the action, which
     * onContextItemSelected decodes. Rows outside the playlist get no menu, a null item gets a
     * generic header and no info entry, and the ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int current) {
      if (playlist != null && playlist.isValidIndex(current)) {
        AudioItem item = playlist.getItem(current);
        if (item != null) {
          contextMenu.setHeaderTitle(item.title);
          contextMenu.add(MENU_ITEM_GROUP_AUDIO_TRACK_INFO, current, 0,
                  R.string.audio_context_menu_track_info);
        }
        else {
          contextMenu.setHeaderTitle(
                  R.string.audio_context_menu_title);
        }
        if (showRingtoneItem && isPhoneAvailable()) {
          contextMenu.add(MENU_ITEM_GROUP_RINGTONE, current, 0,
                  R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
          contextMenu.add(MENU_ITEM_GROUP_NOTIFICATION, current, 0,
                  R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
          contextMenu.add(MENU_ITEM_GROUP_ALARM, current, 0,
                  R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
          contextMenu.add(MENU_ITEM_GROUP_SHARE_TRACK, current, 0,
                  R.string.audio_context_menu_share);
        }
      }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio534062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return EVENT_CLASS_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
      return false;
    }

    @Override
    protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    /**
     * Returning from the write-settings screen: when writing is now allowed and a request is
     * pending, the storage permission step runs next through startRingtoneRequest; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingPermissionCode != -1)
            startRingtoneRequest(pendingRequestCode, pendingPermissionCode);
        }
        else {
          pendingRequestCode = -1;
          pendingPermissionCode = -1;
        }
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
      // Dispatches on the view id; play, pause and stop need a service, while prev and next fall
      // back to moving the local index.
      if (v == null) return;
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The whole local list is handed to the service and the play intent names the local
          // current index, or 0 without a list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
          intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service holds this playlist the previous action goes to the service; otherwise
        // only the local current index moves and the rows are redrawn.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
        }
        else {
          // playlist without player
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
          }
        }
      }
      else if (id == R.id.next) {
        // Mirrors prev: the service moves to the next track, or without it the local index
        // advances as a manual step.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
        }
        else {
          // playlist without player
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
          }
        }
      }
      else {
        if (id == R.id.indicator_shuffle) {
          Playlist.ShuffleMode mode = getShuffleMode();
          String toastMessage;
          // Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode rather than
          // the playlist's.
          if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            toastMessage = getString(
                    R.string.audio_shuffle_is_off);
          }
          else {
            mode = Playlist.ShuffleMode.SHUFFLE;
            toastMessage = getString(
                    R.string.audio_shuffle_is_on);
          }
          setShuffleMode(mode, toastMessage);
        }
        else if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode mode = getRepeatMode();
          String toastMessage;
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a toast; an
          // unexpected mode leaves everything unchanged.
          switch (mode) {
            case OFF: {
              mode = Playlist.RepeatMode.ONE_TRACK;
              toastMessage =
                      getString(R.string.repeating_current_song);
              break;
            }
            case ONE_TRACK: {
              mode = Playlist.RepeatMode.ALL_TRACKS;
              toastMessage =
                      getString(R.string.repeating_all_songs);
              break;
            }
            case ALL_TRACKS: {
              mode = Playlist.RepeatMode.OFF;
              toastMessage =
                      getString(R.string.repeat_is_off);
              break;
            }
            default:
              return;
          }
          setRepeatMode(mode, toastMessage);
        }
      }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the row index; -1 is not a row and goes to the superclass.
      int current = item.getItemId();
      if (current == -1)
        return super.onContextItemSelected(item);

      switch (item.getGroupId()) {
        // Only pendingItem is set here; showing DIALOG_GETTING_INFO makes onPrepareDialog start
        // the matching fetch task for it.
        case MENU_ITEM_GROUP_AUDIO_TRACK_INFO: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(current);
            if (track != null) {
              track.type.isLiveStream();
              // set the item (track info is fetched asynchronously)
              pendingItem = track;
              // show the "Please Wait" dialog
              showDialog(DIALOG_GETTING_INFO);
            }
          }
          break;
        }
        // The write-settings permission is handled first; once granted, startRingtoneRequest
        // handles the storage permission and then the request itself. The notification and alarm
        // cases below follow the same two steps.
        case MENU_ITEM_GROUP_RINGTONE: {
          if (showRingtoneItem) {
            if (canWriteSettings()) {
              startRingtoneRequest(REQUEST_WRITE_RINGTONE, current);
            }
            else {
              startWriteSettingsRequest(REQUEST_WRITE_RINGTONE, current);
            }
          }
          break;
        }
        case MENU_ITEM_GROUP_NOTIFICATION: {
          if (showNotificationItem) {
            if (canWriteSettings()) {
              startRingtoneRequest(REQUEST_WRITE_NOTIFICATION, current);
            }
            else {
              startWriteSettingsRequest(REQUEST_WRITE_NOTIFICATION, current);
            }
          }
          break;
        }
        case MENU_ITEM_GROUP_ALARM: {
          if (showAlarmItem) {
            if (canWriteSettings()) {
              startRingtoneRequest(REQUEST_WRITE_ALARM, current);
            }
            else {
              startWriteSettingsRequest(REQUEST_WRITE_ALARM, current);
            }
          }
          break;
        }
        // Shares the row's text as plain text, falling back to naming the accent color when the
        // text is empty.
        case MENU_ITEM_GROUP_SHARE_TRACK: {
          if (showShareItem) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(current);
              if (track != null) {
                String nowPlayingText = buildNowPlayingText(track);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                          ColorUtils.getColorName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
        }
        // Builds a PendingIntent that tells AudioService to play this row once the download
        // finishes. It carries the playlist id, the manager prefix, the title and a PendingIntent
        // that reloads the saved playlist, so the service can act without this activity.
        case MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(current);
            if (track != null && track.isDownloadable()
                    && !track.type.isLiveStream()) {
              // Fresh IdGenerator request codes keep each PendingIntent distinct, so a later
              // download does not reuse or overwrite an earlier one.
              int requestCode = IdGenerator.next();
              Playlist list = playlist;
              String title = track.title;
              // intent that plays the track once it has been downloaded
              Intent playIntent = new Intent(
                      "com.belrobex.TFLOW.audio.action.PLAY", null,
                      this, AudioService.class);
              playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", current);
              playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
              if (list != null) {
                playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", list.id);
              }
              playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio534062_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", title);
              }
              Intent loadIntent = Audio534062_PlaylistManager.createLoadIntent(this,
                      "Audio534062_playlist.json");
              playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoplayIntent =
                      PendingIntent.getService(this, requestCode, playIntent, 0);
              // When the PendingIntent cannot be created the error toast is shown and true is
              // returned without starting any download.
              if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                return true;
              }
              // A bound cache service queues the download itself; otherwise a DOWNLOAD intent with
              // AUTOPLAY set carries the same PendingIntent to AudioCacheService.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
              }
              else {
                Intent downloadIntent = new Intent(
                        "com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra(
                        "com.belrobex.TFLOW.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        // Downloads without auto-play, through the bound cache service or a DOWNLOAD intent with
        // AUTOPLAY false; live streams and non-downloadable rows are skipped.
        case MENU_ITEM_GROUP_DOWNLOAD_FILE: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(current);
            if (track != null && track.isDownloadable()
                    && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri);
              }
              else {
                Intent downloadIntent = new Intent(
                        "com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra(
                        "com.belrobex.TFLOW.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY",
                        false);
                startService(downloadIntent);
              }
            }
          }
          break;
        }
        // Cancelling needs a bound cache service; without one the selection does nothing.
        case MENU_ITEM_GROUP_CANCEL_DOWNLOAD: {
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(current);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;
        }
        case MENU_ITEM_GROUP_PLAY:
        case MENU_ITEM_GROUP_PLAY_FILE: {
          playTrack(current);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // The pause action is sent only when the row is the current track of the playlist the
        // service holds.
        case MENU_ITEM_GROUP_PLAY_OPERATION: {
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(current)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
          }
          break;
        }
        case MENU_ITEM_GROUP_STOP: {
          if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(current)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
          }
          break;
        }
        case MENU_ITEM_GROUP_PROGRESS: {
          // rewind the track
          if (audioService != null && playlist != null) {
            // The stored progress is reset for any row when the cache service is bound, and the
            // player also seeks to 0 when the row is currently playing; the rows are redrawn only
            // if something was reset.
            boolean handled = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(current)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(current), 0);
              }
              handled = true;
            }
            else if (audioCacheService != null) {
              // The stored progress is keyed by the row's uri.
              audioCacheService.setProgress2(playlist.getUri(current), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the row's cached copy either through the bound cache service or by a DELETE
        // intent naming the row's uri.
        case MENU_ITEM_GROUP_DELETE_FILE: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(current);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(track.uri);
              }
              else {
                Intent deleteIntent = new Intent(
                        "com.belrobex.TFLOW.AudioCache.action.DELETE", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                deleteIntent.putExtra(
                        "com.belrobex.TFLOW.extra.FROM_URI", track.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }

    /**
     * Sets up the controls and list, restores track info and refresh state from a saved bundle,
     * decides on auto-play, and obtains the playlist either synchronously from resources or
     * through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio534062_activity_title);

      // inflate the player controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The control stub is inflated with no replacement id, so the inflated controls keep their
      // own ids; a null result hides the stub.
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null)
          stub.setVisibility(View.GONE);
      }

      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
        playButton.setOnClickListener(this);
      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
        prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
        nextButton.setOnClickListener(this);
      ImageButton buttonView =
              (ImageButton) findViewById(R.id.indicator_shuffle);
      if (buttonView != null) {
        buttonView.setOnClickListener(this);
      }
      buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
      if (buttonView != null) {
        buttonView.setOnClickListener(this);
      }

      // get an instance of the recycler view
      recyclerView =
              (RecyclerView) findViewById(R.id.recycler);
      // The list view is expected in the layout; there is no null check before configuring it.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1) themeColor = ColorUtils.getAccentColor(this);

      boolean trackInfoDialogShowing;
      // After recreation the info dialog counts as showing when it was visible or when a fetch was
      // still pending, and the saved title text is put back at once.
      if (savedInstanceState != null) {
        trackInfoDialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = trackInfoDialogShowing;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingItem != null) {
          trackInfoDialogShowing = true;
        }
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if (statusText != null) {
          setTrackTitle(statusText);
        }
        progressStartPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
        refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
        trackInfoDialogShowing = false;
      }

      Intent intent = getIntent();
      boolean fromNotification;
      if (intent != null) {
        autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_ID, -1);
        fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      else {
        fromNotification = false;
      }
      // Auto-play of the first row is wanted only on a fresh launch that did not come from the
      // notification; recreations and notification taps keep the current playback.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // When the manager is already loading or expanding, its broadcast will deliver the list, so
      // no new request is made; only the refresh animation is resumed while expanding.
      if (!Audio534062_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio534062_track_types,
                R.array.Audio534062_track_files);

        if (playlistExpandable) {
          // get playlist from saved file
          refreshActionNeeded = true;
          // The saved file is accepted up to 86400000 ms, 24 hours, old, but a maximum age of 0 is
          // passed while the track info dialog is or was showing.
          loadPlaylist(!showingTrackInfo && !trackInfoDialogShowing
                  ? PLAYLIST_EXPIRATION_MILLISECONDS : 0L);
        }
        else {
          // A non-expandable playlist is built directly from the resource arrays with the
          // persisted modes, and shown at once.
          Playlist.PlaylistExpander expander =
                  new Playlist.PlaylistExpander(this);
          expander.name = "Audio534062/playlist_974969_849092_534062";
          expander =
                  expander.loadTracks(this,
                          R.array.Audio534062_track_files,
                          R.array.Audio534062_track_titles,
                          R.array.Audio534062_track_descriptions,
                          R.array.Audio534062_track_types);
          expander.source = Playlist.PlaylistSource.AUTOMATIC;
          expander.shuffleMode = getShuffleMode();
          expander.repeatMode = getRepeatMode();
          expander.activityClassName =
                  this.getClass().getName();
          playlist = expander.build();
          updatePlaylistView();
        }
      }
      else {
        if (savedInstanceState == null) {
          refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio534062_track_types,
                  R.array.Audio534062_track_files);
        }
        // if expansion is in progress, restart progress animation
        if (Audio534062_PlaylistManager.isExpanding(this)) startRefreshAnimation();
      }

      // ensure we can control the volume appropriately for this activity
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)
              findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)
              getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        displayRotation = display.getRotation();
      }
      // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a swatch.
      applyThemeColors(-1);
    }

    /**
     * Managed dialogs: creation builds the views only, and onPrepareDialog fills them and starts
     * any fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      switch (id) {
        case DIALOG_TRACK_INFO: {
          // A new view is inflated each time the dialog is created, and the field points at it so
          // onPrepareDialog and onSaveInstanceState use the live one.
          trackInfoView = LayoutInflater.from(this)
                  .inflate(R.layout.audio_track_info,
                          null);
          android.support.v7.app.AlertDialog.Builder _builder = new android.support.v7.app.AlertDialog.Builder(this);
          return
                  _builder.setTitle(R.string.audio_context_menu_track_info).
                          setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                              showingTrackInfo = false;
                            }
                          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                    }
                  }).create();
        }
        case DIALOG_GETTING_INFO: {
          ProgressDialog _dialog = new ProgressDialog(this);
          _dialog.setMessage(
                  getString(R.string.getting_track_info));
          _dialog.setIndeterminate(true);
          // Cancelling while a task runs cancels it and removes the dialog, so the next showDialog
          // creates it again and onPrepareDialog starts a fresh fetch.
          _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_INFO);
              }
            }
          });
          return _dialog;
        }
        default:
          return super.onCreateDialog(id);
      }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

      // inflate the menu
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(
              R.menu.audio_list_options_menu,
              menu);

      // The share action is pinned to the toolbar with its icon, or removed from the menu when
      // disabled.
      if (showShareAction) {
        MenuItem item = menu.findItem(
                R.id.share);
        if (item != null) {
          item.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (item != null)
          {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
      else {
        menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when a refresh is needed, meaning an expandable playlist; an
      // animation requested before the menu existed starts now.
      if (refreshActionNeeded) {
        refreshItem = menu.findItem(R.id.refresh);
        if (progressStartPending) startRefreshAnimation();
      }
      else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater,
              menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)
              findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
      if (metadataTask != null) {
        metadataTask.cancel(true);
        metadataTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
    }

    /**
     * Items whose case sets handledHere return true directly; the rest are passed to the
     * superclass, and its result decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // handle item selection
      boolean handledHere = false;
      switch (item.getItemId()) {
        case R.id.goto_current_track: {
          Toast.makeText(this,
                  R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
          handledHere = true;
          break;
        }
        // Saving first captures the list position so updatePlaylistView can scroll back after the
        // expanded list arrives.
        case R.id.refresh: {
          // save preferences to capture the list position
          savePreferences();
          // reexpand the playlist
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          handledHere = true;
          break;
        }
        case R.id.repeat_mode_all: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handledHere = true;
          }
          break;
        }
        case R.id.repeat_mode_off: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handledHere = true;
          }
          break;
        }
        case R.id.repeat_mode_single: {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handledHere = true;
          }
          break;
        }
        case R.id.share: {
          String nowPlayingText = "";
          // With a loaded track, the text comes from the service's now-playing text, skipping the
          // no_track text, and a remote track's uri is appended after a space.
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
              nowPlayingText = getString(R.string.listening_to,
                      title);
            }
            AudioItem track = audioService.getCurrentItem();
            if (track != null && track.isRemote()) {
              if (nowPlayingText.length() > 0) nowPlayingText += " ";
              nowPlayingText += track.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a service track, the local current row supplies the text through
            // buildNowPlayingText.
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }

          // Empty text falls back to naming the accent color, so the share intent always carries
          // some text.
          if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                    ColorUtils.getColorName(this, themeColor));
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT,
                  nowPlayingText);
          startActivity(shareIntent);
          handledHere = true;
          break;
        }
        case R.id.shuffle_mode_off: {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;
        }
        case R.id.shuffle_mode_on: {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;
        }
        case R.id.stop: {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
          }
          handledHere = true;
          break;
        }
        default:
          break;
      }
      if (!handledHere) {
        if (!super.onOptionsItemSelected(item)) {
          return false;
        }
      }

      return true;
    }

    @Override
    protected void onPause() {
      super.onPause();

      // save the current location to maintain position in list
      savePreferences();
      configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch that will produce them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Each section, artist, album, year, stream and description, shows its heading, separator
      // and text only when its value is non-empty, and hides all three otherwise.
      if (id == DIALOG_TRACK_INFO) {
        // initialize controls
        if (showingTrackInfo && trackInfoView != null) {
          // populate the title
          TextView textView = (TextView)
                  trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or missing title shows the track_has_no_title text.
            textView.setText((trackInfoTitle != null &&
                    trackInfoTitle.length() > 0) ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
          }

          View headerView = trackInfoView.findViewById(
                  R.id.artist_heading);
          View separatorView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)
                  trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (separatorView != null)
              separatorView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          headerView = trackInfoView.findViewById(R.id.album_heading);
          separatorView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)
                  trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (separatorView != null)
              separatorView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          headerView = trackInfoView.findViewById(R.id.year_heading);
          separatorView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)
                  trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (separatorView != null)
              separatorView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          headerView = trackInfoView.findViewById(
                  R.id.shoutcast_heading);
          separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)
                  trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (separatorView != null)
              separatorView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          headerView = trackInfoView.findViewById(
                  R.id.description_heading);
          separatorView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)
                  trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
                  trackInfoDescription.length() > 0) {
            if (headerView != null) headerView.setVisibility(View.VISIBLE);
            if (separatorView != null)
              separatorView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the text has been laid out, restoring the
              // offset saved across recreation.
              final ScrollView scrollView =
                      (ScrollView) trackInfoView.findViewById(
                              R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0,
                            trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (headerView != null) headerView.setVisibility(View.GONE);
            if (separatorView != null) separatorView.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
      }
      else if (id == DIALOG_GETTING_INFO) {
        // This runs on every showDialog, so the fetch starts from whatever pendingItem holds at
        // that moment.
        final AudioItem track = pendingItem;
        if (track != null) {
          // Live streams are queried for stream metadata unless this uri already failed; a
          // known-bad uri shows empty info at once.
          if (track.type.isLiveStream()) {
            if (isNewHtml(track.uri)) {
              pendingItem = track;
              BaseHttpTask.Listener listener = new BaseHttpTask.Listener() {
                @Override
                public void onComplete(TrackInfo2 metadata) {
                  showTrackInfo(track, metadata);
                }
              };
              MetadataFetchTask task = new MetadataFetchTask(listener);
              metadataTask = task;
              task.execute(new String[]{track.uri});
              return;
            }
            showTrackInfo(track, TrackInfo2.empty());
            return;
          }
          // Other tracks are read for title, album, artist and year tags; the listener posts the
          // result to the main thread and falls back to the item's title when the tag title is
          // empty.
          pendingItem = track;
          TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoReady(final String title, final String album,
                                           final String artist, final String year) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  metadataTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_INFO);
                  trackInfoTitle = title != null && title.length() > 0
                          ? title : track.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = track.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          };
          // Asset tracks are opened from the APK assets, under the playlist's folder when one is
          // set, and the file descriptor is handed to AssetInfoTask.
          if (track.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            metadataTask = task;
            try {
              String filename = track.uri;
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder))
                filename = folder + "/" + filename;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
              return;
            } catch (IOException e) {
              // When the asset cannot be opened, the task is dropped and the dialog shows the
              // item's own title and description with no tag data.
              e.printStackTrace();

              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(track, TrackInfo2.empty());
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          // Anything that is neither a live stream nor an asset is read from its uri by
          // RemoteInfoTask.
          RemoteInfoTask task = new RemoteInfoTask(listener);
          metadataTask = task;
          task.execute(new String[]{track.uri});
          return;
        }
        // No pending track: the progress dialog is removed and an error toast shown instead.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_INFO);
              Toast.makeText(Audio534062.this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes, so the menu
     * reflects preferences rather than the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // set shuffle mode
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
        final SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on;
          item = subMenu.findItem(resId);
          // mark the item as checked
          if (item != null)
            item.setChecked(true);
        }
      }
      // get repeat mode
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
        final SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
          int resId = R.id.repeat_mode_off;
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case ONE_TRACK: {
              resId = R.id.repeat_mode_single;
              break;
            }
            case ALL_TRACKS: {
              resId = R.id.repeat_mode_all;
              break;
            }
            default:
              break;
          }
          item = subMenu.findItem(resId);
          // mark the item as checked
          if (item != null)
            item.setChecked(true);
        }
      }
      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantedResult) {
      // Approval uses pendingPermissionCode as the row, and a denial or empty result does nothing
      // further; either way the pending fields are cleared afterwards.
      switch (requestCode) {
        case REQUEST_WRITE_RINGTONE: {
          if (grantedResult.length > 0 && grantedResult[0] ==
                  PackageManager.PERMISSION_GRANTED) {
            startRingtoneRequestForGranted(pendingPermissionCode,
                    RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }
        case REQUEST_WRITE_NOTIFICATION: {
          if (grantedResult.length > 0 && grantedResult[0] ==
                  PackageManager.PERMISSION_GRANTED) {
            startRingtoneRequestForGranted(pendingPermissionCode,
                    RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }
        case REQUEST_WRITE_ALARM: {
          if (grantedResult.length > 0 && grantedResult[0] ==
                  PackageManager.PERMISSION_GRANTED) {
            startRingtoneRequestForGranted(pendingPermissionCode,
                    RingtoneManager.TYPE_ALARM);
          }
          break;
        }
        default:
          super.onRequestPermissionsResult(requestCode, permission, grantedResult);
          break;
      }
      pendingRequestCode = -1;
      pendingPermissionCode = -1;
    }

    /**
     * Only expandable playlists are refreshed: a manager status of EXPANDED triggers a new
     * expansion, SAVED reloads the file with the 24-hour limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
        AdHelper.reset();
        PlaylistStatus status = Audio534062_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
          expandPlaylist();
          return;
        }
        if (status == PlaylistStatus.SAVED)
          loadPlaylist(PLAYLIST_EXPIRATION_MILLISECONDS);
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
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the info dialog and the refresh state; the scroll
     * offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // track info state
      if (pendingItem != null)
        outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
        View view = trackInfoView.findViewById(
                R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      // progress state
      outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
      outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the receivers, each guarded by a flag or
     * null check so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
      super.onStart();
      // get the latest prefs
      playerType = PodcastPreferences.getPlayerType(this);
      // The START action with player type 0 is used only for binding here; playback itself starts
      // through the play action.
      if (!serviceBound && !serviceBindRequested) {
        // set this flag to prevent binding more than once if the service
        // is slow to instantiate
        serviceBindRequested = true;
        Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START",
                null, this, AudioService.class);
        intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is started as well as bound, so it keeps running after onStop unbinds.
      if (!cacheServiceBound) {
        Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START",
                null, this, AudioCacheService.class);
        startService(cacheIntent);
        cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // register the receiver for AudioService updates
      if (audioServiceReceiver == null) {
        // All three receivers go through LocalBroadcastManager, so they only hear broadcasts sent
        // within this app's process.
        IntentFilter filter = new IntentFilter(
                "com.belrobex.TFLOW.broadcast.STATE_CHANGED");
        filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
        filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
        filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
          localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      // register the receiver for SetRingtoneService updates
      if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter(
                "com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null)
          localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      // register the receiver for PlaylistManager updates
      if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter(
                "com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
          localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
      }

      // Refreshes the controls now; if the service connects later, onServiceConnected refreshes
      // them again.
      updateControls();
    }

    @Override
    protected void onStop() {

      super.onStop();

      // save the playlist unless the manager is already working on it
      if (playlistExpandable && !Audio534062_PlaylistManager.isSavingOrExpanding(this)) {
        // Only expandable playlists are written, and not while the manager is already saving or
        // expanding one.
        savePlaylist();
      }

      if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
      }

      // Unbinds even when only a bind was requested, and clears both flags so the next onStart
      // binds again.
      if (serviceBound || serviceBindRequested) {
        unbindService(playbackConnection);
        // unset these variables or else bindService will do nothing
        // upon reentering the activity
        serviceBound = false;
        serviceBindRequested = false;
      }
      if (cacheServiceBound) {
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
      }
      // unset the intent receivers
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

      // Cached views are cleared so updateControls and setTrackTitle look them up afresh after the
      // activity returns.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
    }

    /**
     * A stroke swatch of -1 leaves the controls' background unchanged; the background swatch
     * becomes the active color, with -1 meaning use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int strokeSwatch,
                                        int backgroundSwatch) {
      if (strokeSwatch != -1) {
        // save accent swatch
        swatchColor = strokeSwatch;
        // set accent swatch
        LinearLayout controlView = (LinearLayout) findViewById(
                R.id.music_controls);
        if (controlView != null)
          controlView.setBackgroundColor(
                  swatchColor);
      }
      applyThemeColors(backgroundSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
      setContentView(
              R.layout.audio_main);
    }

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
     * Applies playlist manager results: a loaded or expanded list replaces the local one, takes
     * the persisted modes, and is synced into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The service is handed the new list directly only when it exists and holds no playlist or
        // the same one; otherwise syncServicePlaylist alone decides what it gets.
        if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // whether the service is playing this playlist (or none)
          boolean cleanMatch = !(audioService == null ||
                  audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().isSamePlaylist(playlist));

          // cache the loaded repeat and shuffle modes
          // so we can transfer them to the new playlist
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // The modes are read from preferences before the swap, so the persisted choice overrides
          // whatever the loaded file held.
          Playlist.ShuffleMode shuffleMode = getShuffleMode();

          Playlist tempPlaylist =
                  Audio534062_PlaylistManager.getLoadedPlaylist();
          if (tempPlaylist != null) {
            playlist = tempPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            updatePlaylistView();
            updateIndicators();
            // The loaded list is written back through the manager, which is not done for an
            // expanded list, since expandPlaylist asks the manager to save after expanding.
            savePlaylist();
            if (cleanMatch) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            updateControls();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
        else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // A missing or expired saved file leads to a fresh expansion from the resource arrays.
          expandPlaylist();
        }
        else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // whether the service is playing this playlist (or none)
          boolean cleanMatch = !(audioService == null ||
                  audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().isSamePlaylist(playlist));

          // cache the loaded repeat and shuffle modes
          // so we can transfer them to the new playlist
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();

          Playlist tempPlaylist =
                  Audio534062_PlaylistManager.getLoadedPlaylist();
          // A missing result leaves the old list in place, but the refresh animation is stopped
          // either way.
          if (tempPlaylist != null) {
            playlist = tempPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            updatePlaylistView();
            updateIndicators();
            if (cleanMatch) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
          }
          stopRefreshAnimation();
        }
        else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.belrobex.TFLOW.Audio534062.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusName = intent.getStringExtra(
                  "com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
          // An ERROR broadcast without a status extra is ignored; only ERROR_EXPANDING has an
          // effect, stopping the refresh animation.
          if (statusName == null) return;
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            case ERROR_SAVING:
            case ERROR_LOADING:
            default: {
              break;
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
     * Turns AudioService broadcasts into UI updates; every broadcast is ignored while the service
     * holds a different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // do nothing if we're not playing
        if (!isPlayingPlaylist()) return;

        if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
          String playStateName = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
          intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);

          // Preparing shows the new title and the pause button with progress at zero; Stopped
          // resets progress and blanks the title unless no_track is showing; Playing refreshes all
          // controls; Paused shows play and starts blinking.
          switch (AudioService.PlaybackState.valueOf(playStateName)) {
            case Preparing: {
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            }
            case Stopped: {
              resetProgress();
              updatePlayPauseButtons(false);
              // don't blink when we're stopped
              stopBlinking();
              if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            }
            case Playing: {
              updateControls();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            }
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            }
            default: {
              break;
            }
          }
          // always update the list so it shows the correct state
          final RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();
          // The rows are redrawn after every state change so each row shows the current playback
          // state.
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
          // The position extra defaults to 0 when absent, and the time text follows the bar.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra(
                  "com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Non-empty text that arrives while the service is stopped
          // and a title other than no_track is showing blanks the title instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        }
        else if ("com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
          // A message-less error leaves the title unchanged.
          String errorMessage = intent.getStringExtra(
                  "com.belrobex.TFLOW.extra.ERROR_MESSAGE");
          if (errorMessage != null) setTrackTitle(errorMessage);
        }
      }
    }

    /**
     * Runs in the background to reconcile cache entries with this playlist, the files on disk and
     * the service's playback state; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
      Audio534062 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
        boolean changed = false;
        // The fields are read once, because the main thread may replace or clear them meanwhile.
        final Playlist list = activity.playlist;
        // The playlist and cache service are read once into locals, since the main thread may
        // replace or clear the fields while the loop runs.
        final AudioCacheService cache = activity.audioCacheService;
        if (list != null && cache != null) {
          boolean storageReadable = DeviceState.isStorageReadable();
          boolean autoDownload = NetworkState.isDownloadAllowed();
          // With a service, cache entries are also given play states; the current item counts only
          // when the service holds this playlist, otherwise AudioItem.empty() matches nothing.
          if (activity.audioService != null) {
            boolean service = list.isSamePlaylist(
                    activity.audioService.getPlaylist());
            // Example: the service plays row 4 of this list, so only row 4 can be marked PLAYING,
            // STREAMING or PAUSED, and any other row left as PLAYING or STREAMING becomes STOPPED.
            AudioItem current = service
                    ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = list.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
              AudioItem item = list.getItem(i);
              if (item == null) continue;
              String key = item.uri;
              boolean playing = item.isSameTrack(current);
              if (cache.hasItem(key)) {
                CacheItem cacheItem =
                        cache.getCacheItem(key);
                if (cacheItem.cached) {
                  // An entry marked available loses its flag when storage is unreadable or the
                  // file is gone. An existing file alone is not enough.
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    cache.setItemFlag(key, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry that is not yet flagged becomes available only if
                  // storage is readable and the file exists. Otherwise it is reset to NONE so it
                  // can be downloaded again.
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    cache.setItemFlag(key, true);
                  }
                  else {
                    cache.setItemStatus(key,
                            CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only when NetworkState allows downloads and the
                // item is a downloadable non-live track.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cache.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING
                        || cacheState == CacheItem.CacheState.STREAMING)
                        && (!service || !playing)) {
                  cache.setItemStatus(key,
                          CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // set the play state in the cache item, so the view can be updated
              if (service && playing) {
                // The current track becomes STREAMING or PLAYING while playing, or PAUSED while
                // paused; in any other state it is skipped without a change.
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    playState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                cache.setItemStatus(key, playState);
                changed = true;
              }
            }
          }
          else {
            // Without a service only the available flags are reconciled; play states are left as
            // they are.
            int count = list.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
              AudioItem item = list.getItem(i);
              if (item == null)
                continue;
              String key = item.uri;
              if (cache.hasItem(key)) {
                CacheItem cItem = cache.getCacheItem(key);
                // An available entry whose file is still readable is skipped without counting as a
                // change.
                if (cItem.cached) {
                  if (storageReadable && activity.isCachedFileAvailable(cItem.fileName)) {
                    continue;
                  }
                  cache.setItemFlag(key, false);
                }
                else {
                  // Entries that are neither available nor DOWNLOADED are skipped; a DOWNLOADED
                  // one becomes available if its file exists, or is reset to NONE.
                  if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cItem.fileName)) {
                    cache.setItemFlag(key, true);
                  }
                  else {
                    cache.setItemStatus(key,
                            CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
        return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean result) {
        // Rows are redrawn only for a finished, uncancelled run that changed something, and only
        // while the list view exists.
        if (!isCancelled() && result && activity.recyclerView != null) {
          RecyclerView.Adapter adapter =
                  activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
}

/*
 * Drives an audio playlist screen. It builds or loads a playlist from bundled resource arrays,
 * shows it in a RecyclerView, and forwards play, pause, seek, shuffle and repeat actions to a
 * bound AudioService. onStart binds the playback and cache services and registers three local
 * broadcast receivers, and onStop saves, cancels the sync task, unbinds and unregisters, so live
 * bindings exist only between those calls. Loading and expansion run in
 * Audio534058_PlaylistManager, which returns its result through a static current playlist and
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Shuffle and repeat modes persist in shared
 * preferences, and CacheSyncTask reconciles each track's cache state with the files on disk and
 * the player.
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

public class Audio534058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name handed to the cache service's loadAndMerge once the cache connection is up. The cache
	 * file itself is selected separately, as audio_cache.dat, just before the merge.
	 */
	private static final String cachePlaylistFilename = "Audio534058_cache.dat";

	/**
	 * File the playlist manager loads from and saves to. The same name goes with the load, expand
	 * and save requests and with the load intent bundled into download-and-play.
	 */
	private static final String playlistFilename = "Audio534058_playlist.json";

	/**
	 * Despite the name, it is only the saved-instance-state key under which lastHtml is stored and
	 * read back; no file is written with it.
	 */
	private static final String lastHtmlFilename = "LastBad7Html";

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * a pending ringtone, notification or alarm request once the user returns.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Context menu groups.
	private static final int MENU_GROUP_CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Group ids are the dispatch key in onContextItemSelected, while each item's id carries the
	 * track position.
	 */
	private static final int MENU_GROUP_CONTEXT_MENU_NOTIFICATION = 2;
	private static final int MENU_GROUP_CONTEXT_MENU_ALARM = 3;
	private static final int MENU_GROUP_CONTEXT_MENU_SHARE = 4;
	private static final int MENU_GROUP_CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Groups from here down are handled in onContextItemSelected, but onCreateContextMenu in this
	 * class adds only the track info, ringtone, notification, alarm and share groups.
	 */
	private static final int MENU_GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int MENU_GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_CONTEXT_MENU_PLAY = 14;
	private static final int MENU_GROUP_CONTEXT_MENU_RESUME = 15;
	private static final int MENU_GROUP_CONTEXT_MENU_PAUSE = 16;
	private static final int MENU_GROUP_CONTEXT_MENU_STOP = 17;
	private static final int MENU_GROUP_CONTEXT_MENU_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	private static boolean enabledByDefault = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * At most one sync task is kept: a new cache connection cancels the previous task before
	 * starting another, and onStop cancels and clears it.
	 */
	private Audio534058.CacheSyncTask cacheSyncTask;

	/**
	 * Last primary colour reported by onToolbarSwatchReady. It is set only when that colour is not
	 * -1, and is then used as the music controls background.
	 */
	private int toolbarColor;
	
	/**
	 * Text last passed to setTrackTitle. It survives recreation through the saved state and is
	 * compared with the no_track string to decide whether the title may be replaced or cleared.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
	 * refer to the service after onStop unbinds; serviceBound tells whether the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set from bindService's return value in onStart, before the connection callback runs, so it
	 * guards against binding twice rather than meaning the service is connected.
	 */
	private boolean cacheBound;
	/**
	 * Non-null only between the cache connection callback and onStop or a disconnect. Most
	 * download actions check it and, when it is null, start the cache service with an intent
	 * instead.
	 */
	private AudioCacheService cacheService;

	/**
	 * Receivers are created and registered in onStart only when null, and unregistered and nulled
	 * in onStop, so each one is registered at most once at a time.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Obtained in onCreate. All three receivers register through it, so they receive only
	 * broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Inflated content of the track info dialog (id 2). onPrepareDialog fills its views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Track info dialog contents.

	int trackInfoScrollY;

	/**
	 * These fields back the track info dialog so it can be rebuilt after recreation; showTrackInfo
	 * writes them and onPrepareDialog hides any section whose value is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Multi-line station status built by showTrackInfo from fetched metadata (online state,
	 * listeners, peak, maximum, bitrate); empty when no metadata came back.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info the progress dialog (id 3) is fetching. Saved as a parcelable so a recreated
	 * activity knows a fetch was interrupted; cleared when the result is shown, the fetch is
	 * cancelled or the asset cannot be opened.
	 */
	AudioItem pendingItem;

	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Holds the URI of the last live stream whose metadata fetch returned nothing. hasNewHtml then
	 * returns false for that URI, so the next info request shows the dialog without fetching
	 * again.
	 */
	volatile String lastHtml;

	/**
	 * True when the resource arrays describe tracks the playlist manager must expand. It decides
	 * whether the playlist is loaded or expanded in the background and saved in onStop, instead of
	 * being built at once in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate for a fresh launch not coming from a notification. Whichever of
	 * refreshAdapter or the playback connection first sees both a playlist and the service
	 * consumes it, starting track 0 if the service is idle.
	 */
	private boolean autoPlayPending;

	private int displayRotation = -1;

	private boolean configChanging;

	/**
	 * Looked up in onCreate without a null check, and several handlers reach the adapter through
	 * it directly, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh action from the options menu, kept only while needRefresh is true. When it is still
	 * null, startRefreshSpinner only records refreshSpinning.
	 */
	private MenuItem refreshItem;

	/**
	 * Means a spinner was requested before the menu item existed; onCreateOptionsMenu replays it,
	 * and the flag is saved across recreation.
	 */
	private boolean refreshSpinning;
	
	/**
	 * Whether the refresh action stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling, and saved
	 * so the dialog content can be restored.
	 */
	boolean showingTrackInfo;
	
	/**
	 * -1 means unset; onCreate fills it from ColorUtils, and the share actions use its colour name
	 * as fallback text.
	 */
	int accentColor = -1;
	
	/**
	 * Local copy of the playlist. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, after which the two share one object.
	 */
	private Playlist playlist;

	private BindingRecord pendingLoad;

	/**
	 * A sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with
	 * pendingIndex as the track. Both return to -1 once the request runs or is refused.
	 */
	private int pendingType = -1;

	private int pendingIndex = -1;
	
	/**
	 * Reacquired in refreshPlaybackUi and nulled in onStop, so after onStop the progress task and
	 * position broadcasts skip seek bar updates until the next refresh.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private TextView titleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so quick shuffle or repeat changes replace the message instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * applyThemeColors overwrites this and activeColor. textColor tints the buttons and times, and
	 * activeColor tints the shuffle and repeat icons in their off state.
	 */
	private int textColor = 0xdfffffff;

	private int activeColor = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, and onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;
	
	/**
	 * These flags decide which context menu entries appear and whether their handlers act;
	 * shareVisible also controls the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Alternates on each blinker tick to switch the current time between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It wins over
	 * autoPlayPending and is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it stores the service, refreshes the controls, hands
	 * over or adopts the playlist, runs any pending auto-play and retints the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			// The cast holds only for this app's ServiceBinder; binding anything else here would
			// throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Blink the time while this playlist is paused.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Load or switch playlist.
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that is the same playlist is adopted as the local
				// instance, so current index and order match what plays. A different non-empty
				// list in the service is left alone; only an empty or missing one is replaced
				// below.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						// A list attached here starts from the beginning rather than a stored
						// offset, and auto-resume is turned off.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// Refresh the adapter.
						PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
						if (ad != null) {
							ad.setPlaylist(playerPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launching intent wins over plain auto-play. Both are
				// cleared, so a later reconnect does not start playback again. Playback starts only
				// when the service is stopped, or is paused on a different playlist.
				boolean playable = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(playerPlaylist));
				// Example: launched with AutoPlayTrack 3 while the service is paused on another
				// playlist gives playable true, so track 3 starts. If the service is playing
				// anything, nothing starts, but the request is still cleared.
				if (autoPlayTrack >= 0) {
					if (playable) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (playable) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// The icons show the persisted modes read from preferences, not values taken from the
			// service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName paramComponentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects the cache file, merges in the saved cache list and restarts the sync
	 * task, so cache states are reconciled each time the service binds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadAndMerge(cachePlaylistFilename);
			if (cacheSyncTask != null)
			{
				// cancel(true) interrupts a sync from an earlier connection before a new one
				// starts against the freshly merged cache.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reaches playlist, services and views through this field, so it must be set
			// before execute.
			cacheSyncTask.activity = Audio534058.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheService = null;
			pendingLoad = null;
		}
	};

	/**
	 * Toggles the current-time view each tick through blinkOn. It is started when playback of this
	 * playlist pauses and stopped by stopTitleBlink, which also forces the view visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Ticks are skipped until the time view has been looked up.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once, then reposts itself every 1000 ms only while the
	 * service reports playing, so the chain ends on its own after a pause or stop.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known. The bar still receives it, which
					// ProgressBar clamps to its minimum, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item: the title, then album, artist and genre in parentheses, only
	 * non-empty ones and comma separated, then the URI for remote items. Without a title, the URI
	 * alone is used. Example: title Song, no album, artist Band, genre Rock gives Song (Band,
	 * Rock). The result is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String genre = audioItem.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasArtist || hasGenre)
				{
					String metadata = title + " (";
					if (hasAlbum)
					{
						metadata += album;
						if (hasArtist)
						{
							metadata += ", " + artist;
						}
						if (hasGenre)
						{
							metadata += ", " + genre;
						}
					}
					else if (hasArtist)
					{
						metadata += artist;
						if (hasGenre)
						{
							metadata += ", " + genre;
						}
					}
					else if (hasGenre)
					{
						metadata += genre;
					}
					metadata += ")";
					title = metadata;
				}
				description = title;
				// Remote items append their URI after a space, so the shared text carries the
				// link.
				if (audioItem.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request in pendingType and pendingIndex, then either runs it at once when
	 * storage write permission is held or asks for it, using the type as the request code so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void setSoundWithPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// When the system says a rationale is due, a dialog explains first: OK requests the
			// permission, and cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads pendingType, not the type argument, so the request uses
								// whatever is pending when OK is pressed.
								ActivityCompat.requestPermissions(Audio534058.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// The alarm request is type 3 here but code 4 for startSetRingtone, the same mapping
			// onRequestPermissionsResult uses.
			switch (type)
			{
				case 1:
					startSetRingtone(trackIndex, 1);
					break;
				case 2:
					startSetRingtone(trackIndex, 2);
					break;
				case 3:
					startSetRingtone(trackIndex, 4);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
	 * as its age limit. The answer arrives later as a broadcast to PlaylistManagerReceiver, where
	 * NOT_LOADED falls back to expanding.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534058.PlaylistManager.action.LOAD", null, this, Audio534058_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}


	/**
	 * Called from fetch callbacks. It clears the task and pending item, then on the main thread
	 * closes the progress dialog, fills the track info fields and shows dialog 2. Metadata adds
	 * the stream's song title under the item title and a station status block; without metadata
	 * only the item title and description appear.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Closes the progress dialog (id 3) and discards it before the result dialog
					// is shown.
					Audio534058.this.removeDialog(3);

					String stationStatus;
					// Compared with !=, so only the exact object returned by empty() counts as no
					// data.
					if (info != null && info != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						boolean hasStreamTitle = info.getSongTitle().length() > 0;
						trackInfoTitle = hasStreamTitle ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
						// A status of 0 reads as offline; any other value reads as online.
						String onlineStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						stationStatus = onlineStatus + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Audio534058.this.trackInfoTitle = audioItem.title;
						stationStatus = "";
					}

					Audio534058.this.trackInfoShoutcast = stationStatus;
					Audio534058.this.trackInfoArtist = "";
					Audio534058.this.trackInfoAlbum = "";
					Audio534058.this.trackInfoYear = "";
					Audio534058.this.trackInfoDescription = audioItem.description;
					Audio534058.this.trackInfoScrollY = 0;
					Audio534058.this.showingTrackInfo = true;
					Audio534058.this.showDialog(2);

					// A live stream that gave no metadata records its URI in lastHtml, so
					// hasNewHtml skips refetching it next time.
					if (audioItem.type.isLiveStream() && (info == null || info == TrackInfo2.empty()))
					{
						lastHtml = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and tint it activeColor; SHUFFLE
	 * keeps the current drawable and tints it textColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode) {
				case SEQUENTIAL: // Off
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: // On
				{
					shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local list and the service's list, persists it under PLAYLIST_MODE
	 * and optionally shows a toast. The service's list is reshuffled only when hasSameOrder
	 * reports that it differs from the local list just shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean different = this.playlist != null ? !playerPlaylist.hasSameOrder(this.playlist) : true;
				if (different) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Persist the shuffle mode
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// Stored by enum name; getShuffleMode parses it back with valueOf.
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}



	/**
	 * OFF and unknown modes show the plain repeat icon in activeColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in textColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				// No repeat.
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: // Repeat one.
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: // Repeat all.
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through its setRepeatMode method rather than onto
	 * its playlist. The mode is then stored on the local list, persisted under REPEAT_MODE and
	 * optionally shown in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Update the actual audio service.
		if (audioService != null) audioService.setRepeatMode(mode);

		// Update the local copy.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Persist the repeat mode
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when updateControl is true and the service holds this
	 * playlist; otherwise play is shown. Both buttons are looked up on first use and cached.
	 */
	private void updatePlayButtons(boolean updateControl)
	{
		boolean playing = false;
		if (updateControl && isPlayingThisPlaylist()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the service's cache path for it. It is called from the sync task's background thread.
	 */
	private boolean hasCacheFile(String fileName)
	{
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getCachePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not new, so no fetch starts; any other URI that differs from lastHtml
	 * counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Used when the app may not write system settings. After the user agrees, it opens the
	 * manage-write-settings screen, and onActivityResult resumes the pending request if permission
	 * was granted.
	 */
	private void requestWriteSettings(int type, int trackIndex)
	{
		pendingType = type;
		pendingIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen directly on this app's entry.
						Uri uri = Uri.parse("package:com.belrobex.TFLOW");
						intent.setData(uri);
						Audio534058.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface paramAnonymousDialogInterface)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	// Hands the reloaded playlist to the audio service, keeping the current track if it is the same playlist.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens. When the service has no playlist, the
		// new list is handed over directly with no index adjustment.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.sync();
				// When the service's list differs from the local one, the current track is carried
				// over. Example: the service's list has index 5 but its item 5 is not the
				// service's current item X; X is then looked up in the new list by item, then by
				// URI, found at 4, and index 4 is set. If X is absent, the index is -1 and the new
				// list keeps its own.
				if (!playerPlaylist.contentEquals((Object) playlist))
				{
					// A different playlist in the service is left untouched; the method returns
					// without handing over the new list.
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = playerPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes on the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates one short toast on first use and reuses it by updating its text; null or empty
	 * messages show nothing.
	 */
	private void showToast(String message)
	{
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
	 * With -1, textColor becomes the toolbar theme's primary text colour, if that theme attribute
	 * is set; otherwise the given colour. activeColor then becomes the theme's inactive variant of
	 * textColor, or equals it without a toolbar theme. Shuffle and repeat keep activeColor until
	 * their update methods retint them.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
			}
		} else {
			textColor = accentColor;
		}

		activeColor = textColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {

			activeColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, toolbarTheme), textColor);

		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * Checks before starting SetRingtoneService: external storage must be mounted, the playlist
	 * and item must exist, the item must not be a live stream, and a ringtone (type 1) also needs
	 * telephony. Each failed check shows its own long toast instead.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
		AudioItem audioItem = null;
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						if (hasTelephony() || type != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", type); // 1:ringtone, 2:notification, 4:alarm
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it; without the view the call does nothing.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index, hands the whole playlist to the service and starts it with a
	 * play intent carrying the index. The item comes from the adapter, so nothing happens without
	 * an adapter, that row or a service. An unbound service is also bound with the same intent;
	 * otherwise the controls refresh at once.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing titleView makes refreshPlaybackUi treat the title as stale and take the
			// service's now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the service codes 1, 2 and 4 to display names; any other code throws
	 * IllegalArgumentException, so callers must pass the mapped code, never the request type 3.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type) {
			case 1: {
				return getString(R.string.ringtone);
			}
			case 2: {
				return getString(R.string.notification_sound);
			}
			case 4: {
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);

	}

	/**
	 * Records the text in statusText even when the title view is missing, so the value survives
	 * recreation and later placeholder checks still work.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * Builds a playlist with name, source, modes and activity class, without loading tracks here,
	 * and stores it as the manager's current playlist. The manager is then asked to expand the
	 * resource arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534058_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio534058/playlist_974969_849092_534058";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Playlist list = expander.build();
		Audio534058_PlaylistManager.setCurrentPlaylist(list);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534058_track_files);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534058_track_titles);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534058_track_descriptions);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534058_track_types);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}


	/**
	 * Creates the adapter on first call, otherwise swaps in the current playlist, restores the
	 * saved scroll position and then consumes any pending auto-play. Auto-play needs both a
	 * playlist and the service; without the service nothing is consumed, leaving it for
	 * onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534058));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			int pos = -1;
			// Same rule as in onServiceConnected: play only when the service is stopped, or paused
			// on a different playlist.
			if (autoPlayTrack >= 0)
			{
				int autoPlayPos = autoPlayTrack;
				autoPlayTrack = -1;
				boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean playable = stopped || (audioService.isPaused() && !equal);
				if (playable)
				{
					pos = autoPlayPos;
				}
			}
			else if (autoPlayPending)
			{
				boolean restored = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean playable = stopped || (audioService.isPaused() && !restored);
				if (playable)
				{
					pos = 0;
				}
			}
			else
			{
				// Nothing pending, so autoPlayPending is left untouched.
				return;
			}
			autoPlayPending = false;
			if (pos >= 0)
			{
				playTrackAt(pos);
			}
		}
	}

	/**
	 * A named preferences file rather than getPreferences, which is keyed by activity class;
	 * shuffle and repeat settings therefore live apart from the scroll and track state that
	 * savePlaylistState writes.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.belrobex.TFLOW.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf throws on an unknown stored name and never
	 * returns null, so the playlist and service fallbacks are reached only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getActivityPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getActivityPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	
	/**
	 * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
	 * plus the playlist's player state and current track. refreshAdapter reads listIndex back to
	 * restore the scroll.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) { listIndex = 0; }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * True when the service's playlist is the same playlist as the local one by isSamePlaylist,
	 * whether or not anything is playing; most control updates and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean thisPlaylist = false;
		if (audioService != null && playlist != null)
		{
			Playlist bindPlaylist = audioService.getPlaylist();
			thisPlaylist = playlist.isSamePlaylist(bindPlaylist);
		}
		return thisPlaylist;
	}


	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as no phone, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item the progress layout replaces its icon; without one, refreshSpinning is set
	 * so onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshSpinning = false;
	}

	/**
	 * Syncs seek bar, times, title and buttons with the service. When the service holds this
	 * playlist and has a track, the bar's maximum becomes the duration, position and total are
	 * shown, and the progress task starts if playing. Otherwise controls reset to 0:00 and the
	 * no_track title, blinking stops and the list redraws. Without a seek bar in the layout
	 * nothing is done.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// Only a missing or placeholder title is replaced, so a title set from a
					// broadcast or an error stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String position;
					if (pos != -1) {
						seekBar.setProgress(pos);
						position = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTime(position);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter
							.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean user) {
						if (user && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the local playlist as the manager's current playlist before asking it to save, so
	 * the manager saves this list to playlistFilename.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534058.PlaylistManager.action.SAVE", null, this, Audio534058_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio534058_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Forces the time view visible so stopping mid-blink does not leave it hidden.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}




	/**
	 * Negative positions, such as a row that no longer has a valid adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track position as its item id, which onContextItemSelected reads back.
	 * Track info is offered only for an existing item, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio534058_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * After the write-settings screen, a granted permission resumes the pending sound request
	 * through setSoundWithPermission, which may still ask for storage permission; a refusal drops
	 * it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					setSoundWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	/**
	 * Play hands the local playlist to the service and starts at its current index; pause and stop
	 * send the matching service actions. Prev and next go to the service only when it holds this
	 * playlist; otherwise they move the local current index and redraw the list without starting
	 * playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return;
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return;
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
					return;
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
					return;
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle based on the persisted mode, not on the
				// service's.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				return;
			}

		}
	}

	/**
	 * The item id is the track index, written by onCreateContextMenu. Groups that are handled return
	 * true even when their checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		// The item ID is the track index; -1 means the menu was not opened on a track.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group)
		{
			case MENU_GROUP_CONTEXT_MENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// showDialog(3) shows the progress dialog, and its onPrepareDialog pass
						// starts the fetch for pendingItem.
						showDialog(3);
					}
				}
				return true;
			}
			case MENU_GROUP_CONTEXT_MENU_RINGTONE:
			{
				// Writing system settings is checked first: without it the settings screen is
				// requested, and storage permission is checked only after that grant.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_SHARE:
			{
				if (shareEnabled)
				{
					int resId = 0;
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String playingText = describeNowPlaying(audioItem);
							if (playingText.length() == 0)
							{
								// Fallback text, used only when the description comes back empty.
								playingText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
					}
					if (resId != 0)
					{
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download if necessary, then play when ready.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX", Audio534058_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", title);
						}
						Intent intent = Audio534058_PlaylistManager.createLoadIntent(this, playlistFilename);
						// Fresh request codes from IdGenerator keep this and the play pending
						// intent distinct from earlier matching ones, whose extras would otherwise
						// be reused. The play intent carries track index, playlist id, manager
						// prefix, title and a pending load intent for the saved playlist file.
						playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));

						// Make a pending intent to hold the play intent:
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A connected cache service queues the download directly; otherwise
							// the service is started with a DOWNLOAD intent carrying the same
							// autoplay pending intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								// Start the cache service to create a new download item.
								Intent intent2 = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
								intent2.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
								intent2.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent2);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same fallback as download-and-play, but without autoplay.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				// Cancelling needs a connected cache service; without one nothing happens and the
				// handler still returns true.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_PLAY:
			case MENU_GROUP_CONTEXT_MENU_RESUME:
			{
				playTrackAt(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_GROUP_CONTEXT_MENU_PAUSE:
			{
				// Only pause if this is the current track of the playlist being played.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_STOP:
			{
				// Only stop if this is the current track of the playlist being played.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_RESET_PROGRESS:
			{
				// For the track the service holds now, it seeks to 0 and, with the cache
				// connected, clears stored progress. For any other track only the cache service's
				// stored progress is cleared, which needs the connection. The list redraws only
				// when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_CONTEXT_MENU_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Handled groups that broke out of the switch still report the item as consumed.
		return true;
	}

	/**
	 * Inflates the controls stub, wires buttons, sets up the list and restores saved dialog and
	 * refresh state. It then takes one of three playlist paths: wait for a running manager job,
	 * ask the manager to load an expandable playlist, or build a plain playlist from resources at
	 * once and show it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio534058_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is ViewStub.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorUtils.getAccentColor(this);
		}

		boolean restored = false;
		boolean destroyed = false;
		if (savedInstanceState != null) {
			// pendingItem being present means a track info fetch was interrupted by recreation;
			// restored reflects whether the info dialog was showing.
			showingTrackInfo = restored = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString(lastHtmlFilename);
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			destroyed |= pendingItem != null;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlay = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play the requested track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlay = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start not launched from a notification; a notification launch
		// leaves current playback as it is.
		autoPlayPending = savedInstanceState == null && !autoPlay;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made.
		if (!Audio534058_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio534058_track_types, R.array.Audio534058_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// The one-day age limit applies to a plain fresh launch; when the info dialog was
				// showing or a fetch was interrupted, 0 is passed instead.
				if (!restored && !destroyed) {
					loadPlaylistIfStale(86400000); // Refresh after one day.
				} else {
					loadPlaylistIfStale(0); // No staleness check.
				}
			} else {
				// Non-expandable playlists are built at once from the four resource arrays with
				// the persisted modes, then shown.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio534058/playlist_974969_849092_534058";
				Playlist.PlaylistExpander expander = builder.loadTracks(this, R.array.Audio534058_track_files, R.array.Audio534058_track_titles, R.array.Audio534058_track_descriptions, R.array.Audio534058_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Also set while the playlist is still loading or expanding.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio534058_track_types, R.array.Audio534058_track_files);
				needRefresh = playlistExpandable;
			}

			// The spinner resumes only for an expansion, not for a plain load.
			if (Audio534058_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ads.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may retint later with a
		// palette colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, built once around trackInfoView and refilled in
	 * onPrepareDialog; dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch.
	 * Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel the running track info task.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// removeDialog drops the managed dialog, so the next showDialog(3)
							// creates a new one.
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share becomes an always-visible action with an icon when shareVisible is set; refresh is
	 * kept only when needRefresh is set, and resumes a spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch and drops pendingItem and the service reference; the bindings
	 * themselves are released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true, except the shuffle choices and the repeat choices made without a
	 * playlist, which fall through to the base class like unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Prefers the service's now-playing text when it is not the no_track placeholder,
				// plus the remote URI; else describes the local current item; else falls back to
				// the accent colour's name.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeNowPlaying(audioItem);
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
				}

				// Send message to third party apps.
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				break;
			}
			case R.id.refresh:
			{

				// The scroll position is saved first, so refreshAdapter can restore it when the
				// expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.shuffle_mode_off: // Off
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: // On
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: // Off
			{
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					result = false;
					break;
				}
			}
			case R.id.repeat_mode_all: // Repeat all.
			{
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					result = false;
					break;
				}
			}
			case R.id.repeat_mode_single: // Repeat one.
			{
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					break;
				} else {
					result = false;
					break;
				}
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			default:
			{
				result = false;
				break;
			}
		}
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it is shown: the title falls back
	 * to track_has_no_title, and each other section's heading, divider and text are hidden when
	 * its value is empty. The saved scroll offset is applied only when a description is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out, so the
							// offset applies to measured content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Each time the progress dialog is prepared, a fetch starts for pendingItem. Live
			// streams use MetadataFetchTask, assets use AssetInfoTask on the bundled file, and
			// anything else uses RemoteInfoTask. Every result ends in showTrackInfo.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A URI equal to lastHtml already came back without metadata, so the dialog
					// opens without a network fetch.
					if (hasNewHtml(audioItem.uri))
					{
						// Fetch the station info in the background.
						pendingItem = audioItem;
						final BaseHttpTask.Listener resultHandler = new BaseHttpTask.Listener()
						{
							public final void onComplete(TrackInfo2 info)
							{
								showTrackInfo(audioItem, info);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(resultHandler);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
					return;
				}

				pendingItem = audioItem;
				final TrackInfoTask.Listener resultHandler = new TrackInfoTask.Listener()
				{
					public final void onTrackInfoReady(String title, String album, String artist, String year)
					{
						// The tags passed to this callback are not copied into the dialog fields;
						// showTrackInfo gets the empty info, so the dialog shows the item title
						// and description.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				};
				if (audioItem.isAsset())
				{
					// Read the metadata from the bundled asset.
					AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
					infoTask = assetTask;
					try
					{
						String path = audioItem.uri;
						String folder = playlist.folder;
						// Assets in a playlist folder are opened as folder/uri; a null or empty
						// folder means the URI is the asset path itself.
						if (folder != null && !"".equals(folder))
						{
							path = folder + "/" + path;
						}
						AssetFileDescriptor afd = getAssets().openFd(path);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException e)
					{
						// On failure the fetch state is cleared and an error toast is posted; the
						// progress dialog stays until the user cancels it.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Toast.makeText(Audio534058.this, R.string.error_getting_file_data, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else
				{
					RemoteInfoTask task = new RemoteInfoTask(resultHandler);
					infoTask = task;
					task.execute(new String[]{audioItem.uri});
				}
			}
			else
			{
				// With no pending item, such as after a cancelled fetch, only a not-found toast is
				// posted.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Toast.makeText(Audio534058.this, R.string.info_error_track_not_found, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries for the persisted shuffle and repeat modes, read again each time
	 * the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);

				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subMenuItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						modeId = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						modeId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						modeId = R.id.repeat_mode_single;
						break;
					}
				}
				subMenuItem = subMenu.findItem(modeId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);

				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pending types from setSoundWithPermission; a grant starts the
	 * matching job for the pending track, mapping 3 to alarm code 4. Pending state is cleared
	 * afterwards whatever the result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 4);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * On return to a stopped screen with an expandable playlist, the manager's last status
	 * decides: EXPANDED runs expansion again, SAVED reloads if older than a day, any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the playlist when it's visible again.
		if (this.playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio534058_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the interrupted fetch item, lastHtml, dialog text and scroll
	 * offset, spinner and refresh flags, expandability and title text. The scroll offset is
	 * written only while the dialog shows, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saving stuff for the TrackInfo dialog.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString(lastHtmlFilename, lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services and registers the receivers, each only if not already
	 * done, then refreshes the controls. The cache service is also started, so unbinding in onStop
	 * does not by itself stop it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Load preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind and prepare the media player service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// Taking cacheBound from bindService's result means a failed bind is tried again on
			// the next start.
			cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
			filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
			filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
			filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the new connection is delivered; onServiceConnected refreshes again once it
		// is.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters all receivers and drops cached views so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist before detaching from the activity.
		if (playlistExpandable && !Audio534058_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	// Update the music controls background and colors.
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary colour, leaving the background as it is; the controls are retinted
		// with the accent either way.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the content view using the activity's default layout.
	 */
	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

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
	 * LOADED and EXPANDED adopt the manager's current playlist with the persisted modes, pass it
	 * to the service and rebuild the list; LOADED also saves it and refreshes the controls, while
	 * EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Restore the saved playlist:
				boolean playing = false;
				if (audioService != null)
				{
					Playlist eventPlaylist = audioService.getPlaylist();
					// Computed against the old local list, before it is replaced: true when the
					// service has no playlist or holds this same playlist, meaning the service
					// should take the new one.
					playing = eventPlaylist == null || eventPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist eventPlaylist = Audio534058_PlaylistManager.getCurrentPlaylist();
				if (eventPlaylist != null)
				{
					playlist = eventPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio534058.this.updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (playing)
					{
						// audioService is non-null here, because playing can be true only when the
						// service was present above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					// Blink the time while this playlist is paused.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Restore the saved playlist:
				boolean playing = false;
				if (audioService != null)
				{
					Playlist eventPlaylist = audioService.getPlaylist();
					playing = eventPlaylist == null || eventPlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist eventPlaylist = Audio534058_PlaylistManager.getCurrentPlaylist();
				if (eventPlaylist != null)
				{
					playlist = eventPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Audio534058.this.updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belrobex.TFLOW.Audio534058.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status = null;
				String statusString = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name not in PlaylistStatus.
					status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback of another list
	 * does not change these controls. State changes update buttons, blinking and the seek bar,
	 * then redraw the list; position, text and error broadcasts update the time and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
				intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException when the state extra is missing and
				// IllegalArgumentException when it is unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						// On stop the title is cleared to empty unless it already shows the
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			}
			else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// Clear the title when playback has stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					// Missing or empty text shows the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changes are handled through the now playing text broadcast.
			}
			else if ("com.belrobex.TFLOW.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	// Brings the cache state of the playlist's tracks in line with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		Audio534058 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the main thread and reads the activity's fields directly. It returns true
			// when any cache item changed, which lets onPostExecute redraw the list.
			boolean result = false;

			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			if (currentPlaylist != null && cache != null)
			{
				// Get selection flags at the beginning for consistency.
				boolean allowCache = DeviceState.isStorageReadable();
				boolean allowDownload = NetworkState.isDownloadAllowed();

				if (player != null)
				{
					boolean playingThisList = currentPlaylist.isSamePlaylist(player.getPlaylist());
					// Only compared when playingThisList is true; otherwise the PLAYING or
					// STREAMING check below stops such items whatever this value is.
					AudioItem currentItem = playingThisList ? player.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;

							boolean isCurrent = item.isSameTrack(currentItem);

							if (cache.hasItem(fromUri))
							{
								CacheItem cacheItem = cache.getCacheItem(fromUri);
								// The downloaded flag and the DOWNLOADED state are kept
								// separately. A set flag is cleared when storage is unreadable or
								// the file is gone. A DOWNLOADED state without the flag either
								// gains the flag (file present) or drops to NONE.
								if (cacheItem.cached)
								{
									// Clear the flag when the cached file is gone.
									if (!(allowCache && activity.hasCacheFile(cacheItem.fileName)))
									{
										cache.setItemFlag(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowCache && activity.hasCacheFile(cacheItem.fileName))
									{
										// Cache exists so set flag.
										cache.setItemFlag(fromUri, true);
									}
									else
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when the network allows
								// downloads, and never for live streams or items that are not
								// downloadable.
								if (allowDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cache.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state left on a track that is not the
									// service's current one is reset to STOPPED. Example: track 2
									// marked PLAYING while the service plays track 5 of this list
									// becomes STOPPED.
									if (!playingThisList || !isCurrent)
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track then gets STREAMING or PLAYING while
							// playing, or PAUSED; a stopped service leaves its state unchanged.
							// This also runs for tracks without a cache entry.
							if (playingThisList)
							{
								if (isCurrent)
								{
									if (player.isPlaying())
									{
										CacheItem.CacheState newValue = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
										cache.setItemStatus(fromUri, newValue);
										result = true;
									}
									else
									{
										if (player.isPaused())
										{
											cache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
											result = true;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound service only the downloaded flags are reconciled; play
					// states stay as they are.
					int count = currentPlaylist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (cache.hasItem(fromUri))
							{
								CacheItem cacheItem = cache.getCacheItem(fromUri);
								if (cacheItem.cached)
								{
									// Clear the flag when the cached file is gone.
									if (!(allowCache && activity.hasCacheFile(cacheItem.fileName)))
									{
										cache.setItemFlag(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowCache && activity.hasCacheFile(cacheItem.fileName))
									{
										// Cache exists so set flag.
										cache.setItemFlag(fromUri, true);
									}
									else
									{
										cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task skips the redraw; otherwise the list redraws only when something
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean)result;
			boolean isCancelled = isCancelled();
			if (!isCancelled)
			{
				if (boolResult)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
}

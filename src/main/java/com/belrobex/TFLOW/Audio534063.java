/*
 * Shows one playlist of audio tracks in a RecyclerView, with a playback control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by Audio534063_PlaylistManager. That manager is started with intents
 * and answers through local broadcasts handled by PlaylistManagerReceiver. Binding, receiver
 * registration and the cache check (CacheSyncTask) start in onStart and are undone in onStop. The
 * service connection and refreshPlaylistAdapter reconcile the local playlist with the service's
 * and handle auto-play. Shuffle and repeat modes persist in SharedPreferences, and context-menu
 * actions set ringtones, share, download or show track info.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for every control-bar button, and it is the item-click
 * and context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter.
 */
public class Audio534063 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		View.OnClickListener {
	/**
	 * Each run flips the current-time label between visible and invisible, so repeated runs make
	 * it blink while playback is paused; stopBlinking stops the Blinker and forces the label back
	 * to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Set only from cacheConnection's callback and cleared in onStop or on disconnect;
	 * context-menu actions call it directly when non-null and fall back to startService intents
	 * otherwise.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
	 * recreation through onSaveInstanceState and is compared against the no_track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	View trackInfoView;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	/**
	 * Starts as -1 and is replaced by the accent color in onCreate; its color name becomes the
	 * share text when no track text is available.
	 */
	private int themeColor = -1;
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The menu type (1 to 3) and track index waiting on a permission step; -1 in either means
	 * nothing is pending, and every dialog outcome or permission result resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart; the intents built in this class send player type 0
	 * regardless.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private BindingRecord serviceSession;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * Tint for controls that are on or always active; applyThemeColor derives inactiveTint from it
	 * for the shuffle and repeat indicators when they are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBinding becomes true as soon as bindService is called and serviceBound once the
	 * connection arrives, so onStart never binds twice and onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * All context-menu sound and share options start enabled from the shared static default.
	 */
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	/**
	 * Visibility to apply on the next blink tick; it toggles on every run while the time view
	 * exists.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from fetch callbacks run on the activity's
	 * main thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, or -1; it is consumed by
	 * whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	int trackInfoScrollY;
	/**
	 * These track-info strings are filled by showTrackInfo or the TrackInfoTask listener, saved
	 * and restored across recreation, and read by onPrepareDialog to fill the info dialog's
	 * sections.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog; it is parcelled into the saved
	 * state so the fetch restarts after recreation, and onCreate then forces a fresh playlist
	 * load.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch came back empty, so the same stream is not
	 * fetched again; volatile because the fetch callback writes it and other threads read it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays must go through Audio534063_PlaylistManager; it controls loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; then track 0 starts
	 * once the playlist and service are both ready, unless a specific autoPlayTrack is given.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item is kept
	 * at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; both of its dismiss paths reset it, and it is
	 * saved so the dialog content and scroll position come back after recreation.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Once bound, reconciles the activity's playlist with the one held by the service, then
	 * applies any pending auto-play and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			Audio534063.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();
			Audio534063.this.serviceBound = true;
			// Redraws the seek bar, times and buttons now that the service can be queried.
			Audio534063.this.updateMediaControls();
			// A service left paused on this playlist makes the time label blink, as the Paused
			// broadcast does.
			if ((
					Audio534063.this.audioService != null)
							&& (
							Audio534063.this.isPlayingCurrentPlaylist())
					&& (
							Audio534063.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (
						Audio534063.this.blinker != null) {
					Audio534063.this.blinker.start();
				}
			}
			Playlist servicePlaylist;
			// Three outcomes: the service holds this same playlist, so the activity adopts the
			// service's instance; the service holds none or an empty one, so it is given ours; or
			// the service holds a different non-empty playlist, which is left untouched.
			if ((
					Audio534063.this.playlist != null)
							&& (
							Audio534063.this.audioService != null)) {
				servicePlaylist = Audio534063.this.audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (servicePlaylist.size() != 0) {
						if (
								Audio534063.this.playlist.isSamePlaylist(servicePlaylist)) {
							// Adopting the service's instance keeps the current index and player
							// state shown in the list in step with what is actually playing.
							Audio534063.this.playlist = servicePlaylist;
							Audio534063.this.audioService.startPosition = 0;
							Audio534063.this.audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio534063.this.recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// A service with an empty playlist gets the local one, starting from
						// position 0 without auto-resume, the same as the null case below.
						Audio534063.this.audioService
								.setPlaylist(Audio534063.this.playlist);
						Audio534063.this.audioService
								.startPosition = 0;
						Audio534063.this.audioService.setAutoResume(false);
					}
				} else {
					Audio534063.this.audioService
							.setPlaylist(Audio534063.this.playlist);
					Audio534063.this.audioService
							.startPosition = 0;
					Audio534063.this.audioService.setAutoResume(false);
				}
				// Auto-play may not interrupt the service unless it is stopped, or paused on
				// another playlist. For example, if the service is paused on a different playlist
				// and autoPlayTrack is 3, track 3 plays; if the service is playing, nothing
				// starts.
				boolean mayAutoPlay = (Audio534063.this.audioService.isStopped())
						|| ((Audio534063.this.audioService.isPaused())
								&& (!Audio534063.this.playlist.isSamePlaylist(servicePlaylist)));
				// An explicit autoPlayTrack takes priority over the plain auto-play of track 0,
				// and either way both flags are cleared so auto-play happens at most once.
				if (
						Audio534063.this.autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						Audio534063.this.playTrack(
								Audio534063.this.autoPlayTrack);
					}
					Audio534063.this.autoPlayTrack = -1;
					Audio534063.this.autoPlayPending = false;
				} else if (
						Audio534063.this.autoPlayPending) {
					if (mayAutoPlay) {
						Audio534063.this.playTrack(0);
					}
					Audio534063.this.autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which take priority over the
			// service's own modes.
			Audio534063.this.updateShuffleIndicator(
					Audio534063.this.getShuffleMode());
			Audio534063.this.updateRepeatIndicator(Audio534063.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			Audio534063.this.serviceBound = false;
		}
	};
	/**
	 * Points the bound cache at its shared data file, merges this activity's cache file into it,
	 * then starts a fresh CacheSyncTask to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			Audio534063.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			Audio534063.this.cacheBound = true;
			// The shared file is selected before merging, so the merged entries land in that
			// file's data.
			Audio534063.this.cacheService.selectCacheFile("audio_cache.dat");
			Audio534063.this.cacheService.loadAndMerge("Audio534063_cache.dat");
			// Only one sync task runs at a time; a reconnect cancels the previous one.
			if (Audio534063.this.cacheTask != null) {
				Audio534063.this.cacheTask.cancel(true);
			}
			Audio534063.this.cacheTask = new CacheSyncTask();
			Audio534063.this.cacheTask.activity = Audio534063.this;
			Audio534063.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing these lets context-menu actions fall back to startService intents while the
			// cache is unbound.
			Audio534063.this.cacheBound = false;
			Audio534063.this.cacheService = null;
			Audio534063.this.serviceSession = null;
		}
	};

	/**
	 * True when the uri is non-null and is not the stream whose metadata last came back empty,
	 * which decides whether dialog 3 goes to the network.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(this.lastBadHtml));
	}

	/**
	 * Builds the share text for an item. For example, title "Jazz", language "English", an empty
	 * country and quality "128k" give "Jazz (English, 128k)", followed by a space and the uri for
	 * a remote item. Without a title the uri alone is used. The result is then formatted into the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String fullText = "";
		if (item != null) {
			fullText = item.title;
			if ((fullText != null) && (fullText.length() > 0)) {
				String language = item.language;
				String country = item.country;
				String quality = item.quality;
				boolean hasLanguage = (language != null)
						&& (language.length() > 0);
				boolean hasCountry = (country != null)
						&& (country.length() > 0);
				boolean hasQuality = (quality != null)
						&& (quality.length() > 0);
				// The parentheses are added only when at least one of language, country and
				// quality is non-empty, and the present ones are joined with ", " in that order.
				if ((hasLanguage) || (hasCountry) || (hasQuality)) {
					fullText = fullText
							+ " (";
					if (hasLanguage) {
						fullText = fullText + language;
						if (hasCountry) {
							fullText = fullText + ", " + country;
						}
						if (hasQuality) {
							fullText = fullText + ", " + quality;
						}
					} else if (hasCountry) {
						fullText = fullText + country;
						if (hasQuality) {
							fullText = fullText + ", " + quality;
						}
					} else if (hasQuality) {
						fullText = fullText + quality;
					}
					fullText = fullText + ")";
				}
				// Remote items also show their uri, so the person receiving the share can open the
				// stream.
				if (item.isRemote()) {
					if (fullText.length() > 0) {
						fullText = fullText + " ";
					}
					fullText = fullText + item.uri;
				}
			} else {
				fullText = item.uri;
				if ((fullText == null) || (fullText.length() <= 0)) {
					fullText = "";
				} else {
					fullText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to,
				new Object[] { fullText });
	}

	/**
	 * First permission step on API 23 and later. It stores the request and asks for confirmation.
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from there. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int typeRequested,
			int track) {
		this.pendingRingtoneType = typeRequested;
		this.pendingTrackIndex = track;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog passes the Cancel
				// button here too, so it lands in default.
				case -1:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri
							.parse("package:com.belrobex.TFLOW"));
					Audio534063.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio534063.this.pendingRingtoneType = -1;
					Audio534063.this.pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audio534063.this.pendingRingtoneType = -1;
				Audio534063.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second permission step, asking for external storage before the file is written. Once granted
	 * it maps the menu type to the tone type (1 and 2 stay as they are, 3 becomes 4) and calls
	 * setItemAsSound. Otherwise the permission request uses the menu type as its request code, and
	 * onRequestPermissionsResult applies the same mapping.
	 */
	private void setRingtoneWithPermission(int typeRequested, int track) {
		this.pendingRingtoneType = typeRequested;
		this.pendingTrackIndex = track;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (permissionCheck != 0) {
			// When Android says an explanation should be shown, a confirmation comes first and the
			// system request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -1:
							ActivityCompat
									.requestPermissions(
											Audio534063.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											Audio534063.this.pendingRingtoneType);
							break;
						default:
							Audio534063.this.pendingRingtoneType = -1;
							Audio534063.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio534063.this.pendingRingtoneType = -1;
						Audio534063.this.pendingTrackIndex = -1;
						return;
					}
				});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								typeRequested);
			}
		} else {
			switch (typeRequested) {
			case 1:
				setItemAsSound(track, 1);
				break;
			case 2:
				setItemAsSound(track, 2);
				break;
			case 3:
				setItemAsSound(track, 4);
			}

			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Takes setItemAsSound's tone types 1, 2 and 4, not the menu types, so passing menu type 3
	 * throws.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId = 0;
		switch (type) {
		case 1:
			stringId = R.string.ringtone;
			break;
		case 2:
			stringId = R.string.notification_sound;
			break;
		case 4:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Counts the device as having phone service when getPhoneType is not 0 (PHONE_TYPE_NONE) and
	 * also when no TelephonyManager is returned; this decides whether the ringtone option and
	 * action are allowed.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService("phone");
		return (manager == null) || (manager.getPhoneType() != 0);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the greatest age the file
	 * may have. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534063.PlaylistManager.action.LOAD", null,
				this, Audio534063_PlaylistManager.class);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534063_playlist.json");

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Ends an info fetch: it clears the fetch state at once, then on the handler closes the
	 * progress dialog, fills the track-info fields and opens dialog 2. Stream metadata goes into
	 * trackShoutcast, and artist, album and year are cleared so onPrepareDialog hides those
	 * sections.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio534063.this
							.removeDialog(3);
					String info2 = null;
					// Compared by reference with the TrackInfo2.empty() value that failed fetches
					// deliver; that value gets the title alone and an empty stream section.
					if ((info != null)
							&& (info != TrackInfo2.empty())) {
						String delimiter = System
								.getProperty("line.separator");
						// With song title "Live Set" the title reads item.title, two line
						// separators, then "Live Set", so the dialog shows the station and the
						// current song apart.
						if (info.getSongTitle().length() > 0) {
							Audio534063.this.trackTitle = (item.title
									+ delimiter
							+ delimiter + info.getSongTitle());
						} else {
							Audio534063.this.trackTitle = item.title;
						}
						// A nonzero status shows the online text, and zero shows offline.
						String status = Audio534063.this
								.getString(info.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);

						String currentListeners = Audio534063.this
								.getString(R.string.metadata_current_listeners, new Object[] {
										Integer.valueOf(info.currentListeners),
										Integer.valueOf(info.uniqueListeners) });

						String peakListeners = Audio534063.this.getString(
								R.string.metadata_peak_listeners,
								new Object[] { Integer.valueOf(info.peakListeners) });

						String maxListeners = Audio534063.this.getString(
								R.string.metadata_max_listeners, new Object[] { Integer
										.valueOf(info.maxListeners) });

						String bitrate = Audio534063.this.getString(R.string.metadata_bitrate,
								new Object[] { Integer.valueOf(info.bitrate) });

						info2 = status + delimiter + currentListeners + delimiter
								+ peakListeners + delimiter + maxListeners + delimiter
								+ bitrate;
					} else {
						Audio534063.this.trackTitle = item.title;
						info2 = "";
					}
					Audio534063.this.trackShoutcast = info2;
					Audio534063.this.trackArtist = "";
					Audio534063.this.trackAlbum = "";
					Audio534063.this.trackYear = "";
					Audio534063.this.trackDescription = item.description;

					Audio534063.this.trackInfoScrollY = 0;

					Audio534063.this.showingTrackInfo = true;
					Audio534063.this.showDialog(2);

					Audio534063.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the control-bar tints. A themeColor of 0xffffffff, which is the same int as -1 (the
	 * value onCreate passes), takes the primary text color of the toolbar theme, and any other
	 * value is used as it is. The shuffle and repeat indicators get the derived inactive color,
	 * and everything else gets the active color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == 0xffffffff) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute is not set, activeTint keeps its previous value.
			if (themeId != 0) {
				this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, themeId));
			}

		} else {
			this.activeTint = themeColor;
		}

		this.inactiveTint = this.activeTint;
		int inactiveColorThemeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (inactiveColorThemeId != 0) {
			this.inactiveTint = ThemeUtils.getInactiveColor(
					ThemeUtils.wrapWithTheme(this, inactiveColorThemeId), this.activeTint);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}

		ImageView btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.activeTint);
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode show the plain shuffle icon with the inactive tint; SHUFFLE
	 * keeps the current drawable and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int colorFilter;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = this.inactiveTint;
				break;
			case SHUFFLE:
				colorFilter = this.activeTint;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

				return;
			}
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then redraws the indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's copy is reshuffled only when it is not already in the same order as
			// the local playlist, so a single shared instance is not shuffled twice.
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((this.playlist == null) || (!servicePlaylist
							.hasSameOrder(this.playlist)))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, which getShuffleMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both with the active tint; any other value falls back to the OFF
	 * look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int colorFilter;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				colorFilter = this.inactiveTint;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = this.activeTint;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator
						.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = this.activeTint;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator
					.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told through setRepeatMode, while the local playlist's field is assigned
	 * directly; the mode is then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves both buttons, so it must check which button was pressed; back
	 * or a touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 there is no write-settings permission, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the menu types sent by setRingtoneWithPermission; code 3 (alarm)
	 * becomes tone type 4. A grant needs a non-empty result whose first entry is 0
	 * (PERMISSION_GRANTED), and the pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setItemAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setItemAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				setItemAsSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Gives the track to SetRingtoneService to install as the given tone type. Each failing check
	 * shows a long toast instead: no mounted external storage, no playlist, an invalid index, a
	 * live stream, or a ringtone request on a device without phone service.
	 */
	private void setItemAsSound(int index, int toneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { getRingtoneTypeName(toneType) }),
								1)
								.show();
					} else if ((!hasPhoneService()) && (toneType == 1)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, 1)
								.show();
					} else {
						// The service gets the item, the playlist's asset folder and the tone
						// type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

						intent.putExtra(
								"com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", toneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { getRingtoneTypeName(toneType) }),
					1)
					.show();
		}
	}

	/**
	 * These view setters look up their view once and cache it; onStop and playTrack clear some of
	 * the cached views so they are looked up again.
	 */
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for saving and comparison
	 * even when the view is absent.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Selects the track locally, gives the whole playlist to the service and starts the play
	 * action with the track index. It binds the service if needed, or else refreshes the controls
	 * at once. Without a bound service nothing plays.
	 */
	private void playTrack(int track) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is checked through the adapter, so a track cannot play before
			// refreshPlaylistAdapter has installed one.
			item = (AudioItem) adapter.getItem(track);
		}
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

				intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", track);
				startService(intent);

				// Clearing the cached title view makes updateMediaControls treat the title as
				// unset and show the service's now-playing text for the new track.
				this.trackTitleView = null;
				// When unbound, binding with flag 1 (BIND_AUTO_CREATE) brings in the connection
				// callback, which refreshes the controls itself.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.playerConnection, 1);
				} else {
					updateMediaControls();
				}
			}
		}
	}

	/**
	 * Does nothing until the time view has been looked up, because the visibility reset needs it.
	 */
	private void stopBlinking() {
		if ((this.blinker != null) && (this.currentTimeView != null)) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission is now granted, the stored request continues to the storage-permission
		// step; otherwise it is dropped.
		if (requestCode == 50) {
			boolean hasPermission = canWriteSettings();
			if (hasPermission) {
				if ((this.pendingRingtoneType != -1)
						&& (this.pendingTrackIndex != -1)) {
					setRingtoneWithPermission(this.pendingRingtoneType,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop go to the service as start intents.
	 * Prev and next go to the service only when it plays this playlist, and otherwise just move
	 * the local selection. Shuffle toggles, and repeat steps through its modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int i = v.getId();
			if (i == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);

					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist, with player type 0.
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);

					intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (i == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (i == R.id.prev) {
				// When the service plays another playlist, only the local cursor moves and the
				// list is redrawn to show the new selection; nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (i == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));

					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));

					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
				}
			}
		}
	}

	/**
	 * Each added item's id is the track index and its group id selects the action in
	 * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. An invalid index gives no menu items.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				// The ringtone option appears only on devices that hasPhoneService accepts.
				if (hasPhoneService()) {
					menu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index (see onCreateContextMenu); -1 means the
		// item is not a track entry.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
		// from pendingItem.
		if (groupId == 6) {
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(track);
				if (audioItem != null) {
					boolean is_live_stream = audioItem.type.isLiveStream();

					this.pendingItem = audioItem;

					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// The sound options go through the write-settings check first and then the
		// storage-permission step; an option that is disabled still consumes the selection.
		case 1:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, track);
				} else {
					requestWriteSettingsPermission(1, track);
				}
			}
			return true;
		case 2:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, track);
				} else {
					requestWriteSettingsPermission(2, track);
				}
			}
			return true;
		case 3:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, track);
				} else {
					requestWriteSettingsPermission(3, track);
				}
			}
			return true;
		case 4:
			// Shares the item's now-playing text as plain text; a missing playlist or item shows
			// an error toast and no share sheet.
			if (this.shareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(track);
					if (audioItem != null) {
						String trackText = getNowPlayingText(audioItem);
						if (trackText.length() == 0) {
							String themeColorText = ColorUtils.getColorName(this,
									this.themeColor);
							trackText = getString(
									R.string.listening_to,
									new Object[] { themeColorText });
						}
						intent = new Intent("android.intent.action.SEND");

						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT",
								trackText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								1)
								.show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		// Queues a download of a non-live, downloadable track. When the download finishes, a
		// PendingIntent starts AudioService playing that track, carrying the playlist id, the
		// manager's action prefix, the title, and a further PendingIntent that reloads the saved
		// playlist file.
		case 11:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(track);
				if ((audioItem != null) && (audioItem.isDownloadable())
						&& (!audioItem.type.isLiveStream())) {
					Intent playIntent = null;
					// Each PendingIntent gets its own request code from IdGenerator, so
					// PendingIntents built from matching intents are kept apart.
					int requestCode = IdGenerator.next();

					Playlist playlist = this.playlist;
					String play_title = audioItem.title;

					playIntent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null,
							this, AudioService.class);

					playIntent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", track);

					playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX",
							Audio534063_PlaylistManager.getActionPrefix());

					if ((play_title != null) && (!play_title.isEmpty())) {
						playIntent.putExtra("com.belrobex.TFLOW.extra.TITLE", play_title);
					}
					Intent loadIntent = Audio534063_PlaylistManager
							.createLoadIntent(this,
									"Audio534063_playlist.json");

					int requestCode2 = IdGenerator.next();

					PendingIntent pendingLoadIntent = PendingIntent
							.getService(this, requestCode2, loadIntent, 0);

					playIntent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT",
							pendingLoadIntent);

					PendingIntent intent = PendingIntent.getService(this,
							requestCode, playIntent, 0);

					if (intent != null) {
						// A bound cache is called directly; otherwise the same request goes to
						// AudioCacheService as a DOWNLOAD intent with autoplay set.
						if (this.cacheService != null) {
							this.cacheService.enqueueDownload(audioItem.uri, false, true,
									intent);
						} else {
							Intent downloadIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", audioItem.uri);

							downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);

							downloadIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT",
									intent);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								1).show();
					}
				}
			}
			return true;
		// Plain download with no autoplay, subject to the same downloadable and non-live checks as
		// group 11.
		case 12:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(track);
				if ((audioItem != null) && (audioItem.isDownloadable())
						&& (!audioItem.type.isLiveStream())) {
					Intent i;
					if (this.cacheService != null) {
						this.cacheService.download(audioItem.uri);
					} else {
						i = new Intent(
								"com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						i.putExtra(
								"com.belrobex.TFLOW.extra.FROM_URI",
								audioItem.uri);

						i.putExtra(
								"com.belrobex.TFLOW.extra.AUTOPLAY",
								false);

						startService(i);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache; without it the selection is consumed and nothing
			// happens.
			if ((this.playlist != null) && (this.cacheService != null)) {
				audioItem = this.playlist.getItem(track);
				if (audioItem != null) {
					this.cacheService
							.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(track);

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		case 16:
			// Pause and stop (group 17) act only when the service is playing this same playlist
			// and the chosen track is the current one.
			if ((this.audioService != null)
					&& (this.playlist != null)
					&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(track))) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

				startService(i);
			}
			return true;
		case 17:
			if ((this.audioService != null)
					&& (this.playlist != null)
					&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(track))) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

				startService(i);
			}
			return true;
		case 18:
			// Restarts a track from the beginning. For the current track the player seeks to 0 and
			// the saved progress is reset. For any other track only the saved progress is reset,
			// which needs the bound cache. The list redraws only when something changed.
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean done = false;
				if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(track))) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService
								.setProgress2(this.playlist.getUri(track),
										0);
					}
					done = true;
				} else if (this.cacheService != null) {
					this.cacheService.setProgress2(
							this.playlist.getUri(track),
							0);

					done = true;
				}
				if (done) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Deletes the cached copy, directly when bound or through a DELETE intent to
			// AudioCacheService otherwise.
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(track);
				if (audioItem != null) {
					Intent i;
					if (this.cacheService != null) {
						this.cacheService.deleteCache(audioItem.uri);
					} else {
						i = new Intent(
								"com.belrobex.TFLOW.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						i.putExtra(
								"com.belrobex.TFLOW.extra.FROM_URI",
								audioItem.uri);

						startService(i);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onItemClick(int track) {
		// Negative positions from the adapter are ignored.
		if (track >= 0) {
			playTrack(track);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio534063_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Inflates the control bar, wires its buttons and sets up the list. It then restores the saved
	 * state and picks up auto-play requests from the starting intent, and finally gets the
	 * playlist either from the manager or straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewStub stub;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio534063_activity_title);

		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own layout instead of
			// taking a new one from the stub.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = ColorUtils.getAccentColor(this);
		}
		boolean orientationChanged = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			// A pending info fetch in the saved state means the activity was recreated mid-fetch;
			// this forces a fresh playlist load below.
			orientationChanged = this.pendingItem != null;

			this.trackTitle = savedInstanceState
					.getString("TrackInfoTitle");

			this.trackAlbum = savedInstanceState
					.getString("TrackInfoAlbum");

			this.trackArtist = savedInstanceState
					.getString("TrackInfoArtist");

			this.trackYear = savedInstanceState
					.getString("TrackInfoYear");

			this.trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");

			this.trackDescription = savedInstanceState
					.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		boolean startedFromNotification = false;
		if (startingIntent != null) {
			this.autoPlayTrack = startingIntent.getIntExtra(
					"AutoPlayTrack", -1);

			startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and launches from the notification must not restart playback, so auto-play is
		// armed only on a fresh normal launch.
		this.autoPlayPending = ((savedInstanceState == null) && (!startedFromNotification));
		// The manager is asked to load only when it is not already loading; otherwise the activity
		// waits for the broadcast from the load in progress.
		if (!Audio534063_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio534063_track_types,
					R.array.Audio534063_track_files);
			if (this.playlistExpandable) {
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The limit becomes 0
				// when the info dialog is shown or an info fetch was in progress.
				long maxAge = 86400000L;
				this.needRefreshAction = true;
				if ((this.showingTrackInfo) || (orientationChanged)) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, and the adapter shows it with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);

				// Same name as in expandPlaylist. Both builders must agree for isSamePlaylist to
				// match playlists built either way.
				expander.name = "Audio534063/playlist_974969_849092_534063";
				expander = expander
						.loadTracks(this, R.array.Audio534063_track_files,
								R.array.Audio534063_track_titles,
								R.array.Audio534063_track_descriptions,
								R.array.Audio534063_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.activityClassName = getClass().getName();

				this.playlist = expander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh launch, since a
			// recreated activity restored them above; an expansion in progress shows the refresh
			// animation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio534063_track_types,
						R.array.Audio534063_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio534063_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
		// screen.
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 selects the toolbar theme's text color; onToolbarSwatchReady applies the tints again
		// once the toolbar colors are known.
		applyThemeColor(-1);
	}

	/**
	 * Holds the shuffle and repeat modes; the list position and player state go to
	 * getPreferences(0) instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.belrobex.TFLOW.AudioActivity", 0);
	}

	/**
	 * Reads the stored mode, defaulting to OFF when none is stored. The playlist, service and OFF
	 * fallbacks apply only when getPrefs returns null, and valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;

			}

		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			}

		}

		return shuffleMode;
	}

	/**
	 * True only when the service is known and holds the same playlist as the activity; control
	 * updates, broadcasts and seeks all check this before touching the player.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (this.audioService == null) {
			return false;
		}
		if (this.playlist == null) {
			return false;
		}
		if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			return false;
		}
		return true;
	}

	/**
	 * The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; both dismiss paths reset showingTrackInfo.
	 */
	private Dialog infoDialog() {
		this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

		return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						Audio534063.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audio534063.this.showingTrackInfo = false;
					}
				}).create();
	}

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case 2:
			return infoDialog();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the running fetch, so its
							// result never opens the info dialog.
							if (Audio534063.this.infoTask != null) {
								Audio534063.this.infoTask.cancel(true);
								Audio534063.this.infoTask = null;
								Audio534063.this.pendingItem = null;
								Audio534063.this
										.removeDialog(3);
							}
						}
					});
			return progressDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	/**
	 * Dialog 2 is refilled each time it is shown, and showing dialog 3 starts the fetch that ends
	 * in showTrackInfo or the TrackInfoTask listener.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		TextView tv;
		if (dialogId == 2) {
			// Skipped when the dialog is not marked as showing or its view was never inflated.
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				tv = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if ((this.trackTitle != null)
							&& (this.trackTitle.length() > 0)) {
						tv.setText(this.trackTitle);
					} else {
						tv.setText(R.string.track_has_no_title);
					}
				}
				// The same pattern repeats for artist, album, year, stream info and description: a
				// heading, a divider line and a text view that are all shown when the value is
				// non-empty and all set to GONE otherwise.
				int heading = R.id.artist_heading;
				int line = R.id.artist_line;
				int text = R.id.artist_text;
				String textValue = this.trackArtist;
				View headingView = this.trackInfoView
						.findViewById(heading);
				View lineView = this.trackInfoView
						.findViewById(line);
				TextView textView = (TextView) this.trackInfoView
						.findViewById(text);
				if ((textValue != null) && (textValue.length() > 0)) {
					if (headingView != null) {
						headingView
								.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(textValue);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView
								.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView
								.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView
								.setVisibility(View.GONE);
					}
				}
				heading = R.id.album_heading;
				line = R.id.album_line;
				text = R.id.album_text;
				textValue = this.trackAlbum;
				headingView = this.trackInfoView
						.findViewById(heading);
				lineView = this.trackInfoView
						.findViewById(line);
				textView = (TextView) this.trackInfoView
						.findViewById(text);
				if ((textValue != null) && (textValue.length() > 0)) {
					if (headingView != null) {
						headingView
								.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(textValue);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView
								.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView
								.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView
								.setVisibility(View.GONE);
					}
				}
				heading = R.id.year_heading;
				line = R.id.year_line;
				text = R.id.year_text;
				textValue = this.trackYear;
				headingView = this.trackInfoView
						.findViewById(heading);
				lineView = this.trackInfoView
						.findViewById(line);
				textView = (TextView) this.trackInfoView
						.findViewById(text);
				if ((textValue != null) && (textValue.length() > 0)) {
					if (headingView != null) {
						headingView
								.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(textValue);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView
								.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView
								.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView
								.setVisibility(View.GONE);
					}
				}
				heading = R.id.shoutcast_heading;
				line = R.id.shoutcast_line;
				text = R.id.shoutcast_text;
				textValue = this.trackShoutcast;
				headingView = this.trackInfoView
						.findViewById(heading);
				lineView = this.trackInfoView
						.findViewById(line);
				textView = (TextView) this.trackInfoView
						.findViewById(text);
				if ((textValue != null) && (textValue.length() > 0)) {
					if (headingView != null) {
						headingView
								.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(textValue);

						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView
								.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView
								.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView
								.setVisibility(View.GONE);
					}
				}
				heading = R.id.description_heading;
				line = R.id.description_line;
				text = R.id.description_text;
				textValue = this.trackDescription;
				headingView = this.trackInfoView
						.findViewById(heading);
				lineView = this.trackInfoView
						.findViewById(line);
				textView = (TextView) this.trackInfoView
						.findViewById(text);
				if ((textValue != null) && (textValue.length() > 0)) {
					if (headingView != null) {
						headingView
								.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(textValue);

						textView.setVisibility(View.VISIBLE);

						// restore the scroll position once the description is laid out
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier could stop short of the saved position.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0,
											Audio534063.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView
								.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView
								.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView
								.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// A live stream is fetched as stream metadata unless its uri last failed, in which
			// case empty info is shown at once. Other items are read for tags, from the asset file
			// or from the remote uri.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				boolean is_live_stream = item.type.isLiveStream();
				if (is_live_stream) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						// The callback ends in showTrackInfo, which removes the progress dialog
						// and opens dialog 2. A failure (TrackInfo2.empty()) records the uri so
						// the next request skips the network.
						final BaseHttpTask.Listener response = new BaseHttpTask.Listener() {
							public void onComplete(TrackInfo2 trackInfo) {
								if (trackInfo == TrackInfo2.empty()) Audio534063.this.lastBadHtml = item.uri;
								Audio534063.this.showTrackInfo(item, trackInfo);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(response);
						this.infoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = item;
					// Called with the tags read from the file. The result is applied on the
					// handler, where the progress dialog is closed and the info dialog opened.
					final TrackInfoTask.Listener assetInfoResponse = new TrackInfoTask.Listener() {
						public void onTrackInfoReady(final String title, final String album,
								final String artist, final String year) {
							Audio534063.this.infoTask = null;
							Audio534063.this.pendingItem = null;
							if (Audio534063.this.handler != null) {
								Audio534063.this.handler.post(new Runnable() {
									public final void run() {
										Audio534063.this.removeDialog(3);
										// An empty or missing tag title falls back to the playlist
										// item's title.
										Audio534063.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
										Audio534063.this.trackAlbum = album;
										Audio534063.this.trackArtist = artist;
										Audio534063.this.trackYear = year;
										Audio534063.this.trackShoutcast = "";
										Audio534063.this.trackDescription = item.description;
										Audio534063.this.trackInfoScrollY = 0;
										Audio534063.this.showingTrackInfo = true;
										Audio534063.this.showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened relative to the playlist folder. For example, folder
					// "music" and uri "a.mp3" open "music/a.mp3"; without a folder the uri is
					// opened as it is.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(assetInfoResponse);
						this.infoTask = task;
						try {
							String path = item.uri;
							String subfolder = this.playlist.folder;
							if ((subfolder != null) && (!"".equals(subfolder))) {
								path = subfolder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										Audio534063.this.showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(assetInfoResponse);
						this.infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing pending, for example after recreation with no fetch running, only
				// the progress dialog is closed.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						public final void run() {
							Audio534063.this
									.removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; before that the request is
	 * remembered and started there.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.refresh_progress);

			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Registers an empty playlist with the playlist's fixed name as the manager's current
	 * playlist, then sends the four track arrays so the manager can expand them and save the file.
	 * The finished playlist comes back as PLAYLIST_EXPANDED, and the refresh animation runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534063.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio534063_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.name = "Audio534063/playlist_974969_849092_534063";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.activityClassName = getClass().getName();

		// setCurrentPlaylist is called before the service is started, so the manager already has
		// the named playlist when the intent arrives.
		Playlist expanderPlaylist = expander.build();
		Audio534063_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534063_track_files);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio534063_track_titles);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio534063_track_descriptions);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio534063_track_types);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534063_playlist.json");

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the list position saved by savePlaybackState and applies any pending auto-play once the
	 * service is bound.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, this.playlist,
					R.layout.audio_list_row_audio534063));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		if ((this.playlist != null) && (this.audioService != null)) {
			// The same auto-play rule as in onServiceConnected: start only if the service is
			// stopped, or paused on another playlist. The first caller that has both playlist and
			// service clears the flags.
			if (this.autoPlayTrack >= 0) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean reallyIsCurrent = this.playlist
						.isSamePlaylist(servicePlaylist);
				if ((this.audioService.isStopped())
						|| ((this.audioService.isPaused())
								&& (!reallyIsCurrent))) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean reallyIsCurrent = this.playlist
						.isSamePlaylist(servicePlaylist);
				if ((this.audioService.isStopped())
						|| ((this.audioService.isPaused())
								&& (!reallyIsCurrent))) {
					playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * With the service playing this playlist, it enables the seek bar, sets its range to the track
	 * duration, shows the elapsed and total time and starts the progress updater. Otherwise it
	 * resets everything to a disabled, no-track state.
	 */
	private void updateMediaControls() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			if ((this.audioService != null)
					&& (isPlayingCurrentPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's title is shown only when no title has been set, the title view
					// has not been looked up, or the no-track text is on screen, so a newer title
					// is not overwritten.
					if ((this.trackTitleView == null)
							|| (this.statusText == null)
							|| (this.statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getPosition();
					String currentText = "0:00";
					// A position or duration of -1 means the service cannot report it yet, and
					// "0:00" is shown.
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
					}
					setCurrentTime(currentText);

					int duration = this.audioService.getDuration();
					String durationText = "0:00";
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					setTotalTime(durationText);

					// The updater reschedules itself every second while playing; a Playing
					// broadcast calls this method again to restart it.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only user drags seek; calls to setProgress from the code do not
								// reach the player. The label follows the drag even when the
								// service plays another playlist.
								if ((fromUser)
										&& (Audio534063.this.audioService != null)) {
									if (Audio534063.this.isPlayingCurrentPlaylist()) {
										Audio534063.this.audioService.seekTo(progress);
									}
									Audio534063.this.setCurrentTime(TimeFormatter
											.format(progress));
								}
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(this.audioService.isPlaying());

			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ticks once per second from the seek bar's message queue and stops by not rescheduling when
	 * playback is not running.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if ((Audio534063.this.audioService != null) &&
					(Audio534063.this.seekBar != null)) {
				int position = Audio534063.this.audioService.getPosition();
				if (position != -1) {
					Audio534063.this.seekBar.setProgress(position);
					Audio534063.this.setCurrentTime(TimeFormatter
							.format(position));
				} else {
					Audio534063.this.seekBar.setProgress(position);
					Audio534063.this.setCurrentTime("0:00");
				}
				if (Audio534063.this.audioService.isPlaying()) {
					Audio534063.this.seekBar.postDelayed(Audio534063.this.progressUpdater, 1000L);
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while this playlist is actually playing; otherwise play is shown, so
		// exactly one of the two is visible.
		boolean show = (isPlaying) && (isPlayingCurrentPlaylist());

		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed when
	 * sharing is disabled. The refresh item is kept only for playlists that need expanding, and a
	 * refresh animation requested earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu
					.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);

					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * isChecked marks an item as fully handled; items that clear it, as the shuffle items and
	 * unknown ids do, return whatever super.onOptionsItemSelected returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isChecked = true;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1)
					.show();

			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			isChecked = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			isChecked = false;
			break;
		case R.id.repeat_mode_off:
			// The repeat items change the mode only when a playlist exists; otherwise the
			// selection is handed to super.
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				isChecked = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				isChecked = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				isChecked = false;
			}
			break;
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		case R.id.refresh:
			// The list position is saved before expansion replaces the playlist, so
			// refreshPlaylistAdapter can scroll back to it.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;
		case R.id.share:
			// The share text comes from the service's now-playing text plus the uri for remote
			// items, or else from the playlist's current item; if both give nothing, the theme
			// color name is used.
			String text = "";
			if ((this.audioService != null) && (this.audioService.hasTrack())) {
				String title = this.audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to,
							new Object[] { title });
				}
				AudioItem item2 = this.audioService.getCurrentItem();
				if ((item2 != null) && (item2.isRemote())) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item2.uri;
				}
			} else if ((this.playlist != null)
					&& (this.playlist.getCurrentIndex() != -1)) {
				AudioItem item2 = this.playlist.getCurrentItem();
				text = getNowPlayingText(item2);
			}
			if (text.length() == 0) {
				String themeColorText = ColorUtils.getColorName(this,
						this.themeColor);
				text = getString(R.string.listening_to,
						new Object[] { themeColorText });
			}
			Intent intent = new Intent("android.intent.action.SEND");

			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);

			startActivity(intent);

			break;
		default:
			isChecked = false;
		}
		if ((!isChecked) && (!super.onOptionsItemSelected(item))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu item matching each stored mode; any repeat mode other than ONE_TRACK and
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			int id = -1;
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItemToCheck = shuffleSubMenu
						.findItem(id);
				if (shuffleItemToCheck != null) {
					shuffleItemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			int id = -1;
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;

					break;
				default:
					id = R.id.repeat_mode_off;
				}

				MenuItem repeatItemToCheck = repeatSubMenu
						.findItem(id);
				if (repeatItemToCheck != null) {
					repeatItemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the track-info state and refresh flags that onCreate restores; the pending item is
	 * written only when a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html",
				this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// value from the last show or restore is kept.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);

		outState.putString("TrackInfoAlbum", this.trackAlbum);

		outState.putString("TrackInfoArtist", this.trackArtist);

		outState.putString("TrackInfoYear", this.trackYear);

		outState.putString("TrackInfoShoutcast",
				this.trackShoutcast);

		outState.putString("TrackInfoDescription",
				this.trackDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction",
				this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Stores the first fully visible row, the player state and the current index in the activity's
	 * own preferences. -1 (no fully visible row) is stored as 0.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int completelyVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (completelyVisiblePosition == -1) {
				completelyVisiblePosition = 0;
			}
			int visiblePosition = completelyVisiblePosition;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playerState.name());

						editor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar color was found and the control bar background is left as it is; the
		// tints are applied again with the toolbar's text color either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControl != null) {
				musicControl.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved whenever the activity leaves the foreground.
		savePlaybackState();

		this.retainingConfig = false;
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
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onDestroy() {
		// The running info fetch is cancelled so its callback does not touch a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists that need expanding are refreshed here. An EXPANDED status runs the
		// expansion again and SAVED reloads with the one-day limit; other statuses leave the
		// playlist as it is.
		if (this.playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio534063_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		// The player service is bound with its START action but not started here; playTrack and
		// the play button start it.
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this,
					AudioService.class);

			intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, 1);

		}
		// The cache service is started before binding so it keeps running after onStop unbinds it;
		// cacheBound records whether bindService succeeded.
		if (!this.cacheBound) {
			Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			this.cacheBound = bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once with the local broadcast manager, guarded by null, and
		// onStop unregisters it and nulls it again.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrobex.TFLOW.broadcast.STATE_CHANGED");
			filter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");

			filter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");

			filter.addAction("com.belrobex.TFLOW.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.ERROR");

			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.playlistReceiver, filter);
			}
		}
		// Runs before any new connection arrives, showing the service state already known or the
		// no-track state.
		updateMediaControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playlists that need expanding are written back on every stop unless the manager is
		// already saving.
		if (this.playlistExpandable) {
			if (!Audio534063_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding is needed even when only binding was started, so an unfinished bind is
		// released too.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager
					.unregisterReceiver(this.audioServiceReceiver);

			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(
					this.ringtoneReceiver);

			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(
					this.playlistReceiver);

			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next updateMediaControls looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534063.PlaylistManager.action.SAVE", null, this,
				Audio534063_PlaylistManager.class);

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534063_playlist.json");

		Audio534063_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the service already plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service's playlist differs in content and is a different playlist, the
				// method returns without handing anything to the service, so the service keeps
				// playing what it has.
				if (!servicePlaylist.contentEquals((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when it still points at the item the
					// service is playing; otherwise finds that item in the new playlist, first by
					// item and then by uri, for example landing on index 4 when only its uri
					// matches there.
					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1)
							|| (!AudioItem.areSame(servicePlaylist.getItem(newIndex),
									this.audioService.getCurrentItem()))) {
						AudioItem oldItem = this.audioService.getCurrentItem();
						if (oldItem != null) {
							newIndex = newPlaylist.indexOf(oldItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new playlist takes over the service's player state, so the list shows the
				// right playing or paused mark.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String responseAction = intent.getAction();
			if ("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET"
					.equals(responseAction)) {
			} else if ("com.belrobex.TFLOW.SetRingtoneService.ERROR"
					.equals(responseAction)) {
			}
		}
	}

	/**
	 * Handles playlist-manager results: a loaded or expanded playlist replaces the activity's one,
	 * gets the stored modes, is synced with the service and shown; a failed load starts an
	 * expansion; an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String responseAction = intent.getAction();
			boolean fileListChanged;
			String statusString;
			PlaylistStatus status;
			if ("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(responseAction)) {
				// fileListChanged is computed before the playlist is replaced: true when the
				// service has no playlist or holds the one being replaced, and then it receives
				// the new one too.
				fileListChanged = false;
				if (Audio534063.this.audioService != null) {
					fileListChanged = (Audio534063.this.audioService
							.getPlaylist() == null)
							|| (Audio534063.this.audioService
									.getPlaylist().isSamePlaylist(
											Audio534063.this.playlist));
				}
				Playlist.RepeatMode repeatMode = Audio534063.this
						.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio534063.this
						.getShuffleMode();
				Playlist tempPlaylist = Audio534063_PlaylistManager
						.getCurrentPlaylist();

				if (tempPlaylist != null) {
					Audio534063.this.playlist = tempPlaylist;
					Audio534063.this.playlist.repeatMode = repeatMode;
					Audio534063.this.playlist.shuffleMode = shuffleMode;
					Audio534063.this.syncServicePlaylist(Audio534063.this.playlist);
					Audio534063.this.refreshPlaylistAdapter();
					Audio534063.this
							.updateShuffleIndicator(Audio534063.this
									.getShuffleMode());

					Audio534063.this
							.updateRepeatIndicator(Audio534063.this
									.getRepeatMode());

					// A loaded playlist is saved straight back; the expanded branch below skips
					// this because the expand request already asked the manager to save.
					savePlaylist();
					if (fileListChanged) {
						Audio534063.this.audioService
								.setPlaylist(Audio534063.this.playlist);

						Audio534063.this.audioService
								.startPosition = 0;
					}
					Audio534063.this.updateMediaControls();
					// As after binding, a service paused on this playlist makes the time label
					// blink.
					if ((Audio534063.this.audioService != null)
							&& (Audio534063.this
									.isPlayingCurrentPlaylist())
							&& (Audio534063.this.audioService
									.getState() == AudioService.PlaybackState.Paused)) {
						if (Audio534063.this.blinker != null) {
							Audio534063.this.blinker.start();
						}
					}
				}
			} else {
				if ("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(responseAction)) {
					Audio534063.this.expandPlaylist();
				} else if ("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(responseAction)) {
					fileListChanged = false;
					if (Audio534063.this.audioService != null) {
						fileListChanged = (Audio534063.this.audioService
								.getPlaylist() == null)
								|| (Audio534063.this.audioService
										.getPlaylist().isSamePlaylist(
												Audio534063.this.playlist));
					}
					Playlist.RepeatMode repeatMode = Audio534063.this
							.getRepeatMode();
					Playlist.ShuffleMode shuffleMode = Audio534063.this
							.getShuffleMode();
					Playlist tempPlaylist = Audio534063_PlaylistManager
							.getCurrentPlaylist();

					if (tempPlaylist != null) {
						Audio534063.this.playlist = tempPlaylist;
						Audio534063.this.playlist.repeatMode = repeatMode;
						Audio534063.this.playlist.shuffleMode = shuffleMode;
						Audio534063.this.syncServicePlaylist(Audio534063.this.playlist);
						Audio534063.this.refreshPlaylistAdapter();
						Audio534063.this
								.updateShuffleIndicator(Audio534063.this
										.getShuffleMode());

						Audio534063.this
								.updateRepeatIndicator(Audio534063.this
										.getRepeatMode());

						if (fileListChanged) {
							Audio534063.this.audioService
									.setPlaylist(Audio534063.this.playlist);

							Audio534063.this.audioService
									.startPosition = 0;
						}
					}
					// The animation stops even when the manager returned no playlist.
					Audio534063.this.stopRefreshAnimation();
				} else if ("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(responseAction)) {
				} else if ("com.belrobex.TFLOW.Audio534063.PlaylistManager.broadcast.ERROR"
						.equals(responseAction)) {
					statusString = intent
							.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");

					if (statusString != null) {
						// valueOf throws IllegalArgumentException for a status string that is not
						// a PlaylistStatus constant.
						status = PlaylistStatus.valueOf(statusString);

						switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio534063.this.stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the control bar from player broadcasts. Broadcasts that arrive while the service
	 * plays another playlist are ignored, so this screen shows only its own playlist's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			if (!Audio534063.this.isPlayingCurrentPlaylist()) {
				return;
			}
			String updatingText;
			if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED"
					.equals(broadcastAction)) {
				String stateString = intent
						.getStringExtra("com.belrobex.TFLOW.extra.STATE");

				int playerType = intent
						.getIntExtra(
								"com.belrobex.TFLOW.extra.PLAYER_TYPE",
								0);

				AudioService.PlaybackState audioState = AudioService.PlaybackState
						.valueOf(stateString);

				// Preparing shows the new title, the pause button and a zero position. Stopped
				// resets position and buttons and blanks the title. Paused starts the blink.
				// Playing reloads the whole control bar, which also restarts the progress updater.
				switch (audioState) {
				case Preparing:
					if (Audio534063.this.audioService != null) {
						Audio534063.this
								.setTrackTitle(Audio534063.this.audioService
										.getNowPlayingText());
					}
					Audio534063.this.updatePlayPauseButtons(true);

					Audio534063.this.stopBlinking();
					if (Audio534063.this.seekBar != null) {
						Audio534063.this.seekBar.setProgress(0);
					}
					Audio534063.this.setCurrentTime("0:00");
					break;
				case Stopped:
					if (Audio534063.this.seekBar == null) {
						Audio534063.this.seekBar = (SeekBar) Audio534063.this
								.findViewById(R.id.seekbar);
					}
					if (Audio534063.this.seekBar != null) {
						Audio534063.this.seekBar.setProgress(0);
					}
					Audio534063.this.setCurrentTime("0:00");
					Audio534063.this.updatePlayPauseButtons(false);

					Audio534063.this.stopBlinking();
					updatingText = "";
					// The title is blanked only when it is not the no-track text already on
					// screen.
					if ((Audio534063.this.statusText != null)
							&& (!Audio534063.this.statusText
									.equals(Audio534063.this
											.getString(R.string.no_track)))) {
						Audio534063.this.setTrackTitle(updatingText);
					}
					break;
				case Paused:
					Audio534063.this.updatePlayPauseButtons(false);
					if (Audio534063.this.blinker != null) {
						Audio534063.this.blinker.start();
					}
					break;
				case Playing:
					Audio534063.this.updateMediaControls();
					Audio534063.this.updatePlayPauseButtons(true);
					Audio534063.this.stopBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row marks follow the player.
				RecyclerView.Adapter adapter = Audio534063.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED"
					.equals(broadcastAction)) {
				// Position updates are dropped while the seek bar has not been looked up.
				if (Audio534063.this.seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.belrobex.TFLOW.extra.SEEK_POSITION",
									0);
					Audio534063.this.seekBar.setProgress(position);
					Audio534063.this.setCurrentTime(TimeFormatter
							.format(position));
				}
			} else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(broadcastAction)) {
				updatingText = intent
						.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string; when the service is stopped and a real
				// title is shown, the title is blanked instead of being replaced.
				if ((updatingText == null) || (updatingText.length() == 0)) {
					updatingText = Audio534063.this
							.getString(R.string.no_track);
				} else if ((Audio534063.this.audioService != null) && (
						Audio534063.this.audioService
								.getState() == AudioService.PlaybackState.Stopped)
						&& (Audio534063.this.statusText != null)
						&& (!Audio534063.this.statusText
								.equals(Audio534063.this
										.getString(R.string.no_track)))) {
					updatingText = "";

				}

				Audio534063.this.setTrackTitle(updatingText);
			} else if ("com.belrobex.TFLOW.broadcast.TRACK_CHANGED"
					.equals(broadcastAction)) {
			} else {
				if ("com.belrobex.TFLOW.broadcast.ERROR"
						.equals(broadcastAction)) {
					updatingText = intent
							.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");

					// Error text is shown in the title line only when the broadcast carries a
					// message.
					if (updatingText != null)
						Audio534063.this.setTrackTitle(updatingText);
				}
			}
		}
	}

	/**
	 * Checks the cache entries of every playlist track in the background and redraws the list when
	 * any entry changed. Its activity field must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio534063 activity;

		CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Reads the activity's cache service, playlist and audio service from the background
		 * thread; nothing is checked when either the playlist or the cache is missing.
		 */
		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			final AudioCacheService cache = this.activity.cacheService;
			final Playlist playlist = this.activity.playlist;
			if ((playlist != null)
					&& (cache != null)) {
				boolean storageReadable = DeviceState.isStorageReadable();

				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				boolean fileExists;
				if (this.activity.audioService != null) {
					Playlist servicePlaylist = this.activity.audioService
							.getPlaylist();
					boolean isCurrentPlaylist = playlist
							.isSamePlaylist(servicePlaylist);

					// When the service plays another playlist, AudioItem.empty() is compared
					// instead; isCurrentTrack is only acted on together with isCurrentPlaylist.
					AudioItem currentTrack = isCurrentPlaylist
							? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int playlistLength = playlist.size();

					for (int trackIndex = 0; (trackIndex < playlistLength)
							&& (!isCancelled()); trackIndex++) {
						AudioItem trackItem = playlist
								.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;

							boolean isCurrentTrack = trackItem
									.isSameTrack(currentTrack);
							if (cache.hasItem(trackUri)) {
								CacheItem cacheItem = cache
										.getCacheItem(trackUri);
								// An entry marked cached whose file is gone, or cannot be checked
								// because storage is unreadable, loses the flag.
								if (cacheItem.cached) {
									fileExists = false;
									// The file-existence check runs only when storage is
									// readable. Otherwise fileExists stays false and the entry
									// is marked not cached.
									if (storageReadable) {
										fileExists = (cache != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& (new File(
														cache
																.getCachePath(cacheItem.fileName))
														.exists());
									}
									if (!fileExists) {
										cache.setItemFlag(trackUri,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (storageReadable) {
										fileExists = (cache != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& (new File(
														cache
																.getCachePath(cacheItem.fileName))
														.exists());
									}
									if (fileExists) {
										cache.setItemFlag(trackUri,
												true);
									} else {
										cache.setItemStatus(trackUri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when downloads are allowed, and
								// only for downloadable, non-live tracks.
								if ((downloadAllowed)
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((trackItem.isDownloadable())
											&& (!trackItem.type.isLiveStream())) {
										cache.download(trackItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!isCurrentPlaylist) || (!isCurrentTrack))) {
									cache.setItemStatus(trackUri,
											CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the live
							// service state, even when it has no cache entry.
							if ((isCurrentPlaylist) && (isCurrentTrack)) {
								CacheItem.CacheState cacheState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else
										cacheState = CacheItem.CacheState.PLAYING;
								} else if (this.activity.audioService
										.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									// A current track that is neither playing nor paused keeps its
									// stored state.
									continue;
								}
								cache.setItemStatus(trackUri,
										cacheState);

								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; queued downloads and
					// play marks are left alone.
					int playlistLength = playlist.size();

					for (int trackIndex = 0; (trackIndex < playlistLength)
							&& (!isCancelled()); trackIndex++) {
						AudioItem trackItem = playlist
								.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (cache.hasItem(trackUri)) {
								CacheItem cacheItem = cache
										.getCacheItem(trackUri);
								if (cacheItem.cached) {
									fileExists = false;
									if (storageReadable) {
										fileExists = (cache != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& (new File(
														cache
																.getCachePath(cacheItem.fileName))
														.exists());
									}
									if (!fileExists) {
										cache.setItemFlag(trackUri,
												false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (storageReadable) {
										fileExists = (cache != null)
												&& (cacheItem.fileName != null)
												&& (cacheItem.fileName.length() > 0)
												&& (new File(
														cache
																.getCachePath(cacheItem.fileName))
														.exists());
									}
									if (fileExists) {
										cache.setItemFlag(trackUri,
												true);
									} else {
										cache.setItemStatus(trackUri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = this.activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only when something changed and the task was not cancelled, for
			// example by onStop or a reconnect.
			if ((!isCancelled()) && (changed.booleanValue())) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

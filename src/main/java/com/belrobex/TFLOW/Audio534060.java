/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while an AudioCacheService
 * tracks downloaded copies. onCreate either builds the playlist from resource arrays or asks
 * Audio534060_PlaylistManager to load or expand it, and the result arrives through
 * PlaylistManagerReceiver, which installs it, passes it to the player via applyLoadedPlaylist and
 * refreshes the adapter. onStart binds both services and registers the local broadcast receivers,
 * and onStop saves, cancels, unbinds and unregisters in turn. Player broadcasts keep the seek bar,
 * times, title and play/pause buttons current, and shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's and the service's playlist.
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

public class Audio534060 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles each playlist item's cache record with the file system and
	 * with the player's current state. The activity field must be assigned before execute(), as
	 * cacheConnection does. It returns a Boolean that is true when any record was changed, so
	 * onPostExecute refreshes the list only when needed.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Back-reference to the owning activity, read for its playlist, services and
		 * cachedFileExists; assigned right after construction in cacheConnection.
		 */
		Audio534060 activity;

		/**
		 * Runs off the UI thread in one of two loops: with a bound audio service it also pushes
		 * queued downloads and aligns play states with the live player, and without one it only
		 * reconciles the cached flag and DOWNLOADED state. Both loops test isCancelled() before
		 * each item, so cancel(true) from onStop or a cache reconnect ends the pass between items.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			// The fields are copied into locals once, so later reassignment of
			// activity.cacheService or activity.playlist does not change the objects this pass
			// works on.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			boolean dataChanged = false;
			if ((playlist != null) && (cacheService != null)) {
				// Storage and network conditions are sampled once per pass rather than per item.
				boolean storageReadable = DeviceState.isStorageReadable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() is used as the
					// current item, and isCurrentPlaylist keeps the current-track branch below
					// from running for this list.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = 0;
					int n = playlist.size();
					while ((i < n) && !isCancelled()) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (cacheService.hasItem(uri)) {
								CacheItem ci = cacheService.getCacheItem(uri);
								boolean updatedItem = false;
								if (ci.cached) {
									// A cached flag is kept only while storage is readable and the
									// cached file still exists. Otherwise it is cleared so the
									// list stops offering the local copy.
									if (!storageReadable || !activity.cachedFileExists(ci.fileName)) {
										cacheService.setItemFlag(uri, false);
										updatedItem = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the cached flag is resolved
									// either way: the flag is set when the file is present,
									// otherwise the state falls back to NONE, and both outcomes
									// count as a change.
									if (storageReadable && activity.cachedFileExists(ci.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedItem = true;
								}
								CacheItem.CacheState state = ci.state;
								// Queued downloads are only pushed to the cache service when downloads
								// are allowed, and only for downloadable items that are not live streams.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Starting a queued download leaves updatedItem false, so
										// on its own it does not cause a list refresh.
										cacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										   (!isCurrentPlaylist || !isCurrentItem)) {
									// A record still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the very track the service holds in this
									// playlist, which clears play marks left from earlier
									// sessions.
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updatedItem = true;
								}
							
								if (updatedItem) {
									dataChanged = true;
								}
							}
							// For the service's current track the record state is overwritten from
							// the live player: STREAMING or PLAYING while playing, PAUSED while
							// paused, and left alone otherwise. This runs whether or not hasItem
							// matched above.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService svc = cacheService;
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null) {
									svc.setItemStatus(uri, newState);
									dataChanged = true;
								}
							}
						}
						i++;
					}
				} else {
					// No player service is bound, so only the flag and DOWNLOADED reconciliation
					// from the first loop is applied, with the same rules.
					int i = 0;
					int n = playlist.size();
					while ((i < n) && !isCancelled()) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem ci = cacheService.getCacheItem(uri);
								boolean updatedItem = false;
								if (ci.cached) {
									if (!storageReadable || !activity.cachedFileExists(ci.fileName)) {
										cacheService.setItemFlag(uri, false);
										updatedItem = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.cachedFileExists(ci.fileName)) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedItem = true;
								}
								if (updatedItem) {
									dataChanged = true;
								}
							}
						}
						i++;
					}
				}
			}
			// The result is boxed because the task is declared with raw Object types;
			// onPostExecute casts it back.
			return new Boolean(dataChanged);
		}

		/**
		 * Nothing happens on cancellation, so a cancelled pass never refreshes the list.
		 */
		@Override
		protected final void onCancelled() {
			// do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; the whole adapter is refreshed because the pass does not
			// record which positions changed. A null recyclerView or adapter skips the refresh.
			Boolean dataChanged = (Boolean)result;
			if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private static boolean featureEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created in onCreate; playTrackAt and the receivers read its adapter, so they assume onCreate
	 * has run.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set while the track info dialog (id 2) is open and cleared by its OK button or cancel; saved
	 * and restored with the instance state together with the trackInfo fields below, so
	 * onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	int trackInfoScrollY;

	/**
	 * The list shown and played. It is replaced by a loaded or expanded playlist from the manager,
	 * and by the service's own instance in onServiceConnected when both describe the same
	 * playlist, so both then share one object.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	private BindingRecord playlistLoader;

	/**
	 * The view fields below are looked up lazily on first use; onStop nulls trackTitleView and
	 * seekBar so they are found again after restart.
	 */
	private SeekBar seekBar;

	private TextView totalTimeView;

	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton pauseButton;

	private ImageButton playButton;

	/**
	 * Set only on a fresh launch that did not come from a notification; consumed either by
	 * updateListAdapter or by onServiceConnected, whichever sees a playlist and a service first.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 meaning none; checked before
	 * autoPlayPending and reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the resource arrays describe a playlist that needs expanding; then the playlist is
	 * loaded, saved and re-expanded through the playlist manager instead of being built in place.
	 */
	private boolean playlistExpandable;

	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection; onStart binds only
	 * when both are false, and onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private AudioCacheService cacheService;

	/**
	 * Holds the return value of bindService, so it is true as soon as the bind was accepted,
	 * before cacheConnection runs.
	 */
	private boolean cacheBound;

	/**
	 * At most one pass is kept here; a new connection cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Last text given to setTrackTitle. Comparisons with the no_track string decide whether
	 * updatePlayerUi may overwrite it and whether a stop blanks it.
	 */
	private String statusText;

	/**
	 * One Toast is created lazily and reused, with only its text replaced on each call.
	 */
	private Toast toast = null;

	/**
	 * Menu item for refresh, null when the menu has not been built or the action was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Records that refresh progress should be shown once refreshItem exists; saved in the instance
	 * state so the spinner comes back after recreation.
	 */
	private boolean refreshInProgress;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private View trackInfoView;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each flag gates both adding an entry in onCreateContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Tint for controls and time labels; replaced in applyToolbarColors from the toolbar theme or
	 * from a swatch.
	 */
	private int textColor = -536870913;

	/**
	 * Tint for shuffle and repeat indicators when off; applyToolbarColors derives it from
	 * textColor through the toolbar theme.
	 */
	private int indicatorOffColor = -536870913;

	/**
	 * Flipped by the blinker runnable on each tick, which toggles the current time label between
	 * visible and invisible.
	 */
	private boolean titleBlinkVisible = false;

	private int swatchColor;

	/**
	 * -1 means unset; onCreate fills it with the accent color, whose name is used in the share
	 * text when no track description is available.
	 */
	int defaultTextColor = -1;

	/**
	 * Carry a ringtone request across the permission dialog, the runtime permission result and the
	 * write-settings screen; -1 means no request is pending, and every end of the flow resets
	 * both.
	 */
	private int pendingRingtoneType = -1;

	private int pendingTrackIndex = -1;

	private int lastRotation = -1;

	/**
	 * Created with the activity on the UI thread; task callbacks post their dialog work through it
	 * so it runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set true when the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Track whose info the progress dialog (id 3) is fetching; onPrepareDialog starts the lookup
	 * for it, and it is saved as a Parcelable so onCreate can tell a lookup was under way.
	 */
	AudioItem pendingItem;

	/**
	 * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;

	// compared in isNewTrackUrl to skip repeated info lookups
	volatile String lastFailedUrl;

	/**
	 * Returns "audio_event", built by lower-casing "Audio".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text from an item: the title with album, artist and year in parentheses, joined
	 * by commas and leaving out blanks, then the uri for remote items. For title "Song", no album,
	 * artist "Band", year "1999" and a remote uri U it gives "Song (Band, 1999) U". Without a
	 * title it uses the uri alone, and the result is always passed through the listening_to
	 * format, even when the description is empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
			boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
			boolean haveYear = ((item.year != null) && (item.year.length() > 0));
			if (haveAlbum || haveArtist || haveYear) {
				description = item.title + " (";
				if (haveAlbum) {
					description += item.album;
					if (haveArtist) {
						description += (", " + item.artist);
					}
					if (haveYear) {
						description += (", " + item.year);
					}
				} else {
					if (haveArtist) {
						description += item.artist;
						if (haveYear) {
							description += (", " + item.year);
						}
					} else if (haveYear) {
						description += item.year;
					}
				}
				description += ")";
			} else {
				description = item.title;
			}
			// include address if this is a stream
			if (item.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets a ringtone once storage write permission is held. ringtoneType is the menu type 1, 2 or
	 * 3 and is also used as the permission request code, so onRequestPermissionsResult can map the
	 * answer back. When permission is missing the method returns early and leaves the pending
	 * fields set for that callback; otherwise it acts at once and clears them.
	 */
	private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the user first sees a confirm dialog: OK requests the
			// permission, while Cancel or dismissing drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType equals the ringtoneType stored on entry, so it
							// serves as the same request code as the direct request below.
							ActivityCompat.requestPermissions(Audio534060.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			return;
		}

		// Menu types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, the values
		// getRingtoneTypeName accepts; any other value does nothing.
		switch (ringtoneType) {
		case 1:
			setRingtoneFromItem(trackIndex, 1);
			break;
		case 2:
			setRingtoneFromItem(trackIndex, 2);
			break;
		case 3:
			setRingtoneFromItem(trackIndex, 4);
			break;
		default:
			// no-op
			break;
		}

		// Only reached when permission was already granted, so the request is complete and nothing
		// is left pending.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, giving it a maximum age
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void refreshPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.LOAD", null, this,
				Audio534060_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534060_playlist.json");
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Takes the result of a track info lookup, possibly on a worker thread, and shows dialog 2. It
	 * clears the task fields at once, then posts the dialog work to the handler, which removes the
	 * progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String infoText;
					// TrackInfo2.empty() is compared by reference, so only that instance counts as
					// no information.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The stream's song title goes below the item title after two line
							// breaks, e.g. "Station", blank line, "Artist - Song".
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int status = info.status;
						int currListeners = info.currentListeners;
						int maxListeners = info.maxListeners;
						int peakListeners = info.peakListeners;
						int uniqueListeners = info.uniqueListeners;
						int bitrate = info.bitrate;
						// A non-zero status picks the online text, followed by one line each for
						// current and unique listeners, peak, maximum and bitrate.
						infoText = getString((status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSep + getString(R.string.metadata_current_listeners, currListeners, uniqueListeners)
								+ lineSep + getString(R.string.metadata_peak_listeners, peakListeners)
								+ lineSep + getString(R.string.metadata_max_listeners, maxListeners)
								+ lineSep + getString(R.string.metadata_bitrate, bitrate);
					} else {
						trackInfoTitle = item.title;
						infoText = "";
					}

					// Album, artist and year are cleared, so onPrepareDialog hides those sections
					// for every lookup started from this activity.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = infoText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that yielded no information is remembered, so isNewTrackUrl
					// skips the network fetch the next time the same stream is asked for.
					if (item.type.isLiveStream() && ((info == null) || (info == TrackInfo2.empty()))) {
						lastFailedUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode, and shows the toast
	 * when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service playlist already has the same order as the one just shuffled,
				// it is not shuffled again, so both lists keep one order. Without an activity
				// playlist it is always shuffled.
				if (((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Only SHUFFLE tints the button with textColor; every other mode restores the plain icon and
	 * uses the off color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int filterColor = 0;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = indicatorOffColor;
				break;
			case SHUFFLE:
				filterColor = textColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = indicatorOffColor;
				break;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the off color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both active ones tinted with textColor by the final filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int filterColor = 0;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = indicatorOffColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColor = textColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				filterColor = textColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = indicatorOffColor;
				break;
			}
			imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local playlist, then refreshes the
	 * indicator and stores the mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, in the activity's
	 * private preferences, with the playlist's player state and current index. updateListAdapter
	 * scrolls back to listIndex; called from onPause and before a manual refresh.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Both buttons share one click listener, which tells them apart by comparing the button value
	 * with BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist; in
	 * every other case the play button is shown instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * file under the service's cache path.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return (service != null) && (fileName != null) && (fileName.length() > 0) &&
			   new File(service.getCachePath(fileName)).exists();
	}

	/**
	 * False for a null url and for the live stream that last returned no information, which sends
	 * onPrepareDialog straight to an empty result.
	 */
	private boolean isNewTrackUrl(String url) {
		return ((url != null) && !url.equals(lastFailedUrl));
	}

	/**
	 * Explains the need, then opens the system screen that lets this package change system
	 * settings, with request code 50. onActivityResult resumes the stored request when the
	 * permission was granted; Cancel or dismissing drops it.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.belrobex.TFLOW"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the player service while keeping the service on its current
	 * track. Callers assign the loaded playlist to the playlist field first, so the content check
	 * compares the service's list with it. When the content differs and it is not the same
	 * playlist either, the method returns without touching the service.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// keep the track the service is currently on
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it points at the item the
					// service is playing; otherwise the playing item is searched in the loaded
					// list, first as an item and then by uri. An index of -1 or one outside the
					// loaded list leaves its current index as it is.
					if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the service's playback state, so the list shows
				// the same state after the swap.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls and labels. An argument of -1 means the primary text color of the
	 * toolbar theme is used, and textColor is kept as it was when that theme attribute is missing.
	 * The indicators get the theme's inactive variant of that color, or the same color without a
	 * theme. Called with -1 from onCreate and with the swatch title color from
	 * onToolbarSwatchReady.
	 */
	private void applyToolbarColors(int textColor) {
		int theme = 0;
		Context context = this;
		if (textColor == -1) {
			theme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(context, theme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		indicatorOffColor = this.textColor;
		theme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
		if (theme != 0) {
			indicatorOffColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(context, theme), this.textColor);
		}

		View view = findViewById(R.id.play);
		if (view != null) {
			((ImageView)view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.pause);
		if (view != null) {
			((ImageView)view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.track_title);
		if (view != null) {
			((TextView)view).setTextColor(this.textColor);
		}
		view = findViewById(R.id.time_current);
		if (view != null) {
			((TextView)view).setTextColor(this.textColor);
		}
		view = findViewById(R.id.prev);
		if (view != null) {
			((ImageView)view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.next);
		if (view != null) {
			((ImageView)view).setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			((ImageView)view).setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			((ImageView)view).setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.time_total);
		if (view != null) {
			((TextView)view).setTextColor(this.textColor);
		}

	}

	/**
	 * Starts SetRingtoneService for a playlist item, after checking that external storage is
	 * mounted, that the item exists and that it is not a live stream. Each failed check shows its
	 * own long toast instead.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a telephony device; notification and alarm
						// sounds are allowed on devices without a phone radio.
						if (hasTelephony() || (ringtoneType != 1)) {
							Intent svcIntent = new Intent(this, SetRingtoneService.class);
							svcIntent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
							svcIntent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svcIntent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svcIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing view is looked up again on each call until found.
	 */
	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Plays the track at a list position. The current index is set first, then the whole playlist
	 * goes to the service with a play intent carrying the position. If the adapter has no item
	 * there, nothing is sent, though the index has already moved. Without a bound service, binding
	 * with the same intent lets onServiceConnected refresh the UI later.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", position);
				startService(intent);
				// to force an update of track title in UI
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException, which is why
	 * menu type 3 is converted to 4 before reaching setRingtoneFromItem.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
		case 1:
			id = R.string.ringtone;
			break;
		case 2:
			id = R.string.notification_sound;
			break;
		case 4:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. A named, empty
	 * playlist carrying the stored modes and this activity's class name is handed over statically,
	 * then the service is asked to expand it from the file, title, description and type arrays and
	 * save the result. The refresh spinner stays up until PLAYLIST_EXPANDED or an expanding error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio534060_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio534060/playlist_974969_849092_534060";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio534060_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio534060_track_files);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio534060_track_titles);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio534060_track_descriptions);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio534060_track_types);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME",
				"Audio534060_playlist.json");
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, and scrolls back
	 * to the saved listIndex. With a service it also handles auto-play: autoPlayTrack wins over
	 * autoPlayPending, and playback starts only when the service is stopped or paused on another
	 * playlist. For example AutoPlayTrack 2 with the service paused on this same playlist starts
	 * nothing, yet both flags are cleared.
	 */
	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,  com.belrobex.TFLOW.R.layout.audio_list_row_audio534060)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			boolean sameQueue;
			if (autoPlayTrack >= 0) {
				sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
					playTrackAt(0);
				}
			} else {
				// Neither auto-play flag is set, so nothing needs clearing.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * App-wide preferences holding the shuffle and repeat modes, separate from the
	 * activity-private preferences used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.belrobex.TFLOW.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; the fallbacks below are reached only when preferences
	 * are unavailable. valueOf throws for a name that is not a RepeatMode constant, and
	 * setRepeatMode writes only constant names.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
												  Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
													  Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True whenever the bound service holds the same playlist, whether or not audio is playing at
	 * the moment.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null)) &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs the user's grant; earlier versions allow it
	 * without one.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Counts as telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a missing manager
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * If the refresh item exists the spinner is shown at once; otherwise refreshInProgress stays
	 * true, and onCreateOptionsMenu calls this again once it finds the item.
	 */
	private void showRefreshProgress() {
		boolean startPending = true;
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startPending = false;
		}
		refreshInProgress = startPending;
	}

	/**
	 * Puts the seek bar at 0 and the current time at 0:00 after a stop.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears the spinner and the deferred flag, so a menu built later will not show it.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Rebuilds the player area from the service. When the service holds this playlist, the bar is
	 * enabled, its maximum is the duration, position and times are filled with 0:00 for -1, the
	 * title is taken only when none is shown or it reads no_track, and a once-a-second updater is
	 * scheduled while playing. Otherwise everything is reset, the title shows no_track and the
	 * list is redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String time = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					time = "0:00";
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					}
					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this playlist; the time
				// label follows the drag whenever a service is bound.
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
					public void onStartTrackingTouch(SeekBar seekBar) {
						// no-op
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// no-op
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager statically, then asks the service to write it to
	 * the same JSON file that refreshPlaylist loads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534060.PlaylistManager.action.SAVE", null, this,
				Audio534060_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534060_playlist.json");
		Audio534060_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the pause blink and leaves the time label visible, since the last tick may have hidden
	 * it.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Connection to the player service. On connect it takes the service instance from the binder's
	 * serviceRef, redraws the player, starts blinking when paused on this playlist, and reconciles
	 * playlists: an empty service gets the activity's list, while a service holding the same
	 * playlist has its instance adopted by the activity and the adapter. Auto-play follows, then
	 * the indicators are redrawn from stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Same auto-play rule as updateListAdapter: playback starts only when the service is
				// stopped, or paused on another playlist. Both flags are cleared so it cannot run twice.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An auto-play request is consumed even when canAutoPlay is false, so reconnecting
				// later does not start playback unexpectedly.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service. On connect it selects the shared cache file, merges this
	 * activity's own cache file into it, then restarts the refresh pass, cancelling any pass still
	 * running. On disconnect it drops the service reference along with playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio534060_cache.dat");
			if (cacheRefreshTask != null) {
				cacheRefreshTask.cancel(true);
			}
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio534060.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
			playlistLoader = null;
		}

	};

	/**
	 * Keeps the seek bar and time label in step with playback, rescheduling itself every 1000 ms
	 * while the service reports playing and stopping by itself once it does not. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each tick toggles the current time label between visible and invisible; started when
	 * playback is paused on this playlist and stopped by stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio534060_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Asks the shared ParentChecker whether the parent can be reached, with "material" as its
	 * second argument.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. With the permission now granted
	 * the stored request is resumed, which may in turn ask for storage permission; otherwise it is
	 * dropped. The base class always sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls. Play hands the whole playlist to the service with the
	 * current index, or 0 without a playlist. Previous and next go to the service when it holds
	 * this playlist, and otherwise only move the local cursor and redraw the list. Shuffle toggles
	 * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
				}
			}
		}
	}

	/**
	 * Sets up the screen and starts getting the playlist. The controls stub is inflated and wired,
	 * saved dialog and refresh state is restored, and the auto-play flags are read from the
	 * intent. When the playlist manager is idle, an expandable playlist is requested from the
	 * saved file and a plain one is built from the resource arrays at once. While it is busy only
	 * the flags and spinner are set, and the result arrives through the receiver registered in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio534060_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls under the id the layout itself gives them, so the
			// findViewById calls below and onToolbarSwatchReady can find them.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton mcButton = (ImageButton)findViewById(R.id.prev);
		if (mcButton != null) {
			mcButton.setOnClickListener(this);
		}
		mcButton = (ImageButton)findViewById(R.id.next);
		if (mcButton != null) {
			mcButton.setOnClickListener(this);
		}

		mcButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (mcButton != null) {
			mcButton.setOnClickListener(this);
		}
		mcButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (mcButton != null) {
			mcButton.setOnClickListener(this);
		}

        // The layout must contain the recycler; later code uses this field without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultTextColor == -1) {
			defaultTextColor = ColorUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key name is kept as it stands; it must match the one written in
			// onSaveInstanceState.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean notifPrompt = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			notifPrompt = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh launch; recreation and launches from the
		// notification keep the current playback.
		autoPlayPending = ((savedInstanceState == null) && !notifPrompt);

		// While the manager is already loading or expanding, no new request is sent, and its
		// result is picked up by PlaylistManagerReceiver.
		if (!Audio534060_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio534060_track_types, R.array.Audio534060_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A maximum age of 0 is passed instead while the track
				// info dialog or its lookup is being restored.
				refreshPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			} else {
				// A playlist that does not need expanding is built in place from the four resource
				// arrays with the stored modes, and the list is filled immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio534060/playlist_974969_849092_534060";
				Playlist.PlaylistExpander loaded = builder.loadTracks(this,
													   R.array.Audio534060_track_files,
													   R.array.Audio534060_track_titles,
													   R.array.Audio534060_track_descriptions,
													   R.array.Audio534060_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.activityClassName = getClass().getName();
				playlist = loaded.build();

				// update list immediately
				updateListAdapter();
			}
		} else {
			// After recreation the saved expandable and refresh flags are kept; only a fresh start
			// works them out again from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio534060_track_types, R.array.Audio534060_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio534060_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, container);

		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation is stored in lastRotation and not read again in this class.
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel aborts the running lookup and removes
	 * itself; its contents are filled and the lookup started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // progress while track info is loading
			ProgressDialog pdlg = new ProgressDialog(this);
			pdlg.setMessage(getString(R.string.getting_track_info));
			pdlg.setIndeterminate(true);
			pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pdlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar with its icon when enabled. The refresh item is
	 * kept only for expandable playlists, and a spinner deferred by showRefreshProgress is applied
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the ad into the same container as onCreate once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, container);
	}

	/**
	 * Cancels any track info lookup and drops the service reference; unbinding has already been
	 * done in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative positions are ignored; any other position starts that track through playTrackAt.
	 */
	@Override
	public void onItemClick(int playlistPosition) {
		if (playlistPosition < 0) {
			return;
		}
		playTrackAt(playlistPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Shuffle items leave handled false, so the base class also sees them and its result is
	 * returned. Refresh saves the list position before expanding so updateListAdapter can scroll
	 * back. Share builds text from the playing track, or from the playlist's current item, and
	 * falls back to a color name. goto_current_track only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				// if item is a stream, add its url
				AudioItem item2 = audioService.getCurrentItem();
				// A remote current item has its uri appended after the now-playing text, or stands
				// alone when that text was empty or no_track.
				if ((item2 != null) && item2.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + item2.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = buildTrackDescription(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					ColorUtils.getColorName(this, defaultTextColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if (!handled) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The list position is saved here, so it survives both a stop and the process being killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * Dialog 2 copies the stored title and texts into the view, hiding each heading, divider and
	 * text whose value is empty; the scroll offset is restored in a posted runnable so it applies
	 * after layout. Dialog 3 starts the lookup for pendingItem, or dismisses itself when there is
	 * none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = null;
				titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starting the lookup happens here, each time the progress dialog is prepared. Live items
		// use MetadataFetchTask, asset items AssetInfoTask, and everything else RemoteInfoTask.
		case 3: // progress while track info is loading
			// A live stream that failed before is not fetched again and gets TrackInfo2.empty() at
			// once.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewTrackUrl(pendingItem.uri)) {
						final AudioItem _item = pendingItem;
						// The callback may arrive on a worker thread, so showing the result is
						// posted to the handler, and showTrackInfo posts its dialog work again.
						final BaseHttpTask.Listener taskListener = new BaseHttpTask.Listener() {
								@Override
								public void onComplete(TrackInfo2 trackInfo) {
									infoTask = null;
									pendingItem = null;
									if (handler != null) {
										final TrackInfo2 _info = trackInfo;
										handler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(_item, _info);
											}
										});
									}
								}
							};
						MetadataFetchTask streamTask = new MetadataFetchTask(taskListener);
						infoTask = streamTask;
						streamTask.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					final AudioItem _item = pendingItem;
					// This listener always hands TrackInfo2.empty() to showTrackInfo, so for these
					// tracks the dialog shows the item's own title and description.
					final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(String title, String album, String artist, String year) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								final TrackInfo2 _info = TrackInfo2.empty();
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(_item, _info);
									}
								});
							}
						}
					};

					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskListener);
						infoTask = assetTask;
						try {
							String uri = pendingItem.uri;
							// Asset uris are relative to the playlist folder, so "a.mp3" in folder
							// "music" opens "music/a.mp3"; a null or empty folder leaves the uri
							// as it is.
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								uri = assetFolder + "/" + uri;
							}
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
						infoTask = remoteTask;
						remoteTask.execute(pendingItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu ringtone types used by checkPermissionAndSetRingtone; 3 is
	 * converted to 4 here too. A denied or empty result does nothing, and the pending fields are
	 * cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning to an expandable playlist the ad state is reset and the manager's last status
	 * decides what is reloaded: EXPANDED expands again, SAVED reloads the file with a 24 hour
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio534060_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; otherwise the last stored
	 * value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service without starting it, while the cache service is both started and
	 * bound so it keeps running after onStop unbinds. The player type is read from preferences
	 * each time. Receivers are registered only when not already present, and the player area is
	 * redrawn at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters all three receivers, forgets the cached views
	 * and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio534060_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch value of -1 leaves the controls background as it is; the title color is always
	 * applied, with -1 meaning the toolbar theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// no-op
	}

	/**
	 * Each entry uses the track index as its item id and its group id as the action: 6 track info,
	 * 1 ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if ((this.playlist != null) && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the action from the group id and the track from the item id; an item id of -1 goes
	 * to the base class. Ringtone groups go through the write-settings and storage permission
	 * flow, share and track info act on the chosen item, and groups 11 to 19 handle download,
	 * cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean trackStarted = false;
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		case 4:
			if (this.shareMenuEnabled) {
				Intent intent = null;
				int errorThingy = 0;

				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(trackIndex);
					if (item2 != null) {
						String shareText = buildTrackDescription(item2);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultTextColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						errorThingy = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorThingy = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, errorThingy, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 1:
			if (this.ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2:
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3:
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case 6:
			if (this.playlist != null) {
				AudioItem item2 = this.playlist.getItem(trackIndex);
				if (item2 != null) {
					// The track info request only stores the item; onPrepareDialog starts the
					// lookup when dialog 3 is prepared.
					item2.type.isLiveStream();
					pendingItem = item2;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (this.playlist != null) {
				AudioItem item2 = this.playlist.getItem(trackIndex);
				if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// The play and load PendingIntents get separate request codes from
					// IdGenerator, since PendingIntents whose intents differ only in extras would
					// otherwise match.
					int reqCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String audioTitle = item2.title;
					String listId = null;
					// Downloads the track and hands the cache service a PendingIntent that plays
					// it afterwards, carrying the playlist id, manager prefix, title and a second
					// PendingIntent that reloads the saved playlist.
					Intent intent = new Intent("com.belrobex.TFLOW.audio.action.PLAY", null,
						this, AudioService.class);
					intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						listId = playlist.id;
						intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_ID", listId);
					}
					intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX",
						Audio534060_PlaylistManager.getActionPrefix());
					if ((audioTitle != null) && !audioTitle.isEmpty()) {
						intent.putExtra("com.belrobex.TFLOW.extra.TITLE", audioTitle);
					}
					Intent loadListIntent = Audio534060_PlaylistManager.createLoadIntent(this,
						"Audio534060_playlist.json");
					intent.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadListIntent, 0));
					PendingIntent pi = PendingIntent.getService(this, reqCode, intent, 0);
					if (pi != null) {
						if (cacheService != null) {
							cacheService.enqueueDownload(item2.uri, false, true, pi);
						} else {
							Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", pi);
							startService(cacheIntent);
						}
						trackStarted = true;
					} else {
						// A null PendingIntent ends the action here with a toast.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		case 12:
			if (this.playlist != null) {
				AudioItem item2 = this.playlist.getItem(trackIndex);
				if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// Without a bound cache service the same request goes to it as a
					// started-service intent.
					if (cacheService != null) {
						cacheService.download(item2.uri);
					} else {
						Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item2.uri);
						cacheIntent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13:
			if ((this.playlist != null) && (cacheService != null)) {
				AudioItem item2 = this.playlist.getItem(trackIndex);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
			break;
		case 19:
			if (this.playlist != null) {
				AudioItem item2 = this.playlist.getItem(trackIndex);
				if (item2 != null) {
					if (cacheService != null) {
						cacheService.deleteCache(item2.uri);
					} else {
						Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", item2.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 16:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			if ((audioService != null) && (this.playlist != null) &&
				this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
				this.playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if ((audioService != null) && (this.playlist != null) &&
				this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
				this.playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			if ((audioService != null) && (this.playlist != null)) {
				// Resetting progress seeks to 0 only when the chosen row is the service's current
				// track; otherwise, with a cache service, only its stored progress is set back to
				// 0, and the list is redrawn after either.
				boolean refresh =
					this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(trackIndex);
				boolean updated = false;
				if (refresh) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(trackIndex);
			trackStarted = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (trackStarted) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies player broadcasts to the UI, ignoring every broadcast while the service holds
	 * another playlist. STATE_CHANGED maps the state name with valueOf, updates buttons, blinking
	 * and progress for each state and redraws the list; POSITION_CHANGED moves the bar;
	 * now-playing text and error messages replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
				intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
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
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopBlinking();
					// After a stop the title is blanked, unless it already reads no_track.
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
			} else if ("com.belrobex.TFLOW.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track; a new text arriving while the player is
				// stopped and a track title is shown blanks it instead.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belrobex.TFLOW.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the new playlist with the
	 * stored modes, pass it to the player and refresh the list and indicators; LOADED also saves
	 * it and redraws the player. NOT_LOADED falls back to expanding from resources. Only an
	 * expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the playlist that was shown until now.
				boolean isCurrentPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio534060_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					updateListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio534060_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateListAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrobex.TFLOW.Audio534060.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The base activity is told to show its toolbar for this screen.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }

}

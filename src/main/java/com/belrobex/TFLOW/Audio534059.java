/*
 * Runs a playlist screen that lists audio tracks, drives playback through a bound AudioService and
 * keeps per-track download state through a bound AudioCacheService. onCreate builds a fixed
 * playlist from resource arrays, or asks Audio534059_PlaylistManager to load or expand one. That
 * result arrives as a local broadcast, is handed to the player by syncServicePlaylist and is shown
 * by refreshPlaylistView. onStart binds both services and registers three receivers, and onStop
 * releases each of them. Context-menu picks lead to setting a sound through a two-step permission
 * flow, to sharing, or to a track-info fetch that ends in a dialog.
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

public class Audio534059 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Color index passed to ColorUtils.getColorName for the fallback share text, used when no
	 * track text can be built. -1 means unset, and onCreate then fills it from
	 * ColorUtils.getAccentColor.
	 */
	int listeningToColorIndex = -1;
	private static boolean firstLaunch = true;

	/**
	 * Sound kind (1 ringtone, 2 notification sound, 3 alarm) of a request that is waiting on a
	 * permission, paired with the row index in pendingPermissionTrack. Both are -1 when nothing
	 * waits. The kind doubles as the permission request code, so onRequestPermissionsResult maps
	 * requestCode 1, 2 or 3 back to a RingtoneManager type and then clears both fields.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Static, so every instance of this screen shares one checker; only isParentReachable consults
	 * it.
	 */
	private static AndromoActivity.ParentChecker sharedActivityState = new AndromoActivity.ParentChecker();

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so the service and playlist broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync is kept here. A new cache-service connection cancels the previous sync
	 * before starting another, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask syncTask;
	private int toolbarColor;

	// player type defaults
	private PlayerType streamType = PlayerType.STREAM;

	// GetTrackInfo
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Texts shown by the track info dialog. showTrackInfo fills them, and onPrepareDialog copies
	 * them into the views, hiding each section whose string is null or empty. onSaveInstanceState
	 * and onCreate carry them across a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the waiting
	 * dialog, and onPrepareDialog reads it to start the fetch. It is cleared when the result
	 * arrives or the wait is cancelled, and it is saved so that a restart can tell a fetch was
	 * unfinished.
	 */
	AudioItem pendingContextItem;
	/**
	 * Running metadata task, kept so that cancelling the waiting dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info came back empty. isNewHtml compares against it so the
	 * same stream is not fetched again, and it is saved under the "LastBad7Html" key. volatile
	 * makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	// theme
	private int themeColor = 0xdfffffff;
	/**
	 * themeColor tints the controls and texts. applyToolbarColors replaces both starting values,
	 * taking themeColor from the toolbar theme or the swatch and deriving the accent as its
	 * inactive variant for the shuffle and repeat indicators.
	 */
	private int themeAccentColor = 0xdfffffff;

	// service variables
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart and playTrackAt do not issue a second bind while a
	 * connection is pending. onStop unbinds when either this flag or serviceBound is set, and then
	 * clears both.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Holds the boolean result of bindService in onStart and is set true again on connect. While
	 * it is false, the next onStart starts and binds the cache service again.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private BindingRecord audioCacheServiceConnectionTarget;

	// user interface
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification. Together with autoPlayTrack,
	 * it asks for one automatic start. That start is consumed by whichever of onServiceConnected
	 * or refreshPlaylistView first finds both the playlist and the service present.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * These flags gate which entries onCreateContextMenu adds and which picks
	 * onContextItemSelected acts on. The ringtone entry also needs a device with telephony.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Toggled by blinkTask on each tick to alternate the elapsed-time label between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle. It is kept apart from the view so that it survives a
	 * restart, and so that updatePlaybackUi can tell whether the title still shows the no-track
	 * string.
	 */
	private String statusText;
	/**
	 * Created while the activity is built on the main thread, so runnables posted through it run
	 * on the UI thread. showTrackInfo relies on this to touch dialogs from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Refresh item from the options menu, or null when the menu is not built yet or has no refresh
	 * entry. refreshAnimating records a spinner request made while the item was null, so
	 * onCreateOptionsMenu can start it later. needRefreshAction decides whether the item is kept
	 * in the menu at all.
	 */
	private MenuItem refreshMenuItem;
		private boolean refreshAnimating;
		private boolean needRefreshAction;

    /**
     * Lowercases the fixed prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	// to auto-play a track after UI is built, though the playlist may not be done loading/expanding
    boolean showingTrackInfo;
    /**
     * Row taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    // playlist
    private Playlist playlist;

    // rotation
    private int rotationIndex = -1;

    /**
     * serviceRef.get() may yield null, which is why the steps below check audioService again before
     * using it.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        // Runs once the bind completes. It refreshes the controls, reconciles the activity's
        // playlist with the service's playlist, performs any pending auto-play, and finally
        // repaints the shuffle and repeat indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // update state of player from bundle
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // When the service is already paused on this playlist, the blinking time display
                // starts, matching what AudioServiceReceiver does on a Paused broadcast.
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // A missing or empty service playlist takes the activity's list. A service list that
            // isSamePlaylist matches replaces the activity's copy, so both sides share one object
            // and the adapter shows the service's current track. A different playlist in the
            // service is left alone. Each hand-over also zeroes startPosition and turns
            // auto-resume off.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistsInitialized = audioServicePlaylist != null && audioServicePlaylist.size() != 0;
                if (!playlistsInitialized) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Pending autoplay is handled once. A track from the launching intent
                // ("AutoPlayTrack") takes precedence; otherwise a fresh launch starts track 0.
                // Both flags are cleared, so refreshPlaylistView will not start it again. Playback
                // starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist));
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

            // The indicators are read back from preferences through getShuffleMode and
            // getRepeatMode, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Connecting selects the cache file and starts a sync;
     * disconnecting forgets the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file and merges this screen's own cache file into it. It
            // then starts a fresh CacheSyncTask so the list rows reflect the files on storage. Any
            // older sync is cancelled first, so only the newest one updates the list.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio534059_cache.dat");
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio534059.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing these fields makes the next onStart start and bind the cache service again.
            cacheServiceBound = false;
            audioCacheServiceConnectionTarget = null;
            cacheService = null;
        }
    };

	/**
	 * Each tick flips the elapsed-time label between VISIBLE and INVISIBLE. The blink starts when
	 * playback pauses, and stopBlinkingTime stops it and leaves the label visible. The tick does
	 * nothing until the label has been looked up.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// periodically update track time display
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// getPosition gives -1 when no position is known, and the label then shows 0:00.
				// For example, a position of 75000 is passed to TimeFormatter.format for the
				// label.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				// The task reposts itself once a second only while the service is playing, so the
				// loop ends on its own after a pause or stop. updatePlaybackUi schedules it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000);
				}
			}

		}
	};

	/**
	 * Background pass that reconciles cache records with the files on storage and with the
	 * player's current track. It returns Boolean true if any record changed, so onPostExecute can
	 * redraw the list. It reads the activity's fields directly, so activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio534059 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] arg) {

			boolean changed = false;
			// Takes the service and playlist references once. If the activity replaces its fields
			// later, this pass keeps working on the objects it started with.
			AudioCacheService cacheService = activity.cacheService;
			Playlist playlist = activity.playlist;
			if (playlist == null || cacheService == null) {
				return new Boolean(changed);
			}

			// Files are checked only while DeviceState.isStorageReadable() is true. When cacheLocal
			// is false, cached stays false, so every flagged item is unflagged and every DOWNLOADED
			// item is set back to NONE.
			boolean cacheLocal = DeviceState.isStorageReadable();
			boolean allowDownload = NetworkState.isDownloadAllowed();
			int playlistIndex, playlistCount;
			CacheItem cacheItem;
			// With the player bound, records are also matched against the playing track. When the
			// player holds another playlist, current is AudioItem.empty() and iplaying is false,
			// so no row is treated as the playing one.
			if (activity.audioService != null) {
				boolean iplaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem current = iplaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				playlistCount = playlist.size();
				for (playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); ++playlistIndex) {
					AudioItem item = playlist.getItem(playlistIndex);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isplaying = item.isSameTrack(current);
					if (cacheService.hasItem(uri)) {
						cacheItem = cacheService.getCacheItem(uri);
						boolean flagged = cacheItem.cached;
						if (flagged) {
							// for flagged items: check for cache storage, if it no longer exists clear the flag
							boolean cached = false;
							if (cacheLocal) {
								cached = cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
							}
							if (!cached) {
								cacheService.setItemFlag(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A DOWNLOADED record without the flag is flagged again when its file
							// still exists, or set back to NONE when it does not. changed is set
							// in both cases.
							boolean cached = false;
							if (cacheLocal) {
								// for locally-cached items, verify that we still have the item
								cached = cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
							}
							if (cached) {
								// ensure flagged
								cacheService.setItemFlag(uri, true);
							} else {
								// no longer downloaded
								cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						// A QUEUED record downloads only when NetworkState allows downloading and
						// the item is downloadable and not a live stream. A PLAYING or STREAMING
						// record that is not the player's current track is marked STOPPED, which
						// clears status left over from an earlier track.
						CacheItem.CacheState state = cacheItem.state;
						if (allowDownload && CacheItem.CacheState.QUEUED == state) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								// download the item
								cacheService.download(item.uri);
							}
						} else if ((CacheItem.CacheState.PLAYING == state || CacheItem.CacheState.STREAMING == state)
								&& (!iplaying || !isplaying)) {
							// current playing cache item does not match the playing track, mark stopped
							cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// This runs even for uris with no cache record. It writes STREAMING or PLAYING
					// while the player plays and PAUSED while it is paused; a stopped player
					// leaves the status as it is. For example, a paused service on this playlist
					// with row 3 current sets row 3 to PAUSED and makes changed true.
					if (iplaying && isplaying) {
						// this is the playing track, set cache status
						if (activity.audioService.isPlaying()) {
							cacheService.setItemStatus(uri, (activity.audioService.isStreaming())
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						} else if (activity.audioService.isPaused()) {
							cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// player isn't running, just verify downloaded items still exist if flagged
				playlistCount = playlist.size();
				for (playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); ++playlistIndex) {
					AudioItem item = playlist.getItem(playlistIndex);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (cacheService.hasItem(uri)) {
						cacheItem = cacheService.getCacheItem(uri);
						boolean flagged = cacheItem.cached;
						if (flagged) {
							// for flagged items: check for cache storage, if doesn't exist clear flag
							boolean cached = false;
							if (cacheLocal) {
								cached = cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
							}
							if (!cached) {
								// clear flag
								cacheService.setItemFlag(uri, false);
								changed = true;
							}
						} else {
							// verify state of item that is not flagged but is downloaded
							CacheItem.CacheState state = cacheItem.state;
							if (state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = false;
								if (cacheLocal) {
									// for locally-cached items, verify that we still have the item
									cached = cacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (cached) {
									// ensure flagged
									cacheService.setItemFlag(uri, true);
								} else {
									// no longer downloaded
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, and AsyncTask skips it after cancel. A false result, or a
			// list without a RecyclerView or adapter, leaves the rows untouched.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					// at least one item was changed
					RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
					if (adapt != null) {
						// this notifies the change in the list so it will be redrawn
						adapt.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the share text: the title, then the non-empty details in parentheses, then the uri
	 * when the item is shareable. For example, title "Song" with album "A", an empty artist and
	 * year "C" gives "Song (A, C)". An item without a title uses only its uri. The result is
	 * passed through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowplaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String d1 = item.album;
				String d2 = item.artist;
				String d3 = item.year;
				boolean useDetail1 = (d1 != null && d1.length() > 0);
				boolean useDetail2 = (d2 != null && d2.length() > 0);
				boolean useDetail3 = (d3 != null && d3.length() > 0);
				boolean useD = useDetail1 || useDetail2 || useDetail3;
				nowplaying = title;
				if (useD) {
					nowplaying += " (";
					if (useDetail1) {
						nowplaying += d1;
						if (useDetail2) {
							nowplaying += ", " + d2;
						}
						if (useDetail3) {
							nowplaying += ", " + d3;
						}
					} else if (useDetail2) {
						nowplaying += d2;
						if (useDetail3) {
							nowplaying += ", " + d3;
						}
					} else if (useDetail3) {
						nowplaying += d3;
					}
					nowplaying += ")";
				}
				// The uri is appended only when isRemote is true, with one space before it. For
				// example, "Song (A, C)" for a remote item becomes "Song (A, C) " followed by its
				// uri.
				if (item.isRemote()) {
					if (nowplaying.length() > 0) {
						nowplaying += " ";
					}
					nowplaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowplaying = item.uri;
				}
			}
		}
		// When item is null, or has neither a title nor a uri, an empty string is passed into the
		// format, so the result is still the wrapper text.
		return getString(R.string.listening_to, nowplaying);
	}



	/**
	 * Records the request first, so that both dialog paths and the permission callback know which
	 * sound and row to use. Without storage permission, it either explains through
	 * showPermissionDialog and then asks, or asks directly, using ringtoneType as the request
	 * code. With permission already granted, it sets the sound at once and clears the pending
	 * pair.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int selection) {
								// Both dialog buttons share this listener. Only the positive
								// button requests the permission; any other choice drops the
								// pending request.
								switch (selection) {
									case Dialog.BUTTON_POSITIVE:
										String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
										ActivityCompat.requestPermissions(Audio534059.this, new String[] {permission},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// Asks without an explanation. The answer arrives in onRequestPermissionsResult
				// with requestCode equal to ringtoneType.
				ActivityCompat.requestPermissions(this, new String[] {permission}, ringtoneType);
			}
		} else {
			// Maps the menu group number to a RingtoneManager type. Any other number sets nothing,
			// but the pending pair is still cleared.
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; callers pass ONE_DAY or FORCE (0). The outcome comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast. On the second, PlaylistManagerReceiver expands the
	 * playlist from the resource arrays instead.
	 */
	private void refreshPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534059.PlaylistManager.action.LOAD", null, this,
				Audio534059_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534059_playlist.json");
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work through uiHandler so that it runs
	 * on the UI thread, whichever thread calls. The waiting dialog is removed before the info
	 * dialog is shown.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 info) {
		infoTask = null;
		pendingContextItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_ID);
					// TrackInfo2.empty() is compared by identity as the no-data result. A real
					// result puts the description under the title and builds the listener and
					// bitrate block.
					if (info != null && info != TrackInfo2.empty()) {
						String endLine = System.getProperty("line.separator");
						// For example, item title "Song" with stream song title "Live Set" gives
						// "Song", two line separators, then "Live Set". An empty stream title
						// leaves just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + endLine + endLine +
								info.getSongTitle() : item.title;
						// A status of 0 picks the offline string and any other value picks the
						// online one. The current, peak and maximum listener lines and the bitrate
						// follow, each separated by a line separator.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
								endLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) +
								endLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) +
								endLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + endLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections. Only the title, the stream block and the description can
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO_ID);
					// A live stream that produced no data records its uri in lastBadHtml. The next
					// info request for the same uri then skips the network, because isNewHtml
					// returns false.
					if (item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * The shuffle mode is applied to both the activity's list and the service's list, then stored
	 * in preferences. The service's list is not shuffled again when hasSameOrder reports the same
	 * items as the activity's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
		// The activity's list is shuffled again on every call with SHUFFLE, even when it was
		// already shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (Playlist.ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}
		// The local name shadows the field, so the activity's list is reached as this.playlist
		// below.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// When the activity has no list, the service list is always shuffled. For example, if
			// both lists already hold the same order, the service list keeps it.
			if (Playlist.ShuffleMode.SHUFFLE == mode && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getPreferences2();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// The mode is stored as the enum name. getShuffleMode reads it back with valueOf,
				// which throws IllegalArgumentException for a name that is not a constant.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * SHUFFLE tints the button with themeColor and keeps its current drawable. SEQUENTIAL and any
	 * other value reset the drawable and use the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable
									(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown values show the plain repeat icon in the accent color. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in themeColor, so an active mode shows
	 * in the stronger color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator;
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable
									(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable
									(
									R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable
									(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and then to the activity's list, updates the indicator, and
	 * saves the name under PREF_REPEAT_MODE. A null or empty notification shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getPreferences2();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a tap outside the dialog reaches
	 * onCancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows pause only when playing is true and the service holds this screen's playlist;
	 * otherwise play is shown. So a service that is playing another list still offers play here.
	 * The button views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean newPlayingControls = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (newPlayingControls) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (newPlayingControls) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for null and for the uri that last failed. A failing live stream is therefore
	 * fetched only once, until another failure replaces lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false. The positive button opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then resumes
	 * through setRingtoneWithPermission once canWriteSettings is true. Any other answer, or a
	 * cancel, drops the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selection) {
						switch (selection) {
							case Dialog.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent
										(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								String uri = "package:com.belrobex.TFLOW";
								settingsIntent.setData(Uri.parse(uri));
								startActivityForResult(settingsIntent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// a single Toast is reused so that frequent updates replace the previous text
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means there is no swatch. themeColor then comes from the primary text color of
	 * the toolbar theme when that attribute resolves; otherwise it keeps its value.
	 * themeAccentColor starts equal to themeColor and becomes its inactive variant when the theme
	 * resolves. Play, pause, previous, next, title and times take themeColor; the shuffle and
	 * repeat indicators take the accent.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, id));
			}
		} else {
			themeColor = color;
		}
		themeAccentColor = themeColor;
		int accentId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (accentId != 0) {
			themeAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapWithTheme(this, accentId),
					themeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		TextView tv2 = (TextView) findViewById(R.id.time_current);
		if (tv2 != null) {
			tv2.setTextColor(themeColor);
		}

		ImageView iv2 = (ImageView) findViewById(R.id.prev);
		if (iv2 != null) {
			iv2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iv3 = (ImageView) findViewById(R.id.next);
		if (iv3 != null) {
			iv3.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iv4 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv4 != null) {
			iv4.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iv5 = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv5 != null) {
			iv5.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv3 = (TextView) findViewById(R.id.time_total);
		if (tv3 != null) {
			tv3.setTextColor(themeColor);
		}
	}

	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and, for TYPE_RINGTONE, a device with telephony. Each failure shows a long
	 * toast, naming the sound kind where it applies. If all pass, the item, the playlist folder
	 * and the type go to SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// media is not mounted or not available
			String actionText = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, actionText), Toast.LENGTH_LONG)
					.show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// a live stream cannot be set as a sound
					String actionText = getRingtoneTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, actionText);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// handle the case where the ringtone is selected for a wifi-only device (no ringtone)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// send intent to service to handle setting ringtone
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks the view up once and caches it. A call made before the layout has the view does
	 * nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks index i as current in the activity's list, hands that list to the service and sends
	 * the play action with TRACK_INDEX i. The item comes from the adapter, so nothing plays when
	 * there is no adapter, no item at i, or no service yet. trackTitleView is dropped so the next
	 * title update looks the view up again. A lost binding is restored with the play intent;
	 * otherwise the controls are refreshed.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(i) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", i);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted, and anything else throws
	 * IllegalArgumentException. Callers must pass a RingtoneManager type, not the menu group
	 * numbers 1 to 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resid;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resid);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist object without loading tracks, using the same name, source, modes and
	 * activity class as onCreate, and stores it in the manager through setLoadedPlaylist. It then
	 * sends EXPAND with the four track resource arrays and asks the manager to save the JSON file
	 * afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534059.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio534059_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio534059/playlist_974969_849092_534059";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio534059_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio534059_track_files);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio534059_track_titles);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio534059_track_descriptions);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio534059_track_types);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534059_playlist.json");
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved by savePlaylistState under "listIndex". It also runs the one-time auto-play by
	 * the same rule as onServiceConnected, so whichever of the two first finds both the playlist
	 * and the service performs it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio534059));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		if (playlist != null && audioService != null) {
			Playlist servicePlaylist;
			if (autoPlayTrack >= 0) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so this reads as: stopped, or paused on another
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Keys in the file returned by getPreferences2. Their values are enum names, read back with
	 * valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Opens a file with the fixed name ACTIVITY_CLASS_NAME, so the shuffle and repeat modes live
	 * there. The list position and player state go to this activity's own getPreferences file
	 * instead.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences(ACTIVITY_CLASS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win, and OFF is the default when the key is absent. The playlist, and then the
	 * service, are consulted only when no preferences object is returned. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPreferences2();
		Playlist.RepeatMode repeatMode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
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
	 * Same order as getRepeatMode: the stored name first, defaulting to SEQUENTIAL, and then the
	 * playlist or the service only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPreferences2();
		Playlist.ShuffleMode shuffleMode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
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
	 * Does nothing until the layout manager exists. It saves the first fully visible row, or 0
	 * when no row is fully visible. With a playlist loaded, it also saves the player state name
	 * and the current index. onPause and the refresh action both call it.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// persist the playlist state information
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns false when either the service or the playlist is missing; otherwise it defers to
	 * isSamePlaylist. The receiver and the controls use it to ignore a service that is busy with
	 * another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		Playlist service = audioService.getPlaylist();
		return playlist.isSamePlaylist(service);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the method returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as
	 * absent, which hides the ringtone entry and blocks TYPE_RINGTONE in setRingtoneFromItem.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			// the menu item is not ready yet; start the animation once it is
			refreshAnimating = true;
		}
	}

	/**
	 * Removing the action view brings back the item's normal icon. The deferred flag is cleared so
	 * that a later menu build does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshAnimating = false;
	}

	/**
	 * Rebuilds the controls from the service. With the service on this playlist, the bar is
	 * enabled and, if a track is loaded, sized to its duration and given the current position and
	 * both time labels; progressTask is scheduled while playing. Otherwise every control is reset
	 * to 0:00 and the no-track title, blinking stops and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int dur = audioService.getDuration();
					seekBar.setMax(dur);
					// The title is taken from the service only when the view is not cached yet, or
					// statusText is null or the no-track string. A title set by a broadcast is
					// therefore kept.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur1 = audioService.getDuration();
					if (dur1 != -1) {
						setTotalTimeText(TimeFormatter.format(dur1));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. Only user drags seek, and only while
				// the service is on this playlist, but the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(pos);
							}
							setCurrentTimeText(TimeFormatter.format(pos));
						}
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
				stopBlinkingTime();
				RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
				if (viewAdapter != null) {
					viewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list is handed to the manager through setLoadedPlaylist before SAVE is sent, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belrobex.TFLOW.Audio534059.PlaylistManager.action.SAVE", null, this,
				Audio534059_PlaylistManager.class);
		intent.putExtra("com.belrobex.TFLOW.PlaylistManager.extra.FILENAME", "Audio534059_playlist.json");
		Audio534059_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing before the time view has been looked up, since the blink acts only on that
	 * view.
	 */
	private void stopBlinkingTime() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// hands a loaded playlist to the audio service, keeping the current track if it is the same playlist
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// The service keeps its own list and the method returns early when that list differs
			// in content and is not the same playlist. When it is the same playlist, the current
			// index carries over: the service index is trusted if it still points at the service's
			// current item; otherwise the new list is searched by item and then by uri.
			if (servicePlaylist != null) {
				Playlist.sync();
				// Both shown callers assign the new list to the field first, so this.playlist and
				// the argument are the same object here.
				if (!servicePlaylist.contentEquals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the contents match.
				playlist.playerState = audioService.getState();
			}
			// Reached when the service has no list or the new list was accepted. The service then
			// takes this list, and its startPosition is reset to 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other position plays that row.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row index as its item id and the action as its group id: 6 track
	 * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
	 * decodes the pair. The info entry is added only when the row has an item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int groupId = 6;
				String title = getString(R.string.audio_context_menu_track_info);
				menu.add(groupId, listIndex, 0, title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio534059_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return sharedActivityState.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. The ringtone flow resumes only if writing is now allowed and
	 * a request is still pending; otherwise the pending pair is dropped. Every code, 50 included,
	 * also reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's list to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it holds this list; otherwise they
	 * move the activity's current index and redraw the rows. The shuffle indicator toggles between
	 * the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.belrobex.TFLOW.extra.TRACK_INDEX", index);
					intent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
	 * The menu item id is the row index and the group id is the action. An id of -1 means no row
	 * and goes to the base class, as does any unknown group. Groups 11 to 19 download and then
	 * play, download, cancel a download, delete the cached file, play, pause, stop, or restart
	 * from 0.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item, selected;
		Intent intent;
		int listIndex = menuItem.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 6:
				// Track Info Action
				if (playlist != null) {
					// Track info only stores the item and shows the waiting dialog. The fetch
					// itself starts in onPrepareDialog for that dialog.
					item = playlist.getItem(listIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingContextItem = item;
						showDialog(DIALOG_WAITING_ID);
					}
				}
				break;
			case 1:
				// Ringtone
				if (allowRingtone) {
					// When writing settings is allowed, the request goes straight to the
					// storage-permission step. Otherwise the user is first sent to the settings
					// screen. The notification and alarm groups follow the same pattern.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, listIndex);
					} else {
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				break;
			case 2:
				// Notification Sound
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, listIndex);
					} else {
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				break;
			case 3:
				// Alarm Sound
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, listIndex);
					} else {
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				break;
			case 4:
				// Share
				if (!allowShare) {
					break;
				}
				intent = null;
				if (playlist != null) {
					item = playlist.getItem(listIndex);
					if (item != null) {
						String nowplaying;
						nowplaying = buildNowPlayingText(item);
						// An empty text falls back to the listening string, built with the color
						// name from listeningToColorIndex.
						if (nowplaying.length() == 0) {
							nowplaying = getString(R.string.listening_to,
									ColorUtils.getColorName(this, listeningToColorIndex));
						}
						// send the message
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowplaying);
					} else {
						Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						t.show();
					}
				} else {
					Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			// Download and then play. The play intent is wrapped in a PendingIntent that the cache
			// service fires when the download finishes. It carries the row index, the playlist id,
			// the manager's action prefix, the title, and a second PendingIntent that reloads the
			// saved playlist. Each PendingIntent gets a fresh IdGenerator request code, so it does
			// not match an earlier one.
			case 11:
				if (playlist != null) {
					selected = playlist.getItem(listIndex);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						// when the download completes, start playing
						int requestId = IdGenerator.next();
						Playlist local = playlist;
						String name = selected.title;
						Intent intent2 = new Intent("com.belrobex.TFLOW.audio.action.PLAY",
								null, this, AudioService.class);
						intent2.putExtra
								("com.belrobex.TFLOW.extra.TRACK_INDEX",
										listIndex);
						intent2.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
						if (local != null) {
							intent2.putExtra
									("com.belrobex.TFLOW.extra.PLAYLIST_ID",
											local.id);
						}
						intent2.putExtra("com.belrobex.TFLOW.extra.PLAYLIST_MANAGER_PREFIX",
								Audio534059_PlaylistManager.getActionPrefix());
						if (name != null && !name.isEmpty()) {
							intent2.putExtra
									("com.belrobex.TFLOW.extra.TITLE", name);
						}
						Intent intent3 = Audio534059_PlaylistManager.createLoadIntent(this,
								"Audio534059_playlist.json");
						PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent3, 0);
						intent2.putExtra
								("com.belrobex.TFLOW.extra.PLAYLIST_LOAD_INTENT",
										loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent2, 0);
						if (pendingIntent != null) {
							// With the cache service bound, the download is queued directly.
							// Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
							// PendingIntent.
							if (cacheService != null) {
								// use cache service to download the item
								cacheService.enqueueDownload(selected.uri, false, true, pendingIntent);
							} else {
								intent2 = new Intent
										("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.belrobex.TFLOW.extra.FROM_URI", selected.uri);
								intent2.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", true);
								intent2.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent2);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							return true;
						}
					}
				}
				break;
			// Download only: through the bound service, or a DOWNLOAD intent with AUTOPLAY false.
			// Live streams and non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					selected = playlist.getItem(listIndex);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selected.uri);
						} else {
							intent = new Intent
									("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", selected.uri);
							intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it, nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					selected = playlist.getItem(listIndex);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			// Deletes the row's cached file, through the bound service or a DELETE intent to the
			// cache service.
			case 19:
				if (playlist != null) {
					selected = playlist.getItem(listIndex);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteCache(selected.uri);
						} else {
							intent = new Intent("com.belrobex.TFLOW.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			// Both groups simply play the chosen row.
			case 14:
			case 15:
				playTrackAt(listIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, like stop in group 17, acts only when the row is the current track of the
			// list the service is playing. startPosition is reset and auto-resume turned off
			// first.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist service = audioService.getPlaylist();
					if (playlist.isSamePlaylist(service) && playlist.isCurrentIndex(listIndex)) {
						// pause track if it is currently playing
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist service = audioService.getPlaylist();
					if (playlist.isSamePlaylist(service) && playlist.isCurrentIndex(listIndex)) {
						// stop playback if it is currently playing
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Restart from 0. For the current track, the player seeks to 0. The saved cache
			// progress for the row's uri is zeroed whenever the cache service is bound. The rows
			// are redrawn unless neither of these applied.
			case 18:
				boolean shouldUpdate = true;
				if (audioService != null && playlist != null) {
					Playlist service = audioService.getPlaylist();
					if (playlist.isSamePlaylist(service) && playlist.isCurrentIndex(listIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(listIndex), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(listIndex), 0);
					} else {
						shouldUpdate = false;
					}
					if (shouldUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the controls, the list and any restored dialog state, then gets a playlist by one of
	 * three paths. An active load or expand is left to finish. An expandable playlist is loaded
	 * from the saved file. A fixed playlist is built at once from the resource arrays. Service
	 * binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean playlistIsLoading;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio534059_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking a new one.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		ImageButton iBtn = (ImageButton) findViewById(R.id.prev);
		if (iBtn != null) {
			iBtn.setOnClickListener(this);
		}

		iBtn = (ImageButton) findViewById(R.id.next);
		if (iBtn != null) {
			iBtn.setOnClickListener(this);
		}

		iBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iBtn != null) {
			iBtn.setOnClickListener(this);
		}

		iBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iBtn != null) {
			iBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningToColorIndex == -1) {
			listeningToColorIndex = ColorUtils.getAccentColor(this);
		}

		// true when track info was being shown or fetched before the restart
		boolean gettingTrackInfo = false;

		// restore saved state (if any)
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true if the dialog was showing or a fetch was still
			// pending. Below, it only chooses FORCE instead of ONE_DAY for the reload.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingContextItem != null) {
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Names a row to play once both the service and the playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 is wanted only on a fresh launch. A restart, or a launch from the
		// notification, leaves playback as it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// check for an active load operation
		playlistIsLoading = Audio534059_PlaylistManager.isLoadingOrExpanding(this);
		// isLoadingOrExpanding keeps a second manager job from starting, for example after a
		// rotation while an expand is still running. The broadcast from the running job delivers
		// the playlist.
		if (!playlistIsLoading) {
			// check for an expandable playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio534059_track_types, R.array.Audio534059_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a playlist saved within the last day is reused. While track info was in
				// progress, a maximum age of 0 forces a reload.
				if (!showingTrackInfo && !gettingTrackInfo) {
					refreshPlaylistFromFile(ONE_DAY);
				} else {
					refreshPlaylistFromFile(FORCE);
				}
			} else {
				// create a static playlist from the defined tracks
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built directly from the four track arrays, with the
				// same name and activityClassName that expandPlaylist uses.
				expander.name = "Audio534059/playlist_974969_849092_534059";
				expander = expander.loadTracks(
						this,
						R.array.Audio534059_track_files,
						R.array.Audio534059_track_titles,
						R.array.Audio534059_track_descriptions,
						R.array.Audio534059_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				// The built list is shown at once. If no service is bound yet, auto-play waits for
				// onServiceConnected.
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// a load or expand is active, update the status display and don't start another job
			if (savedInstanceState == null) {
				// the first time this is created, query playlist to check if it is expandable
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio534059_track_types, R.array.Audio534059_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expand, not a plain load, restarts the spinner. After a restart,
			// playlistExpandable and needRefreshAction come from the saved state.
			if (Audio534059_PlaylistManager.isExpanding(this)) {
				updateRefreshAnimation();
			}
		}

		// ensure volume control is referencing the correct audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationIndex = display.getRotation();
		}

		// -1 makes applyToolbarColors derive colors from the toolbar theme. onToolbarSwatchReady
		// calls it again with the swatch title color.
		applyToolbarColors(-1);
	}

	/**
	 * The info dialog inflates its layout and keeps it in trackInfoView for onPrepareDialog to
	 * fill. The waiting dialog is an indeterminate progress dialog. Cancelling it while a task
	 * runs cancels infoTask, clears the pending item and removes the dialog, so the next
	 * showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_INFO_ID: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Closing the dialog either way clears showingTrackInfo, so
						// onSaveInstanceState records it as closed and onPrepareDialog stops
						// filling it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_WAITING_ID: {
				ProgressDialog dialog = new ProgressDialog(Audio534059.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							// cancel this task
							infoTask.cancel(true);
							infoTask = null;
							pendingContextItem = null;
							removeDialog(DIALOG_WAITING_ID);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the bar with its icon, or removed when showShareAction is
	 * false. The refresh item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed starts here, once refreshMenuItem has been
		// found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				updateRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch, clears the pending item and drops the service reference before
	 * the base class tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// task is running, cancel it
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingContextItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text with a remote uri appended, then the activity's
	 * current item through buildNowPlayingText, then the color-based fallback. Refresh saves the
	 * list position before expanding. The shuffle items leave handled false, so the base class
	 * also sees them. The repeat items count as handled only with a playlist loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				String service;
				if (audioService != null && audioService.hasTrack()) {
					// service knows the name of the current track
					service = audioService.getNowPlayingText();
					// An empty or no-track service text becomes an empty string, so only the uri
					// or the fallback is shared.
					if (service != null && service.length() > 0 && !service.equals(getString(R.string.no_track))) {
						service = getString(R.string.listening_to, service);
					} else {
						service = "";
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (service.length() > 0) {
							service += " ";
						}
						service += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// UI knows the name of the current track
					service = buildNowPlayingText(playlist.getCurrentItem());
				} else {
					service = "";
				}
				if (service.length() == 0) {
					service = getString(R.string.listening_to, ColorUtils.getColorName(this, listeningToColorIndex));
				}
				// send the message
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, service);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Saves the list position, player state and current index each time the screen leaves the
	 * foreground, so refreshPlaylistView can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. For the info dialog, it fills in the saved texts and hides each
	 * heading, divider and text trio whose string is empty. For the waiting dialog, it starts the
	 * fetch for pendingContextItem: live streams fetch stream metadata unless that uri already
	 * failed, assets are read from the app's assets, and anything else is fetched remotely. Each
	 * path ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_INFO_ID:
			    if (showingTrackInfo && trackInfoView != null) {
			        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			        if (textView != null) {
						// An empty or null title shows the "track has no title" string instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
			        }
			        View artistView = trackInfoView.findViewById(R.id.artist_heading);
			        View artistViewBar = trackInfoView.findViewById(R.id.artist_line);
			        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        	if (artistView != null) {
			        		artistView.setVisibility(View.VISIBLE);
			        	}
				        if (artistViewBar != null) {
				        	artistViewBar.setVisibility(View.VISIBLE);
				        }
				        if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
				        }
			        } else {
				        if (artistView != null) {
				        	artistView.setVisibility(View.GONE);
				        }
				        if (artistViewBar != null) {
				        	artistViewBar.setVisibility(View.GONE);
				        }
				        if (artistTextView != null) {
				        	artistTextView.setVisibility(View.GONE);
				        }
			        }
			        View albumView = trackInfoView.findViewById(R.id.album_heading);
			        View albumViewBar = trackInfoView.findViewById(R.id.album_line);
			        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        	if (albumView != null) {
			        		albumView.setVisibility(View.VISIBLE);
			        	}
				        if (albumViewBar != null) {
				        	albumViewBar.setVisibility(View.VISIBLE);
				        }
				        if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
				        }
			        } else {
				        if (albumView != null) {
				        	albumView.setVisibility(View.GONE);
				        }
				        if (albumViewBar != null) {
				        	albumViewBar.setVisibility(View.GONE);
				        }
				        if (albumTextView != null) {
				        	albumTextView.setVisibility(View.GONE);
				        }
			        }
			        View yearView = trackInfoView.findViewById(R.id.year_heading);
			        View yearViewBar = trackInfoView.findViewById(R.id.year_line);
			        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			        if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        	if (yearView != null) {
			        		yearView.setVisibility(View.VISIBLE);
			        	}
				        if (yearViewBar != null) {
				        	yearViewBar.setVisibility(View.VISIBLE);
				        }
				        if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
				        }
			        } else {
				        if (yearView != null) {
				        	yearView.setVisibility(View.GONE);
				        }
				        if (yearViewBar != null) {
				        	yearViewBar.setVisibility(View.GONE);
				        }
				        if (yearTextView != null) {
				        	yearTextView.setVisibility(View.GONE);
				        }
			        }
			        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
			        View shoutcastViewBar = trackInfoView.findViewById(R.id.shoutcast_line);
			        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        	if (shoutcastView != null) {
			        		shoutcastView.setVisibility(View.VISIBLE);
			        	}
				        if (shoutcastViewBar != null) {
				        	shoutcastViewBar.setVisibility(View.VISIBLE);
				        }
				        if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
				        }
			        } else {
				        if (shoutcastView != null) {
				        	shoutcastView.setVisibility(View.GONE);
				        }
				        if (shoutcastViewBar != null) {
				        	shoutcastViewBar.setVisibility(View.GONE);
				        }
				        if (shoutcastTextView != null) {
				        	shoutcastTextView.setVisibility(View.GONE);
				        }
			        }
			        View descriptionView = trackInfoView.findViewById(R.id.description_heading);
			        View descriptionViewBar = trackInfoView.findViewById(R.id.description_line);
			        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			        	if (descriptionView != null) {
			        		descriptionView.setVisibility(View.VISIBLE);
			        	}
				        if (descriptionViewBar != null) {
				        	descriptionViewBar.setVisibility(View.VISIBLE);
				        }
				        if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the dialog has laid out
							// the new text. trackInfoScrollY comes from the saved state, or is 0
							// for a new dialog.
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
				        if (descriptionView != null) {
				        	descriptionView.setVisibility(View.GONE);
				        }
				        if (descriptionViewBar != null) {
				        	descriptionViewBar.setVisibility(View.GONE);
				        }
				        if (descriptionTextView != null) {
				        	descriptionTextView.setVisibility(View.GONE);
				        }
			        }
			    }
				break;
			case DIALOG_WAITING_ID: {
				final AudioItem local = pendingContextItem;
				if (local != null) {
					final boolean live = local.type.isLiveStream();
					if (live) {
						// verify whether this needs to be fetched from the network
						if (isNewHtml(local.uri)) {
							// new html, fetch updated metadata
							pendingContextItem = local;
							BaseHttpTask.Listener complete = new BaseHttpTask.Listener()
							{
								public void onComplete(TrackInfo2 info)
								{
									pendingContextItem = null;
									// A failed fetch arrives as TrackInfo2.empty(),
									// so showTrackInfo gets a non-null value from this listener.
									showTrackInfo(local, info);
									infoTask = null;
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(complete);
							infoTask = task;
							task.execute(new String[] {local.uri});
						} else {
							// fetch failed once, do not try again
							showTrackInfo(local, TrackInfo2.empty());
						}
						// Live streams return here; the code below handles files only.
						return;
					}
					// non-live stream may be local (asset) or on network
					pendingContextItem = local;
					// For files, the dialog is given TrackInfo2.empty(), so it shows the item
					// title and description.
					TrackInfoTask.Listener complete = new TrackInfoTask.Listener() {
						public void onTrackInfoReady(String title, String album, String artist, String year) {
							pendingContextItem = null;
							TrackInfo2 info = TrackInfo2.empty();
							showTrackInfo(local, info);
							infoTask = null;
						}
					};
					if (local.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(complete);
						infoTask = task;
						try {
							String path = local.uri;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException when it cannot open the asset, and the
							// catch turns that into an empty result shown through uiHandler.
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// asset was not found
							e.printStackTrace();
							infoTask = null;
							pendingContextItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(local, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(complete);
						infoTask = task;
						task.execute(new String[] {local.uri});
					}
				} else {
					// pendingContextItem is null
					if (uiHandler != null) {
						// With nothing to fetch, the waiting dialog is removed through a post,
						// outside its own preparation.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_WAITING_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * opens. An unknown repeat value falls back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				shuffleMode = getShuffleMode();
				MenuItem item;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				repeatMode = getRepeatMode();
				MenuItem item;
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * requestCode is the menu group number (1, 2 or 3) set by setRingtoneWithPermission. A grant
	 * sets that sound for pendingPermissionTrack, and a denial does nothing. The pending pair is
	 * cleared for every code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed when the screen returns from the background. An
	 * EXPANDED status expands again, and SAVED reloads with a one-day maximum age. Any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// refresh the ad
			AdHelper.reset();
			PlaylistStatus status = Audio534059_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// expand the playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it is older than a day
				refreshPlaylistFromFile(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending info item, the failed stream uri, the dialog
	 * texts, the refresh flags, the expandable flag and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingContextItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingContextItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoDescriptionScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoDescriptionScroll != null) {
				trackInfoScrollY = trackInfoDescriptionScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless it is already bound or a bind is pending. Starts
	 * and binds the cache service, registers the three local receivers, and then refreshes the
	 * controls from whatever service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// attempt to bind to service
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("com.belrobex.TFLOW.audio.action.START", null, this,
					AudioService.class);
			startServiceIntent.putExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.belrobex.TFLOW.AudioCache.action.START", null, this,
					AudioCacheService.class);
			// A started service keeps running after onStop unbinds. The boolean result of
			// bindService is stored, so a failed bind is tried again on the next onStart.
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// register receiver for broadcasts from service
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.belrobex.TFLOW.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.belrobex.TFLOW.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.belrobex.TFLOW.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.belrobex.TFLOW.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.belrobex.TFLOW.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.belrobex.TFLOW.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter.addAction("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter.addAction("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter.addAction("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter.addAction("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// register the receiver
				localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
	 * cached views so they are looked up again. Stopping the spinner also clears its deferred
	 * flag.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// save the current playlist
		if (playlistExpandable && !Audio534059_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// cancel the cache sync task if it is running
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primary color of -1 keeps the control bar's background. The title color, which may also be
	 * -1, goes to applyToolbarColors, where -1 means the colors come from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleColor) {
		if (swatchPrimaryColor != -1) {
			toolbarColor = swatchPrimaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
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
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED drives the
	 * controls by PlaybackState and redraws the rows. POSITION_CHANGED moves the bar and the
	 * label. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.belrobex.TFLOW.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.belrobex.TFLOW.extra.STATE");
				intent.getIntExtra("com.belrobex.TFLOW.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw. Preparing resets the
				// clock, Stopped clears it, Playing rebuilds the controls, and Paused starts the
				// blink.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						// A stopped player clears the title, unless the title already shows the
						// no-track string, which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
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
					int seekPosition = intent.getIntExtra("com.belrobex.TFLOW.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.belrobex.TFLOW.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belrobex.TFLOW.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Real text is blanked while the service
				// is stopped, unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.belrobex.TFLOW.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.belrobex.TFLOW.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
				if (value != null) {
					setTrackTitle(value);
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

	/**
	 * After LOADED or EXPANDED, takes the list the manager left in getLoadedPlaylist, reapplies
	 * the stored modes, syncs it into the service, shows it and updates the indicators. LOADED
	 * also saves the list back and refreshes the controls; EXPANDED stops the spinner. NOT_LOADED
	 * falls back to expanding from the resource arrays, and an ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;
			if ("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the field is replaced, by comparing the service
				// list with the old activity list. It is true when the service has no list or
				// holds the same playlist.
				updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist local = Audio534059_PlaylistManager.getLoadedPlaylist();
				if (local != null) {

					playlist = local;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist local = Audio534059_PlaylistManager.getLoadedPlaylist();
				if (local != null) {

					playlist = local;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.belrobex.TFLOW.Audio534059.PlaylistManager.broadcast.ERROR".equals(action)) {
				String str = intent.getStringExtra("com.belrobex.TFLOW.PlaylistManager.extra.STATUS");
				if (str != null) {
					// The STATUS extra is a PlaylistStatus name; a value that is not a constant
					// makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Name of the preferences file for the shuffle and repeat modes, read through getPreferences2.
	 * It is a fixed string, not this class's name.
	 */
	private static final String ACTIVITY_CLASS_NAME = "com.belrobex.TFLOW.AudioActivity";

	/**
	 * Maximum age in milliseconds passed to refreshPlaylistFromFile: 24 × 60 × 60 × 1000 =
	 * 86,400,000.
	 */
	private static final long ONE_DAY			= 86400000;
	private static final long FORCE				= 0; 		// a maximum age of 0 forces a reload

	// dialog ID's
	private static final int DIALOG_INFO_ID		        = 2;
	/**
	 * Id of the progress dialog shown while track info is fetched. Its preparation starts the
	 * fetch, and showTrackInfo removes it before showing the info dialog, whose id is 2.
	 */
	private static final int DIALOG_WAITING_ID		    = 3;

}

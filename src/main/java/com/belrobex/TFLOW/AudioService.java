package com.belrobex.TFLOW;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with MediaPlayer. The screens start it with action intents,
 * bind to it, share their Playlist instance with it, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.belrobex.TFLOW.audio.action.";
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";
    private static final String BROADCAST = "com.belrobex.TFLOW.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static calls. Written on the main thread. */
    private static volatile AudioService instance;

    /** Position in ms at which the next freshly prepared track starts; consumed and reset to 0. */
    public int startPosition;

    private volatile Playlist playlist;
    /** The item being played or prepared. */
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /** A PLAY that waits for its playlist to be loaded by a manager. */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Playlist p = playlist;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && p != null) {
            p.previous();
            playCurrent();
        } else if (getNextAction().equals(action) && p != null) {
            p.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist than the one held (the auto-play after a download) waits until
     * its manager has loaded that playlist and called onPlaylistLoaded.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        Playlist p = playlist;
        pendingPlaylistId = null;
        if (id != null && (p == null || !id.equals(p.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    pendingPlaylistId = id;
                    pendingIndex = index;
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /** Resumes or keeps the track at index when it is the one loaded; otherwise starts it. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        AudioItem item = p.getItem(index);
        if (item == null) {
            // No valid index: start at the first track of the play order.
            p.setCurrentIndex(-1);
            p.next(Playlist.AdvanceReason.MANUAL);
        } else {
            p.setCurrentIndex(index);
            if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
                if (state == PlaybackState.Paused) {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                return;
            }
        }
        playCurrent();
    }

    /** Prepares the playlist's current item and starts it when prepared; stops if there is none. */
    private void playCurrent() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(p.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String path = cachedPath(item.uri);
                player.setDataSource(path != null ? path : item.uri);
            }
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            Playlist p = playlist;
            if (p != null) {
                p.position = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    /** Stops and releases the player; the playlist is kept. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int start = startPosition;
        startPosition = 0;
        if (start > 0 && !isLive()) {
            mp.seekTo(start);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat mode and play order; the end of the list stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p != null) {
            p.next(Playlist.AdvanceReason.COMPLETED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track)));
        return true;
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        updateNotification();
    }

    /** In the foreground while preparing or playing; a plain notification while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        PendingIntent contentIntent = null;
        Playlist p = playlist;
        if (p != null && p.activityClassName != null) {
            Intent open = new Intent().setClassName(this, p.activityClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        boolean paused = state == PlaybackState.Paused;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(!paused)
                .build();
        if (paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private boolean isLive() {
        AudioItem item = currentItem;
        return item != null && item.type.isLiveStream();
    }

    /** A manager has loaded a playlist; a PLAY waiting for it now plays. Any thread. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** A notice only: the screen hands the expanded playlist over with setPlaylist. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the caller's instance, so the screen and the service share index and modes. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The screens always pass false: a freshly prepared track starts at startPosition. */
    public void setAutoResume(boolean autoResume) {
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown or live. */
    public int getDuration() {
        int duration = hasTrack() && !isLive() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item plays from the network, not from an asset. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset() && cachedPath(item.uri) == null;
    }

    /** The downloaded file of a remote track, or null when the offline cache does not hold it. */
    private static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.INDEX_FILE);
        String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    /** A track is prepared, so its duration and title are valid. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public void seekTo(int ms) {
        if (hasTrack() && !isLive()) {
            player.seekTo(ms);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Set on the held playlist, whose next() applies it when a track ends. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}

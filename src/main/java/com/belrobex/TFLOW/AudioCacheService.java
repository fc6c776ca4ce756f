package com.belrobex.TFLOW;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**  Audio cache manager service used to manage checking for, loading, and saving audio cache files. */
public class AudioCacheService extends Service implements BindingRecord {
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. Each finishing path in the
     * receivers lowers it, clamps it at zero and stops foreground when it reaches zero.
     */
    private int activeDownloads;

    private boolean hasUnsavedChanges(){
        // True only after a status change was stamped later than the last confirmed save. Both
        // times start at 0, so a new service has nothing to save until some item changes state.
        return lastUpdateTime > lastSaveTime;
    }
    /**
     * Static registry keyed by cache file name. It outlives service instances and lets the saver
     * and loader share AudioCacheMap objects by reference. A null or empty name is ignored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap){
        if ((fileName == null) || (fileName.length() < 1)) { return; }
        if (cacheMaps == null){
            // ConcurrentHashMap rejects null values, so a null cacheMap removes the entry instead
            // of being stored.
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null){
            if (cacheMap != null) {
                // Add entry
                cacheMaps.put(fileName, cacheMap);
            } else {
                // Remove entry
                cacheMaps.remove(fileName);
            }
        }
    }
    public static AudioCacheMap getCacheMap(String fileName){
        if ((fileName == null) || (fileName.length() < 1) || (cacheMaps == null)) { return null;}
        return cacheMaps.get(fileName);
    }

    private String currentFile = "";
    private long lastUpdateTime;
    private long lastSaveTime;

    private String savingFile;
    private String loadingFile;

    /**  Saves the current cache to its file when it has changed since the last save. */
    private void saveCurrent() {
        // Skipped when nothing changed since the last confirmed save. startSaver also skips a file
        // that is already being saved.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // Save current cache map
            startSaver(currentFile, cacheMap);
        }
    }
    private static void markNotFound(Context context, String cacheFileName){
        if ((cacheFileName == null) || (cacheFileName.length() < 1)) { return; }

        // get shared pref object
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null){ return; }
        // get editor
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null){ return; }

        // Put notFound flag
        editor.putBoolean("notfound_"+cacheFileName,true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in this process sees the flag.
        editor.apply();
    }
    private void startSaver(String fileName, AudioCacheMap cacheMap){
        // Only one save per file runs at a time. savingFile is set below and cleared only by the
        // saver receiver on SAVED, CANCELLED or ERROR, or by onCreate and onDestroy.
        if ((fileName == null) || (fileName.length() < 1) || (cacheMap == null) || fileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Save the cache map so that it can be passed by reference to the Saver instead of as a serialized object.
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.belrobex.TFLOW.extra.FILENAME", fileName);
        savingFile = fileName;
        // Started as a foreground service. From API 26, the saver must call startForeground soon
        // after starting or the system stops it.
        ContextCompat.startForegroundService(this,intent);
    }

    /**  Set the current cache file. */
    private void setCurrentFile(String fileName, boolean saveCurrent) {

        // A map found in the registry is reused as is. Otherwise the current map is kept when
        // saveCurrent is set, or else an empty map becomes current, and the loader is started. Its
        // LOADED broadcast for this name calls back here with saveCurrent set.
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null){
            // It doesn't exist in the map yet
            if (!saveCurrent || (this.cacheMap == null)) {
                this.cacheMap = new AudioCacheMap(deleteCallback);
            }
            this.cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            // The fileName and its CacheMap is found in the map of maps.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            // Add to current cache
            if ( saveCurrent && (this.cacheMap != null) && (cacheMap != this.cacheMap) ) {
                // The outgoing map is passed to addIfNotDefined on the found map, which then
                // becomes current. This only happens when the caller asks for it and the two maps
                // are different objects.
                cacheMap.addIfNotDefined(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // currentFile changes only after the map swap. startLoader above takes fileName directly,
        // so nothing in between needs the new name.
        currentFile = fileName;
    }

    /**  Callback for when items have been deleted from the cache. */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Shared by every map this service makes current, so deletions in any of them are reported
        // through this service's broadcasts.
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            // The file has been deleted!
            if (result) {
                broadcastDeleted(key, path);
            } else {
                // A failed delete goes out as the ERROR broadcast, with the key in the FILE extra.
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteCallback above is already set when
     * this map is built. statusListener is declared below and is still null here, which is why
     * onCreate attaches it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**  Callback for when items in the cache have changed. */
    private BindingRecord.StatusListener statusListener = new BindingRecord.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState cacheState) {
            // Every status change marks the cache dirty. This is what lets saveCurrent and
            // ONLY_IF_CHANGED saves actually write.
            lastUpdateTime = System.currentTimeMillis();
            // Broadcast status change
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.STATUS", cacheState.name());
            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // Call external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**  Selects the current cache file. */
    public final void selectCacheFile(final String fileName) {
        // An empty name is ignored. Callers must not pass null.
        if (fileName.length() <= 0){
            return;
        }
        if (cacheMap != null) {
            // Has a cache map instance
            if (fileName.equals(currentFile)) {
                // This file has already been selected
                return;
            } else if (currentFile != null && currentFile.length() > 0) {
                // Save changes to the current cache map
                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                // Save current cache when changed
                saveFile(currentFile);
            } else {
                // No current file yet, so keep the items of the current cache map
                setCurrentFile(fileName, true);
                return;
            }
        }
        setCurrentFile(fileName,false);
    }
    /**  Saves the list of items in the current cache file. */
    private void saveFile(String cacheFileName){
        startSaver(cacheFileName, cacheMap);
    }
    /**  Checks to see if a URI is pending to be downloaded. */
    final boolean isPending(String fromUri){
        // Null-safe check. The set is created lazily and set back to null whenever it empties.
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }
    private void addPending(String fromUri){
        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /** Enqueue a file to download. */
    public final boolean download(String fromUri){
        return enqueueDownload(fromUri,false,false,null);
    }
    /**  Attempts to enqueue a file download given a URI.
     * @param fromUri -- URI pointing to the file to download.
     * @param overwrite -- If true then download even when the item is already in the cache.
     * @param autoplay -- If true then autoplay the audio when the file is ready. Will fire an Intent.
     * @param notifyIntent -- The PendingIntent object to fire when autoplay == true.
     * @return Returns true when the file is already pending, already in the cache or has been queued.
     * Otherwise returns false.*/
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent notifyIntent) {
        // Don't enqueue the same file again when it is already waiting to download
        if (isPending(fromUri)){
            return true;
        }
        if ( (this.cacheMap != null)  // cacheMap exists
                && (fromUri != null) && (fromUri.length() > 0) ){
            // Valid from URI
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                // Item already exists in cache.

                // So get the path and check if it really exists.
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                // If a cached entry's file is gone from disk, control falls through and the file
                // is downloaded again.
                if (file.exists()) {
                    // File does exist. So don't download.
                    // Broadcast 'already in cache' status.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Offline requests return false and leave the item's state as it was.
            if (NetworkState.isConnected()) {

                // Register this file as queued to download.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure the parent folder exists
                new File(cacheMap.getFolder()).mkdirs();
                // Get path and associate with url.
                String path = cacheMap.generatePath(fromUri);
                // The path is stored on the item before the download starts, so getCachePath
                // answers for a queued item. The intent below reads it back from the map.
                cacheMap.setPath(fromUri, path);
                // Download Intent
                Intent intent = new Intent(this, FileDownloader.class);
                // Intent > from URI
                intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
                // Intent > to file path
                intent.putExtra("com.belrobex.TFLOW.extra.TO_PATH", cacheMap.getPath(fromUri));
                // Intent > Accept header for audio
                intent.putExtra("com.belrobex.TFLOW.extra.ACCEPT_HEADER", "audio/*");
                // Intent > autoplay when downloaded boolean
                intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY", autoplay);
                // Intent > Cache file name to ignore autoplay when no longer current
                intent.putExtra("com.belrobex.TFLOW.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Intent > Last Time Modified
                intent.putExtra("com.belrobex.TFLOW.extra.TIMESTAMP", System.currentTimeMillis());
                // Intent > Autoplay Intent
                if (notifyIntent != null){
                    intent.putExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT", notifyIntent);
                }
                // Intent > Overwrite Boolean
                intent.putExtra("com.belrobex.TFLOW.extra.OVERWRITE", false); // Always false since
                // files already in the cache are checked above.
                // Intent > Unacceptable Mime Types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Passed to the downloader under UNACCEPTABLE_MIME_TYPES, alongside the audio
                // Accept header above.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.belrobex.TFLOW.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Setup notification
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a queued download raises the counter and goes foreground. The receivers
                // lower it for URIs they find pending or for the current file.
                activeDownloads++;
                // Same id as the progress updates in FileDownloaderReceiver, so those replace this
                // notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                // Queue the file to download.
                startService(intent);
                // Put this path into a set of pending downloads.
                addPending(fromUri);
                return true;
            }
        }
        // Reached for a null or empty URI, a missing map or no network.
        return false;
    }
    /**  Cancels the downloading of a file from the specified URI.
     * @param fromUri -- URI to pending file download. */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && (fromUri != null && fromUri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            // Only queued or downloading items can be cancelled. The pending set and counter are
            // left to the CANCELLED handler in FileDownloaderReceiver.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.belrobex.TFLOW.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
                intent.putExtra("com.belrobex.TFLOW.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belrobex.TFLOW.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**  Deletes the cache file for the specified URI.
     * @param fromUri -- URI pointing to the cache file and its item.
     * @return When this value is `true` then a downloaded file was attempted to be deleted in the
     * background. When this value is `false` then it could not be deleted since a file was never
     * downloaded, the network state check failed or something is wrong with the fromUri.
     */
    public final boolean deleteCache(final String fromUri){
        // Deleting needs a connection as well as a cached item. Offline, this returns false even
        // if the file exists.
        if ( (cacheMap != null)  // cacheMap exists
            && (fromUri != null) && (fromUri.length() > 0)  // Valid URI
            && NetworkState.isConnected() ) {
            // Check for a file
            if (cacheMap.isCached(fromUri)) {
                // A file exists
                final String path = cacheMap.getPath(fromUri);
                // A cached item with a null or empty path still returns true without deleting
                // anything.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Attempt to delete file
                        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onComplete(boolean result) {
                                // The file has been deleted!
                                if (result) {
                                    cacheMap.setDownloaded(fromUri,false);
                                    cacheMap.setState(fromUri,CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri,path);
                                } else {
                                    broadcastErrorMessage(fromUri,AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The item stays marked as downloaded until the deleter reports success
                        // through the callback above.
                        deleter.execute(new String[]{path});
                    } else {
                        // The file does not exist
                        cacheMap.setDownloaded(fromUri,false);
                        cacheMap.setState(fromUri,CacheItem.CacheState.READY);
                    }
                }
                // Attempted to delete file
                return true;
            }
        }
        // No file was downloaded
        return false;
    }

    /**  Sets the downloaded flag of a CacheItem within a CacheMap.*/
    public final void setItemFlag(String key, boolean flag){
        if (cacheMap != null){
            cacheMap.setDownloaded(key,flag);
        }
    }
    /**  Sets the status of a CacheItem within a CacheMap.*/
    public final void setItemStatus(String key, CacheItem.CacheState cacheState){
        if (cacheMap != null){
            cacheMap.setState(key,cacheState);
        }
    }
    /**  Sets the progress of a CacheItem within a CacheMap.*/
    public final void setProgress2(String key, int progress){
        if (cacheMap != null){
            cacheMap.setProgress(key,progress);
        }
    }

    // Get functions

    /**  Reads a CacheItem within a CacheMap.*/
    public final CacheItem getCacheItem(String key){
        if (cacheMap != null){
            return cacheMap.getItem(key);
        }
        // Callers get a placeholder item instead of null when there is no map.
        return CacheItem.empty();
    }
    /**  Checks for an item from the specified URL existing in the cache.*/
    public final boolean hasItem(String fromUri){
        if (cacheMap != null){
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }
    /**  Checks for an item from the specified URL having been downloaded.*/
    public final boolean isCached(String fromUri){
        if (cacheMap != null){
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    /**  Gets the absolute file path to the file specified by the fromUri*/
    public final String getCachePath(String fromUri){
        if (cacheMap != null){
            return cacheMap.getPath(fromUri);
        }
        // Returns an empty string, not null, when there is no map.
        return "";
    }

    // Notification message methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by every notification. Content text and progress carry over
        // between builds unless a caller overwrites them, which is why enqueueDownload resets the
        // text.
        if (notificationBuilder == null){
            // The channel id must match the channel created in onCreate. From API 26,
            // notifications posted to a channel that does not exist are not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Broadcast methods

    /**  Broadcasts a generic error from the cache to the listener without an error message.*/
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**  Broadcasts an error from the cache to the listener along with an error message.*/
    final void broadcastErrorMessage(String cacheFileName, String errorString) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE", errorString);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILE", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String cacheFileName){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastCancelled(String cacheFileName){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**  Broadcasts a URI for a downloaded file and its path to the listener.*/
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(String fromUri, String toPath){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private BindingRecord.StatusListener externalListener;

    /**
     * startLoader and the saver receiver clear this once the queued load starts.
     */
    private String queuedFile = ""; // Used when the saver is running but a new cache wants to be loaded.

    // Service

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs that are queued or downloading. The set is null rather than empty when nothing is
     * pending.
     */
    private Set<String> pendingDownloads;

    // Override methods

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        DeviceState.init(this);

        // Instantiate Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Instantiate Notification Manager
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, no lights, vibration or badge, and hidden on the lock screen, so the
            // ongoing download notification stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map. This only replaces a missing map or the
        // shared EMPTY instance, so listeners are never attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Attached here because statusListener was still null when the field initializer built the
        // map.
        cacheMap.statusListener = statusListener;

        // Setup listeners
        IntentFilter intentFilter;
        // Create a receiver to monitor when files have completed downloading.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.belrobex.TFLOW.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrobex.TFLOW.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belrobex.TFLOW.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belrobex.TFLOW.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belrobex.TFLOW.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Create a receiver to monitor when the cache is done saving.
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.belrobex.TFLOW.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any in-flight mark so startSaver is not blocked by a leftover name.
                // loadingFile below is cleared the same way for startLoader.
                savingFile = "";
            }
        }
        // Create a receiver to monitor when a cache is done loading.
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.belrobex.TFLOW.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        // Create a receiver to monitor when a cache is done saving a downloaded file.
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Remove listeners
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveCurrent below, so a save still marked in flight
            // cannot make startSaver skip this last save. The saver receiver is already
            // unregistered, so the result of this save is not seen here.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save changes to the current cache map
        saveCurrent();

        // Then remove listener references
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. With START_NOT_STICKY below, the system does
        // not recreate a killed service without a pending start intent, so no null intent arrives.
        final String action = intent.getAction();
        if (action.equals("com.belrobex.TFLOW.AudioCache.action.START")) {
            // Start action does nothing beyond start the service initially
        } else if (action.equals("com.belrobex.TFLOW.AudioCache.action.SAVE_CACHE")) {
            // This checks for a cache file name.
            String cacheFileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
            // When it is not specified or if it is empty.
            if (((cacheFileName == null) || (cacheFileName.length() == 0))
                    // When there is an active cache file
                    && (currentFile != null) && (currentFile.length() > 0)) {
                // Then use the current cache file
                cacheFileName = currentFile;
            }
            // With ONLY_IF_CHANGED, nothing is saved unless a status change came after the last
            // confirmed save. An empty name with no current file reaches startSaver, which ignores
            // it.
            if (!intent.getBooleanExtra("com.belrobex.TFLOW.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(cacheFileName);
            }
        } else if (action.equals("com.belrobex.TFLOW.AudioCache.action.LOAD_CACHE")) {
            // This checks for a cache file name.
            String cacheFileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
            // When it is not specified or if it is empty.
            if (((cacheFileName == null) || (cacheFileName.length() == 0))
                    // When there is an active cache file
                    && (currentFile != null) && (currentFile.length() > 0)) {
                // Then use the current cache file
                cacheFileName = currentFile;
            }
            // Same fallback to the current file as SAVE_CACHE. startLoader ignores an empty name
            // and a name that is already loading.
            startLoader(cacheFileName);
        } else if (action.equals("com.belrobex.TFLOW.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.belrobex.TFLOW.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belrobex.TFLOW.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
            PendingIntent notifyIntent = intent.getParcelableExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, notifyIntent);
        } else if (action.equals("com.belrobex.TFLOW.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind for later clients.
        return true;
    }

    // Services

    /** Starts an instance of the AudioCacheLoader which will handle loading a file in the background. */
    final void startLoader(String cacheFileName){
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            // At most one plain load per file at a time. loadingFile is cleared by the loader
            // receiver on LOADED for the current file, and on CANCELLED, ERROR or FILE_NOT_FOUND.
            if (cacheFileName.equals(loadingFile)){
                return;
            }
            Intent startLoader = new Intent(this, AudioCacheLoader.class);
            startLoader.putExtra("com.belrobex.TFLOW.extra.FILENAME", cacheFileName);
            loadingFile = cacheFileName;
            startService(startLoader);
            // The queued file's load is now running, so it no longer waits behind the saver.
            if (cacheFileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }
    /** Loads the specified cache file and merges items into the current cache and then deletes
     * the specified cache file. */
    public final void loadAndMerge(final String cacheFileName){
        // Call intent service
        if (cacheFileName.length() > 0) {
            boolean notFound = false;
            if (cacheFileName.length() > 0){
                // initialize preferences object
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null){
                    // read the not found flag
                    notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            // Skipped for the current file and for files flagged by markNotFound, which happens
            // after a merge or a missing file. This load does not set loadingFile, so it neither
            // blocks startLoader nor is blocked by it.
            if (!notFound && !cacheFileName.equals(currentFile)) {
                Intent startLoader = new Intent(this, AudioCacheLoader.class);
                startLoader.putExtra("com.belrobex.TFLOW.extra.FILENAME", cacheFileName);
                startLoader.putExtra("com.belrobex.TFLOW.extra.MERGE_AND_DELETE", true);
                startService(startLoader);
            }
        }
    }

    /**  Receiver for broadcasts from the AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Comes from AudioCacheUpdater, which this service starts only for downloads belonging
            // to a cache file other than the current one.
            if ("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String key = intent.getStringExtra("com.belrobex.TFLOW.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.belrobex.TFLOW.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent notifyIntent = intent.getParcelableExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT");
                        if (notifyIntent != null) {
                            try {
                                notifyIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }

                    // Only a URI this service marked pending lowers the counter. Any other
                    // download is just announced.
                    if (isPending(key)) {
                        // Terminate the foreground service when this is the last download happening.

                        // Remove the pending boolean
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the file has downloaded
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // Clamped at zero. When the last tracked download ends, the cache is saved
                        // if dirty and the notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending to download, so just broadcast that it has downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.belrobex.TFLOW.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {

                    // Remove the pending boolean
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.belrobex.TFLOW.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {

                    // Remove the pending boolean
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**  Broadcast manager for when a file downloaded. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String baseFileName = intent.getStringExtra("com.belrobex.TFLOW.extra.AUDIO_CACHE_FILENAME");
            // Each download carries the cache file name that was current when it was queued. A
            // mismatch means the current file changed since then.
            boolean forCurrentFile = ((baseFileName != null) && baseFileName.equals(currentFile));

            if ("com.belrobex.TFLOW.FileDownloader.broadcast.DOWNLOADING".equals(action)){

                final String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
                // For another file's download, the current map is updated only if it also holds an
                // item for this URI.
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.hasItem(fromUri))) {

                    String toPath = intent.getStringExtra("com.belrobex.TFLOW.extra.TO_PATH");

                    // Register this file status and as pending to download.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    // Broadcast status
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.belrobex.TFLOW.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.belrobex.TFLOW.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                final String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Computed before the pending entry is removed below. Read after the removal,
                    // isPending would always be false, and the counter would never drop for
                    // downloads of another cache file.
                    boolean stopForegroundCriteria = (forCurrentFile || isPending(fromUri));

                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.belrobex.TFLOW.extra.TO_PATH");

                        // Register this file as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.belrobex.TFLOW.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent notifyIntent = intent.getParcelableExtra("com.belrobex.TFLOW.extra.AUTOPLAY_INTENT");
                            if (notifyIntent != null) {
                                try {
                                    notifyIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }

                        // Broadcast that the file has downloaded
                        broadcastDownloaded(fromUri, toPath);
                    }

                    // Remove the pending boolean
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (stopForegroundCriteria) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }

                    // A download for another cache file is passed to AudioCacheUpdater with all of
                    // its original extras, so that file's cache records it. If the current map
                    // also holds the URI, both updates happen.
                    if (!forCurrentFile) {

                        String toPath = intent.getStringExtra("com.belrobex.TFLOW.extra.TO_PATH");

                        if ( (baseFileName != null) && (baseFileName.length() > 0)
                                && (fromUri != null) && (fromUri.length() > 0)
                                && (toPath != null)  && (toPath.length() > 0) ) {
                            // Call intent service
                            Intent broadcastIntent = new Intent("com.belrobex.TFLOW.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null){
                                broadcastIntent.putExtras(intent.getExtras());
                            }
                            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.AUDIO_CACHE_FILENAME", baseFileName);
                            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.KEY", fromUri);
                            broadcastIntent.putExtra("com.belrobex.TFLOW.extra.PATH", toPath);
                            // Started as a foreground service, so the same startForeground rule
                            // applies to AudioCacheUpdater.
                            ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.belrobex.TFLOW.FileDownloader.broadcast.PROGRESS".equals(action)){
                final String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.hasItem(fromUri))) {

                    final long lengthInBytes = intent.getLongExtra("com.belrobex.TFLOW.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.belrobex.TFLOW.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.belrobex.TFLOW.extra.TO_PATH");

                    // Take the file name after the last '/' or '\'
                    String fileName = "";
                    if (toPath != null) {
                        // Takes the part after the last '/' (47), or after the last '\' (92) if
                        // there is no '/'. For example, "/files/audio/a1.mp3" gives "a1.mp3". A
                        // path with neither separator is used whole.
                        int index = toPath.lastIndexOf(47);
                        if (index < 0){
                            index = toPath.lastIndexOf(92);
                        }
                        fileName = (index >= 0) ? toPath.substring(index + 1) : toPath;
                    }

                    // Update current progress in notification area
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)lengthInBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.belrobex.TFLOW.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.hasItem(fromUri) || isPending(fromUri))) {

                    // Set status
                    boolean stopForegroundCriteria = false;
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Downloads for the current file lower the counter even when they are not in
                    // the pending set.
                    if (forCurrentFile || isPending(fromUri)) {
                        // Remove the pending boolean
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopForegroundCriteria = true;
                    }

                    if (stopForegroundCriteria) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belrobex.TFLOW.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.belrobex.TFLOW.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (forCurrentFile || cacheMap.hasItem(fromUri) || isPending(fromUri))) {
                    if (forCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri,CacheItem.CacheState.ERROR);
                    }
                    // Broadcast Error

                    final String errorMessage = intent.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && errorMessage.length() > 0) {
                        // Error Message
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // Generic Error
                        broadcastError();
                    }

                    // Set status
                    boolean stopForegroundCriteria = false;
                    // Same rule as CANCELLED: the current file's downloads lower the counter even
                    // when not pending.
                    if (forCurrentFile || isPending(fromUri)) {
                        // Remove the pending boolean
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopForegroundCriteria = true;
                    }

                    if (stopForegroundCriteria) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**  Broadcast manager for when the cache has finished loading. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belrobex.TFLOW.AudioCacheLoader.broadcast.LOADED".equals(action)){
                final String cacheFileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.length() > 0)){

                    // Set by loadAndMerge. The loaded file's map becomes the current map under the
                    // current file's name. The loaded file is then deleted and flagged, so it is
                    // merged only once.
                    if (intent.getBooleanExtra("com.belrobex.TFLOW.extra.MERGE_AND_DELETE", false)){
                        boolean isMerged = false;
                        if ((cacheFileName != null) && (cacheFileName.length() > 0) && !cacheFileName.equals(currentFile)) {

                            // Get the cache map for this file.
                            final AudioCacheMap cacheMap = getCacheMap(cacheFileName);
                            if (cacheMap != null) {
                                // Attach this service's listeners.
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusListener = statusListener;
                                // Add to current cache
                                if ((AudioCacheService.this.cacheMap != null) && (cacheMap != AudioCacheService.this.cacheMap)) {
                                    cacheMap.addIfNotDefined(AudioCacheService.this.cacheMap);
                                }
                                // The current file name does not change. Only the map behind it
                                // changes, and it is registered again under that name.
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.registerCacheMap(currentFile, AudioCacheService.this.cacheMap);

                                // Delete the file in the cache:
                                File cacheFile = getFileStreamPath(cacheFileName);
                                final String path = cacheFile.getAbsolutePath();
                                // Delete file
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            // Nothing to do.
                                        }
                                    });
                                    deleter.execute(new String[]{path});
                                }

                                markNotFound(AudioCacheService.this, cacheFileName);

                                // Remove this cache map
                                AudioCacheService.registerCacheMap(cacheFileName, null);

                                isMerged = true;
                            }
                        }
                        if (isMerged) {

                            // Marks the merged cache dirty so the next saveCurrent writes it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFile)) {

                        // Runs the registry lookup again now that loading has finished.
                        // saveCurrent is set, so the items gathered in the meantime are passed to
                        // addIfNotDefined.
                        setCurrentFile(cacheFileName, true);

                        // When a cache file is waiting to be saved and then loaded right after:
                        if (cacheFileName.equals(queuedFile)) {
                            // The queued file is no longer queued
                            queuedFile = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                final String fileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.belrobex.TFLOW.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                final String cacheFileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                // In merge mode, a missing file is flagged so loadAndMerge stops asking for it. No
                // error is broadcast.
                if (intent.getBooleanExtra("com.belrobex.TFLOW.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else {

                    if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheLoader.broadcast.ERROR".equals(action)){
                final String fileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                // Failures in merge mode are not broadcast.
                if (!intent.getBooleanExtra("com.belrobex.TFLOW.extra.MERGE_AND_DELETE", false)){
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // Call error broadcast
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**  Broadcast manager for when the cache has finished saving. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belrobex.TFLOW.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String fileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime only moves on a confirmed save of the file named in savingFile.
                    // After a cancelled or failed save, hasUnsavedChanges stays true and the next
                    // saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belrobex.TFLOW.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belrobex.TFLOW.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A load waiting behind the save starts once the saver reports, whether the
                    // save succeeded, was cancelled or failed.
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                final String fileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.belrobex.TFLOW.AudioCacheSaver.broadcast.ERROR".equals(action)){
                final String fileName = intent.getStringExtra("com.belrobex.TFLOW.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Constants
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
}

/*
 * Saves one cache map per intent as a foreground IntentService. onStartCommand enters the
 * foreground before the base class queues the intent. onHandleIntent looks up the map named by the
 * FILENAME extra in AudioCacheService, writes it through write, and reports the outcome in a local
 * broadcast that carries the same file name. AudioCacheUpdater also uses enterForeground and
 * write.
 */
package com.belrobex.TFLOW;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**  Writes the registered cache map of a file to that index file, then broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes foreground.
        enterForeground(this, R.id.audio_cache_saver_notification);
        // The base call queues the intent, so onHandleIntent handles it on the worker thread after
        // the service is already in the foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Takes down the notification posted by enterForeground once the queue is empty and the
        // service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Only a map already registered with AudioCacheService is saved; an unregistered name
        // leaves the result at ERROR and the file untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        // The action is the fixed prefix plus SAVED or ERROR, so receivers listen for each suffix
        // and use FILENAME to tell which index finished.
        Intent broadcast = new Intent("com.belrobex.TFLOW.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**  Writes a map to an index file in the app's files directory. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing contents; the buffered bytes reach the file when
        // close runs in the finally block.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**  Puts a cache service in the foreground with a quiet notification on the "audio_cache" channel. */
    static void enterForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel exists only from API 26, so the version test must come first and
        // short-circuit; the channel is created only when it is not there yet.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager.getNotificationChannel("audio_cache") == null)) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        // After a startForegroundService start, the service must call startForeground soon, which
        // is why both cache services call this first in onStartCommand.
        service.startForeground(id, notification);
    }
}

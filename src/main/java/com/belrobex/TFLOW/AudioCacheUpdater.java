/*
 * Applies one SET_DOWNLOADED intent to an index file that may not be loaded. It takes the
 * registered map for the file, else reads the file, else starts an empty map. It then marks KEY as
 * downloaded with the given PATH and writes the whole map back through AudioCacheSaver.write.
 * Intents with any other action are dropped without a broadcast.
 */
package com.belrobex.TFLOW;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a downloaded item in a cache index file that is not the current one, and writes that
 * file. SAVED echoes every extra it was given; ERROR carries the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.belrobex.TFLOW.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes foreground.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.belrobex.TFLOW.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent broadcast = new Intent("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so its status listener hears each of the three
            // changes below.
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
            }
            if (map == null) {
                // With no file on disk, the new index holds just this one item.
                map = new AudioCacheMap(null);
            }
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // setPath deletes a different file that the item used before; a null PATH leaves the
            // stored path as it was.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            AudioCacheSaver.write(this, fileName, map);
            broadcast = new Intent("com.belrobex.TFLOW.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtras(intent);
        } catch (IOException e) {
            // On failure only KEY is added, so ERROR receivers get neither the file name nor the
            // path.
            broadcast.putExtra(EXTRA + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

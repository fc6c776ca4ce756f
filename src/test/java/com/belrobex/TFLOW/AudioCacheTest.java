/*
 * Tests AudioCacheService under Robolectric. Each test creates the service and registers a local
 * receiver for the five cache broadcast actions. The IntentServices the service starts are run by
 * hand through runNext, which checks the class of the next started service, calls its
 * onHandleIntent on the test thread and idles the main looper. The first test writes index files
 * and checks the load, the one-time merge and the save. The second runs downloads against a
 * MediaServer on port 8089, deletes one, then downloads with the server stopped.
 */
package com.belrobex.TFLOW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belrobex.TFLOW.stubs.MediaServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**  The cache index files, the cache states of AudioCacheService and downloads through FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Both URLs also serve as cache keys; only the second test starts a server on this port.
     */
    private static final String A = "http://localhost:8089/audio/a.mp3";
    private static final String OLD = "http://localhost:8089/audio/old.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order; last(back) reads from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // Each action is this prefix plus a name; last() strips it back to the name.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.belrobex.TFLOW.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() runs, so onStartCommand is called by hand when a test needs it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**  LocalBroadcastManager is a process singleton, so receivers must not outlive a test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void indexRoundTripAndOneTimeMerge() throws Exception {
        // The current index holds A mid-download with progress 1200; the older-named file holds
        // only OLD.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(A, true);
        map.setPath(A, "/data/a.mp3");
        map.setProgress(A, 1200);
        map.setState(A, CacheItem.CacheState.DOWNLOADING);
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        map = new AudioCacheMap(null);
        map.setDownloaded(OLD, true);
        map.setPath(OLD, "/data/old.mp3");
        AudioCacheSaver.write(app, "Audio534052_cache.dat", map);

        service.selectCacheFile("audio_cache.dat");
        // selectCacheFile starts an AudioCacheLoader; runNext runs it and delivers its result.
        runNext(AudioCacheLoader.class);
        CacheItem a = service.getCacheItem(A);
        assertTrue(a.cached);
        assertEquals("/data/a.mp3", a.fileName);
        assertEquals(1200, a.progress);
        assertEquals(CacheItem.CacheState.QUEUED, a.state); // an interrupted download is queued again

        service.loadAndMerge("Audio534052_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached(OLD));
        assertTrue(service.isCached(A));
        // The old file is deleted once it has been merged, so polling waits until it is gone.
        waitFor(() -> !app.getFileStreamPath("Audio534052_cache.dat").exists());
        service.loadAndMerge("Audio534052_cache.dat");
        // With the old file gone, the second merge starts no service.
        assertNull(shadowOf(app).getNextStartedService()); // merged once only

        // After the save, the index holds both entries: OLD's path from the merge and A's progress
        // 1200.
        service.onStartCommand(new Intent("com.belrobex.TFLOW.AudioCache.action.SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals("/data/old.mp3", saved.getPath(OLD));
        assertEquals(1200, saved.getItem(A).progress);
    }

    @Test
    public void downloadStatesAndErrors() throws Exception {
        service.selectCacheFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // Started after the index load and stopped in finally, so the port is freed even when an
        // assertion fails.
        MediaServer server = MediaServer.start(8089);
        try {
            // The item is QUEUED before any download runs; runNext then runs the FileDownloader
            // synchronously.
            assertTrue(service.enqueueDownload(A, false, false, null));
            assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(A).state);
            runNext(FileDownloader.class);
            runNext(AudioCacheSaver.class); // the last download ended, so the index is saved
        } finally {
            server.stop();
        }
        CacheItem a = service.getCacheItem(A);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertTrue(a.cached);
        // The item holds a file name; getCachePath turns it into the full path.
        File file = new File(service.getCachePath(a.fileName));
        assertTrue(file.length() > 0);
        assertFalse(service.isPending(A));
        // The two latest broadcasts, in order: DOWNLOADING, then DOWNLOADED.
        assertEquals("DOWNLOADING", last(1));
        assertEquals("DOWNLOADED", last(0));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: no download, and the service does not go foreground again.
        assertTrue(service.download(A));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(A).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCache(A));
        // The file is deleted off the main thread, so the test polls for the result.
        waitFor(() -> !service.isCached(A));
        assertFalse(file.exists());
        assertEquals("DELETED", last(0));

        // Server down: the download ends in ERROR, with the message under ERROR_MESSAGE.
        String b = "http://localhost:8089/audio/b.mp3";
        // The server was stopped above, so this download cannot connect.
        assertTrue(service.download(b));
        runNext(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(b).state);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.belrobex.TFLOW.AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(b, error.getStringExtra("com.belrobex.TFLOW.extra.FILE"));
        assertNotNull(error.getStringExtra("com.belrobex.TFLOW.extra.ERROR_MESSAGE"));
        assertFalse(service.isPending(b));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**  Runs the next service that was started, which must be of this class, then the main looper. */
    private void runNext(Class<? extends IntentService> type) {
        // Each call takes one service from the started queue; when none is left, intent is null
        // and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService target = Robolectric.buildIntentService(type, intent).get();
        // onHandleIntent is protected, so it is called through the concrete class, which this
        // same-package test can reach.
        if (target instanceof FileDownloader) {
            ((FileDownloader) target).onHandleIntent(intent);
        } else if (target instanceof AudioCacheLoader) {
            ((AudioCacheLoader) target).onHandleIntent(intent);
        } else {
            ((AudioCacheSaver) target).onHandleIntent(intent);
        }
        // Delivers what the service posted to the main looper, such as its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(int back) {
        String action = broadcasts.get(broadcasts.size() - 1 - back).getAction();
        // For example, "com.belrobex.TFLOW.AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**  Waits for a FileDeleter: its work runs on a background thread, its result on the main looper. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, idling the looper each time.
        for (int i = 0; (i < 100) && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle, then the assertion fails the test if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}

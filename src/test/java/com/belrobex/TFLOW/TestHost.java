package com.belrobex.TFLOW;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belrobex.TFLOW.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves out: the media server stand-in, MediaPlayer's media
 * info, the app's bound services, and the started services, which Robolectric records but does not run.
 */
public class TestHost implements AutoCloseable {
    static final int TRACK_MS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app's media players were given to play, in order. */
    final List<DataSource> played = new ArrayList<>();
    private MediaServer server;
    private int startId;

    public TestHost() throws Exception {
        server = MediaServer.start(8089);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        // The cache registry is static: a new process starts without the last one's maps.
        AudioCacheService.registerCacheMap(AudioCacheMap.INDEX_FILE, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "com.belrobex.TFLOW.audio.action.START", "com.belrobex.TFLOW.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.belrobex.TFLOW.AudioCache.action.START");
    }

    /** Creates the service now and hands its binder to bindService calls with these actions. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service.onBind(intent));
        }
    }

    ServiceController<? extends Service> service(Class<?> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls.asSubclass(Service.class)).create();
            if (c.get() instanceof IntentService) {
                shadowOf(worker(c)).pause();
            }
            services.put(cls, c);
        }
        return c;
    }

    /**
     * Runs every service this package has started, in order, until none is left. As on a device, each
     * start reaches the service's onStartCommand on the main thread; an IntentService's worker thread
     * then works through its queue, here only once no start is left.
     */
    void runServices() {
        do {
            shadowOf(getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls;
                try {
                    cls = Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException | NullPointerException e) {
                    continue;
                }
                service(cls).withIntent(intent).startCommand(0, ++startId);
                shadowOf(getMainLooper()).idle();
            }
        } while (runWorkers());
    }

    /** Lets each IntentService's worker run what it has queued; false when none had anything. */
    private boolean runWorkers() {
        boolean ran = false;
        for (ServiceController<? extends Service> c : services.values()) {
            if (c.get() instanceof IntentService && !shadowOf(worker(c)).isIdle()) {
                shadowOf(worker(c)).idle();
                ran = true;
            }
        }
        return ran;
    }

    private static Looper worker(ServiceController<? extends Service> c) {
        return ReflectionHelpers.getField(c.get(), "mServiceLooper");
    }

    /** Drives services and the main looper, giving background threads time, until done. */
    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Ends the host's process: the services stop and the process-wide LocalBroadcastManager goes, so
     * no receiver of this run hears the next one, and what was started but not run is dropped.
     */
    @Override
    public void close() throws Exception {
        stopServer();
        for (ServiceController<? extends Service> c : services.values()) {
            if (c.get() instanceof IntentService) {
                shadowOf(worker(c)).unPause();
            }
            c.destroy();
        }
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

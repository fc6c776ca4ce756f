/*
 * Starts each activity the manifest lists for the launcher, using the same launcher intent, and
 * waits until its RecyclerView holds at least one item. It then lays the window out at a fixed
 * 480x800 and saves a PNG of it under target/screens, named after the activity's simple class
 * name. The TestHost stays open for the whole loop and is closed after the last screen. The test
 * fails when the manifest has no launcher entry.
 */
package com.belrobex.TFLOW;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertFalse;

/**
 * The app's start in its host (README): with the media server stand-in up, starts every launcher entry
 * of the manifest as the launcher does and writes a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Measure, layout and the bitmap all use this size, so the drawing fills the bitmap exactly.
     */
    private static final int WIDTH = 480, HEIGHT = 800;

    @Test
    public void startEveryLauncherEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("launcher entries", entries.isEmpty());
        File screens = new File("target/screens");
        screens.mkdirs();
        try (TestHost host = new TestHost()) {
            for (ResolveInfo entry : entries) {
                Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                // The launcher intent is copied with the screen's class, so the activity sees
                // ACTION_MAIN and CATEGORY_LAUNCHER; setup() takes it through create, start and
                // resume.
                Activity a = Robolectric.buildActivity(screen, new Intent(launcher).setClass(app, screen)).setup().get();
                RecyclerView list = a.findViewById(R.id.recycler);
                // Waits for the adapter to be set and to hold an item, so the screenshot shows a
                // filled list.
                host.await("the playlist of " + screen.getSimpleName(),
                        () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                View root = a.getWindow().getDecorView();
                // The view is measured with EXACTLY specs and laid out at the same size before
                // drawing, so it has that size when drawn.
                root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, WIDTH, HEIGHT);
                Bitmap shot = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream(new File(screens, screen.getSimpleName() + ".png"))) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("started " + screen.getName() + " -> target/screens/" + screen.getSimpleName() + ".png");
            }
        }
    }
}

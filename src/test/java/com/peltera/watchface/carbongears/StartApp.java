/*
 * Runs the app's three surfaces in one Robolectric test and saves each as a PNG. The activity's
 * face is captured after reaching full size and refreshing for a second. The two widgets are
 * captured as their providers set them when the shadow widget manager creates them. The wallpaper
 * engine is driven by hand into a bitmap-backed holder. Nothing is asserted, so the test fails
 * only if a step throws.
 */
package com.peltera.watchface.carbongears;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.carbongears.watchface.BitmapSurfaceHolder;
import com.peltera.watchface.carbongears.watchface.WatchWallpaperService;
import com.peltera.watchface.carbongears.widgets.ClockWidgetLarge;
import com.peltera.watchface.carbongears.widgets.ClockWidgetSmall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app's start, with Robolectric as its host (README: mvn -B test -Dtest=StartApp): launches
 * the app's screen, adds both widgets, shows the live wallpaper on a bitmap-backed surface, lets
 * them draw and writes what each shows as a PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView screen = activity.findViewById(R.id.watchImageView);
        // The shorter side matches the size MainActivity gives its drawer.
        int size = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // Polls up to 200 times, 50 ms apart, until the shown bitmap reaches full size.
        for (int i = 0; i < 200 && shown(screen).getWidth() != size; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One second of looper time lets the activity's refresh draw more frames before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        write(shown(screen), "screen.png");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        int small = widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);
        // Idling runs any work posted while the widgets were created.
        shadowOf(Looper.getMainLooper()).idle();
        write(shown(widgets.getViewFor(large).findViewById(R.id.widgetImageView)), "widget_large.png");
        write(shown(widgets.getViewFor(small).findViewById(R.id.widgetImageView)), "widget_small.png");

        // The surface has the same size as the activity's image view.
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(screen.getWidth(), screen.getHeight());
        // The service is built and created first so the engine can reach its prefs and resources.
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        // The order follows the system's: onCreate builds the drawer, the surface is attached, and
        // visibility draws the first frame and starts reposting.
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onVisibilityChanged(true);
        // One second of reposted frames at the "updateTime" delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        write(surface.bitmap, "wallpaper.png");
    }

    private static Bitmap shown(ImageView imageView) {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory, normally the project root under Maven.
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}

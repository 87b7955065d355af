package com.peltera.watchface.carbongears.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live wallpaper draws the framed face where the prefs place it, while visible only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchWallpaperServiceTest {

    @Test
    public void drawsFramedFaceAtPlacementWhileVisible() {
        RuntimeEnvironment.getApplication().getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE)
                .edit().putInt("wallpaperPlacement", 1).commit();
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(320, 470);
        // The engine is driven in the host's order: created, surface created, then made visible.
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onVisibilityChanged(true);
        // More than one frame in 100 ms of looper time shows that the engine keeps redrawing while
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(surface.frames > 1);

        // Placement 1 puts the frame's bottom edge at 86 % of the height: the frame is a 237 px
        // ring for the 160 px face on this 320 px wide screen.
        assertEquals(0, Color.alpha(surface.bitmap.getPixel(160, 100)));
        // This pixel is five rows above the frame's bottom edge, and the mask drops alpha so that
        // only the colour is compared.
        int frame = surface.bitmap.getPixel(160, (int) (470 * 0.86f) - 5);
        assertEquals(0x1565C0, frame & 0xFFFFFF);

        engine.onVisibilityChanged(false);
        // Once the engine is hidden, no further frame may be posted.
        int frames = surface.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(frames, surface.frames);
    }
}

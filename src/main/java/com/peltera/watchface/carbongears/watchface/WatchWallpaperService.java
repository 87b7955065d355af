/*
 * Runs the face as a live wallpaper in which each engine owns one drawer sized to half the
 * display's shorter side. Becoming visible draws a frame at once. While the engine stays visible,
 * each frame reposts itself on a main-looper handler after the "updateTime" pref in milliseconds,
 * or 20 when unset. The horizontal centre starts at mid-screen and follows the launcher's pixel
 * offset. Hiding, surface loss and destruction all remove the pending frame.
 */
package com.peltera.watchface.carbongears.watchface;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: the face in its widget frame on the home screen, placed by the prefs
 * "wallpaperPlacement" and "wallpaperSize".
 */
public class WatchWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    class WatchEngine extends Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance lets removeCallbacks find and drop the frame already queued.
         */
        private final Runnable drawRunnable = this::drawFrame;
        private SharedPreferences sharedPrefs;
        private DrawWatchFace drawWatchFace;
        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private int screenWidth;
        private float xCenter;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.surfaceHolder = surfaceHolder;
            sharedPrefs = getSharedPreferences("CarbonGears_Prefs", 0);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            xCenter = screenWidth / 2f;
            // The drawer gets half the shorter side, e.g. 540 on a 1080x1920 display.
            drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false,
                    Math.min(metrics.widthPixels, metrics.heightPixels) / 2);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The holder given here replaces the one kept from onCreate, so drawFrame locks the
            // current surface.
            surfaceHolder = holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // This draws at once; drawFrame then schedules every later frame.
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // The offset is added to mid-screen, e.g. -540 on a 1080-wide screen puts the centre
            // at x 0.
            xCenter = screenWidth / 2f + xPixelOffset;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawRunnable);
            drawWatchFace.recycleAllBitmaps();
        }

        private void drawFrame() {
            // The drawer is advanced before the surface is locked. When lockCanvas returns null,
            // this frame is skipped but the next one is still scheduled.
            drawWatchFace.onDraw();
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // Clearing to transparent keeps the previous frame from showing once the centre
                // moves.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawWatchFace.setLiveWallpaper(canvas, xCenter);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            // Removing first keeps at most one frame queued, even when onVisibilityChanged calls
            // drawFrame while one is already pending.
            handler.removeCallbacks(drawRunnable);
            if (visible) {
                handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 20));
            }
        }
    }
}

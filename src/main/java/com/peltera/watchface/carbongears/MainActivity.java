/*
 * Builds one face drawer bound to the screen's image view and sized to the display's shorter side,
 * then ties its refreshing to the activity's lifecycle: it starts on resume, ends on pause, and is
 * told it is no longer visible on destroy.
 */
package com.peltera.watchface.carbongears;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.carbongears.watchface.DrawWatchFace;

/**
 * The launcher screen: shows the watch face, redrawn while the screen is visible.
 */
public class MainActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The shorter side lets a square face fit either orientation, e.g. 1080x1920 gives 1080.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watchImageView), false, size);
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        // The refresh is ended before super.onPause runs.
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}

package com.peltera.watchface.carbongears.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.watchface.DrawWatchFace;
import com.peltera.watchface.carbongears.weather.WeatherService;
import com.peltera.watchface.carbongears.widgets.ClockWidgetLarge;
import com.peltera.watchface.carbongears.widgets.ClockWidgetSmall;
import com.peltera.watchface.carbongears.widgets.RefreshService;

/**
 * Starts and stops the app's services and redraws its widgets.
 */
public class Utils {

    /**
     * The services and the wallpaper open this file by the same literal name, so it must not
     * change here alone.
     */
    private static final String SHARED_PREF_NAME = "CarbonGears_Prefs";
    // The weather is checked every 45 minutes, the interval the widgets pass to timeToCheck.
    private static final long WEATHER_INTERVAL = 2700000L;
    // The face sizes, in pixels, drawn for each widget.
    private static final int LARGE_WIDGET_SIZE = 400;
    private static final int SMALL_WIDGET_SIZE = 250;

    /**
     * "Start" starts the refresh service; any other action stops it unless a widget is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        // action must not be null. Any other action asks to stop, but the stop is skipped while a
        // widget is on the home screen, so closing the screen never halts the widget refresh.
        if (action.equals("Start")) {
            context.startService(intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, 0))) {
            context.stopService(intent);
        }
    }

    /**
     * "Start" sets the repeating weather alarm and, when checkNow, checks the weather at once;
     * "Stop" stops the weather service.
     */
    public static void weatherServiceAction(Context context, String action, boolean checkNow) {
        Intent intent = new Intent(context, WeatherService.class);
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device, so a due alarm waits until it is awake. The first
            // alarm comes one interval from now, so without checkNow the first check is 45 minutes
            // away.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, weatherAlarmIntent(context));
            if (checkNow) {
                context.startService(intent);
            }
        } else if (action.equals("Stop")) {
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherAlarmIntent(context));
    }

    private static PendingIntent weatherAlarmIntent(Context context) {
        // The same request code and intent every time, so cancel finds the alarm that
        // weatherServiceAction set.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * True when the time stored under key is more than ms ago, or when none is stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long ms) {
        // Nothing stored reads as 0, so the whole clock value is the age and the check is due.
        // Example: stored a minute ago, 60000 > 2700000 is false.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0L) > ms;
    }

    /**
     * True while either widget is on the home screen.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Draws the face for each active widget and hands it to the widget's layout.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, R.layout.clock_widget_large, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, R.layout.clock_widget_small, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int layout, int size) {
        // No view is given; the drawn face comes back from getWidgetBitmap.
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewBitmap(R.id.widgetImageView, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed widget of this provider gets the same views.
        appWidgetManager.updateAppWidget(
                appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), views);
        // The bitmaps are recycled only after updateAppWidget has taken the views that use the
        // widget bitmap.
        drawWatchFace.recycleAllBitmaps();
    }

    /**
     * The drawable scaled, keeping its shape, to fit a size by size square.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        // The smaller ratio makes the longer side meet size. Example: 240x100 at size 60 gives
        // factor 0.25, so 60x25. A resource that cannot be decoded gives null and throws here.
        float factor = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                Math.round(bitmap.getHeight() * factor), true);
    }
}

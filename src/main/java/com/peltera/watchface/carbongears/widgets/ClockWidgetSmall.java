package com.peltera.watchface.carbongears.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;

/**
 * Same lifecycle as the large widget, but it keeps the separate "isSmallWidgetActive" flag so each
 * size can be tracked on its own.
 */
public class ClockWidgetSmall extends AppWidgetProvider {

    /**
     * Static, so every instance of the small widget shares the same prefs and editor.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    static final String UPDATE_TIME = "com.peltera.watchface.carbongears.WIDGET_UPDATE";
    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "CarbonGears_Prefs";
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        //Whenever the small widget becomes active we set this variable in the SharedPrefs
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is stored before the services start.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        //Start the refresh service
        Utils.refreshServiceAction(context, "Start");

        // 2700000 ms is 45 minutes; timeToCheck compares it against the stored
        // "weatherLastChecked" time.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            //Check whether the last weather check is more than 45 minutes ago
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        }

        //Update widgets
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        // Prefs are fetched again here rather than reusing the static field, which may be null in
        // a new process.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        //Whenever the small widget becomes deactive we set this variable in the SharedPrefs
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // The application context is used so the service calls do not depend on the receiver
        // context that is going away.
        Utils.refreshServiceAction(context.getApplicationContext(), "");

        //Stop the weatherService when the watchface is not active
        if (!Utils.isFaceActive(sharedPrefs)) {
            // Weather service and alarm are stopped only when no face remains active, so the large
            // widget keeps them if it is still on screen.
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop",
                    Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //Whenever an update is performed we update our SharedPrefs value accordingly
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        prefEditor = sharedPrefs.edit();
        // Marks the widget active on each update, restoring the flag if it was lost.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        //Update widgets
        Utils.updateWidgets(context, sharedPrefs);
    }
}

package com.peltera.watchface.carbongears.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;

/**
 * Keeps the "isLargeWidgetActive" flag in shared prefs in step with the widget, which Utils reads
 * to decide whether services should keep running.
 */
public class ClockWidgetLarge extends AppWidgetProvider {

    /**
     * Static, so every instance writes through the same prefs and editor handles.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    static final String UPDATE_TIME = "com.peltera.watchface.carbongears.WIDGET_UPDATE";
    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "CarbonGears_Prefs";
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        //Whenever the large widget becomes active we set this variable in the SharedPrefs
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is stored before the services below read it.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        //Start the refresh service
        Utils.refreshServiceAction(context, "Start");

        // Weather is only started when the user has switched it on; the default is off.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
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

        // Prefs are looked up again because a fresh process may call onDisabled without onEnabled
        // having run.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        //Whenever the large widget becomes deactive we set this variable in the SharedPrefs
        prefEditor = sharedPrefs.edit();
        // Cleared before the face check below so this widget no longer counts as active.
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // An empty action string is passed instead of "Start", letting Utils decide what to do
        // with the refresh service.
        Utils.refreshServiceAction(context.getApplicationContext(), "");

        //Stop the weatherService when the watchface is not active
        if (!Utils.isFaceActive(sharedPrefs)) {
            // Weather work is stopped only when no face stays active; 2700000 ms is 45 minutes
            // since the last check.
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
        // Set to true on every update as well, restoring the flag if prefs were cleared while the
        // widget was on screen.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        //Update widgets
        Utils.updateWidgets(context, sharedPrefs);
    }
}

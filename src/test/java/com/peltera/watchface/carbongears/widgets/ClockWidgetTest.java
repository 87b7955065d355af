/*
 * Drives both widget providers through Robolectric's ShadowAppWidgetManager, which invokes a
 * provider the way a launcher does. It then checks the side effects: the active flag in prefs, the
 * refresh and weather services started or stopped, the 45-minute weather alarm, and the bitmap on
 * widgetImageView. lifecycle() runs the same add, update and disable sequence for the large and
 * the small provider. Services are identified by component class name in the shadow application's
 * started and stopped lists.
 */
package com.peltera.watchface.carbongears.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * The two home-screen widgets: added, updated and removed as the launcher does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    private ShadowApplication shadowApp;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);
        // The shadow creates widgets and returns each one's provider and view. alarms exposes the
        // scheduled weather alarm.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        shadowApp = shadowOf(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void largeWidgetLifecycle() {
        lifecycle(ClockWidgetLarge.class, R.layout.clock_widget_large, "isLargeWidgetActive");
    }

    @Test
    public void smallWidgetLifecycle() {
        lifecycle(ClockWidgetSmall.class, R.layout.clock_widget_small, "isSmallWidgetActive");
    }

    private void lifecycle(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, String flag) {
        // Weather is switched on first. Without it, adding a widget starts no WeatherService and
        // sets no alarm, as weatherIsLeftOffUnlessSwitchedOn shows.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();

        // Creating the widget runs the provider's handling, so the flag, both services and the
        // alarm are in place at once.
        int id = widgets.createWidget(provider, layout);
        assertTrue(prefs.getBoolean(flag, false));
        assertTrue(startedServices().contains(RefreshService.class.getName()));
        assertTrue(startedServices().contains(WeatherService.class.getName()));
        // 2,700,000 ms is 45 minutes.
        assertEquals(2700000L, alarms.peekNextScheduledAlarm().interval);
        Bitmap drawn = shown(id);
        // A width above 100 px is the only check on what was drawn.
        assertTrue(drawn.getWidth() > 100);

        // A manual update broadcast for this id must set a new bitmap.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // assertNotSame compares object identity, not pixels.
        assertNotSame(drawn, shown(id));

        // Disabling the provider clears its flag and stops RefreshService and then WeatherService,
        // in that order. It also cancels the alarm.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBoolean(flag, true));
        assertEquals(RefreshService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(WeatherService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void weatherIsLeftOffUnlessSwitchedOn() {
        // isWeatherSwitch is unset here, and that default leaves weather off.
        widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);
        assertFalse(startedServices().contains(WeatherService.class.getName()));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void removingOneWidgetKeepsServicesForTheOther() {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.clock_widget_large);

        // The small widget's flag stays true, so no service is stopped and the alarm remains.
        widgets.getAppWidgetProviderFor(large).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertNull(shadowApp.getNextStoppedService());
        assertEquals(2700000L, alarms.peekNextScheduledAlarm().interval);
    }

    private java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Every start is listed, so a service started twice appears twice; contains() needs only
        // one.
        for (Intent intent : shadowApp.getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private Bitmap shown(int id) {
        // Reads the bitmap the provider last set on this widget's image view.
        ImageView view = widgets.getViewFor(id).findViewById(R.id.widgetImageView);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

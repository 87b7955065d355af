/*
 * Starts RefreshService with the intent that a new small widget sent. It then broadcasts battery
 * and time-tick intents, running the main looper so they are delivered. The level is stored as a
 * percentage string in phoneBattery, and each tick sets a new drawable on the widget. Once no
 * widget flag is true, the next tick makes the service stop itself. Utils.refreshServiceAction
 * with an empty action checks the same flags before stopping the service.
 */
package com.peltera.watchface.carbongears.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The refresh service keeps the widgets in time and the phone's battery stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);

    @Test
    public void keepsWidgetsInTimeAndBatteryStoredUntilNoWidgetIsLeft() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ClockWidgetSmall.class, R.layout.clock_widget_small);
        // The intent the provider used to start the service is reused to build it.
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class, started).create().startCommand(0, 1);

        // Level 57 on a scale of 100 must be stored as "57%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Broadcasts wait on the paused main looper until idle() runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", prefs.getString("phoneBattery", ""));

        // The current drawable is kept, so the tick below can be shown to replace it.
        Drawable before = ((ImageView) widgets.getViewFor(id).findViewById(R.id.widgetImageView)).getDrawable();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ((ImageView) widgets.getViewFor(id).findViewById(R.id.widgetImageView)).getDrawable());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With the only active flag cleared, the next tick stops the service.
        prefs.edit().putBoolean("isSmallWidgetActive", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopIsRefusedWhileAWidgetIsActive() {
        prefs.edit().putBoolean("isLargeWidgetActive", true).commit();
        // An empty action acts as a stop request, refused while isLargeWidgetActive is true.
        Utils.refreshServiceAction(app, "");
        assertEquals(null, shadowOf(app).getNextStoppedService());

        prefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        Utils.refreshServiceAction(app, "");
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

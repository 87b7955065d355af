/*
 * Launches MainActivity under Robolectric with native graphics and waits until the image view
 * shows a bitmap as wide as the screen. The tests then change prefs and advance the main looper by
 * set amounts. Pixel tests sample one point on the tick ring and compare it with near-black.
 * Switch tests read back the stored real switch. The time zone test reads the face's calendars
 * through reflection, and the default zone is restored after every test.
 */
package com.peltera.watchface.carbongears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.carbongears.watchface.DrawWatchFace;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's screen: the face drawn and refreshed, the complication switches and the time zones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreZone can put it back.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private ImageView screen;

    @Before
    public void launch() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);
        // setup() drives the activity through create, start and resume, so the refresh is already
        // running.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().findViewById(R.id.watchImageView);
        // Only width is compared, which assumes width is the display's shorter side, since the
        // face is sized to that side.
        int size = controller.get().getResources().getDisplayMetrics().widthPixels;
        // Polls up to 200 times at 50 ms apart, about 10 seconds, idling the main looper after
        // each sleep so posted work can run.
        for (int i = 0; i < 200 && shown().getWidth() != size; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the setup when the face never reached full width in that time.
        assertEquals(size, shown().getWidth());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void faceIsRedrawnWhileVisibleOnly() {
        // A pixel on the tick ring, beyond the reach of every hand: grey in full colour, black in
        // the ambient face.
        assertFalse(isBlack(tickRingPixel()));
        // The assertion relies on a redraw within 100 ms of looper time picking up the pref.
        prefs.edit().putBoolean("isAlwaysAmbient", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(isBlack(tickRingPixel()));

        // Once paused, the refresh has ended, so the pixel stays black even though ambient is
        // switched off.
        controller.pause();
        prefs.edit().putBoolean("isAlwaysAmbient", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(isBlack(tickRingPixel()));

        // Resuming restarts the refresh, and the next redraw is in full colour again.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(isBlack(tickRingPixel()));
    }

    @Test
    public void complicationSwitchSlidesPlateThenStoresRealSwitch() {
        // Setting the temporary switch is expected to end, within 200 ms, with the real switch
        // stored to match.
        prefs.edit().putBoolean("isWatchSwitchTemp", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(prefs.getBoolean("isWatchSwitch", false));

        prefs.edit().putBoolean("isWatchSwitchTemp", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(prefs.getBoolean("isWatchSwitch", true));
    }

    @Test
    public void animatedPlateSlidesBeforeItsSwitchIsStored() {
        // With isAnimated set, the plate slides first: 100 ms in, the stored switch still holds
        // its old value, and 3 seconds later it has flipped.
        prefs.edit().putBoolean("isAnimated", true).commit();
        prefs.edit().putBoolean("isDateSwitchTemp", false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("still sliding", prefs.getBoolean("isDateSwitch", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(prefs.getBoolean("isDateSwitch", true));

        prefs.edit().putBoolean("isDateSwitchTemp", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(prefs.getBoolean("isDateSwitch", false));
    }

    @Test
    public void timeZoneBroadcastMovesDefaultCalendarsOnly() throws Exception {
        // The receiver is registered during launch.
        assertNotNull(findTimeZoneReceiver());
        prefs.edit().putString("analogTimeZoneSelectedId", "Asia/Tokyo").commit();
        // The default zone is changed before the broadcast, so the face has a new default to pick
        // up.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("America/Chicago", calendar("digitalCalendar").getTimeZone().getID());
        // analogCalendar keeps the zone it had at launch, even with a selected zone stored; only
        // digitalCalendar follows the broadcast.
        assertEquals(defaultZone.getID(), calendar("analogCalendar").getTimeZone().getID());

        // Tearing the activity down must also unregister the time zone receiver.
        controller.pause().stop().destroy();
        assertNull(findTimeZoneReceiver());
    }

    private Object findTimeZoneReceiver() {
        // Returns the first registered receiver whose filter includes the time zone action, or
        // null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(Intent.ACTION_TIMEZONE_CHANGED))
                .findFirst().orElse(null);
    }

    /**
     * Reads a private Calendar field of the activity's drawer by name, so renaming either field
     * breaks this helper.
     */
    private Calendar calendar(String name) throws Exception {
        Field faceField = MainActivity.class.getDeclaredField("drawWatchFace");
        faceField.setAccessible(true);
        Field field = DrawWatchFace.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Calendar) field.get(faceField.get(controller.get()));
    }

    private Bitmap shown() {
        return ((BitmapDrawable) screen.getDrawable()).getBitmap();
    }

    private int tickRingPixel() {
        Bitmap face = shown();
        // 0.43 of the face from its centre, at about ten past eight on the dial
        return face.getPixel((int) (face.getWidth() * 0.08f), (int) (face.getHeight() * 0.6f));
    }

    private static boolean isBlack(int color) {
        // Any channel under 40 of 255 counts as dark, so very dark greys also pass as black.
        return Color.red(color) < 40 && Color.green(color) < 40 && Color.blue(color) < 40;
    }
}

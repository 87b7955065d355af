/*
 * Renders the face offline through DrawWatchFace's widget path and checks pixels sampled at fixed
 * fractions of the face. Before each face() call, a test writes prefs to the shared
 * CarbonGears_Prefs file. It then checks that a complication slot changed, that a stored value was
 * shown, or that a sample point is black, white or tinted. Native graphics mode makes the canvas
 * really rasterise. pixel() maps face fractions into the framed widget bitmap, where the face
 * spans the widget width divided by 1.4.
 */
package com.peltera.watchface.carbongears.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.peltera.watchface.carbongears.utils.PelteraData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face as the widgets draw it: its complications and its looks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawWatchFaceTest {

    /**
     * Slot centres as (x, y) fractions of the face: top, bottom, left and right. The tests use
     * index 0 for the digital time, 2 for the watch-side data and 3 for the step-side data.
     */
    private static final float[][] SLOTS = {{0.5f, 0.18f}, {0.5f, 0.82f}, {0.21f, 0.5f}, {0.79f, 0.5f}};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so prefs written in one test are gone in
     * the next.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);

    @Test
    public void complicationsFillTheirSlots() {
        // The first render has digital and date off. The second turns every complication on, so
        // all four slots must change.
        prefs.edit().putBoolean("isDigitalSwitch", false).putBoolean("isDateSwitch", false).commit();
        Bitmap off = face();
        prefs.edit().putBoolean("isDigitalSwitch", true).putBoolean("isDateSwitch", true)
                .putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isWeatherSwitch", true).putBoolean("isStepSwitch", true).commit();
        Bitmap on = face();
        for (float[] slot : SLOTS) {
            assertTrue(differs(off, on, slot));
        }
    }

    @Test
    public void digitalTimeFollows24HourSwitch() {
        Bitmap twelve = face();
        // Only the 24-hour switch changes between the two renders, and the top slot must differ.
        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        assertTrue(differs(twelve, face(), SLOTS[0]));
    }

    @Test
    public void weatherShowsStoredFahrenheitInChosenUnit() {
        // currentTemp is stored in Fahrenheit. With isCelciusRadio unset, the face shows Celsius:
        // (50 − 32) × 5 / 9 = 10. The shown text is read back from the temp pref.
        new PelteraData(app, "data", "test").putInt("currentTemp", 50);
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        face();
        assertEquals("10\u00b0", prefs.getString("temp", ""));
        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        face();
        assertEquals("50\u00b0", prefs.getString("temp", ""));
    }

    @Test
    public void batteriesShowStoredLevels() {
        prefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).commit();
        Bitmap full = face();
        // No levels were stored for the first render, so writing them must change the left slot.
        prefs.edit().putString("watchBattery", "7%").putString("phoneBattery", "12%").commit();
        assertTrue(differs(full, face(), SLOTS[2]));
    }

    @Test
    public void thirdPartyRecordsTakeTheirSlot() {
        prefs.edit().putBoolean("isThirdPartyCompWatch", true).putBoolean("isThirdPartyCompStep", true).commit();
        Bitmap empty = face();
        // The watch record fills the left slot and the step record fills the right one. Both are
        // underscore-separated fields.
        prefs.edit().putString("COMPLICATION_WATCH_DATA", "false_Hello_World_-1_-1_-1_false")
                .putString("COMPLICATION_STEP_DATA", "false_30_%_30_-1_100_false").commit();
        Bitmap filled = face();
        assertTrue(differs(empty, filled, SLOTS[2]));
        assertTrue(differs(empty, filled, SLOTS[3]));

        // A different text and final flag in the step record must still redraw the right slot.
        prefs.edit().putString("COMPLICATION_STEP_DATA", "false_Some long text here_x_-1_-1_-1_true").commit();
        assertTrue(differs(filled, face(), SLOTS[3]));
    }

    @Test
    public void ambientScreenModeZeroDrawsTheAmbientFace() {
        // With default prefs the ring point is not black. Ambient with screenMode 1 keeps it
        // drawn, and only screenMode 0 blackens it.
        assertFalse(isBlack(tickRing(face())));
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 1).commit();
        assertFalse(isBlack(tickRing(face())));
        prefs.edit().putInt("screenMode", 0).commit();
        assertTrue(isBlack(tickRing(face())));
    }

    @Test
    public void themeColourTintsDialUnlessGreyModeIsAmbient() {
        // A red theme gives a strongly red, low-green tick ring.
        prefs.edit().putInt("highlight1ColorPicker", Color.RED).commit();
        int tinted = tickRing(face());
        assertTrue(Color.red(tinted) > 150 && Color.green(tinted) < 60);

        // Ambient screenMode 2 drops the tint, so red and green are both high, as in grey or
        // white.
        prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 2).commit();
        int grey = tickRing(face());
        assertTrue(Color.red(grey) > 150 && Color.green(grey) > 150);
    }

    @Test
    public void numbersFollowTheirSwitch() {
        // Two hours are checked, and either dot being white passes the default case. With the
        // switch off, neither may be white.
        assertTrue(isWhite(number(face(), 4)) || isWhite(number(face(), 8)));
        prefs.edit().putBoolean("isNumbersSwitch", false).commit();
        Bitmap without = face();
        assertFalse(isWhite(number(without, 4)) || isWhite(number(without, 8)));
    }

    @Test
    public void backgroundSetupDrawsWidgetFaceWithoutRefreshLoop() throws Exception {
        // Unlike face(), this goes through createWatch, the full setup path.
        DrawWatchFace drawWatchFace = new DrawWatchFace(app, null, true, 400);
        drawWatchFace.createWatch();
        // Waits up to 200 × 50 ms = 10 s for drawWatchfaceSetup. Each pass idles the paused main
        // looper, which runs only tasks already due.
        for (int i = 0; i < 200 && !prefs.getBoolean("drawWatchfaceSetup", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(drawWatchFace.getWidgetBitmap());
    }

    private Bitmap face() {
        // A new instance per render, so each face reads the prefs as they stand. The bitmap is
        // read as soon as createWatchWidget returns.
        DrawWatchFace drawWatchFace = new DrawWatchFace(app, null, true, 400);
        drawWatchFace.createWatchWidget();
        return drawWatchFace.getWidgetBitmap();
    }

    /**
     * The pixel at (x, y), given as fractions of the face, inside the framed widget bitmap.
     */
    private static int pixel(Bitmap widget, float x, float y) {
        // On a 560 px widget, faceWidth is 400, so x = 0.21 maps to 280 + (0.21 − 0.5) × 400 =
        // 164. The y axis is scaled by the same width.
        float faceWidth = widget.getWidth() / 1.4f;
        return widget.getPixel((int) (widget.getWidth() / 2 + (x - 0.5f) * faceWidth),
                (int) (widget.getHeight() / 2 + (y - 0.5f) * faceWidth));
    }

    private static boolean differs(Bitmap a, Bitmap b, float[] slot) {
        // Scans roughly 25 × 13 points around the slot centre, ±0.06 of the face across and ±0.03
        // down in 0.005 steps. It returns at the first pixel that differs.
        for (float dx = -0.06f; dx <= 0.06f; dx += 0.005f) {
            for (float dy = -0.03f; dy <= 0.03f; dy += 0.005f) {
                if (pixel(a, slot[0] + dx, slot[1] + dy) != pixel(b, slot[0] + dx, slot[1] + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    // On the tick ring, beyond the reach of every hand
    private static int tickRing(Bitmap widget) {
        return pixel(widget, 0.08f, 0.6f);
    }

    // The number dot at the given hour
    private static int number(Bitmap widget, int hour) {
        // Thirty degrees per hour from 12 o'clock, at 0.3875 of the face from the centre. Hour 4
        // samples (0.5 + 0.3875 × sin 120°, 0.5 − 0.3875 × cos 120°) ≈ (0.836, 0.694).
        double angle = hour * Math.PI / 6;
        return pixel(widget, (float) (0.5 + 0.3875 * Math.sin(angle)), (float) (0.5 - 0.3875 * Math.cos(angle)));
    }

    private static boolean isBlack(int color) {
        // Loose thresholds, so lightly blended pixels still count.
        return Color.red(color) < 40 && Color.green(color) < 40 && Color.blue(color) < 40;
    }

    private static boolean isWhite(int color) {
        return Color.red(color) > 220 && Color.green(color) > 220 && Color.blue(color) > 220;
    }
}

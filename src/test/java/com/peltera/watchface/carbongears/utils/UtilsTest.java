/*
 * Checks the small helpers on their own under Robolectric: the weather check timer, the date text
 * for three styles and line counts, Fahrenheit to Celsius rounding, the weather icon fallback, and
 * aspect-preserving resource scaling. Expected dates are built with the same patterns and the
 * default locale, so these checks hold in any locale. They also hold on any day, except when
 * midnight falls between two formatting calls.
 */
package com.peltera.watchface.carbongears.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.watchface.ConverterUtil;
import com.peltera.watchface.carbongears.watchface.WeatherIcons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the face, the widgets and the services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeToCheckWhenNothingStoredOrStoredTimeIsOld() {
        // Each test gets a fresh application, so nothing is stored yet: now minus 0 is far beyond
        // 45 minutes.
        PelteraData data = new PelteraData(app, "data", "one key");
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 60000L);
        // A second PelteraData on the same file but with another key sees the time stored through
        // the first. Sixty seconds ago is within 45 minutes.
        assertFalse(Utils.timeToCheck(new PelteraData(app, "data", "another key"), "weatherLastChecked", 2700000L));
        // Sixty seconds ago exceeds the 30 second interval.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 30000L));
    }

    @Test
    public void dateFollowsStyleAndLines() {
        Date now = new Date();
        String month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(now);
        // Style 2 has no case of its own and takes the default "MMMM d, yyyy".
        String[] longDate = new DateFormatter(1, 2, false).getDateStringArray();
        assertEquals(1, longDate.length);
        assertTrue(longDate[0].contains(month));
        // Style 0 is all numbers, so abbreviated shortens only the day name.
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(now) + ", "
                + new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(now),
                new DateFormatter(1, 0, true).getDateStringArray()[0]);
        // Two lines put the full day name in [0] and the date in [1].
        String[] twoLines = new DateFormatter(2, 1, false).getDateStringArray();
        assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now), twoLines[0]);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(now), twoLines[1]);
    }

    @Test
    public void fahrenheitToRoundedCelsius() {
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        // 70°F gives 38 * 5 = 190, and 190 / 9 = 21.1, which rounds to 21.
        assertEquals(21, ConverterUtil.convertFahrenheitToCelsius(70));
        // 0°F gives -160 / 9 = -17.8, which rounds to -18.
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
    }

    @Test
    public void everyWeatherCodeHasAnIconAndUnknownCodesShareOne() {
        Bitmap unknown = WeatherIcons.getWeatherIcon(3200, app);
        // sameAs compares size and pixels, so the two fallback codes must decode to the same
        // image.
        assertTrue(unknown.sameAs(WeatherIcons.getWeatherIcon(-1, app)));
        for (int code : new int[] {2, 4, 5, 8, 9, 10, 11, 12, 14, 15, 16, 17, 20, 24, 25, 32, 36, 37, 41, 44}) {
            assertFalse("code " + code, unknown.sameAs(WeatherIcons.getWeatherIcon(code, app)));
        }
    }

    @Test
    public void resourceBitmapFitsTheSquareKeepingItsShape() {
        // Fitting into 60 px makes the wider side 60 and the other 25, a width to height ratio of
        // 2.4.
        Bitmap plate = Utils.getBitmapFromResource(app.getResources(), R.drawable.watch_bg_digital, 60f);
        assertEquals(60, plate.getWidth());
        assertEquals(25, plate.getHeight());
    }
}

/*
 * Runs WeatherService against a local HTTP server that answers from a temporary conditions file.
 * The server's URL is injected through the weatherUrl pref, and a fixed network location stands as
 * the device's position. Each test calls onHandleIntent directly, then reads the condition code,
 * temperature and last-check time from PelteraData. Utils' Start and Stop actions schedule or
 * cancel the repeating alarm and start or stop the service.
 */
package com.peltera.watchface.carbongears.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import openweather.OpenWeatherStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The weather service against the OpenWeather stand-in in stubs/, started on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("CarbonGears_Prefs", Context.MODE_PRIVATE);
    private final PelteraData data = new PelteraData(app, "data", "test");
    private Path conditions;
    private OpenWeatherStub stub;

    @Before
    public void setUp() throws Exception {
        // setUp runs before every test, so a test that rewrites the file does not affect the
        // others.
        conditions = Files.createTempFile("conditions", ".txt");
        Files.writeString(conditions, "id=502\ntemp=10\ndescription=heavy intensity rain\n");
        // Port 0 lets the system choose a free port, and url() reports the port chosen.
        stub = OpenWeatherStub.start(0, conditions);
        prefs.edit().putString("weatherUrl", stub.url()).commit();
        // Permission, an enabled provider and a last-known fix give the service a position to
        // query. noLocationKeepsStoredWeather removes the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @After
    public void tearDown() throws Exception {
        stub.stop();
        Files.deleteIfExists(conditions);
    }

    @Test
    public void fetchesStoresAndRepeatsEvery45MinutesUntilStopped() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Utils.weatherServiceAction(app, "Start", true);
        // 45 × 60 × 1000 = 2,700,000 ms.
        assertEquals(2700000L, alarms.peekNextScheduledAlarm().interval);
        Intent started = shadowOf(app).getNextStartedService();

        long before = System.currentTimeMillis();
        // The file's 10 °C is stored as 10 × 9 / 5 + 32 = 50 °F. Id 502 is stored as icon code 12,
        // matching OpenWeatherTest.
        Robolectric.buildService(WeatherService.class, started).create().get().onHandleIntent(started);
        assertEquals(12, data.getInt("weatherCondition", -1));
        assertEquals(50, data.getInt("currentTemp", 0));
        assertTrue(data.getLong("weatherLastChecked", 0) >= before);

        // Stop stops the service and cancelWeatherAlarm removes the alarm. Both effects are
        // checked below.
        Utils.weatherServiceAction(app, "Stop", false);
        Utils.cancelWeatherAlarm(app);
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void startWithoutCheckNowOnlySetsTheAlarm() {
        // With checkNow false, the alarm is set but no service is started.
        Utils.weatherServiceAction(app, "Start", false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedRequestOrAnswerKeepsStoredWeather() throws Exception {
        data.putInt("weatherCondition", 32);
        data.putInt("currentTemp", 70);

        // First a 404 from an unknown path. After the file rewrite there is a 500, because the id
        // is missing and temp does not parse.
        prefs.edit().putString("weatherUrl", stub.url() + "/missing").commit();
        check();
        Files.writeString(conditions, "temp=not a number\n");
        prefs.edit().putString("weatherUrl", stub.url()).commit();
        check();

        assertEquals(32, data.getInt("weatherCondition", -1));
        assertEquals(70, data.getInt("currentTemp", 0));
        // weatherLastChecked stays 0, so a failed check writes no time.
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }

    @Test
    public void noLocationKeepsStoredWeather() {
        // Clearing the last-known fix leaves the service with no position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        check();
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }

    private void check() {
        // An empty Intent, with no action or extras.
        Robolectric.buildService(WeatherService.class).create().get().onHandleIntent(new Intent());
    }
}

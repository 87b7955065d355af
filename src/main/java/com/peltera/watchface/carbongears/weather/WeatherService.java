/*
 * Each request runs on the IntentService worker thread. It picks the newest last known fix across
 * enabled providers and builds a current-weather query for it in imperial units. From the JSON
 * reply it takes the first weather entry's id and the main temperature. The converted condition
 * code, the rounded temperature and the check time go into the "data" prefs, and then the widgets
 * are redrawn. A JSON field that is missing, or an empty weather array, throws and is logged, just
 * like a failed request.
 */
package com.peltera.watchface.carbongears.weather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.carbongears.R;
import com.peltera.watchface.carbongears.utils.PelteraData;
import com.peltera.watchface.carbongears.utils.Utils;
import com.peltera.watchface.carbongears.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches OpenWeather's current weather for the device's last known location and stores the
 * condition icon code, the temperature in °F and the time of the check, then redraws the widgets.
 * Without a location, or when the request or its answer fails, the stored values are kept.
 */
public class WeatherService extends IntentService {

    private static final String TAG = "WeatherService";
    // The pref that points the service at another endpoint, such as the stand-in in stubs/.
    static final String WEATHER_URL_PREF = "weatherUrl";
    /**
     * This endpoint is used whenever WEATHER_URL_PREF is unset.
     */
    static final String DEFAULT_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    public WeatherService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These prefs are read for the endpoint override and for the widget flags that
        // updateWidgets checks.
        SharedPreferences sharedPrefs = getSharedPreferences("CarbonGears_Prefs", 0);
        Location location = lastKnownLocation();
        if (location == null) {
            Log.d(TAG, "no location");
            return;
        }
        try {
            // Coordinates are appended with Double's text form, e.g. "?lat=51.5&lon=-0.12", and
            // only the app id is URL-encoded.
            String url = sharedPrefs.getString(WEATHER_URL_PREF, DEFAULT_WEATHER_URL)
                    + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=imperial&appid="
                    + URLEncoder.encode(getString(R.string.open_weather_api_key), "UTF-8");
            JSONObject answer = new JSONObject(get(url));
            int condition = answer.getJSONArray("weather").getJSONObject(0).getInt("id");
            // Math.round rounds halves up, e.g. 71.5°F is stored as 72 and -0.5 as 0.
            int temp = (int) Math.round(answer.getJSONObject("main").getDouble("temp"));

            // This is a different prefs file from CarbonGears_Prefs; the third argument has no
            // effect on what is stored.
            PelteraData pelteraData = new PelteraData(this, "data", "DATA_KEY_PLACEHOLDER");
            pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(condition));
            pelteraData.putInt("currentTemp", temp);
            // The check time is written only after both values, and it is what Utils.timeToCheck
            // compares against.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            Utils.updateWidgets(this, sharedPrefs);
        } catch (Exception e) {
            Log.e(TAG, "weather check failed", e);
        }
    }

    /**
     * Returns null when no enabled provider has a fix or when permission is refused before any fix
     * is found.
     */
    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by getTime wins, e.g. one a minute old beats one five minutes old
                // from another provider.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException ends the loop early, but any fix found before it is still
            // returned.
            Log.e(TAG, "no location permission", e);
        }
        return best;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 15 seconds, one for connecting and one for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200, e.g. 401 or 404, throws before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The body is copied in 4 KiB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // The connection is released in finally, on success and on every throw above.
            connection.disconnect();
        }
    }
}

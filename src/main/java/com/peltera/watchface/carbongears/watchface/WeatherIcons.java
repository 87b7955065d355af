/*
 * Picks a drawable resource for a weather condition code with a single switch and decodes it from
 * resources on every call, so nothing is cached here and each caller gets a freshly decoded
 * bitmap.
 */
package com.peltera.watchface.carbongears.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.carbongears.R;

/**
 * The icon for each code that ConvertCondition returns; 3200, the stored default -1 and any other
 * code give the "unknown" icon, so the result is never null.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int code, Context context) {
        int id;
        // Twenty codes have their own icon. Codes between them, e.g. 3, 13 or 26, fall through to
        // the default like any code outside the list.
        switch (code) {
            case 2:
                id = R.drawable.watch_ic_weather_tornado;
                break;
            case 4:
                id = R.drawable.watch_ic_weather_thunderstorm;
                break;
            case 5:
                id = R.drawable.watch_ic_weather_rain_snow;
                break;
            case 8:
                id = R.drawable.watch_ic_weather_sleet;
                break;
            case 9:
                id = R.drawable.watch_ic_weather_drizzle;
                break;
            case 10:
                id = R.drawable.watch_ic_weather_freezing;
                break;
            case 11:
                id = R.drawable.watch_ic_weather_light_rain;
                break;
            case 12:
                id = R.drawable.watch_ic_weather_heavy_rain;
                break;
            case 14:
                id = R.drawable.watch_ic_weather_light_snow;
                break;
            case 15:
                id = R.drawable.watch_ic_weather_fog;
                break;
            case 16:
                id = R.drawable.watch_ic_weather_snow;
                break;
            case 17:
                id = R.drawable.watch_ic_weather_hail;
                break;
            case 20:
                id = R.drawable.watch_ic_weather_breeze;
                break;
            case 24:
                id = R.drawable.watch_ic_weather_windy;
                break;
            case 25:
                id = R.drawable.watch_ic_weather_cold;
                break;
            case 32:
                id = R.drawable.watch_ic_weather_clear;
                break;
            case 36:
                id = R.drawable.watch_ic_weather_hot;
                break;
            case 37:
                id = R.drawable.watch_ic_weather_storm;
                break;
            case 41:
                id = R.drawable.watch_ic_weather_heavy_snow;
                break;
            case 44:
                id = R.drawable.watch_ic_weather_cloudy;
                break;
            // Negative and large codes land here too, so any int gives a decodable resource.
            default:
                id = R.drawable.watch_ic_weather_unknown;
                break;
        }
        // The decode runs anew on each call, so callers that draw often have to keep the result
        // themselves.
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}

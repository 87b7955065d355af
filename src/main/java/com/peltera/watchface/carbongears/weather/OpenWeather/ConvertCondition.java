/*
 * Maps a numeric weather condition code to a smaller output code by testing inclusive ranges and
 * single values in a fixed order and returning on the first match. Several distinct inputs share
 * one output: 511 and 621–622 both give 10; 781, 900–902 and 961–962 give 2; 801–804 and 951 give
 * 44; 905 and 956–959 give 24. The method is static and keeps no state.
 */
package com.peltera.watchface.carbongears.weather.OpenWeather;

public class ConvertCondition {

    public static int ConvertConditionResult(int condition) {
        // Both bounds of every range are inclusive, so 200 and 232 both give 4. The ranges do not
        // overlap, so branch order never changes a result.
        if (200 <= condition && condition <= 232) {
            // Thunderstorm:
            return 4;
        } else if (300 <= condition && condition <= 321) {
            // Drizzle:
            return 9;
        } else if (500 <= condition && condition <= 501) {
            // Light / Moderate Rain:
            return 11;
        } else if (502 <= condition && condition <= 504) {
            // Heavy Rain:
            return 12;
        } else if (condition == 511) {
            // Freezing Rain:
            return 10;
        } else if (520 <= condition && condition <= 521) {
            // Light Shower Rain:
            return 11;
        } else if (522 <= condition && condition <= 531) {
            // Heavy Shower Rain:
            return 12;
        } else if (condition == 600) {
            // Light Snow:
            return 14;
        } else if (condition == 601) {
            // Snow:
            return 16;
        } else if (condition == 602) {
            // Heavy Snow:
            return 41;
        } else if (611 <= condition && condition <= 612) {
            // Sleet:
            return 8;
        } else if (615 <= condition && condition <= 620) {
            // Light Rain and Snow:
            return 5;
        } else if (621 <= condition && condition <= 622) {
            // Shower Snow:
            return 10;
        } else if (701 <= condition && condition <= 771) {
            // Fog:
            return 15;
        } else if (condition == 781) {
            // Tornado:
            return 2;
        } else if (condition == 800) {
            // Sky is Clear:
            return 32;
        } else if (801 <= condition && condition <= 804) {
            // Clouds:
            return 44;
        } else if (900 <= condition && condition <= 902) {
            // Tornado, Tropical Storm, Hurricane:
            return 2;
        } else if (condition == 903) {
            // Cold:
            return 25;
        } else if (condition == 904) {
            // Hot:
            return 36;
        } else if (condition == 905) {
            // Windy:
            return 24;
        } else if (condition == 906) {
            // Hail:
            return 17;
        } else if (condition == 951) {
            // Calm:
            return 44;
        } else if (952 <= condition && condition <= 955) {
            // Breeze:
            return 20;
        } else if (condition == 956) {
            // Strong Breeze:
            return 24;
        } else if (957 <= condition && condition <= 959) {
            // Gale:
            return 24;
        } else if (condition == 960) {
            // Storm:
            return 37;
        } else if (condition == 961 || condition == 962) {
            // Violent Storm:
            // Hurricane:
            return 2;
        } else {
            // Any code not matched above lands here, including the gaps between ranges, negatives
            // and values above 962. For example, 612 gives 8, but 613, 505 and 805 all give 3200.
            return 3200;
        }
    }
}

package com.peltera.watchface.carbongears.watchface;

/**
 * Unit conversions for the weather shown on the face.
 */
public class ConverterUtil {

    public static int convertFahrenheitToCelsius(int fahrenheit) {
        // The float divisor keeps the fraction for rounding: 70 gives 21.1, so 21; 0 gives -17.8,
        // so -18.
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}

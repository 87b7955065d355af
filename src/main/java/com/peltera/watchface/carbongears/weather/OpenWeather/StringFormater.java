/*
 * Turns a line of words separated by single spaces into title case, with each word's first letter
 * upper-cased and the rest lower-cased.
 */
package com.peltera.watchface.carbongears.weather.OpenWeather;

public class StringFormater {

    public static String capitalize(String line)
    {
        String[] word = line.split(" ");
        StringBuilder sb = new StringBuilder();
        if (word[0].length() > 0) {
            sb.append(Character.toUpperCase(word[0].charAt(0)));
            // For example, "lIGHT rAIN" becomes "Light Rain". The loop adds a single space back
            // before each later word.
            sb.append(word[0].subSequence(1, word[0].length()).toString().toLowerCase());

            for (int i = 1; i < word.length; i++)
            {
                sb.append(" ");
                sb.append(Character.toUpperCase(word[i].charAt(0)));
                sb.append(word[i].subSequence(1, word[i].length()).toString().toLowerCase());
            }
        }
        return (sb.toString());
    }
}

package com.peltera.watchface.carbongears.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as text, in the style numbered by the "dateFormat" pref, spread over a number of
 * lines: with one line the whole date is in [0]; with more, the day name is in [0] and the rest
 * of the date in [1].
 */
public class DateFormatter {

    private final int lines;
    private final int dateFormat;
    private final boolean abbreviated;

    public DateFormatter(int lines, int dateFormat, boolean abbreviated) {
        this.lines = lines;
        this.dateFormat = dateFormat;
        this.abbreviated = abbreviated;
    }

    public String[] getDateStringArray() {
        String day = abbreviated ? "EEE" : "EEEE";
        String month = abbreviated ? "MMM" : "MMMM";
        String pattern;
        // Only 0, 1 and 3 have a pattern of their own; 2 and any other number take the month-name
        // default.
        switch (dateFormat) {
            case 0:
                pattern = "MM/dd/yyyy";
                break;
            case 1:
                pattern = "dd/MM/yyyy";
                break;
            case 3:
                pattern = "d " + month + " yyyy";
                break;
            default:
                pattern = month + " d, yyyy";
                break;
        }
        Date now = new Date();
        // Zero or negative lines still give one slot, so [0] is always filled; from three lines
        // on, slots [2] and up stay null.
        String[] strings = new String[Math.max(lines, 1)];
        String date = new SimpleDateFormat(pattern, Locale.getDefault()).format(now);
        String dayName = new SimpleDateFormat(day, Locale.getDefault()).format(now);
        // One slot gets the day name and date joined by ", "; otherwise they go on two lines.
        if (strings.length == 1) {
            strings[0] = dayName + ", " + date;
        } else {
            strings[0] = dayName;
            strings[1] = date;
        }
        return strings;
    }
}

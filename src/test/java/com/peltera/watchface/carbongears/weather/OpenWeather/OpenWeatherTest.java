/*
 * Checks two static helpers with plain JUnit, without Robolectric. ConvertCondition turns
 * OpenWeather condition ids into icon codes, and StringFormater.capitalize title-cases text.
 */
package com.peltera.watchface.carbongears.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The public OpenWeather helpers: condition ids to icon codes, and title case.
 */
public class OpenWeatherTest {

    @Test
    public void conditionIdsMapToIconCodesByClosedRanges() {
        // 232 and 233 sit on either side of a range end, showing the end is inclusive. Unmapped
        // ids such as 233 and −1 give 3200.
        assertEquals(4, ConvertCondition.ConvertConditionResult(232));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(233));
        assertEquals(12, ConvertCondition.ConvertConditionResult(502));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(41, ConvertCondition.ConvertConditionResult(602));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(2, ConvertCondition.ConvertConditionResult(962));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(-1));
    }

    @Test
    public void capitalizeTitleCasesEachWord() {
        // Mixed-case input shows that the rest of each word is lowered, not only the first letter
        // raised.
        assertEquals("Heavy Intensity Rain", StringFormater.capitalize("heavy INTENSITY rain"));
        assertEquals("", StringFormater.capitalize(""));
    }
}

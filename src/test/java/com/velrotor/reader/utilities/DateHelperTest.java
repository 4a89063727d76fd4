/*
 * Tests how DateHelper formats and parses backend dates. The cases cover formatting for a named
 * locale, reading "yyyy-MM-dd" as midnight in Copenhagen, reading German month names whatever the
 * device zone, and convertDateFormat handing back input it cannot parse.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {

    @Test
    public void formatsABackendDateForTheGivenLocaleOrTheDefaultOne() {
        // The underscore form "da_DK" selects Danish, so 2013-06-19 is written with its Danish
        // weekday.
        assertEquals("onsdag 19/06", DateHelper.formatDateForLocale("2013-06-19", "EEEE dd/MM", "da_DK"));
        // A locale written with a dash does not match and falls back to the device locale.
        assertEquals(DateHelper.formatDate("2013-06-19", "EEEE dd/MM"),
                DateHelper.formatDateForLocale("2013-06-19", "EEEE dd/MM", "da-DK"));
    }

    @Test
    public void parsesBackendDatesAsCopenhagenMidnight() {
        // Copenhagen is on summer time, UTC+2, in June, so midnight of 2013-06-19 there is 22:00
        // on the 18th in UTC.
        final Calendar calendar = DateHelper.parseCalendar("2013-06-19");
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(18, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(22, calendar.get(Calendar.HOUR_OF_DAY));
        try {
            // The dotted layout does not match the backend pattern and throws a RuntimeException.
            DateHelper.parseCalendar("19.06.2013");
            fail("bad input must throw");
        } catch (RuntimeException expected) {
            // parse errors are not returned as null
        }
    }

    @Test
    public void germanDateKeepsItsDayWestOfCopenhagen() {
        final TimeZone deviceZone = TimeZone.getDefault();
        // Midnight in Copenhagen is the evening before in New York. The parsed day must still come
        // out as 19, written with the English month name.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("19. June 2013", DateHelper.parseGermanDate("19. Juni 2013", "dd. MMMM yyyy"));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void convertDateFormatKeepsTheInputWhenItDoesNotParse() {
        assertEquals("19.06.2013 10:30", DateHelper.convertDateFormat("2013-06-19 10:30", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm"));
        // Input that does not match the source pattern is returned unchanged.
        assertEquals("garbage", DateHelper.convertDateFormat("garbage", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm"));
    }
}

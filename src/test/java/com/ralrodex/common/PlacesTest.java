/*
 * Checks place calculations against fixed positions. Positions are turned into pentad codes,
 * sunrise and sunset are found for one day in Cape Town, and the UTC offset in minutes is found
 * from coordinates and a date. Each check is a plain call with its expected result.
 */
package com.ralrodex.common;

import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.utils.TimeZoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Pentads, sun times and time zones of places. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Test
    public void pentadOfPosition() {
        // -33.93 is 33 degrees 55.8 minutes, giving 3355, and 18.42 is 18 degrees 25.2 minutes,
        // giving 1825: the minutes fall to the 5-minute step below.
        assertEquals("3355_1825", PentadUtils.getPentadFromLatitudeLongitude(-33.93, 18.42));
        // In the other hemispheres the step goes the other way: 51.51 (51 degrees 30.6 minutes)
        // gives 5135, and -0.12 (7.2 minutes) gives 0010.
        assertEquals("5135b0010", PentadUtils.getPentadFromLatitudeLongitude(51.51, -0.12));
    }

    @Test
    public void sunriseAndSunsetInCapeTown() {
        TimeZone zone = TimeZone.getTimeZone("Africa/Johannesburg");
        TimeZone.setDefault(zone);
        Calendar midnight = Calendar.getInstance(zone);
        // clear() drops the current time of day, so the calendar holds local midnight on the set
        // date.
        midnight.clear();
        midnight.set(2020, Calendar.JUNE, 21);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        time.setTimeZone(zone);

        SunriseSunset sun = new SunriseSunset(-33.93, 18.42);
        // A fresh instance and its own copy of midnight for each query keep the two checks
        // independent.
        sun.setCurrentDateTime((Calendar) midnight.clone());
        assertEquals("2020-06-21 07:51", time.format(sun.getNextSunrise()));
        sun = new SunriseSunset(-33.93, 18.42);
        sun.setCurrentDateTime((Calendar) midnight.clone());
        assertEquals("2020-06-21 17:45", time.format(sun.getNextSunset()));
    }

    @Test
    public void minuteOffsetOfTwoPlaces() {
        Date january = new Date(1579478400000L); // 2020-01-20 00:00 UTC
        assertEquals(120, TimeZoneUtils.getMinuteOffset(-33.93, 18.42, january));
        // The two places in January: Cape Town at UTC+2 (120 minutes) and New York at UTC-5 (-300
        // minutes).
        assertEquals(-300, TimeZoneUtils.getMinuteOffset(40.71, -74.0, january));
    }
}

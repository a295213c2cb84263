/*
 * Wraps SunriseSunsetCalculator for one coordinate in the device's default time zone, measured
 * against a reference time captured at construction. Each getter computes the event for the
 * reference date; if the reference time is already past that event, it recomputes for the next
 * day. Null is returned when the calculator gives no calendar for the reference date.
 * setCurrentDateTime replaces the reference time for later calls.
 */
package com.ralrodex.common;

import android.support.annotation.Nullable;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class SunriseSunset {
    private SunriseSunsetCalculator calculator;
    private Calendar currentDateTime;

    SunriseSunset(final double latitude, final double longitude) {
        final com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
        calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());
        // Captured once, so an instance kept for a while answers relative to when it was built.
        currentDateTime = Calendar.getInstance();
    }

    @Nullable
    Date getNextSunrise() {
        if (calculator != null) {
            Calendar sunriseCalendar = calculator.getOfficialSunriseCalendarForDate(currentDateTime);
            if (sunriseCalendar == null) {
                return null;
            }
            // The clone keeps the reference time unchanged, so repeated calls give the same
            // answer.
            Calendar clonedCurrentDateTime = (Calendar) currentDateTime.clone();
            // For example, with a reference of 07:30 and today's sunrise at 06:10, the sunrise is
            // past, so tomorrow's is returned.
            if (clonedCurrentDateTime.after(sunriseCalendar)) {
                clonedCurrentDateTime.add(Calendar.DAY_OF_MONTH, 1); //get the next day's sunrise if time now is after sunrise for today
                sunriseCalendar = calculator.getOfficialSunriseCalendarForDate(clonedCurrentDateTime);
            }
            return sunriseCalendar.getTime();
        } else {
            return null;
        }
    }

    @Nullable
    Date getNextSunset() {
        if (calculator != null) {
            Calendar sunsetCalendar = calculator.getOfficialSunsetCalendarForDate(currentDateTime);
            if (sunsetCalendar == null) {
                return null;
            }
            Calendar clonedCurrentDateTime = (Calendar) currentDateTime.clone();
            // As with sunrise: a reference of 20:00 after an 18:05 sunset yields tomorrow's
            // sunset.
            if (clonedCurrentDateTime.after(sunsetCalendar)) {
                clonedCurrentDateTime.add(Calendar.DAY_OF_MONTH, 1); //get the next day's sunset if time now is after sunset for today
                sunsetCalendar = calculator.getOfficialSunsetCalendarForDate(clonedCurrentDateTime);
            }
            return sunsetCalendar.getTime();
        } else {
            return null;
        }
    }

    void setCurrentDateTime(Calendar currentDateTime) {
        this.currentDateTime = currentDateTime;
    }
}

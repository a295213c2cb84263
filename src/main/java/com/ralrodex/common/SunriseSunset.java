package com.ralrodex.common;

import android.support.annotation.Nullable;

import b.e.a.a_2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sun times for one position in the device's default time zone. They are relative to the time of
 * construction unless setCurrentDateTime replaces it.
 */
class SunriseSunset {
    private a_2 calculator;
    private Calendar currentDateTime;

    SunriseSunset(final double latitude, final double longitude) {
        final b.e.a.d.a_2 location = new b.e.a.d.a_2(latitude, longitude);
        calculator = new a_2(location, TimeZone.getDefault());
        currentDateTime = Calendar.getInstance();
    }

    @Nullable
    Date getNextSunrise() {
        if (calculator != null) {
            Calendar sunriseCalendar = calculator.a(currentDateTime);
            // Null when the calculator gives no sunrise for the day, and callers receive that
            // null.
            if (sunriseCalendar == null) {
                return null;
            }
            Calendar clonedCurrentDateTime = currentDateTime;
            if (clonedCurrentDateTime.after(sunriseCalendar)) {
                clonedCurrentDateTime.add(Calendar.DAY_OF_MONTH, 1); //get the next day's sunrise if time now is after sunrise for today
                sunriseCalendar = calculator.a(clonedCurrentDateTime);
            }
            return sunriseCalendar.getTime();
        } else {
            return null;
        }
    }

    @Nullable
    Date getNextSunset() {
        if (calculator != null) {
            Calendar sunsetCalendar = calculator.b(currentDateTime);
            // Null when the calculator gives no sunset for the day, and callers receive that null.
            if (sunsetCalendar == null) {
                return null;
            }
            Calendar clonedCurrentDateTime = currentDateTime;
            if (clonedCurrentDateTime.after(sunsetCalendar)) {
                clonedCurrentDateTime.add(Calendar.DAY_OF_MONTH, 1); //get the next day's sunset if time now is after sunset for today
                sunsetCalendar = calculator.b(clonedCurrentDateTime);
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

package com.ralrodex.common.utils;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

/**
 * UTC offsets in minutes, of the device's zone or of the zone at a position.
 */
public class TimeZoneUtils {
    private static TimeZoneEngine mEngine;

    public static long getMinuteOffset(Date date) {
        return TimeZone.getDefault().getOffset(date.getTime()) / 60000;
    }

    /**
     * Where no zone is known for the position, the device's zone is used.
     */
    public static long getMinuteOffset(double latitude, double longitude, Date date) {
        Optional<ZoneId> zone = getEngine().query(latitude, longitude);
        if (!zone.isPresent()) {
            return getMinuteOffset(date);
        }
        return zone.get().getRules().getOffset(date.toInstant()).getTotalSeconds() / 60;
    }

    /**
     * The zone shapes take a while to load, so they are loaded once, on first use.
     */
    private static synchronized TimeZoneEngine getEngine() {
        if (mEngine == null) {
            mEngine = TimeZoneEngine.initialize();
        }
        return mEngine;
    }
}

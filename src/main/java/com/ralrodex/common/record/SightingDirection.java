/*
 * Encodes the direction of a sighting as one of 16 compass points, with int codes 1–16 running
 * clockwise from NORTH and 0 for unspecified. It resolves codes back to constants and constants to
 * labels from string resources.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum SightingDirection {
    NOT_SPECIFIED(0),
    NORTH(1),
    NORTH_NORTHEAST(2),
    NORTHEAST(3),
    EAST_NORTHEAST(4),
    EAST(5),
    EAST_SOUTHEAST(6),
    SOUTHEAST(7),
    SOUTH_SOUTHEAST(8),
    SOUTH(9),
    SOUTH_SOUTHWEST(10),
    SOUTHWEST(11),
    WEST_SOUTHWEST(12),
    WEST(13),
    WEST_NORTHWEST(14),
    NORTHWEST(15),
    NORTH_NORTHWEST(16);

    private static final String TAG = SightingDirection.class.getSimpleName();

    private final int value;

    SightingDirection(int value) {
        this.value = value;
    }

    /**
     * Gets a SightingDirection from its int value
     * @param value the int value
     * @return a SightingDirection value
     */
    public static SightingDirection getEnumFromInt(int value) {
        // Compares against each stored code rather than the ordinal. Any code outside 0–16 falls
        // through to NOT_SPECIFIED, so the result is never null.
        for (SightingDirection sightingDirection : values()) {
            if (sightingDirection.getValue() == value) {
                return sightingDirection;
            }
        }
        // Always return something
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources resources = context.getResources();
        // NORTH_NORTHEAST looks up direction_north_northeast. When getIdentifier returns 0, the
        // error is logged and "north_northeast" is returned.
        int stringRes = resources.getIdentifier("direction_" + name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
        if (stringRes != 0) {
            return resources.getString(stringRes);
        } else {
            // Fallback to unstructured label
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + name());
            return name().toLowerCase();
        }
    }

    public int getValue() {
        return this.value;
    }
}

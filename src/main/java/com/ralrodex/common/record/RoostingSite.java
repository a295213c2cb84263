/*
 * Encodes whether a sighting was at a roosting site as a stored int code (0 unset, 1 yes, 2 no).
 * It maps codes back to constants and constants to labels taken from string resources.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum RoostingSite {
    NOT_SPECIFIED(0),
    YES(1),
    NO(2);

    private static final String TAG = RoostingSite.class.getSimpleName();

    private final int value;

    RoostingSite(int value) {
        this.value = value;
    }

    /**
     * Gets a RoostingSite from its int value
     * @param name the int value
     * @return a RoostingSite value, NOT_SPECIFIED if none matches
     */
    public static RoostingSite getEnumFromInt(int name) {
        // Any code outside 0–2, such as -1 or 7, becomes NOT_SPECIFIED, so callers never get null.
        switch (name) {
            case 0: return RoostingSite.NOT_SPECIFIED;
            case 1: return RoostingSite.YES;
            case 2: return RoostingSite.NO;
            // Return the default
            default: return NOT_SPECIFIED;
        }
    }

    public String getLabel(Context context) {
        Resources resources = context.getResources();
        // YES looks up roosting_yes. A missing resource logs an error and returns the lowercased
        // constant name.
        int stringRes = resources.getIdentifier("roosting_" + name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

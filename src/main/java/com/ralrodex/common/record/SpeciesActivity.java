/*
 * Encodes a species' observed activity as an int code, resolves codes back to constants, and gives
 * labels from string resources. A flag can select the _alt variant of each resource.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

import com.ralrodex.common.ContextLogger;

public enum SpeciesActivity {
    NOT_SPECIFIED(0),
    FLYING(1),
    /**
     * FLY_OVER is declared second but carries code 5, so ordinals and codes differ from here on;
     * only getValue gives the stored code.
     */
    FLY_OVER(5),
    PERCHED(2),
    ON_WATER(3),
    ON_GROUND(4),
    FEEDING(6),
    CALLING(7),
    CONFRONT_SAME(8),
    CONFRONT_OTHER(9),
    CHASING_PREDATOR(10);

    private static final String TAG = SpeciesActivity.class.getSimpleName();

    private final int value;

    SpeciesActivity(int value) {
        this.value = value;
    }

    /**
     * Gets a SpeciesActivity from its int value
     * @param value the int value
     * @return a SpeciesActivity value, NOT_SPECIFIED if none matches
     */
    public static SpeciesActivity getEnumFromInt(int value) {
        // Scans by code, not ordinal: getEnumFromInt(5) returns FLY_OVER even though its ordinal
        // is 2. Unknown codes give NOT_SPECIFIED.
        for (SpeciesActivity speciesActivity : values()) {
            if (speciesActivity.getValue() == value) {
                return speciesActivity;
            }
        }
        return SpeciesActivity.NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        return getLabel(context, false);
    }

    public String getLabel(Context context, boolean rewordForHeard) {
        Resources resources = context.getResources();
        // With the flag set, FEEDING looks up species_activity_feeding_alt. If that resource is
        // absent, there is no retry without the suffix; the error is logged and "feeding" is
        // returned.
        int stringRes = resources.getIdentifier("species_activity_" + name().toLowerCase(Locale.ROOT) + (rewordForHeard ? "_alt" : ""), "string", context.getPackageName());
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

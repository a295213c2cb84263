/*
 * Translates stored colony description codes 0 to 9 into enum constants and produces labels from
 * string resources prefixed "colony_description_". Unknown codes map to NOT_SPECIFIED, and a
 * missing resource is logged while the lowercase constant name is shown instead.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum ColonyDescription {
    NOT_SPECIFIED(0),
    TREE_WATER(1),
    TREE_ISLAND(2),
    TREE_LAND_NO_WATER(3),
    TREE_LAND_WATER(4),
    REED_BED_WATER(5),
    REED_BED_SHORELINE(6),
    ARTIFICIAL_PLATFORM_WATER(7),
    ARTIFICIAL_PLATFORM_ISLAND(8),
    OTHER(9);

    private static final String TAG = ColonyDescription.class.getSimpleName();
    private final int value;

    private ColonyDescription(int value) {
        this.value = value;
    }

    public static ColonyDescription getEnumFromInt(int value) {
        for(ColonyDescription entry : ColonyDescription.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no resource matches, so for TREE_WATER a string resource
        // named "colony_description_tree_water" must exist or the fallback branch runs.
        int labelId = res.getIdentifier("colony_description_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
        if(labelId != 0) {
            return res.getString(labelId);
        } else {
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
            return this.name().toLowerCase();
        }
    }

    public int getValue() {
        return value;
    }
}

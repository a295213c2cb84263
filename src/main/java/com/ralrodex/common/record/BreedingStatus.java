/*
 * Converts stored integer breeding codes to enum constants and resolves each constant's label from
 * a string resource named "breeding_" plus its lowercase name. When that resource is missing, it
 * logs an error and falls back to the lowercase name.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum BreedingStatus {
    NOT_SPECIFIED(0),
    /**
     * Declaration order is not code order: the codes are unique but out of sequence, so lookups
     * and storage rely on the value, not the ordinal.
     */
    NEST_PRESENT(13),
    COURTING(1),
    IN_CAVITY(11),
    CARRYING_MATERIALS(2),
    BUILDING_NEST(3),
    EXCAVATING_CAVITY(12),
    NEWLY_COMPLETED_NEST(4),
    NEST_EGGS(5),
    NEST_CHICKS(6),
    PARENTS_FEEDING(7),
    PARENTS_FAECAL_SAC(8),
    PARENTS_YOUNG_NO_NEST(9),
    JUVENILE(10),
    COPULATION(14);

    private static final String TAG = BreedingStatus.class.getSimpleName();
    private final int value;

    private BreedingStatus(int value) {
        this.value = value;
    }

    public static BreedingStatus getEnumFromInt(int value) {
        for(BreedingStatus entry : BreedingStatus.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        // Any code without a match, such as 15, becomes NOT_SPECIFIED.
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        int labelId = res.getIdentifier("breeding_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

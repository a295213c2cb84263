/*
 * Maps the integer code stored for a record's alive or dead state to an enum constant and back. It
 * also looks up a display label from Android string resources named "doa_" plus the lowercase
 * constant name. Codes that match no constant fall back to ALIVE.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum AliveDead {
    ALIVE(0),
    DEAD_UNKNOWN(1),
    DEAD_ROAD_KILL(2),
    DEAD_FENCE(3),
    DEAD_OVERHEAD_WIRES(4),
    DEAD_POISON(5),
    DEAD_TRAP(6),
    DEAD_PREY_HUMAN(7),
    DEAD_PREY_BIRD(8),
    DEAD_PREY_MAMMAL(9),
    DEAD_DISEASE(10);


    private static final String TAG = AliveDead.class.getSimpleName();
    private final int value;

    private AliveDead(int value) {
        this.value = value;
    }

    /**
     * Linear scan over all constants; for example 4 gives DEAD_OVERHEAD_WIRES, while an unmatched
     * code such as 42 gives ALIVE rather than null.
     */
    public static AliveDead getEnumFromInt(int value) {
        for(AliveDead entry : AliveDead.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return ALIVE;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        int labelId = res.getIdentifier("doa_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

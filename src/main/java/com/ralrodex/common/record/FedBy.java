/*
 * Maps stored feeder codes 0 to 5 to enum constants and builds a label from the "fed_by_" string
 * resource for each constant, logging and returning the lowercase name if that resource is absent.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum FedBy {
    NOT_SPECIFIED(0),
    BIOLOGICAL_PARENTS(1),
    SAME_SPECIES(2),
    HOST(3),
    HUMAN_BIRDFEEDER(4),
    HUMAN_OTHER(5);

    private static final String TAG = FedBy.class.getSimpleName();
    private final int value;

    private FedBy(int value) {
        this.value = value;
    }

    /**
     * Returns the first constant whose code equals the argument; for example 4 yields
     * HUMAN_BIRDFEEDER and 99 yields NOT_SPECIFIED.
     */
    public static FedBy getEnumFromInt(int value) {
        for(FedBy entry : FedBy.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        int labelId = res.getIdentifier("fed_by_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

/*
 * Maps stored food-source codes to enum constants and resolves each label from a string resource
 * prefixed "feeding_on_". Lookups match on the stored code, so an unmatched code such as 10
 * returns NOT_SPECIFIED.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum FeedingOn {
    NOT_SPECIFIED(0),
    /**
     * The specific seed entries are declared ahead of the general groups but carry codes 5 to 7,
     * after the general codes 1 to 4; the value, not the declaration position, identifies an
     * entry.
     */
    SEEDS_YELLOWWOOD(5),
    SEEDS_WILD_PLUM(6),
    SEEDS_PECANNUT(7),

    FRUITS_OTHER(1),
    SEEDS_OTHER(2),  // any other than the specific seeds listed above
    FLOWERS_OTHER(3),
    NUTS_OTHER(4),

    OTHER_INDIGENOUS(8),
    OTHER_EXOTIC(9);

    private static final String TAG = FeedingOn.class.getSimpleName();
    private final int value;

    private FeedingOn(int value) {
        this.value = value;
    }

    public static FeedingOn getEnumFromInt(int value) {
        for(FeedingOn entry : FeedingOn.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        int labelId = res.getIdentifier("feeding_on_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

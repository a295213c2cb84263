package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

/**
 * Codes 4, 5 and 6 belong to no entry, so they decode through the fallback below.
 */
public enum Colouration {
    NOT_SPECIFIED(0),
    // Normally pigmented, dark eye
    NATURAL(10),
    // Excess dark pigmentation, including absence of albescence. Eye is darker than natural.
    MELANISTIC(1),
    // Partial absence of pigmentation. Eye colour is unaffected. Often varying degrees of white feathers.
    LEUCISTIC(2),
    // Complete absence of pigmentation. Eye is lighter than natural
    ALBINO(3),
    // Pigment absence but with pigmentation on beak, feet, claws etc,
    MORPH_PALE(8),
    // Lots of pigmentation, both feathers and beak. Generally dark eyes
    MORPH_DARK(9),
    OTHER(7);

    private static final String TAG = Colouration.class.getSimpleName();
    private final int value;

    private Colouration(int value) {
        this.value = value;
    }

    public static Colouration getEnumFromInt(int value) {
        for(Colouration entry : Colouration.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        // The fallback is NATURAL, not NOT_SPECIFIED: code 0 decodes as NOT_SPECIFIED, while 5 or
        // 99 decode as NATURAL and are saved back as 10.
        return NATURAL;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        // MORPH_PALE, for example, needs the resource "colouration_morph_pale".
        int labelId = res.getIdentifier("colouration_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

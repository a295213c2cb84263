/*
 * Converts stored feeding codes 0 to 3 into enum constants, with unmatched codes becoming
 * NOT_SPECIFIED, and resolves labels from string resources prefixed "feeding_".
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum Feeding {
    NOT_SPECIFIED(0),
    NATURALLY(1),
    OWN_CHICKS(2),
    BROOD_PARASITES(3);

    private static final String TAG = Feeding.class.getSimpleName();
    private final int value;

    private Feeding(int value) {
        this.value = value;
    }

    public static Feeding getEnumFromInt(int value) {
        for(Feeding entry : Feeding.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        // The resource name comes from the constant name, so BROOD_PARASITES looks for
        // "feeding_brood_parasites"; renaming a constant without renaming its string resource
        // triggers the logged fallback.
        int labelId = res.getIdentifier("feeding_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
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

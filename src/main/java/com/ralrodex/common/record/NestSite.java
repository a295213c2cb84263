/*
 * Maps stored nest site codes 0 to 2 to enum constants, with unmatched codes becoming
 * NOT_SPECIFIED. It looks up each label in a string resource named "nest_site_" plus the lowercase
 * constant name.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum NestSite {
    NOT_SPECIFIED(0),
    NATURAL(1),
    ARTIFICIAL(2);

    private static final String TAG = NestSite.class.getSimpleName();
    private final int value;

    private NestSite(int value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order; for example 2 returns ARTIFICIAL.
     */
    public static NestSite getEnumFromInt(int value) {
        for(NestSite entry : NestSite.values()) {
            if(entry.getValue() == value) {
                return entry;
            }
        }
        return NOT_SPECIFIED;
    }

    public String getLabel(Context context) {
        Resources res = context.getResources();
        int labelId = res.getIdentifier("nest_site_" + this.name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
        if(labelId != 0) {
            return res.getString(labelId);
        } else {
            // Log error
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
            // Shown when the resource is missing; for ARTIFICIAL, a failed lookup of
            // "nest_site_artificial" produces the text "artificial".
            return this.name().toLowerCase();
        }
    }

    public int getValue() {
        return value;
    }
}

/*
 * Lists whether ship-following birds are included in a count, each option carrying the integer
 * code used to store it. getEnumFromInt maps a code back to a constant, and getLabel finds a
 * display string by resource name.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum CountFollowers {

    UNKNOWN(0),
    NOT_INCLUDED(1),
    INCLUDED_THIS_VESSEL(2),
    INCLUDED_OTHER_VESSEL(3),
    INCLUDED_BOTH_VESSEL(4);

    private final int value;
    private static final String TAG = CountFollowers.class.getSimpleName();

    CountFollowers(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Codes that match no constant, such as 7 or -1, fall back to NOT_INCLUDED, not UNKNOWN.
     */
    public static CountFollowers getEnumFromInt(int from) {
        for (CountFollowers c : CountFollowers.values()) {
            if (c.getValue() == from) {
                return c;
            }
        }
        return NOT_INCLUDED;
    }

    /**
     * Looks up a string resource named after the constant, so INCLUDED_THIS_VESSEL looks for
     * atlas_seabirds_count_followers_included_this_vessel. When no such resource exists it logs an
     * error and returns the constant's name in lower case.
     */
    public String getLabel(Context context) {
        Resources resources = context.getResources();
        String resourceId = "atlas_seabirds_count_followers_" + this.name().toLowerCase(Locale.ROOT);
        int id = resources.getIdentifier(resourceId, "string", context.getPackageName());
        if (id != 0) {
            return resources.getString(id);
        } else {
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
        }
        return this.name().toLowerCase();
    }
}

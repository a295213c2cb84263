/*
 * Lists the count methods (unknown, transect and snapshot) with integer codes 0 to 2, and converts
 * a code back to a constant or a constant to a display label.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum CountType {

    UNKNOWN(0),
    TRANSECT(1),
    SNAPSHOT(2);

    private final int value;
    private static final String TAG = CountType.class.getSimpleName();

    CountType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code other than 0, 1 or 2 becomes TRANSECT, so an out-of-range value reads as a transect
     * count rather than UNKNOWN.
     */
    public static CountType getEnumFromInt(int from) {
        for (CountType c : CountType.values()) {
            if (c.getValue() == from) {
                return c;
            }
        }
        return TRANSECT;
    }

    /**
     * Builds the resource name from the constant, so SNAPSHOT looks for
     * atlas_seabirds_count_type_snapshot; a missing resource is logged and the word snapshot is
     * shown instead.
     */
    public String getLabel(Context context) {
        Resources resources = context.getResources();
        String resourceId = "atlas_seabirds_count_type_" + this.name().toLowerCase(Locale.ROOT);
        int id = resources.getIdentifier(resourceId, "string", context.getPackageName());
        if (id != 0) {
            return resources.getString(id);
        } else {
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
        }
        return this.name().toLowerCase();
    }
}

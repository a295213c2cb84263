/*
 * Names the observer's position on the vessel, each constant with a display string. It converts
 * between that string and the constant's position in declaration order, so reordering the
 * constants changes which index maps to which position.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum PositionOnVessel {

    BRIDGE("Bridge"),
    FORECASTLE("Forecastle"),
    MONKEY_BRIDGE("Monkey Bridge"),
    STERN("Stern");

    private final String value;
    private static final String TAG = PositionOnVessel.class.getSimpleName();

    PositionOnVessel(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the index of the constant whose value matches exactly, with case counting, so Stern
     * gives 3. An unknown or null string gives 2, the index of MONKEY_BRIDGE.
     */
    public static int getIntFromString(String from) {
        int i = 0;
        for (PositionOnVessel p : PositionOnVessel.values()) {
            if (p.getValue().equals(from)) {
                return i;
            }
            i++;
        }
        return 2;
    }

    /**
     * Indexes outside 0 to 3 give Monkey Bridge, the same position getIntFromString falls back to.
     */
    public static String getStringFromInt(int from) {
        PositionOnVessel positionOnVessel = MONKEY_BRIDGE;
        if (from >= 0 && from < values().length) {
            positionOnVessel = values()[from];
        }
        return positionOnVessel.getValue();
    }

    public String getLabel(Context context) {
        Resources resources = context.getResources();
        // For MONKEY_BRIDGE this looks for atlas_seabirds_position_on_vessel_monkey_bridge;
        // without that resource the error is logged and monkey_bridge is returned.
        String resourceId = "atlas_seabirds_position_on_vessel_" + this.name().toLowerCase(Locale.ROOT).replace(" ", "_");
        int id = resources.getIdentifier(resourceId, "string", context.getPackageName());
        if (id != 0) {
            return resources.getString(id);
        } else {
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + this.name());
        }
        return this.name().toLowerCase();
    }
}

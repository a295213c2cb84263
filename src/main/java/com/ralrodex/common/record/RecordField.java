/*
 * Identifies the fields of a sighting record, each carrying a stable int code, and converts to a
 * constant from either the JSON field name or that code. getLabel turns a constant into display
 * text by looking up a string resource named after it; when the resource is absent it logs an
 * error and falls back to the lowercased constant name.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.content.res.Resources;

import com.ralrodex.common.ContextLogger;

import java.util.Locale;

public enum RecordField {
    SEEN_HEARD(0),
    COUNT(1),
    AGE(2),
    ALIVE_DEAD(3),
    BREEDING_STATUS(4),
    COLOURATION(5),
    GENDER(6),
    HABITAT(7),
    FED_BY(8),
    FEEDING(9),
    FEEDING_ON(10),
    FLIGHT_DIRECTION(11),
    ROOSTING_SITE(12),
    SIGHTING(13),
    ACTIVITY(14),
    LOCATION(15),
    NEST_SITE(16),
    NEST_COUNT(17),
    AT_COLONY(18),
    COLONY_TYPE(19),
    COLONY_DESCRIPTION(20);

    private static final String TAG = RecordField.class.getSimpleName();

    /**
     * The stored code. Here it equals the ordinal, because the constants are declared 0 to 20 in
     * order, but lookups read this field rather than ordinal().
     */
    private final int value;

    RecordField(int value) {
        this.value = value;
    }

    /**
     * Gets a RecordField from a JSON string
     * @param name the value of the name element in JSON
     * @return a RecordField value, or null if the name is not handled
     */
    public static RecordField getEnumFromString(String name) {
        // Matching is exact and case-sensitive, and JSON names need not mirror constant names:
        // "seen" gives SEEN_HEARD, "roostingSight" gives ROOSTING_SITE and "isAtColony" gives
        // AT_COLONY, while "Count" gives null. A null name throws NullPointerException from the
        // string switch.
        switch (name) {
            case "count": return RecordField.COUNT;
            case "seen": return RecordField.SEEN_HEARD;
            case "age": return RecordField.AGE;
            case "aliveDead": return RecordField.ALIVE_DEAD;
            case "breeding": return RecordField.BREEDING_STATUS;
            case "colouration": return RecordField.COLOURATION;
            case "gender": return RecordField.GENDER;
            case "habitat": return RecordField.HABITAT;
            case "fedBy": return RecordField.FED_BY;
            case "feeding": return RecordField.FEEDING;
            case "feedingOn": return RecordField.FEEDING_ON;
            case "flightDirection": return RecordField.FLIGHT_DIRECTION;
            case "roostingSight": return RecordField.ROOSTING_SITE;
            case "sighting": return RecordField.SIGHTING;
            case "activity": return RecordField.ACTIVITY;
            case "location": return RecordField.LOCATION;
            case "nestSite": return RecordField.NEST_SITE;
            case "nestCount": return RecordField.NEST_COUNT;
            case "isAtColony": return RecordField.AT_COLONY;
            case "colonyType": return RecordField.COLONY_TYPE;
            case "colonyDescription": return RecordField.COLONY_DESCRIPTION;
            default: return null;
        }
    }

    /**
     * Gets an enum from an int
     * @param value the desired value
     * @return the corresponding enum, or null if none matches
     */
    public static RecordField getEnumFromInt(int value) {
        // Linear scan over all 21 constants. Unlike the other record enums, this returns null for
        // an unknown code, so callers must handle that case.
        for (RecordField recordField : values()) {
            if (recordField.getValue() == value) {
                return recordField;
            }
        }
        return null;
    }

    public String getLabel(Context context) {
        Resources resources = context.getResources();
        // Builds the resource name from the constant, so NEST_COUNT becomes
        // record_field_nest_count. getIdentifier returns 0 when no such string exists in the app
        // package.
        int stringRes = resources.getIdentifier("record_field_" + name().toLowerCase(Locale.ROOT), "string", context.getPackageName());
        if (stringRes != 0) {
            return resources.getString(stringRes);
        } else {
            // Fallback to unstructured label
            ContextLogger.getInstance(context).e(TAG, "Error finding string resource for enum: " + name());
            return name().toLowerCase();
        }
    }

    public int getValue() {
        return this.value;
    }
}

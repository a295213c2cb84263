/*
 * Holds the integer codes the sync service sends to its ResultReceiver, as per-kind progress codes
 * in one range and outcome or cause codes in others, together with getString, which turns a code
 * into a short label.
 */
package com.ralrodex.common.sync;

public class SyncStatus {

    /**
     * The per-kind codes from STARTED to INCIDENTALS_DONE must stay distinct from each other and
     * from the outcome codes below, since receivers tell messages apart by this number alone.
     */
    public static final int STARTED = 100;
    public static final int RECORDS_DONE = 101;
    public static final int TRIP_CARDS_DONE = 102;
    public static final int SPECIES_DONE = 103;
    public static final int DONE = 104;
    public static final int FIELD_SHEETS_DONE = 105;
    public static final int RECORD_ADDS_DONE = 106;
    public static final int SPECIES_NAME_DONE = 107;
    public static final int USER_LANGUAGE_DONE = 108;
    public static final int REGION_DONE = 109;
    public static final int ATLAS_SEABIRDS_DONE = 110;
    public static final int INCIDENTALS_DONE = 111;

    public static final int CAUSE_FETCHING = 300;
    public static final int CAUSE_UPDATING = 301;

    public static final int UPDATED = 304;

    public static final int SERVER_ERROR = 500;

    public static final int UNAUTHORISED = 403;

    public static final int SETTINGS_DONE = 200;

    /**
     * Maps a code to a fixed label, for example REGION_DONE gives "Region".
     */
    public static String getString(int status) {
        switch (status) {
            case STARTED:
                return "Started";
            case RECORDS_DONE:
                return "Record";
            case TRIP_CARDS_DONE:
                return "TripCard";
            case FIELD_SHEETS_DONE:
                return "FieldSheet";
            case RECORD_ADDS_DONE:
                return "RecordAdditional";
            case ATLAS_SEABIRDS_DONE:
                return "AtlasSeabirdsCard";
            case SPECIES_DONE:
                return "Species";
            case SPECIES_NAME_DONE:
                return "SpeciesName";
            case REGION_DONE:
                return "Region";
            case USER_LANGUAGE_DONE:
                return "Language";
            case DONE:
                return "Done";
            case CAUSE_FETCHING:
                return "CauseFetch";
            case CAUSE_UPDATING:
                return "CauseUpdate";
            case UNAUTHORISED:
                return "Unauthorised";
            case SETTINGS_DONE:
                return "Settings";
            case INCIDENTALS_DONE:
                return "Incidental";
        }

        // Codes without a case, such as UPDATED, SERVER_ERROR or any unknown number, fall through
        // to the empty string.
        return "";
    }
}

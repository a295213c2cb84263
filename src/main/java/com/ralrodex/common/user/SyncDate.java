/*
 * Keeps the last time each kind of sync ran for a user through ORMLite, one row per sync name and
 * email. getDate falls back to an unsaved record dated at the epoch when no row exists or the
 * query fails, and hasDate tells whether a row is really stored. updateDate inserts or overwrites
 * a row, and updateEmail re-keys a row when a user's email changes. Each static method catches
 * SQLException, logs it and carries on.
 */
package com.ralrodex.common.user;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;

import java.sql.SQLException;
import java.util.Date;

/**
 * One stored timestamp per user and sync kind, keyed by the sync name followed by the lower-cased
 * email.
 */
@DatabaseTable
public class SyncDate {
    /**
     * Sync names form the first part of every row id. Stored rows are found by this exact text, so
     * changing a value orphans existing rows.
     */
    public static final String LAST_ATLAS_SEABIRDS_POST = "lastAtlasSeabirdsPost";
    public static final String LAST_ATLAS_SEABIRDS_UPDATE = "lastAtlasSeabirdsPost";
    public static final String LAST_FIELD_SHEET_POST = "lastFieldSheetPost";
    public static final String LAST_FIELD_SHEET_UPDATE = "lastFieldSheetUpdate";
    public static final String LAST_INCIDENTAL_UPDATE = "lastIncidentalUpdate";
    public static final String LAST_RECORD_POST = "lastRecordPost";
    public static final String LAST_RECORD_UPDATE = "lastRecordUpdate";
    public static final String LAST_RECORD_ADD_POST = "lastRecordAddPost";
    public static final String LAST_RECORD_ADD_UPDATE = "lastRecordAddUpdate";
    public static final String LAST_REGION_UPDATE = "lastRegionUpdate";
    public static final String LAST_SPECIES_UPDATE = "lastSpeciesUpdate";
    public static final String LAST_SPECIES_NAME_UPDATE = "lastSpeciesNameUpdate";
    public static final String LAST_TRIP_CARD_POST = "lastTripCardPost";
    public static final String LAST_TRIP_CARD_UPDATE = "lastTripCardUpdate";
    public static final String LAST_USER_LANGUAGE_UPDATE = "lastUserLanguageUpdate";

    /**
     * Column names of the two fields below; updateEmail uses COLUMN_ID in its update builder.
     */
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_ID = "id";

    private static final String TAG = SyncDate.class.getSimpleName();

    /**
     * Looks up the row whose id is syncName plus the lower-cased email; for example,
     * ("lastRecordPost", "Ann") looks for "lastRecordPostann". On a miss or an SQL error, it
     * returns a new record dated new Date(0), the epoch.
     */
    public static SyncDate getDate(Context context, String syncName, String email) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            SyncDate date = helper.getUserSyncDao().queryForId(syncName + email.toLowerCase());

            if (date != null) {
                return date;
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        // This fallback is not stored; pass it to updateDate to save it.
        return new SyncDate(syncName, email, new Date(0));
    }

    /**
     * Distinguishes a stored row from getDate's epoch fallback. A query failure is logged and
     * reads as false.
     */
    public static boolean hasDate(Context context, String syncName, String email) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            return helper.getUserSyncDao().idExists(syncName + email.toLowerCase());
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * createOrUpdate inserts when the id is new and overwrites the row otherwise. The id must
     * therefore already follow the syncName-plus-lower-cased-email form built by the constructor.
     */
    public static void updateDate(Context context, SyncDate newDate) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            helper.getUserSyncDao().createOrUpdate(newDate);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Moves a row's id from one email to another for the same sync name, keeping its date. If no
     * row has the old id, nothing changes.
     */
    public static void updateEmail(Context context, String syncName, String oldEmail, String newEmail) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            UpdateBuilder<SyncDate, String> syncBuilder = helper.getUserSyncDao().updateBuilder();
            // Both ids are built the same way as in the constructor, so an email in any case still
            // matches the stored row.
            syncBuilder.where().eq(COLUMN_ID, syncName + oldEmail.toLowerCase());
            syncBuilder.updateColumnValue(COLUMN_ID, syncName + newEmail.toLowerCase());
            syncBuilder.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    @DatabaseField(canBeNull = false, id = true)
    public String id;

    /**
     * Persisted as a long of milliseconds through DATE_LONG rather than as a date string.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    public Date date;

    /**
     * No-argument constructor that ORMLite uses to build instances when reading rows.
     */
    public SyncDate() { }

    public SyncDate(String syncName, String email, Date date) {
        // The email is lower-cased but the sync name is not, so the same address in different
        // case gives the same id.
        this.id = syncName + email.toLowerCase();
        this.date = date;
    }

}

/*
 * Stores media attachments for records in a database table through an ORMLite DAO obtained from
 * DatabaseHelper, and lets the same objects travel between Android components as Parcelables. The
 * static methods add, list, count and delete rows by record or id. Each catches SQLException, logs
 * it, and returns an empty list, false or nothing, so callers cannot tell a failure from an empty
 * result.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class MediaItem implements Parcelable {
    private static final String TAG = MediaItem.class.getSimpleName();
    /**
     * Codes for the type column; the column default of 1 means a row stored without an explicit
     * type reads as IMAGE.
     */
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;

    private static final String COLUMN_ID = "id";
    /**
     * Must equal the recordId field name, since ORMLite names columns after fields unless told
     * otherwise; the queries below filter on this string.
     */
    private static final String COLUMN_RECORD_ID = "recordId";

    @DatabaseField(generatedId = true, canBeNull = false)
    public int id;

    @DatabaseField(canBeNull = false)
    public String recordId;

    @DatabaseField(canBeNull = false)
    public String src;

    @DatabaseField(canBeNull = false, defaultValue = "1")
    public int type;

    public MediaItem() {}

    /**
     * Reads id, recordId, src and type, mirroring writeToParcel. Both sides must read and write
     * the same fields in the same order.
     */
    private MediaItem(Parcel in) {
        id = in.readInt();
        recordId = in.readString();
        src = in.readString();
        type = in.readInt();
    }

    public static void add(Context context, MediaItem item) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            // ORMLite create inserts the row and writes the generated id back into item, so
            // callers can read item.id after a successful insert.
            helper.getMediaItemDao().create(item);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    public static List<MediaItem> getMediaItemsForRecord(Context context, String recordId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            return helper.getMediaItemDao().queryForEq(COLUMN_RECORD_ID, recordId);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public static boolean hasMediaItemsForRecord(Context context, String recordId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            // A COUNT query tests for existence without loading the rows themselves.
            QueryBuilder<MediaItem, Integer> countQuery = helper.getMediaItemDao().queryBuilder();
            countQuery.where().eq(COLUMN_RECORD_ID, recordId);
            countQuery.setCountOf(true);

            return helper.getMediaItemDao().countOf(countQuery.prepare()) > 0;
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return false;
    }

    public static void remove(Context context, int id) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            helper.getMediaItemDao().deleteById(id);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(recordId);
        out.writeString(src);
        out.writeInt(type);
    }

    /**
     * Required by Parcelable for unmarshalling; createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MediaItem> CREATOR
            = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}

/*
 * Describes an incidental sighting tied to one record and pentad, with the observer's name and
 * number, and moves it between the ORMLite table, JSON and Android parcels. Only id, recordId,
 * pentad and the two observer fields are columns. The attached Record and RecordAdditional objects
 * live only in memory and travel through parcels and outgoing JSON. Reading JSON fills the flat
 * fields and serviceUpdated but skips the nested record data, while writing JSON emits both nested
 * objects, so a JSON round trip does not rebuild record or recordAdditional.
 */
package com.ralrodex.common.protocol.fieldsheet;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.record.RecordAdditional;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Incidental extends JsonBase<Incidental> implements Parcelable {
    private static final String TAG = Incidental.class.getSimpleName();

    private static final String JSON_ID = "_id";
    private static final String JSON_RECORD_ID = "recordId";
    private static final String JSON_PENTAD = "pentad";
    private static final String JSON_OBSERVER_NUMBER = "observerNumber";
    private static final String JSON_OBSERVER_NAME = "observerName";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_RECORD = "record";
    private static final String JSON_RECORD_ADD = "recordAdditional";

    /**
     * hasIncidental uses this name, so it must equal the recordId field name that ORMLite maps to
     * a column.
     */
    private static final String COLUMN_RECORD_ID = "recordId";

    @DatabaseField(canBeNull = false, id = true)
    public String id;

    @DatabaseField(canBeNull = false)
    public String recordId;

    @DatabaseField(canBeNull = false)
    public String pentad;

    @DatabaseField
    public String observerNumber;

    @DatabaseField
    public String observerName;

    /**
     * These are not annotated as database fields, so they are null on instances loaded from the
     * table.
     */
    private Record record;
    private RecordAdditional recordAdditional;

    /**
     * ORMLite and readObject use this constructor and fill the fields afterwards; id stays null
     * until it is set.
     */
    public Incidental() {
    }

    /**
     * Copies recordId and pentad from the record, so the record must be non-null. Each call
     * generates a fresh id.
     */
    public Incidental(Record record, String observerName, String observerNumber, RecordAdditional recordAdditional) {
        this.id = StringUtils.generateId();
        this.recordId = record.id;
        this.pentad = record.pentad;
        this.observerName = observerName;
        this.observerNumber = observerNumber;
        this.record = record;
        this.recordAdditional = recordAdditional;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field. serviceUpdated is not carried in the parcel.
     */
    protected Incidental(Parcel in) {
        id = in.readString();
        recordId = in.readString();
        pentad = in.readString();
        observerName = in.readString();
        observerNumber = in.readString();
        record = in.readParcelable(Record.class.getClassLoader());
        recordAdditional = in.readParcelable(RecordAdditional.class.getClassLoader());
    }

    /**
     * Inserts the incidental, or replaces the row with the same id. A failure is only logged.
     */
    public static void addIncidental(Context context, Incidental incidental) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            helper.getIncidentalDao().createOrUpdate(incidental);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Looks for any incidental with the given record id, so true means the record already has one.
     * A query failure is logged and reported as false, the same as no match.
     */
    public static boolean hasIncidental(Context context, String recordId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {
            QueryBuilder<Incidental, String> incidentalBuilder = helper.getIncidentalDao().queryBuilder();
            incidentalBuilder
                    .where()
                    .eq(COLUMN_RECORD_ID, recordId);
            Incidental incidental = helper.getIncidentalDao().queryForFirst(incidentalBuilder.prepare());
            return incidental != null;
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are set.
        return 0;
    }

    @Override
    public Incidental objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    @Override
    public ArrayList<Incidental> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
        ArrayList<Incidental> incidentalList = new ArrayList<>();

        // Expects the reader to sit at a JSON array of incidental objects; an empty array yields
        // an empty list.
        reader.beginArray();
        while (reader.hasNext()) {
            incidentalList.add(readObject(reader, jsonKey));
        }
        reader.endArray();
        return incidentalList;
    }

    @Override
    public Incidental readObject(JsonReader reader, String jsonKey) throws IOException {
        Incidental incidental = new Incidental();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Unknown keys, including record and recordAdditional, are skipped so the reader stays
            // aligned for the next name.
            switch (name) {
                case JSON_ID:
                    incidental.id = reader.nextString();
                    break;
                case JSON_RECORD_ID:
                    incidental.recordId = reader.nextString();
                    break;
                case JSON_PENTAD:
                    incidental.pentad = reader.nextString();
                    break;
                case JSON_OBSERVER_NUMBER:
                    incidental.observerNumber = reader.nextString();
                    break;
                case JSON_OBSERVER_NAME:
                    incidental.observerName = reader.nextString();
                    break;
                case JSON_SERVICE_UPDATED:
                    // The date is converted from its string form by DateUtils; serviceUpdated is
                    // inherited from JsonBase.
                    incidental.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
                    break;

                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        return incidental;
    }

    @Override
    public void writeObject(JsonWriter writer, Incidental incidental) throws IOException {
        writer.beginObject();
        writer.name(JSON_ID).value(incidental.id);
        writer.name(JSON_RECORD_ID).value(incidental.recordId);
        writer.name(JSON_PENTAD).value(incidental.pentad);
        writer.name(JSON_OBSERVER_NUMBER).value(incidental.observerNumber);
        writer.name(JSON_OBSERVER_NAME).value(incidental.observerName);

        writer.name(JSON_RECORD);
        incidental.record.writeObject(writer, incidental.record);

        writer.name(JSON_RECORD_ADD);
        incidental.recordAdditional.writeObject(writer, incidental.recordAdditional);

        writer.endObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(recordId);
        dest.writeString(pentad);
        dest.writeString(observerName);
        dest.writeString(observerNumber);
        // The nested parcelables are written with the same flags and read back with their own
        // class loaders in the Parcel constructor.
        dest.writeParcelable(record, flags);
        dest.writeParcelable(recordAdditional, flags);
    }

    @Override
    public void writerFromJson(JsonWriter writer, Incidental incidental) throws IOException {
        writeObject(writer, incidental);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<Incidental> incidentals) throws IOException {
        // Emits a JSON array with one object per incidental, in list order.
        writer.beginArray();
        for (Incidental incidental : incidentals) {
            writeObject(writer, incidental);
        }
        writer.endArray();
    }

    /**
     * Android rebuilds parcelled instances through this public static field, which delegates to
     * the Parcel constructor.
     */
    public static final Creator<Incidental> CREATOR = new Creator<Incidental>() {
        @Override
        public Incidental createFromParcel(Parcel in) {
            return new Incidental(in);
        }

        @Override
        public Incidental[] newArray(int size) {
            return new Incidental[size];
        }
    };
}

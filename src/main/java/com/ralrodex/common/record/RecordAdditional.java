/*
 * Holds the optional extra observation details for one record, with its own generated id and a
 * link to the record through recordId. The same object is an ORMLite table row, is converted to
 * and from JSON with Android's streaming JsonReader and JsonWriter, and is passed between
 * components as a Parcelable. The static helpers look up, create or update rows through the DAO
 * from DatabaseHelper, and they log any SQLException rather than throw it. Enumerated choices
 * travel as integers in JSON and parcels, through each enum's getValue and getEnumFromInt, while
 * the database stores enums by constant name with NOT_SPECIFIED as the column default.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * No tableName is given, so ORMLite derives the table name from the class and names each column
 * after its annotated field.
 */
@DatabaseTable
public class RecordAdditional extends JsonBase<RecordAdditional> implements Parcelable {

    /**
     * Codes kept in locationAccuracy; 0 is also that column's default, so a row inserted without a
     * value reads back as not specified.
     */
    public static final int ACCURACY_NOT_SPECIFIED = 0;
    public static final int ACCURACY_WITHIN_500 = 1;
    public static final int ACCURACY_EXACT = 2;

    /**
     * Codes kept in colonyType, with 0 matching its column default.
     */
    public static final int COLONY_TYPE_NOT_SPECIFIED = 0;
    public static final int COLONY_TYPE_DISCRETE = 1;
    public static final int COLONY_TYPE_MIXED = 2;

    /**
     * Codes kept in atColony, which the JSON form writes under the key isAtColony.
     */
    public static final int AT_COLONY_NOT_SPECIFIED = 0;
    public static final int AT_COLONY_YES = 1;
    public static final int AT_COLONY_NO = 2;

    /**
     * Primary key; createOrUpdate matches on this value, so two objects with the same id overwrite
     * the same row.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String id;

    /**
     * Links the entry to its parent record; the index serves the queryForEq on this column in
     * getAdditionInformation. Nothing here stops several rows from sharing one recordId.
     */
    @DatabaseField(canBeNull = false, indexName = "record_add_record_idx")
    public String recordId;

    /**
     * Stored as epoch milliseconds rather than as a date string.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    public Date lastUpdated;

    /**
     * Set from the caller, not from JSON: readObject takes it as a parameter and writeObject never
     * emits it.
     */
    @DatabaseField(canBeNull = false)
    public String email;

    /**
     * Enum columns are stored by constant name, and defaultValue supplies NOT_SPECIFIED when an
     * insert leaves them out.
     */
    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public BreedingStatus breedingStatus;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public SightingDirection sightingDirection;

    /**
     * The only nullable column; null means no distance was given, and both the JSON and the parcel
     * code carry that null through.
     */
    @DatabaseField()
    public Double sightingDistance;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public SpeciesActivity speciesActivity;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public RoostingSite roostingSite;

    /**
     * Reuses the SightingDirection enum for a second, independent direction value.
     */
    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public SightingDirection flightDirection;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public Habitat habitat;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public Colouration colouration;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public Feeding feeding;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public FedBy fedBy;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public FeedingOn feedingOn;

    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer locationAccuracy;

    /**
     * A plain count; nestCountType next to it is an int code with no constants defined in this
     * class.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer nestCount;

    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer nestCountType;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public NestSite nestSite;

    /**
     * Holds an AT_COLONY_ code; it is an Integer rather than an enum, so any int read from JSON or
     * a parcel is kept as it is.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer atColony;

    @DatabaseField(canBeNull = false, defaultValue = "0")
    public Integer colonyType;

    @DatabaseField(canBeNull = false, defaultValue = "NOT_SPECIFIED")
    public ColonyDescription colonyDescription;

    /**
     * Not annotated, so it is never stored, written to JSON or parcelled; only the copy
     * constructor, equals and hashCode use it.
     */
    public boolean modified;

    private static final String TAG = RecordAdditional.class.getSimpleName();

    /**
     * Column names for query builders; they equal the field names because ORMLite names columns
     * after fields when no columnName is set. Only some of the fields have a constant here.
     */
    public static String COLUMN_RECORD_ID = "recordId";
    public static String COLUMN_LAST_UPDATED = "lastUpdated";
    public static String COLUMN_EMAIL = "email";
    public static String COLUMN_BREEDING_STATUS = "breedingStatus";
    public static String COLUMN_SIGHTING_DIRECTION = "sightingDirection";
    public static String COLUMN_SIGHTING_DISTANCE = "sightingDistance";
    public static String COLUMN_SPECIES_ACTIVITY = "speciesActivity";
    public static String COLUMN_ROOSTING_SITE = "roostingSite";
    public static String COLUMN_FLIGHT_DIRECTION = "flightDirection";
    public static String COLUMN_HABITAT = "habitat";
    public static String COLUMN_COLOURATION = "colouration";
    public static String COLUMN_FEEDING = "feeding";
    public static String COLUMN_FED_BY = "fedBy";
    public static String COLUMN_FEEDING_ON = "feedingOn";
    public static String COLUMN_LOCATION_ACCURACY = "locationAccuracy";

    /**
     * Needed by ORMLite and by readObject; only id is set, so every other field is null until it
     * is filled.
     */
    public RecordAdditional() {
        this.id = StringUtils.generateId();
    }

    /**
     * Field-by-field shallow copy that includes id, so saving the copy overwrites the same row;
     * the Date object is shared, not cloned.
     */
    public RecordAdditional(RecordAdditional recordAdditional) {
        this.id = recordAdditional.id;
        this.recordId = recordAdditional.recordId;
        this.lastUpdated = recordAdditional.lastUpdated;
        this.email = recordAdditional.email;
        this.breedingStatus = recordAdditional.breedingStatus;
        this.sightingDirection = recordAdditional.sightingDirection;
        this.sightingDistance = recordAdditional.sightingDistance;
        this.speciesActivity = recordAdditional.speciesActivity;
        this.roostingSite = recordAdditional.roostingSite;
        this.flightDirection = recordAdditional.flightDirection;
        this.habitat = recordAdditional.habitat;
        this.colouration = recordAdditional.colouration;
        this.feeding = recordAdditional.feeding;
        this.fedBy = recordAdditional.fedBy;
        this.modified = recordAdditional.modified;
        this.feedingOn = recordAdditional.feedingOn;
        this.locationAccuracy = recordAdditional.locationAccuracy;
        this.nestCount = recordAdditional.nestCount;
        this.nestCountType = recordAdditional.nestCountType;
        this.nestSite = recordAdditional.nestSite;
        this.atColony = recordAdditional.atColony;
        this.colonyType = recordAdditional.colonyType;
        this.colonyDescription = recordAdditional.colonyDescription;
    }

    /**
     * Builds a new, unsaved entry for a record: a new id, lastUpdated set to now, every enum at
     * NOT_SPECIFIED, every code and count at 0, and sightingDistance left null.
     */
    public RecordAdditional(String recordId, String email) {
        this.id = StringUtils.generateId();
        this.recordId = recordId;
        this.lastUpdated = new Date();
        this.email = email;
        this.breedingStatus = BreedingStatus.NOT_SPECIFIED;
        this.sightingDirection = SightingDirection.NOT_SPECIFIED;
        this.speciesActivity = SpeciesActivity.NOT_SPECIFIED;
        this.roostingSite = RoostingSite.NOT_SPECIFIED;
        this.flightDirection = SightingDirection.NOT_SPECIFIED;
        this.habitat = Habitat.NOT_SPECIFIED;
        this.colouration = Colouration.NOT_SPECIFIED;
        this.feeding = Feeding.NOT_SPECIFIED;
        this.fedBy = FedBy.NOT_SPECIFIED;
        this.feedingOn = FeedingOn.NOT_SPECIFIED;
        this.locationAccuracy = ACCURACY_NOT_SPECIFIED;
        this.nestCount = 0;
        this.nestCountType = 0;
        this.nestSite = NestSite.NOT_SPECIFIED;
        this.atColony = AT_COLONY_NOT_SPECIFIED;
        this.colonyType = COLONY_TYPE_NOT_SPECIFIED;
        this.colonyDescription = ColonyDescription.NOT_SPECIFIED;
    }

    /**
     * Assigns every stored field as given, with no checks; modified stays false.
     */
    public RecordAdditional(String id, String recordId, Date lastUpdated, String email, BreedingStatus breedingStatus, SightingDirection sightingDirection, Double sightingDistance, SpeciesActivity speciesActivity, RoostingSite roostingSite, SightingDirection flightDirection, Habitat habitat, Colouration colouration, Feeding feeding, FedBy fedBy, FeedingOn feedingOn, Integer locationAccuracy, Integer nestCount, Integer nestCountType, NestSite nestSite, Integer atColony, Integer colonyType, ColonyDescription colonyDescription) {
        this.id = id;
        this.recordId = recordId;
        this.lastUpdated = lastUpdated;
        this.email = email;
        this.breedingStatus = breedingStatus;
        this.sightingDirection = sightingDirection;
        this.sightingDistance = sightingDistance;
        this.speciesActivity = speciesActivity;
        this.roostingSite = roostingSite;
        this.flightDirection = flightDirection;
        this.habitat = habitat;
        this.colouration = colouration;
        this.feeding = feeding;
        this.fedBy = fedBy;
        this.feedingOn = feedingOn;
        this.locationAccuracy = locationAccuracy;
        this.nestCount = nestCount;
        this.nestCountType = nestCountType;
        this.nestSite = nestSite;
        this.atColony = atColony;
        this.colonyType = colonyType;
        this.colonyDescription = colonyDescription;
    }

    /**
     * Keys used in the JSON form. Several differ from the field names: id is _id,
     * sightingDirection is sightingAccuracyDirection, sightingDistance is sightingAccuracyDistance
     * and atColony is isAtColony.
     */
    private static final String JSON_ID = "_id";
    private static final String JSON_RECORD_ID = "recordId";
    private static final String JSON_LAST_UPDATED = "lastUpdated";
    /**
     * Only read; writeObject does not output this key.
     */
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_BREEDING_STATUS = "breedingStatus";
    private static final String JSON_SIGHTING_DIRECTION = "sightingAccuracyDirection";
    private static final String JSON_SIGHTING_DISTANCE = "sightingAccuracyDistance";
    private static final String JSON_SPECIES_ACTIVITY = "speciesActivity";
    private static final String JSON_ROOSTING_SITE = "roostingSite";
    private static final String JSON_FLIGHT_DIRECTION = "flightDirection";
    private static final String JSON_HABITAT = "habitat";
    private static final String JSON_COLOURATION = "colouration";
    private static final String JSON_FEEDING = "feeding";
    private static final String JSON_FED_BY = "fedBy";
    private static final String JSON_FEEDING_ON = "feedingOn";
    private static final String JSON_LOCATION_ACCURACY = "locationAccuracy";
    private static final String JSON_NEST_COUNT = "nestCount";
    private static final String JSON_NEST_COUNT_TYPE = "nestCountType";
    private static final String JSON_NEST_SITE = "nestSite";
    private static final String JSON_AT_COLONY = "isAtColony";
    private static final String JSON_COLONY_TYPE = "colonyType";
    private static final String JSON_COLONY_DESCRIPTION = "colonyDescription";

    /**
     * Inserts the row, or replaces the row with the same id, saving lastUpdated as it is; a
     * database failure is logged and the caller is not told.
     */
    public static void addAdditionInformation(Context context, RecordAdditional recordAdditional) {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<RecordAdditional, String> recordAdditionalDao = databaseHelper.getRecordAdditionalDao();
            recordAdditionalDao.createOrUpdate(recordAdditional);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Looks up by recordId only; email is used just to fill the default object when no row is
     * found.
     */
    public static RecordAdditional getAdditionInformation(Context context, String recordId, String email) {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        // Starts empty so that a failed query falls through to the default branch instead of
        // returning null.
        List<RecordAdditional> recordAdditionals = new ArrayList();

        try {
            Dao<RecordAdditional, String> recordAdditionalDao = databaseHelper.getRecordAdditionalDao();
            recordAdditionals = recordAdditionalDao.queryForEq(COLUMN_RECORD_ID, recordId);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        // With several rows for the record, the first one the query returns wins. The default
        // object made here is not saved, so each call before it is stored yields another new id.
        if (recordAdditionals.size() > 0)
            return recordAdditionals.get(0);
        else
            return new RecordAdditional(recordId, email);
    }

    /**
     * Moves every row stored under previousEmail to newEmail in one UPDATE statement; other
     * columns, lastUpdated included, are left untouched.
     */
    public static void updateEmail(Context context, String previousEmail, String newEmail) {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<RecordAdditional, String> addDao = databaseHelper.getRecordAdditionalDao();
            UpdateBuilder<RecordAdditional, String> updateBuilder = addDao.updateBuilder();

            // The where clause is set before update runs so that only rows with the old email
            // change, not the whole table.
            updateBuilder.where().eq(COLUMN_EMAIL, previousEmail);
            updateBuilder.updateColumnValue(COLUMN_EMAIL, newEmail);
            updateBuilder.update();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike addAdditionInformation, this stamps lastUpdated with the current time before saving;
     * the caller's object keeps the new time even if the save then fails.
     */
    public static void updateRecordAdditional(Context context, RecordAdditional recordAdditional) {

        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);

        recordAdditional.lastUpdated = new Date();

        try {
            Dao<RecordAdditional, String> addDao = databaseHelper.getRecordAdditionalDao();
            addDao.createOrUpdate(recordAdditional);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads one JSON object; the email argument becomes the owner of the parsed entry.
     */
    @Override
    public RecordAdditional objectFromReader(JsonReader reader, String email) throws IOException {
        return readObject(reader, email);
    }

    @Override
    public ArrayList<RecordAdditional> objectsFromReader(JsonReader reader, String email) throws IOException {
        ArrayList<RecordAdditional> objects = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            // Each element goes through readObject with the same email.
            objects.add(readObject(reader, email));
        }
        reader.endArray();

        return objects;
    }

    /**
     * Walks the object's keys in any order. Unknown keys are skipped, and a key missing from the
     * JSON leaves its field as the no-arg constructor left it: null, except id, which keeps a
     * newly generated value unless _id is present.
     */
    @Override
    public RecordAdditional readObject(JsonReader reader, String email) throws IOException {
        RecordAdditional addInfo = new RecordAdditional();
        addInfo.email = email;
        String name;

        reader.beginObject();

        while (reader.hasNext()) {
            name = reader.nextName();

            if (name.equals(JSON_ID)) {
                addInfo.id = reader.nextString();
            } else if (name.equals(JSON_RECORD_ID)) {
                addInfo.recordId = reader.nextString();
            } else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
                addInfo.lastUpdated = DateUtils.getLocalDate(reader.nextString());
            } else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
                addInfo.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
            } else if (name.equals(JSON_BREEDING_STATUS)) {
                // Enums arrive as ints; getEnumFromInt maps them back, so the int a BreedingStatus
                // wrote with getValue returns the same constant here.
                addInfo.breedingStatus = BreedingStatus.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_SIGHTING_DIRECTION)) {
                addInfo.sightingDirection = SightingDirection.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_SIGHTING_DISTANCE) && reader.peek() != JsonToken.NULL) {
                addInfo.sightingDistance = reader.nextDouble();
            } else if (name.equals(JSON_SPECIES_ACTIVITY)) {
                addInfo.speciesActivity = SpeciesActivity.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_ROOSTING_SITE)) {
                addInfo.roostingSite = RoostingSite.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_FLIGHT_DIRECTION)) {
                addInfo.flightDirection = SightingDirection.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_HABITAT)) {
                addInfo.habitat = Habitat.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_COLOURATION)) {
                addInfo.colouration = Colouration.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_FEEDING)) {
                addInfo.feeding = Feeding.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_FED_BY)) {
                addInfo.fedBy = FedBy.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_FEEDING_ON)) {
                addInfo.feedingOn = FeedingOn.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_LOCATION_ACCURACY)) {
                // Plain int codes are stored without a range check.
                addInfo.locationAccuracy = reader.nextInt();
            } else if (name.equals(JSON_NEST_COUNT)) {
                addInfo.nestCount = reader.nextInt();
            } else if (name.equals(JSON_NEST_COUNT_TYPE)) {
                addInfo.nestCountType = reader.nextInt();
            } else if (name.equals(JSON_NEST_SITE)) {
                addInfo.nestSite = NestSite.getEnumFromInt(reader.nextInt());
            } else if (name.equals(JSON_AT_COLONY)) {
                addInfo.atColony = reader.nextInt();
            } else if (name.equals(JSON_COLONY_TYPE)) {
                addInfo.colonyType = reader.nextInt();
            } else if (name.equals(JSON_COLONY_DESCRIPTION)) {
                addInfo.colonyDescription = ColonyDescription.getEnumFromInt(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        return addInfo;
    }

    @Override
    public void writeObject(JsonWriter writer, RecordAdditional additionalInformation) throws IOException {
        writer.beginObject();

        writer.name(JSON_ID).value(additionalInformation.id);
        writer.name(JSON_RECORD_ID).value(additionalInformation.recordId);
        // A null date is written as JSON null; otherwise DateUtils formats it, and readObject
        // parses it back with getLocalDate.
        writer.name(JSON_LAST_UPDATED).value(additionalInformation.lastUpdated == null ? null : DateUtils.getFullDate(additionalInformation.lastUpdated));
        writer.name(JSON_BREEDING_STATUS).value(additionalInformation.breedingStatus.getValue());
        writer.name(JSON_SIGHTING_DIRECTION).value(additionalInformation.sightingDirection.getValue());
        // A Double resolves to the Number overload, which writes JSON null for a null value.
        writer.name(JSON_SIGHTING_DISTANCE).value(additionalInformation.sightingDistance);
        writer.name(JSON_SPECIES_ACTIVITY).value(additionalInformation.speciesActivity.getValue());
        writer.name(JSON_ROOSTING_SITE).value(additionalInformation.roostingSite.getValue());
        writer.name(JSON_FLIGHT_DIRECTION).value(additionalInformation.flightDirection.getValue());
        writer.name(JSON_HABITAT).value(additionalInformation.habitat.getValue());
        writer.name(JSON_COLOURATION).value(additionalInformation.colouration.getValue());
        writer.name(JSON_FEEDING).value(additionalInformation.feeding.getValue());
        writer.name(JSON_FED_BY).value(additionalInformation.fedBy.getValue());
        writer.name(JSON_FEEDING_ON).value(additionalInformation.feedingOn.getValue());
        // Integer fields also resolve to the Number overload, so a null code would be written as
        // JSON null.
        writer.name(JSON_LOCATION_ACCURACY).value(additionalInformation.locationAccuracy);
        writer.name(JSON_NEST_COUNT).value(additionalInformation.nestCount);
        writer.name(JSON_NEST_COUNT_TYPE).value(additionalInformation.nestCountType);
        writer.name(JSON_NEST_SITE).value(additionalInformation.nestSite.getValue());
        writer.name(JSON_AT_COLONY).value(additionalInformation.atColony);
        writer.name(JSON_COLONY_TYPE).value(additionalInformation.colonyType);
        writer.name(JSON_COLONY_DESCRIPTION).value(additionalInformation.colonyDescription.getValue());

        writer.endObject();
    }

    /**
     * Delegates to writeObject to satisfy the JsonBase contract for a single object.
     */
    @Override
    public void writerFromJson(JsonWriter writer, RecordAdditional additionalInformation) throws IOException {
        writeObject(writer, additionalInformation);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<RecordAdditional> recordAdditionalList) throws IOException {
        writer.beginArray();

        for (RecordAdditional recordAdditional : recordAdditionalList) {
            writeObject(writer, recordAdditional);
        }

        writer.endArray();
    }


    /**
     * No file descriptors are parcelled, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other misaligns every later read.
     */
    protected RecordAdditional(Parcel in) {
        id = in.readString();
        recordId = in.readString();
        long tmpLastUpdated = in.readLong();
        // -1 is the marker writeToParcel uses for a missing date.
        lastUpdated = tmpLastUpdated != -1 ? new Date(tmpLastUpdated) : null;
        email = in.readString();
        breedingStatus = BreedingStatus.getEnumFromInt(in.readInt());
        sightingDirection = SightingDirection.getEnumFromInt(in.readInt());
        // Same kind of marker for distance: a null is written as -1.0 and turned back into null
        // here.
        Double tmpSightingDistance = in.readDouble();
        sightingDistance = tmpSightingDistance == -1 ? null : tmpSightingDistance;
        speciesActivity = SpeciesActivity.getEnumFromInt(in.readInt());
        roostingSite = RoostingSite.getEnumFromInt(in.readInt());
        flightDirection = SightingDirection.getEnumFromInt(in.readInt());
        habitat = Habitat.getEnumFromInt(in.readInt());
        colouration = Colouration.getEnumFromInt(in.readInt());
        feeding = Feeding.getEnumFromInt(in.readInt());
        fedBy = FedBy.getEnumFromInt(in.readInt());
        feedingOn = FeedingOn.getEnumFromInt(in.readInt());
        locationAccuracy = in.readInt();
        nestCount = in.readInt();
        nestCountType = in.readInt();
        nestSite = NestSite.getEnumFromInt(in.readInt());
        atColony = in.readInt();
        colonyType = in.readInt();
        colonyDescription = ColonyDescription.getEnumFromInt(in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(recordId);
        dest.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1L);
        dest.writeString(email);
        dest.writeInt(breedingStatus.getValue());
        dest.writeInt(sightingDirection.getValue());
        dest.writeDouble(sightingDistance != null ? sightingDistance : -1);
        dest.writeInt(speciesActivity.getValue());
        dest.writeInt(roostingSite.getValue());
        dest.writeInt(flightDirection.getValue());
        dest.writeInt(habitat.getValue());
        dest.writeInt(colouration.getValue());
        dest.writeInt(feeding.getValue());
        dest.writeInt(fedBy.getValue());
        dest.writeInt(feedingOn.getValue());
        dest.writeInt(locationAccuracy);
        dest.writeInt(nestCount);
        dest.writeInt(nestCountType);
        dest.writeInt(nestSite.getValue());
        dest.writeInt(atColony);
        dest.writeInt(colonyType);
        dest.writeInt(colonyDescription.getValue());
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<RecordAdditional> CREATOR = new Parcelable.Creator<RecordAdditional>() {
        @Override
        public RecordAdditional createFromParcel(Parcel in) {
            return new RecordAdditional(in);
        }

        @Override
        public RecordAdditional[] newArray(int size) {
            return new RecordAdditional[size];
        }
    };

    /**
     * Compares every stored field plus modified, so two otherwise equal objects differ when only
     * one is marked modified. id, recordId, lastUpdated and email are dereferenced directly, while
     * the Integer and Double fields use null-safe comparisons.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, not instanceof, so an instance of a subclass never equals
        // an instance of this class.
        if (o == null || RecordAdditional.class != o.getClass()) return false;

        RecordAdditional that = (RecordAdditional) o;

        if (modified != that.modified) return false;
        if (!id.equals(that.id)) return false;
        if (!recordId.equals(that.recordId)) return false;
        if (!lastUpdated.equals(that.lastUpdated)) return false;
        if (!email.equals(that.email)) return false;
        if (breedingStatus != that.breedingStatus) return false;
        if (sightingDirection != that.sightingDirection) return false;
        if (sightingDistance != null ? !sightingDistance.equals(that.sightingDistance) : that.sightingDistance != null)
            return false;
        if (speciesActivity != that.speciesActivity) return false;
        if (roostingSite != that.roostingSite) return false;
        if (flightDirection != that.flightDirection) return false;
        if (habitat != that.habitat) return false;
        if (colouration != that.colouration) return false;
        if (feeding != that.feeding) return false;
        if (fedBy != that.fedBy) return false;
        if (feedingOn != that.feedingOn) return false;
        if (locationAccuracy != null ? !locationAccuracy.equals(that.locationAccuracy) : that.locationAccuracy != null)
            return false;
        if (nestCount != null ? !nestCount.equals(that.nestCount) : that.nestCount != null)
            return false;
        if (nestCountType != null ? !nestCountType.equals(that.nestCountType) : that.nestCountType != null)
            return false;
        if (nestSite != that.nestSite) return false;
        if (atColony != null ? !atColony.equals(that.atColony) : that.atColony != null)
            return false;
        if (colonyType != null ? !colonyType.equals(that.colonyType) : that.colonyType != null)
            return false;
        return colonyDescription == that.colonyDescription;

    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, so equal objects hash
     * alike. Enum hash codes are identity-based, so the result differs between processes and
     * should not be stored.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + recordId.hashCode();
        result = 31 * result + lastUpdated.hashCode();
        result = 31 * result + email.hashCode();
        result = 31 * result + (breedingStatus != null ? breedingStatus.hashCode() : 0);
        result = 31 * result + (sightingDirection != null ? sightingDirection.hashCode() : 0);
        result = 31 * result + (sightingDistance != null ? sightingDistance.hashCode() : 0);
        result = 31 * result + (speciesActivity != null ? speciesActivity.hashCode() : 0);
        result = 31 * result + (roostingSite != null ? roostingSite.hashCode() : 0);
        result = 31 * result + (flightDirection != null ? flightDirection.hashCode() : 0);
        result = 31 * result + (habitat != null ? habitat.hashCode() : 0);
        result = 31 * result + (colouration != null ? colouration.hashCode() : 0);
        result = 31 * result + (feeding != null ? feeding.hashCode() : 0);
        result = 31 * result + (fedBy != null ? fedBy.hashCode() : 0);
        result = 31 * result + (feedingOn != null ? feedingOn.hashCode() : 0);
        result = 31 * result + (locationAccuracy != null ? locationAccuracy.hashCode() : 0);
        result = 31 * result + (nestCount != null ? nestCount.hashCode() : 0);
        result = 31 * result + (nestCountType != null ? nestCountType.hashCode() : 0);
        result = 31 * result + (nestSite != null ? nestSite.hashCode() : 0);
        result = 31 * result + (atColony != null ? atColony.hashCode() : 0);
        result = 31 * result + (colonyType != null ? colonyType.hashCode() : 0);
        result = 31 * result + (colonyDescription != null ? colonyDescription.hashCode() : 0);
        // modified adds 1 or 0, matching its part in equals.
        result = 31 * result + (modified ? 1 : 0);
        return result;
    }
}

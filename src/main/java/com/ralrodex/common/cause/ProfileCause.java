/*
 * Models a profile cause that is read from a JSON array, stored in an ORMLite table, passed
 * between components as a Parcelable and queried for capture and region checks. readObject builds
 * instances from JSON. addAll then replaces the whole table with them, keeping each cause's
 * locally stored enableQuick and enableAssessor flags, which JSON parsing never sets. Static
 * helpers query stored rows by id. writeToParcel and the Parcel constructor must handle fields in
 * the same order. Only fields with @DatabaseField survive a database round trip; the rest are null
 * on rows read back.
 */
package com.ralrodex.common.cause;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.record.RecordField;
import com.ralrodex.common.utils.DateUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class ProfileCause extends JsonBase<ProfileCause> implements Parcelable {

    private final static String TAG = ProfileCause.class.getSimpleName();

    /**
     * Names of JSON object members that readObject maps onto fields; any other member name is
     * skipped.
     */
    private final static String JSON_ID = "_id";
    private final static String JSON_NAME = "name";
    private final static String JSON_SHORT_NAME = "shortName";
    private final static String JSON_ORGANISATION = "organisation";
    private final static String JSON_GEO_LOCATIONS = "geoLocations";
    private final static String JSON_ORGANISATION_NAME = "organisationName";
    private final static String JSON_SHORT_ORGANISATION_NAME = "shortOrganisationName";
    private final static String JSON_REGIONS = "regions";
    private final static String JSON_USER_ACCEPTED = "userAccepted";
    private final static String JSON_QUICK_FIELDS = "quickCaptureFields";
    private final static String JSON_ASSESSOR_FIELDS = "assessorCaptureFields";
    private final static String JSON_TERMS = "terms";
    private final static String JSON_TERMS_DATE = "termsDate";
    private final static String JSON_USER_ACCEPT_ID = "userAcceptId";
    private final static String JSON_SUMMARY = "summary";
    private final static String JSON_LAST_UPDATED = "lastUpdated";

    private final static String COLUMN_ID = "id";
    private final static String COLUMN_REGIONS = "regions";
    private final static String COLUMN_USER_ACCEPTED = "userAccepted";
    private final static String COLUMN_QUICK_CAPTURE = "enableQuick";
    private final static String COLUMN_ASSESSOR_CAPTURE = "enableAssessor";

    /**
     * Primary key: queryForId and createOrUpdate match on it, so causes with the same id share one
     * row.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String id;

    public String name;
    public String shortName;
    public String organisation;
    public String organisationName;
    public String shortOrganisationName;
    public List<String> geoLocations;

    /**
     * Stored as a serialized blob, so regions cannot be filtered in SQL; isCauseSpecies checks
     * membership in Java after loading rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> regions;

    /**
     * The Java initializer gives false to causes built by readObject when the JSON omits the key
     * or sends null. The column default covers rows inserted without a value.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean userAccepted = false;

    /**
     * Local setting: no JSON key fills it, and addAll carries it over from the stored row with the
     * same id; the same holds for enableAssessor.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean enableQuick = false;

    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean enableAssessor = false;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<RecordField> quickFields;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<RecordField> assessorFields;

    public String terms;
    public String termsDate;
    public String userAcceptId;
    public String summary;

    /**
     * Stored as epoch milliseconds and declared non-null in the table, so causes written there are
     * expected to carry a date.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    public Date lastUpdated;

    /**
     * No-argument constructor that ORMLite uses to build instances from rows, and that readObject
     * uses as the empty starting object.
     */
    public ProfileCause() {

    }

    /**
     * Replaces the stored causes with the given list. For each incoming cause whose id already has
     * a row, it first copies that row's enableQuick and enableAssessor into the incoming object,
     * so the caller's list is changed in place. It then clears the table and inserts the whole
     * list. Any SQLException is logged and not rethrown, so callers cannot tell a failed replace
     * from a successful one.
     */
    public static void addAll(Context context, List<ProfileCause> causes) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            for (int i = 0; i < causes.size(); i++) {
                // One primary-key lookup per cause. A cause with no stored row keeps its defaults
                // of false.
                ProfileCause profileCause = helper.getProfileCauseDao().queryForId(causes.get(i).id);
                if (profileCause != null) {
                    causes.get(i).enableQuick = profileCause.enableQuick;
                    causes.get(i).enableAssessor = profileCause.enableAssessor;
                }
            }
            // One Android transaction, so a failed insert keeps the stored causes. ORMLite's own
            // transaction would nest the batch insert's and leave it open.
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                TableUtils.clearTable(helper.getConnectionSource(), ProfileCause.class);
                helper.getProfileCauseDao().create(causes);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException ex) {
            ContextLogger.getInstance(context).e(TAG, ex.getMessage(), ex);
        }
    }

    public static List<ProfileCause> getQuickCaptureCauses(Context context, ArrayList<String> causeIds) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            return helper.getProfileCauseDao().queryBuilder()
                    .where().eq(COLUMN_QUICK_CAPTURE, true).or().eq(COLUMN_ASSESSOR_CAPTURE, true).and().in(COLUMN_ID, causeIds)
                    .query();
        } catch (SQLException ex) {
            ContextLogger.getInstance(context).e(TAG, ex.getMessage(), ex);
        }

        return new ArrayList<>();
    }

    /**
     * Returns true when at least one stored cause has its id in causeIds, was accepted by the user
     * and lists region among its regions. For example, ids [a, b], where only b is accepted and
     * has regions [north, south], give true for south and false for east. Causes with null regions
     * never match, and a query error yields false.
     */
    public static boolean isCauseSpecies(Context context, ArrayList<String> causeIds, String region) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            List<ProfileCause> causes = helper.getProfileCauseDao().queryBuilder()
                    .where().in(COLUMN_ID, causeIds).and().eq(COLUMN_USER_ACCEPTED, true)
                    .query();
            if (causes != null && causes.size() > 0) {
                for (ProfileCause cause : causes) {
                    if (cause.regions != null && cause.regions.contains(region)) {
                        return true;
                    }
                }
            }
        } catch (SQLException ex) {
            ContextLogger.getInstance(context).e(TAG, ex.getMessage(), ex);
        }

        return false;
    }

    public static void updateProfileCause(Context context, ProfileCause cause) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            helper.getProfileCauseDao().createOrUpdate(cause);
        } catch (SQLException ex) {
            ContextLogger.getInstance(context).e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray gives an array of
     * nulls of the requested size.
     */
    public static final Creator<ProfileCause> CREATOR = new Creator<ProfileCause>() {
        @Override
        public ProfileCause createFromParcel(Parcel in) {
            return new ProfileCause(in);
        }

        @Override
        public ProfileCause[] newArray(int size) {
            return new ProfileCause[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side without
     * the other shifts every later value.
     */
    protected ProfileCause(Parcel in) {
        id = in.readString();
        regions = in.readArrayList(String.class.getClassLoader());

        final long lastUpdatedLong = in.readLong();
        // -1 marks a null date, matching the writer.
        lastUpdated = (lastUpdatedLong != -1 ? new Date(lastUpdatedLong) : null);

        byte nullUserAccepted = in.readByte();
        // Booleans use a three-state byte: 2 means null, 0 means false, and any other value,
        // normally 1, means true.
        userAccepted = nullUserAccepted == 2 ? null : nullUserAccepted != 0;

        byte nullQuickEnabled = in.readByte();
        enableQuick = nullQuickEnabled == 2 ? null : nullQuickEnabled != 0;

        byte nullAssessorEnabled = in.readByte();
        enableAssessor = nullAssessorEnabled == 2 ? null : nullAssessorEnabled != 0;

        quickFields = in.readArrayList(String.class.getClassLoader());
        assessorFields = in.readArrayList(String.class.getClassLoader());
        geoLocations = in.readArrayList(String.class.getClassLoader());
        organisation = in.readString();
        name = in.readString();
        shortName = in.readString();
        organisationName = in.readString();
        shortOrganisationName = in.readString();
        summary = in.readString();
        terms = in.readString();
        termsDate = in.readString();
        userAcceptId = in.readString();
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. The nullable Boolean and Date
     * fields get sentinel values, since the primitives they are written as cannot carry null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeList(regions);
        // A null date becomes -1, which the reader turns back into null.
        parcel.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1);

        if (userAccepted == null) {
            parcel.writeByte((byte) 2);
        } else {
            parcel.writeByte((byte) (userAccepted ? 1 : 0));
        }

        if (enableQuick == null) {
            parcel.writeByte((byte) 2);
        } else {
            parcel.writeByte((byte) (enableQuick ? 1 : 0));
        }
        if (enableAssessor == null) {
            parcel.writeByte((byte) 2);
        } else {
            parcel.writeByte((byte) (enableAssessor ? 1 : 0));
        }

        parcel.writeList(quickFields);
        parcel.writeList(assessorFields);
        parcel.writeList(geoLocations);
        parcel.writeString(organisation);
        parcel.writeString(name);
        parcel.writeString(shortName);
        parcel.writeString(organisationName);
        parcel.writeString(shortOrganisationName);
        parcel.writeString(summary);
        parcel.writeString(terms);
        parcel.writeString(termsDate);
        parcel.writeString(userAcceptId);
    }

    /**
     * Parses a single cause object by delegating to readObject.
     */
    @Override
    public ProfileCause objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    /**
     * Expects the reader at the start of a JSON array of cause objects and returns them in array
     * order; an empty array gives an empty list.
     */
    @Override
    public ArrayList<ProfileCause> objectsFromReader(JsonReader reader,
                                                     String jsonKey) throws IOException {
        ArrayList<ProfileCause> objects = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            objects.add(readObject(reader, jsonKey));
        }
        reader.endArray();

        return objects;
    }

    @Override
    public void writerFromJson(JsonWriter writer, ProfileCause object) {
        writeObject(writer, object);
    }

    /**
     * Wraps the causes in a JSON array and leaves the output of each object to writeObject.
     */
    @Override
    public void writerFromJson(JsonWriter writer, List<ProfileCause> objects) throws IOException {
        writer.beginArray();
        for (final ProfileCause object : objects) {
            writeObject(writer, object);
        }
        writer.endArray();
    }

    /**
     * Builds one cause from a JSON object. Each member name is read before its value is peeked. A
     * null value is skipped, so the field keeps its default (null, or false for userAccepted).
     * Known keys fill their field, and unknown keys are skipped whole, including nested arrays or
     * objects. A key seen twice overwrites the earlier value, and list keys start a fresh list
     * each time.
     */
    @Override
    public ProfileCause readObject(JsonReader reader, String jsonKey) throws IOException {
        ProfileCause profileCause = new ProfileCause();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case ProfileCause.JSON_ID:
                    profileCause.id = reader.nextString();
                    break;
                case ProfileCause.JSON_REGIONS:
                    reader.beginArray();
                    profileCause.regions = new ArrayList<>();
                    while (reader.hasNext()) {
                        profileCause.regions.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                case ProfileCause.JSON_USER_ACCEPTED:
                    profileCause.userAccepted = reader.nextBoolean();
                    break;
                case ProfileCause.JSON_GEO_LOCATIONS:
                    reader.beginArray();
                    profileCause.geoLocations = new ArrayList<>();
                    while (reader.hasNext()) {
                        profileCause.geoLocations.add(reader.nextString());
                    }
                    reader.endArray();
                    break;
                case ProfileCause.JSON_ORGANISATION:
                    profileCause.organisation = reader.nextString();
                    break;
                case ProfileCause.JSON_QUICK_FIELDS:
                    reader.beginArray();
                    profileCause.quickFields = new ArrayList<>();
                    while (reader.hasNext()) {
                        profileCause.quickFields.add(RecordField.getEnumFromString(reader.nextString()));
                    }
                    reader.endArray();
                    break;
                case ProfileCause.JSON_ASSESSOR_FIELDS:
                    reader.beginArray();
                    profileCause.assessorFields = new ArrayList<>();
                    while (reader.hasNext()) {
                        profileCause.assessorFields.add(RecordField.getEnumFromString(reader.nextString()));
                    }
                    reader.endArray();
                    break;
                case ProfileCause.JSON_LAST_UPDATED:
                    // The date string is converted by DateUtils.getLocalDate; if the key is
                    // missing, lastUpdated stays null.
                    profileCause.lastUpdated = DateUtils.getLocalDate(reader.nextString());
                    break;
                case ProfileCause.JSON_NAME:
                    profileCause.name = reader.nextString();
                    break;
                case ProfileCause.JSON_SHORT_NAME:
                    profileCause.shortName = reader.nextString();
                    break;
                case ProfileCause.JSON_ORGANISATION_NAME:
                    profileCause.organisationName = reader.nextString();
                    break;
                case ProfileCause.JSON_SHORT_ORGANISATION_NAME:
                    profileCause.shortOrganisationName = reader.nextString();
                    break;
                case ProfileCause.JSON_SUMMARY:
                    profileCause.summary = reader.nextString();
                    break;
                case ProfileCause.JSON_USER_ACCEPT_ID:
                    profileCause.userAcceptId = reader.nextString();
                    break;
                case ProfileCause.JSON_TERMS:
                    profileCause.terms = reader.nextString();
                    break;
                case ProfileCause.JSON_TERMS_DATE:
                    profileCause.termsDate = reader.nextString();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        return profileCause;
    }

    @Override
    public void writeObject(JsonWriter writer, ProfileCause object) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}

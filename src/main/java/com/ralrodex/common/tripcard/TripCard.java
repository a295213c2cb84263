/*
 * Stores trip cards in a database table through ORMLite annotations, converts them to and from
 * JSON with Android's streaming JsonReader and JsonWriter, and passes them between Android
 * components as a Parcelable. The static helpers get a DAO from DatabaseHelper, run one query or
 * update, and log any SQLException through ContextLogger instead of throwing it; on failure they
 * return null, false, 0, an empty list or the card's own start date. A card's state is set by
 * three flags: hasEnded, hidden and archived. The list queries split one owner's cards on those
 * flags, newest lastUpdated first. The counting helpers read the record table by tripCardId and
 * skip archived records.
 */
package com.ralrodex.common.tripcard;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows are keyed by the string id field. The three fields that share indexName
 * tripcard_emailarchived_idx (email, hidden, archived) form one composite index, and the per-owner
 * list queries below filter on exactly those columns.
 */
@DatabaseTable
public class TripCard extends JsonBase<TripCard> implements Comparable<TripCard>, Parcelable {

    /**
     * Each constant equals the name of the annotated field below, which ORMLite uses as the column
     * name by default. Renaming a field without its constant would point the update and query
     * builders at a column that does not exist.
     */
    public static final String COLUMN_ARCHIVED = "archived";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_END_DATE = "endDate";
    public static final String COLUMN_HAS_ENDED = "hasEnded";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_START_DATE = "startDate";
    public static final String COLUMN_ATLASSING = "isAtlassing";
    public static final String COLUMN_ATLAS_SEABIRDS = "isAtlasSeabirds";

    private static final String TAG = TripCard.class.getSimpleName();

    //Export JSON field names
    private static final String JSON_ID = "_id";
    private static final String JSON_NAME = "name";
    private static final String JSON_LAST_UPDATED = "lastUpdated";
    /**
     * serviceUpdated is parsed into the inherited serviceUpdated field, but writeObject does not
     * emit it.
     */
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_START_DATE = "startDate";
    private static final String JSON_END_DATE = "endDate";
    private static final String JSON_ARCHIVED = "archived";
    /**
     * The JSON keys for the two atlas flags (isAtlassingOn, isAtlassingSeabirds) differ from their
     * column names, so JSON names and column names are not interchangeable.
     */
    private static final String JSON_ATLASSING = "isAtlassingOn";
    private static final String JSON_HIDDEN = "hidden";
    private static final String JSON_ATLAS_SEABIRDS = "isAtlassingSeabirds";

    /**
     * Stored as epoch milliseconds and nullable. Every helper here that sets hasEnded also sets or
     * clears this date at the same time.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date endDate;

    /**
     * The boxed Booleans can be null in memory, and the no-arg constructor leaves them null. The
     * columns are NOT NULL with default false, and the Parcel, equals and hashCode code all handle
     * a null value.
     */
    @DatabaseField(defaultValue = "false", canBeNull = false)
    public Boolean isAtlassing;

    @DatabaseField(defaultValue = "false", canBeNull = false)
    public Boolean isAtlasSeabirds;

    /**
     * True for a card that has ended. It decides whether a card falls in the active list or the
     * parked list.
     */
    @DatabaseField(defaultValue = "false", canBeNull = false)
    public Boolean hasEnded;

    @DatabaseField(defaultValue = "false", canBeNull = false, indexName = "tripcard_emailarchived_idx")
    public Boolean hidden;

    /**
     * Set to true by deleteTripCard as a soft delete. Every list query here requires it to be
     * false, so an archived row stays stored but is never listed.
     */
    @DatabaseField(defaultValue = "false", canBeNull = false, indexName = "tripcard_emailarchived_idx")
    public Boolean archived;

    /**
     * String primary key. The no-arg constructor and the (isAtlassing, startDate) constructor
     * generate it. The copy, Parcel and full constructors take it as given.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String id;

    /**
     * NOT NULL, and every list query sorts on it in descending order. Every helper here that
     * writes a card stamps it with the current time, except addTripCard and updateEmail.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = false)
    public Date lastUpdated;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = false)
    public Date startDate;

    @DatabaseField(canBeNull = false, indexName = "tripcard_emailarchived_idx")
    public String email;

    /**
     * Not annotated, so it is never stored. It is also left out of JSON, the Parcel, the copy
     * constructor and equals/hashCode; only toString prints it.
     */
    public int speciesCount = 0;

    /**
     * Same treatment as speciesCount: not persisted and not copied. getRecordCount computes the
     * matching value from the database.
     */
    public int recordCount = 0;

    /**
     * Delegates to readObject. The email argument becomes the owner of the parsed card.
     */
    @Override
    public TripCard objectFromReader(JsonReader jsonReader, String email) throws IOException {
        return readObject(jsonReader, email);
    }

    @Override
    public ArrayList<TripCard> objectsFromReader(JsonReader jsonReader, String email) throws IOException {
        //Expects an array of trip card objects
        ArrayList<TripCard> entries = new ArrayList<>();

        // Input must be a JSON array of card objects; each element is parsed by readObject with
        // the same email.
        jsonReader.beginArray();
        // An empty array gives an empty list. Any element that is not an object makes beginObject
        // in readObject throw.
        while (jsonReader.hasNext()) {
            entries.add(readObject(jsonReader, email));
        }
        jsonReader.endArray();

        return entries;
    }

    /**
     * Keys absent from the input leave the fields as the no-arg constructor set them. A missing
     * _id therefore keeps a freshly generated random id, and missing flags stay null rather than
     * false. Unknown keys are consumed by skipValue, so extra fields in the input are tolerated.
     */
    @Override
    public TripCard readObject(JsonReader jsonReader, String email) throws IOException {
        //Expects a trip card object at the root
        TripCard newCard = new TripCard();
        // The owner email comes from the caller's email argument, never from the JSON.
        newCard.email = email;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {

            String name = jsonReader.nextName();
            if (name.equals(JSON_ID)) {
                newCard.id = jsonReader.nextString();
            } else if (name.equals(JSON_NAME)) {
                newCard.name = jsonReader.nextString();
            } else if (name.equals(JSON_LAST_UPDATED) && jsonReader.peek() != JsonToken.NULL) {
                newCard.lastUpdated = DateUtils.getLocalDate(jsonReader.nextString());
            } else if (name.equals(JSON_SERVICE_UPDATED) && jsonReader.peek() != JsonToken.NULL) {
                newCard.serviceUpdated = DateUtils.getLocalDate(jsonReader.nextString());
            } else if (name.equals(JSON_START_DATE) && jsonReader.peek() != JsonToken.NULL) {
                newCard.startDate = DateUtils.getLocalDate(jsonReader.nextString());
            } else if (name.equals(JSON_END_DATE) && jsonReader.peek() != JsonToken.NULL) {
                newCard.endDate = DateUtils.getLocalDate(jsonReader.nextString());
                // hasEnded is set only when a real endDate is present. A card whose JSON has no
                // endDate key keeps hasEnded null, not false.
                newCard.hasEnded = true;
            } else if (name.equals(JSON_ARCHIVED)) {
                // archived, isAtlassingOn and hidden must hold real booleans, because
                // JsonReader.nextBoolean throws IllegalStateException on a null token.
                // isAtlassingSeabirds alone tolerates null.
                newCard.archived = jsonReader.nextBoolean();
            } else if (name.equals(JSON_ATLASSING)) {
                newCard.isAtlassing = jsonReader.nextBoolean();
            } else if (name.equals(JSON_HIDDEN)) {
                newCard.hidden = jsonReader.nextBoolean();
            } else if (name.equals(JSON_ATLAS_SEABIRDS) && jsonReader.peek() != JsonToken.NULL) {
                newCard.isAtlasSeabirds = jsonReader.nextBoolean();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return newCard;
    }

    @Override
    public void writerFromJson(JsonWriter jsonWriter, TripCard toWrite) throws IOException {
        writeObject(jsonWriter, toWrite);
    }

    /**
     * Writes a JSON array with one object per card, in list order. An empty list produces [].
     */
    @Override
    public void writerFromJson(JsonWriter jsonWriter, List<TripCard> toWrite) throws IOException {
        jsonWriter.beginArray();
        for (TripCard card : toWrite) {
            writeObject(jsonWriter, card);
        }
        jsonWriter.endArray();
    }

    /**
     * Writes the same keys readObject reads, except serviceUpdated, and adds startLocation, which
     * readObject skips. Null dates are written as JSON null, and readObject's null checks leave
     * them null on the way back in.
     */
    @Override
    public void writeObject(JsonWriter jsonWriter, TripCard object) throws IOException {
        jsonWriter.beginObject();

        jsonWriter.name(JSON_ID).value(object.id);
        // The name passes through StringUtils.escapeNonPrintableCharacters before JsonWriter
        // applies its own escaping.
        jsonWriter.name(JSON_NAME).value(StringUtils.escapeNonPrintableCharacters(object.name));
        jsonWriter.name(JSON_LAST_UPDATED).value(object.lastUpdated == null ? null : DateUtils.getFullDate(object.lastUpdated));
        jsonWriter.name(JSON_START_DATE).value(object.startDate == null ? null : DateUtils.getFullDate(object.startDate));
        jsonWriter.name(JSON_END_DATE).value(object.endDate != null ? DateUtils.getFullDate(object.endDate) : null);
        jsonWriter.name(JSON_ARCHIVED).value(object.archived);
        jsonWriter.name(JSON_ATLASSING).value(object.isAtlassing);
        jsonWriter.name(JSON_HIDDEN).value(object.hidden);
        jsonWriter.name(JSON_ATLAS_SEABIRDS).value(object.isAtlasSeabirds);

        //Placeholder start location
        jsonWriter.name("startLocation");
        // readObject has no branch for startLocation, so on import this array is consumed by
        // skipValue.
        jsonWriter.beginArray();
        jsonWriter.value(0.0);
        jsonWriter.value(0.0);
        jsonWriter.endArray();

        jsonWriter.endObject();
    }

    //Data Manipulation

    public static TripCard getTripCard(Context context, String id) {

        // Returns null both when no row has this id and when the query fails.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            return tripCardDao.queryForId(id);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
        return null;
    }

    /**
     * Reads only the isAtlassing column with raw SQL, so the value comes back as a string and is
     * parsed as an integer, non-zero meaning true. For example "1" gives true and "0" gives false.
     * If no row matches, getFirstResult returns null and the method returns false, the same as on
     * failure.
     */
    public static boolean getIsAtlassing(Context context, String id) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            GenericRawResults<String[]> rawResults = tripCardDao.queryRaw("SELECT " + COLUMN_ATLASSING + " FROM " +
                    "tripCard" + " WHERE id = ? ", id);

            String[] results = rawResults.getFirstResult();
            if (results != null) {
                return Integer.valueOf(results[0]) != 0;
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 

        return false;
    }

    /**
     * Hiding also ends the card: hidden and hasEnded become true and endDate and lastUpdated
     * become now. The update matches by id only, so an unknown id changes zero rows without any
     * error.
     */
    public static void hideTripCard(Context context, String id) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();

            ub.updateColumnValue(COLUMN_HIDDEN, true);
            ub.updateColumnValue(COLUMN_HAS_ENDED, true);
            ub.updateColumnValue(COLUMN_END_DATE, new Date());
            ub.updateColumnValue(COLUMN_LAST_UPDATED, new Date());

            ub.where().idEq(id);
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Keeps hasEnded and endDate as hideTripCard left them, so the card reappears in the parked
     * list rather than the active list.
     */
    public static void unHideTripCard(Context context, String id) {
        unHideTripCard(context, id, false);
    }

    /**
     * With keepActive true, hasEnded and endDate are cleared as well, so the card passes every
     * filter of getActiveTripCards again. With keepActive false, only hidden and lastUpdated
     * change.
     */
    public static void unHideTripCard(Context context, String id, boolean keepActive) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();

            ub.updateColumnValue(COLUMN_HIDDEN, false);
            ub.updateColumnValue(COLUMN_LAST_UPDATED, new Date());

            if (keepActive) {
                ub.updateColumnValue(COLUMN_HAS_ENDED, false);
                ub.updateColumnValue(COLUMN_END_DATE, null);
            }

            ub.where().idEq(id);
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Writes the given value rather than inverting the stored flag. Setting the where clause
     * before the column values is allowed, because UpdateBuilder assembles the statement only when
     * update is called.
     */
    public static void toggleAtlassingTripCard(Context context, String id, boolean isAtlassing) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();

            ub.where().idEq(id);
            ub.updateColumnValue(COLUMN_ATLASSING, isAtlassing);
            ub.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * parked maps directly onto hasEnded. True stamps endDate with now and moves the card to the
     * parked list. False nulls endDate and moves the card back to the active list.
     */
    public static void toggleParkTripCard(Context context, String id, boolean parked) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();

            ub.where().idEq(id);
            ub.updateColumnValue(COLUMN_HAS_ENDED, parked);

            if (parked) {
                ub.updateColumnValue(COLUMN_END_DATE, new Date());
            } else {
                ub.updateColumnValue(COLUMN_END_DATE, null);
            }

            ub.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Mutates the caller's card by stamping lastUpdated, then createOrUpdate inserts a new row if
     * the id is absent or updates the existing row otherwise.
     */
    public static void addOrUpdateTripCard(Context context, TripCard card) {
        card.lastUpdated = new Date();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            tripCardDao.createOrUpdate(card);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Same upsert as addOrUpdateTripCard, but the card's own lastUpdated is kept. It must
     * therefore already be non-null, because the column is NOT NULL.
     */
    public static void addTripCard(Context context, TripCard card) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            tripCardDao.createOrUpdate(card);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Moves every card owned by oldEmail to newEmail in one UPDATE, leaving lastUpdated unchanged.
     * If no card has oldEmail, nothing changes.
     */
    public static void updateEmail(Context context, String oldEmail, String newEmail) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();
            ub.where().eq(COLUMN_EMAIL, oldEmail);
            ub.updateColumnValue(COLUMN_EMAIL, newEmail);
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Loads the full row, overwrites four fields, and writes every column back with update.
     * Passing hasEnded true always stamps a new endDate. For example, a card that ended earlier
     * and is edited now gets its endDate replaced by the current time.
     */
    public static void updateTripCard(Context context, String tripCardId, String name, Date startDate, boolean hasEnded, boolean isAtlassing) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();

            TripCard card = tripCardDao.queryForId(tripCardId);
            card.name = name;
            card.startDate = startDate;
            card.hasEnded = hasEnded;
            card.isAtlassing = isAtlassing;

            if (hasEnded) {
                card.endDate = new Date();
            } else {
                card.endDate = null;
            }

            card.lastUpdated = new Date();
            tripCardDao.update(card);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Removes the card's records and field sheets first, then soft-deletes the card by setting
     * archived. The card row itself stays in the table but drops out of every list query here.
     */
    public static void deleteTripCard(Context context, String tripCardId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Record.deleteRecordsForTripCard(context, tripCardId);
            FieldSheet.deleteFieldSheetsForTripCard(context, tripCardId);

            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            UpdateBuilder<TripCard, String> ub = tripCardDao.updateBuilder();

            ub.where().idEq(tripCardId);
            ub.updateColumnValue(COLUMN_ARCHIVED, true);
            ub.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
            ub.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 
    }

    /**
     * Active means owned by email and not archived, not hidden and not ended, sorted by
     * lastUpdated with the newest first. On failure the empty list created above is returned.
     */
    public static List<TripCard> getActiveTripCards(Context context, String email) {
        List<TripCard> trips = new ArrayList<>();
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            QueryBuilder<TripCard, String> qb = tripCardDao.queryBuilder();

            Where<TripCard, String> builder = qb.where();

            builder.eq(COLUMN_EMAIL, email);
            builder.and().eq(COLUMN_ARCHIVED, false);
            builder.and().eq(COLUMN_HIDDEN, false);
            builder.and().eq(COLUMN_HAS_ENDED, false);

            qb.orderBy(COLUMN_LAST_UPDATED, false);

            trips = qb.query();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 

        return trips;
    }

    /**
     * Same filter as getActiveTripCards, except it requires hasEnded to be true. Hidden cards are
     * excluded, so a card hidden by hideTripCard, which also sets hasEnded, does not appear here.
     */
    public static List<TripCard> getParkedTripCards(Context context, String email) {
        List<TripCard> trips = new ArrayList<>();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            QueryBuilder<TripCard, String> qb = tripCardDao.queryBuilder();

            Where<TripCard, String> builder = qb.where();

            builder.eq(COLUMN_EMAIL, email);
            builder.and().eq(COLUMN_ARCHIVED, false);
            builder.and().eq(COLUMN_HIDDEN, false);
            builder.and().eq(COLUMN_HAS_ENDED, true);

            qb.orderBy(COLUMN_LAST_UPDATED, false);

            trips = qb.query();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 

        return trips;
    }

    /**
     * Does not filter on hasEnded, so hidden cards are listed whether or not they have ended.
     * Together the three list queries put each non-archived card of an owner in exactly one list.
     */
    public static List<TripCard> getHiddenTripCards(Context context, String email) {

        List<TripCard> trips = new ArrayList<>();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            QueryBuilder<TripCard, String> qb = tripCardDao.queryBuilder();

            Where<TripCard, String> builder = qb.where();

            builder.eq(COLUMN_EMAIL, email);
            builder.and().eq(COLUMN_ARCHIVED, false);
            builder.and().eq(COLUMN_HIDDEN, true);

            qb.orderBy(COLUMN_LAST_UPDATED, false);

            trips = qb.query();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage());
        } 

        return trips;
    }

    /**
     * Returns the date of the earliest non-archived record on the card. The record's date column
     * holds epoch milliseconds, which are parsed with Long.parseLong. For example, records at 500
     * and 1000 ms give new Date(500). With no records, or on failure, it falls back to the card's
     * stored startDate.
     */
    public static Date getStartDate(Context context, TripCard card) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<Record, String> recordDao = dbHelper.getRecordDao();
            GenericRawResults<String[]> rawResults = recordDao.queryRaw("SELECT date FROM " + "record" + " " +
                    " WHERE " + "tripCardId" + " = ? " +
                    " AND " + "archived" + " = 0 " +
                    "ORDER BY " + "date" + " ASC", card.id);

            String[] firstRow = rawResults.getFirstResult();
            if (firstRow != null) {
                return new Date(Long.parseLong(firstRow[0]));
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 

        return card.startDate;
    }

    /**
     * Returns the most recently updated card for email that is not archived, not ended and has the
     * seabirds flag set, or null if there is none. hidden is not checked here.
     */
    public static TripCard getActiveAtlasSeabirdsTripCard(Context context, String email) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<TripCard, String> tripCardDao = dbHelper.getTripCardDao();
            QueryBuilder<TripCard, String> qb = tripCardDao.queryBuilder();
            Where<TripCard, String> builder = qb.where();
            builder.eq(COLUMN_EMAIL, email);
            builder.and().eq(COLUMN_ARCHIVED, false);
            builder.and().eq(COLUMN_HAS_ENDED, false);
            builder.and().eq(COLUMN_ATLAS_SEABIRDS, true);

            qb.orderBy(COLUMN_LAST_UPDATED, false);

            return qb.queryForFirst();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage());
        } 

        return null;
    }

    /**
     * countOf returns a long, which is narrowed to int. On failure the method returns 0.
     */
    public static int getRecordCount(Context context, String tripId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        long count;
        try {
            Dao<Record, String> recordDao = dbHelper.getRecordDao();
            QueryBuilder<Record, String> qb = recordDao.queryBuilder();
            Where<Record, String> builder = qb.where();
            builder.eq("tripCardId", tripId);
            builder.and().eq("archived", false);

            count = qb.countOf();

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return 0;
        } 

        return (int) count;
    }

    /**
     * Adds two counts. The first is the number of distinct species_id values, leaving out the one
     * id written literally in the query. The second counts every record with that id individually.
     * For example, records for species A, A and B plus three records with the listed id give 2 + 3
     * = 5. When all is false, only records with seen = 1 and notLifer = 0 are counted. Archived
     * records are never counted.
     */
    public static int getSpeciesCount(Context context, String tripcardId, boolean all) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        int speciesCount = 0;

        try {
            Dao<Record, String> recordDao = dbHelper.getRecordDao();

            String query = "SELECT SUM(unique_species) FROM " +
                    "(SELECT COUNT (DISTINCT species_id) as unique_species " +
                    " FROM record" +
                    " WHERE tripCardId = ? " +
                    (all ? "" : " AND seen = 1 ") +
                    (all ? "" : " AND notLifer = 0 ") +
                    " AND archived = 0 " +
                    " AND species_id <> '52cea8b5cc00ce0000000a64'" +
                    " UNION ALL " +
                    "SELECT COUNT(*) FROM record " +
                    " WHERE tripCardId = ? " +
                    (all ? "" : " AND seen = 1 ") +
                    (all ? "" : " AND notLifer = 0 ") +
                    " AND archived = 0 " +
                    " AND species_id = '52cea8b5cc00ce0000000a64' )";

            // The query has two ? placeholders, one in each half of the UNION, so the trip card id
            // is bound twice.
            GenericRawResults<String[]> rawResults = recordDao.queryRaw(query, tripcardId, tripcardId);

            // SUM over the derived table returns exactly one row, so get(0) reads that row's
            // single column.
            String[] results = rawResults.getResults().get(0); //Get the first result

            return Integer.parseInt(results[0]);

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return speciesCount;
    }

    /**
     * Counts distinct species among the card's non-archived records with seen false. On failure
     * the empty list gives 0.
     */
    public static long getSpeciesHeardCount(Context context, String tripcardId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        List<Record> records = new ArrayList<>();

        try {
            QueryBuilder<Record, String> qb = dbHelper.getRecordDao().queryBuilder();
            Where<Record, String> builder = qb.where();

            builder.eq("tripCardId", tripcardId);
            builder.and().eq("archived", false);
            builder.and().eq("seen", false);

            // Only the species column is selected, so distinct counts each heard species once.
            records = qb.distinct().selectColumns("species_id").query();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        } 

        return records.size();
    }

    /**
     * The arguments are reversed (o against this), so sorting orders cards by start date, latest
     * first. For example, with A starting at 100 ms and B at 200 ms, A.compareTo(B) is positive
     * and B sorts before A.
     */
    @Override
    public int compareTo(@NonNull TripCard o) {
        return o.startDate.compareTo(startDate);
    }

    /**
     * Mixes the same eleven fields that equals compares, using the usual multiply-by-31 scheme.
     * The counts and serviceUpdated are left out, so cards that differ only in those fields hash
     * alike and compare equal.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (archived != null ? archived.hashCode() : 0);
        result = 31 * result + (isAtlassing != null ? isAtlassing.hashCode() : 0);
        result = 31 * result + (hasEnded != null ? hasEnded.hashCode() : 0);
        result = 31 * result + (hidden != null ? hidden.hashCode() : 0);
        result = 31 * result + (isAtlasSeabirds != null ? isAtlasSeabirds.hashCode() : 0);
        return result;
    }

    /**
     * Requires the exact class rather than instanceof, so an instance of a subclass is never equal
     * to a TripCard.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TripCard.class != o.getClass()) return false;

        TripCard tripCard = (TripCard) o;

        if (!id.equals(tripCard.id)) return false;
        if (name != null ? !name.equals(tripCard.name) : tripCard.name != null) return false;
        if (email != null ? !email.equals(tripCard.email) : tripCard.email != null)
            return false;
        if (lastUpdated != null ? !lastUpdated.equals(tripCard.lastUpdated) : tripCard.lastUpdated != null)
            return false;
        if (startDate != null ? !startDate.equals(tripCard.startDate) : tripCard.startDate != null)
            return false;
        if (endDate != null ? !endDate.equals(tripCard.endDate) : tripCard.endDate != null)
            return false;
        if (archived != null ? !archived.equals(tripCard.archived) : tripCard.archived != null)
            return false;
        if (isAtlassing != null ? !isAtlassing.equals(tripCard.isAtlassing) : tripCard.isAtlassing != null)
            return false;
        if (isAtlasSeabirds != null ? !isAtlasSeabirds.equals(tripCard.isAtlasSeabirds) : tripCard.isAtlasSeabirds != null)
            return false;
        if (hasEnded != null ? !hasEnded.equals(tripCard.hasEnded) : tripCard.hasEnded != null)
            return false;
        return !(hidden != null ? !hidden.equals(tripCard.hidden) : tripCard.hidden != null);

    }

    /**
     * ORMLite builds rows through a no-argument constructor and then overwrites id with the stored
     * value. readObject also starts from here, which is where a card gets its random id when the
     * JSON lacks _id.
     */
    public TripCard() {
        id = StringUtils.generateId();
    }

    /**
     * Sets every flag to false and generates a new id. name, email and lastUpdated remain null and
     * must be set before the card is inserted.
     */
    public TripCard(boolean isAtlassing, Date startDate) {
        id = StringUtils.generateId();
        this.startDate = startDate;
        this.isAtlassing = isAtlassing;
        this.isAtlasSeabirds = false;
        this.archived = false;
        this.hidden = false;
        this.hasEnded = false;
    }

    /**
     * Copies the field references, so the Date objects are shared with the source card. The counts
     * and serviceUpdated are not copied.
     */
    public TripCard(TripCard card) {
        archived = card.archived;
        endDate = card.endDate;
        id = card.id;
        isAtlassing = card.isAtlassing;
        lastUpdated = card.lastUpdated;
        name = card.name;
        startDate = card.startDate;
        hasEnded = card.hasEnded;
        hidden = card.hidden;
        isAtlasSeabirds = card.isAtlasSeabirds;
        email = card.email;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Booleans arrive as a byte,
     * 0 or 1 for false or true and 2 for null, and each Date arrives as milliseconds, with -1 for
     * null.
     */
    protected TripCard(Parcel in) {
        id = in.readString();
        byte tmpArchived = in.readByte();
        archived = tmpArchived == 2 ? null : tmpArchived != 0;
        long tmpEndDate = in.readLong();
        endDate = tmpEndDate != -1 ? new Date(tmpEndDate) : null;
        byte tmpIsAtlassing = in.readByte();
        isAtlassing = tmpIsAtlassing == 2 ? null : tmpIsAtlassing != 0;
        long tmpLastUpdated = in.readLong();
        lastUpdated = tmpLastUpdated != -1 ? new Date(tmpLastUpdated) : null;
        name = in.readString();
        long tmpStartDate = in.readLong();
        startDate = tmpStartDate != -1 ? new Date(tmpStartDate) : null;
        byte tmpHasEnded = in.readByte();
        hasEnded = tmpHasEnded == 2 ? null : tmpHasEnded != 0;
        byte tmpHidden = in.readByte();
        hidden = tmpHidden == 2 ? null : tmpHidden != 0;
        byte tmpIsAtlasSeabirds = in.readByte();
        isAtlasSeabirds = tmpIsAtlasSeabirds == 2 ? null : tmpIsAtlasSeabirds != 0;
        email = in.readString();
    }

    /**
     * Takes every persisted field as given and generates no id. The counts keep their default of
     * 0.
     */
    public TripCard(String id, String name, String email, Date lastUpdated, Date startDate, Date endDate, Boolean archived, Boolean isAtlassing, Boolean hasEnded, Boolean hidden, Boolean atlasSeabirds) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.lastUpdated = lastUpdated;
        this.startDate = startDate;
        this.endDate = endDate;
        this.archived = archived;
        this.isAtlassing = isAtlassing;
        this.hasEnded = hasEnded;
        this.hidden = hidden;
        this.isAtlasSeabirds = atlasSeabirds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor. Each Boolean is written as 0, 1 or 2 for
     * null, and each Date as getTime() or -1 for null. The counts and serviceUpdated are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        if (archived == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (archived ? 1 : 0));
        }
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        if (isAtlassing == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (isAtlassing ? 1 : 0));
        }
        dest.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1);
        dest.writeString(name);
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        if (hasEnded == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (hasEnded ? 1 : 0));
        }
        if (hidden == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (hidden ? 1 : 0));
        }
        if (isAtlasSeabirds == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (isAtlasSeabirds ? 1 : 0));
        }
        dest.writeString(email);
    }

    @Override
    public String toString() {
        // Prints the non-persisted counts and serviceUpdated as well, which equals ignores.
        return "TripCard{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", lastUpdated=" + lastUpdated +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", archived=" + archived +
                ", isAtlassing=" + isAtlassing +
                ", hasEnded=" + hasEnded +
                ", hidden=" + hidden +
                ", isAtlasSeabirds=" + isAtlasSeabirds +
                ", speciesCount=" + speciesCount +
                ", recordCount=" + recordCount +
                ", serviceUpdated=" + serviceUpdated +
                '}';
    }

    /**
     * Parcelable requires this static CREATOR to rebuild cards through the Parcel constructor.
     */
    public static final Creator<TripCard> CREATOR = new Creator<TripCard>() {
        @Override
        public TripCard createFromParcel(Parcel in) {
            return new TripCard(in);
        }

        @Override
        public TripCard[] newArray(int size) {
            return new TripCard[size];
        }
    };
}

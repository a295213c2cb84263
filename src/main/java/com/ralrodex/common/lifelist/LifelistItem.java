/*
 * Keeps a per-area lifelist table in the local ORMLite database: each row ties one record to one
 * lifelist area for one email, with the record's species, trip card and seen flag. When a record
 * is saved, updateLifelistItemsForRecordAndCheckForNewLifer first makes sure the "all" area exists
 * and is filled from the record table. It then upserts or deletes the record's row in every area
 * and decides, per area, whether the species has just become new there. processLifelistResult
 * groups those new items by species, counts each area through getCountForArea, and can send one
 * broadcast per species. Raw SQL over the same table ranks records by date to tell whole-list
 * lifers from regional ones, while the Parcelable and JSON members move single items in and out.
 */
package com.ralrodex.common.lifelist;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.record.AliveDead;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.LocationUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Table row. The recordId and locationId pair is unique, so every upsert in this class first looks
 * that pair up and reuses the stored row's generated id.
 */
@DatabaseTable
public class LifelistItem extends JsonBase<LifelistItem> implements Parcelable {
    /**
     * Column names used in the builders and raw SQL below. They must equal the field names, since
     * the annotated fields set no explicit column name and ORMLite then uses the field name.
     */
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_LOCATION_ID = "locationId";
    static final String COLUMN_RECORD_ID = "recordId";
    static final String COLUMN_SEEN = "seen";
    static final String COLUMN_SPECIES_ID = "speciesId";
    /**
     * Keys read by readObject; any other key in the JSON object is skipped.
     */
    private static final String JSON_LOCATION_ID = "locationId";
    private static final String JSON_RECORD_ID = "recordId";
    private static final String JSON_SEEN = "seen";
    private static final String JSON_SPECIES_ID = "speciesId";
    private static final String JSON_TRIPCARD_ID = "tripCardId";
    private static final String TAG = LifelistItem.class.getSimpleName();

    /**
     * Rebuilds an item through the private Parcel constructor, which reads fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<LifelistItem> CREATOR = new Creator<LifelistItem>() {
        @Override
        public LifelistItem createFromParcel(Parcel in) {
            return new LifelistItem(in);
        }

        @Override
        public LifelistItem[] newArray(int size) {
            return new LifelistItem[size];
        }
    };

    /**
     * Generated row id. New objects carry 0 until an existing row's id is copied in before
     * createOrUpdate.
     */
    @DatabaseField(generatedId = true, canBeNull = false)
    public int id;

    /**
     * Together with locationId this forms a unique combination under one shared index name, so a
     * record appears at most once per area.
     */
    @DatabaseField(uniqueCombo = true, indexName = "recordid_locationid_idx", canBeNull = false)
    public String recordId;

    @DatabaseField(uniqueCombo = true, indexName = "recordid_locationid_idx", canBeNull = false)
    private String locationId;

    @DatabaseField(canBeNull = false)
    public String tripCardId;

    @DatabaseField(canBeNull = false)
    public String speciesId;

    @DatabaseField(canBeNull = false)
    public String email;

    /**
     * Boxed so the parcel can carry a third, null state; the table column itself does not accept
     * null.
     */
    @DatabaseField(canBeNull = false)
    public Boolean seen;

    /**
     * No database annotation: the coordinates live only in memory for the LocationUtils area
     * tests, and are written neither to the parcel nor to the table.
     */
    public double latitude;
    public Double longitude;

    public LifelistItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; latitude and longitude keep their defaults.
     */
    private LifelistItem(Parcel in) {
        id = in.readInt();
        recordId = in.readString();
        locationId = in.readString();
        tripCardId = in.readString();
        speciesId = in.readString();
        email = in.readString();
        byte tmpSeen = in.readByte();
        // Decodes the three-state byte: 2 restores null, 0 gives false, any other value gives
        // true.
        seen = tmpSeen == 2 ? null : tmpSeen != 0;
    }

    /**
     * Copies the record's ids, coordinates and seen flag and stamps the area and email, ready for
     * an area test and an upsert.
     */
    public LifelistItem(LifelistArea lifelistArea, Record record, String email) {
        recordId = record.id;
        locationId = lifelistArea.id;
        tripCardId = record.tripCardId;
        speciesId = record.species.id;
        this.email = email;
        latitude = record.locationLatitude;
        longitude = record.locationLongitude;
        seen = record.seen;
    }

    /**
     * Maps one row of the raw query in createLifelistItemsForArea. Indices 0 to 5 follow that
     * SELECT's column order, so changing one needs the other changed too.
     */
    private LifelistItem(String[] resultColumns, String locationId, String email) {
        this.recordId = resultColumns[0];
        this.locationId = locationId;
        this.tripCardId = resultColumns[1];
        this.speciesId = resultColumns[2];
        this.email = email;
        this.latitude = Double.valueOf(resultColumns[3]);
        this.longitude = Double.valueOf(resultColumns[4]);
        // SQLite returns booleans as 0 or 1 text, so "1" gives true and "0" gives false.
        this.seen = Integer.valueOf(resultColumns[5]) > 0;
    }

    /**
     * Upserts every non-null item inside one DAO batch task. A null list does nothing, and any
     * exception is logged rather than thrown.
     */
    public static void addAll(final Context context, final List<LifelistItem> lifelistItems) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        if (lifelistItems != null) {
            try {
                databaseHelper.getLifelistItemDao().callBatchTasks(new Callable<Object>() {
                    @Override
                    public Object call() throws SQLException {
                        for (LifelistItem lifelistItem : lifelistItems) {
                            if (lifelistItem != null) {
                                QueryBuilder<LifelistItem, Integer> query = databaseHelper.getLifelistItemDao().queryBuilder();
                                query.where().eq(COLUMN_LOCATION_ID, lifelistItem.locationId).and().eq(COLUMN_RECORD_ID, lifelistItem.recordId);
                                LifelistItem existingItem = query.queryForFirst();
                                if (existingItem != null) {
                                    // Reusing the stored id turns createOrUpdate into an update;
                                    // without it, a second row with the same record and area would
                                    // break the unique pair.
                                    lifelistItem.id = existingItem.id;
                                }
                                databaseHelper.getLifelistItemDao().createOrUpdate(lifelistItem);
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                ContextLogger.getInstance(context).e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Single-item form of the upsert in addAll, run outside a batch task; SQL errors are logged.
     */
    private static void addLifelistItem(Context context, LifelistItem lifelistItem) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        try {
            QueryBuilder<LifelistItem, Integer> query = db.getLifelistItemDao().queryBuilder();
            query.where().eq(COLUMN_LOCATION_ID, lifelistItem.locationId).and().eq(COLUMN_RECORD_ID, lifelistItem.recordId);
            LifelistItem existingItem = query.queryForFirst();
            if (existingItem != null) {
                lifelistItem.id = existingItem.id;
            }
            db.getLifelistItemDao().createOrUpdate(lifelistItem);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Creates the "all" area once and fills it from the record table. The hasId check makes later
     * calls do nothing, and a null context also does nothing.
     */
    private static void checkExistingPopulated(Context context, String email) {
        if (context != null) {
            if (!LifelistArea.hasId(context, "all")) {
                LifelistArea lifelistArea = new LifelistArea();
                lifelistArea.id = "all";
                lifelistArea.name = "All";
                // An empty geometry. createLifelistItemsForArea skips the area filter for this id,
                // so the shape is not used when the area is filled.
                lifelistArea.geoJson = "{}";
                LifelistArea.addArea(context, lifelistArea);
                createLifelistItemsForArea(context, lifelistArea, email);
            }
        }
    }

    /**
     * Runs the per-area update for one record and hands the new lifers, or null when the record
     * was removed, to processLifelistResult, which accepts both.
     */
    public static void checkForNewLifelistItem(Context context, Record record, boolean includeHeard, String email, boolean allowNotification) {
        // Update main database and check for lifer
        List<LifelistItem> lifelistItems = updateLifelistItemsForRecordAndCheckForNewLifer(context, record, includeHeard, email);

        processLifelistResult(context, lifelistItems, email, includeHeard, allowNotification);
    }

    /**
     * Collects lifers from every record first. processLifelistResult then groups them by species
     * and sends one broadcast per species for the whole batch, not one per record.
     */
    public static void checkForNewLifelistItem(Context context, List<Record> records, boolean includeHeard, String email, boolean allowNotification) {
        List<LifelistItem> allLifelistItems = new ArrayList<>();
        for (Record record : records) {
            // Update main database and check for lifer
            List<LifelistItem> lifelistItems = updateLifelistItemsForRecordAndCheckForNewLifer(context, record, includeHeard, email);
            if (lifelistItems != null && lifelistItems.size() > 0) {
                allLifelistItems.addAll(lifelistItems);
            }
        }

        // Process all lifers at once to send all the broadcasts
        processLifelistResult(context, allLifelistItems, email, includeHeard, allowNotification);
    }

    /**
     * Builds items for an area straight from the record table with raw SQL, keeps only those
     * inside the area unless it is "all", and upserts them through addAll.
     */
    public static void createLifelistItemsForArea(final Context context, final LifelistArea lifelistArea, final String email) {
        List<LifelistItem> lifelistItems = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append("r.").append("id").append(", ");
            query.append("r.").append("tripCardId").append(", ");
            query.append("r.").append("species_id").append(", ");
            query.append("r.").append("locationLatitude").append(", ");
            query.append("r.").append("locationLongitude").append(", ");
            query.append("r.").append("seen");
            query.append(" FROM ");
            query.append("record").append(" AS r ");
            query.append("INNER JOIN ").append("speciesViewHolder").append(" AS svh ON ");
            query.append("r.").append("species_id").append(" = ");
            query.append("svh.").append("id");
            query.append(" WHERE ");
            // The email is a bound argument, passed as the trailing queryRaw parameter. The other
            // conditions are literals and mirror the checks in removeLifer, so the bulk fill and
            // the per-record update admit the same records.
            query.append("r.").append("email").append(" = ? AND ");
            query.append("r.").append("archived").append(" = 0 AND ");
            query.append("r.").append("notLifer").append(" = 0 AND ");
            // The enum constant is appended in its string form and compared as text.
            query.append("r.").append("aliveDead").append(" = '").append(AliveDead.ALIVE).append("' AND ");
            // One fixed species id is excluded, here and in removeLifer alike.
            query.append("r.").append("species_id").append(" <>  '52cea8b5cc00ce0000000a64' AND ");
            query.append("svh.").append("isSubSpecies").append(" = 0 ");
            // On an SQL error the list stays empty, so addAll below writes nothing.
            GenericRawResults<LifelistItem> rawResults = DatabaseHelper.getHelper(context).getRecordDao().queryRaw(query.toString(),
                    new RawRowMapper<LifelistItem>() {
                        @Override
                        public LifelistItem mapRow(String[] columnNames, String[] resultColumns) {
                            return new LifelistItem(resultColumns, lifelistArea.id, email);
                        }
                    }, email);
            lifelistItems = rawResults.getResults();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        // Only the "all" area skips the geographic filter, and the id test ignores case.
        if (!lifelistArea.id.equalsIgnoreCase("all")) {
            lifelistItems = LocationUtils.getLifelistItemsInArea(lifelistArea, lifelistItems);
        }
        addAll(context, lifelistItems);
    }

    /**
     * Counts distinct non-subspecies species for one email in one area, optionally limited to one
     * year. Several records of one species count once. Returns 0 on an SQL error.
     */
    public static int getCountForArea(Context context, LifelistArea lifelistArea, String email, boolean includeHeard, String year) {
        try {
            // A null or empty year and the word "all" in any case both mean no year filter; a
            // four-digit year string turns the filter on, while "ALL" does not.
            boolean hasYearFilter = false;
            if (!TextUtils.isEmpty(year)) {
                hasYearFilter = !year.equalsIgnoreCase("all");
            }
            List<String> arguments = new ArrayList<>();
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append("COUNT ");
            query.append("( ");
            query.append("DISTINCT ");
            query.append("li.").append(LifelistItem.COLUMN_SPECIES_ID);
            query.append(" )");
            query.append(" as count");
            query.append(" FROM ");
            query.append("lifelistItem").append(" AS li ");
            query.append("INNER JOIN ").append("speciesViewHolder").append(" AS svh ON ");
            query.append("li.").append(LifelistItem.COLUMN_SPECIES_ID).append(" = ").append("svh.").append("id");
            query.append(" ");
            // The record join is added only when the year test needs the record date.
            if (hasYearFilter) {
                query.append("INNER JOIN ").append("record").append(" AS r ON ");
                query.append("li.").append(LifelistItem.COLUMN_RECORD_ID).append(" = ").append("r.").append("id");
                query.append(" ");
            }
            query.append("WHERE ");
            query.append("li.").append(LifelistItem.COLUMN_EMAIL).append(" = ? ");
            // Arguments are appended in the same order as the ? placeholders: email, area id, then
            // year when filtered.
            arguments.add(email);
            // When includeHeard is false, only seen items are counted.
            if (!includeHeard) {
                query.append("AND ");
                query.append("li.").append(LifelistItem.COLUMN_SEEN).append(" = 1 ");
            }
            query.append("AND ");
            query.append("li.").append(LifelistItem.COLUMN_LOCATION_ID).append(" =  ? ");
            arguments.add(lifelistArea.id);
            if (hasYearFilter) {
                query.append("AND ");
                // The record date is treated as milliseconds. Dividing by 1000 gives Unix seconds,
                // which SQLite turns into a local date and then a four-digit year string to
                // compare with the argument.
                query.append("strftime('%Y', date(r.").append("date").append(" / 1000, 'unixepoch', 'localtime') ) ");
                query.append("= ? ");
                arguments.add(year);
            } else {
                query.append(" ");
            }
            query.append("AND ");
            query.append("svh.").append("isSubSpecies").append(" = 0 ");
            GenericRawResults<Integer> rawResults = DatabaseHelper.getHelper(context).getRecordDao().queryRaw(query.toString(), new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) {
                    return Integer.parseInt(resultColumns[0]);
                }
            }, arguments.toArray(new String[0]));
            // COUNT always yields exactly one row, so the first result is the count.
            return rawResults.getFirstResult();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * For one trip card, lists which records were the earliest sighting of their species in each
     * area, as record and area id pairs. Returns an empty list on an SQL error.
     */
    public static List<FirstLifelistItem> getFirstOccurancesOfSpeciesForTripCard(Context context, String tripCardId, boolean includeHeard) {
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append("(").append("SELECT ");
            query.append("li.").append(LifelistItem.COLUMN_RECORD_ID).append(", ");
            query.append("li.").append(LifelistItem.COLUMN_LOCATION_ID).append(", ");
            query.append("r.").append("tripCardId").append(", ");
            // With min() as the only aggregate, SQLite fills the bare columns recordId, locationId
            // and tripCardId from the row holding the earliest date in each group.
            query.append("min").append("(").append("r.").append("date").append(")").append(" as itemDate ");
            query.append("FROM ");
            query.append("lifelistItem").append(" AS li ");
            query.append("INNER JOIN ").append("record").append(" AS r ON ");
            query.append("li.").append(LifelistItem.COLUMN_RECORD_ID).append(" = ").append("r.").append("id").append(" ");
            if (!includeHeard) {
                query.append("WHERE ");
                query.append("li.").append(LifelistItem.COLUMN_SEEN).append(" = 1 ");
            }
            // One group per area and species. HAVING then keeps only the groups whose earliest
            // record belongs to the requested trip card.
            query.append("GROUP BY ");
            query.append("li.").append(LifelistItem.COLUMN_LOCATION_ID).append(", ");
            query.append("li.").append(LifelistItem.COLUMN_SPECIES_ID).append(" ");
            query.append("HAVING ");
            query.append("r.").append("tripCardId").append(" = ? ");
            // Sorting by the boolean test puts rows of areas other than "all" (value 0) ahead of
            // "all" rows (value 1) within each date.
            query.append("ORDER BY ").append("itemDate DESC, li.").append(LifelistItem.COLUMN_LOCATION_ID).append(" = '").append("all").append("' ASC").append(")");
            query.append(" AS rs");
            // The outer GROUP BY collapses the pairs to one row per record id, so a record that is
            // first in several areas is listed once.
            query.append(" GROUP BY ");
            query.append("rs.").append(LifelistItem.COLUMN_RECORD_ID).append("; ");
            GenericRawResults<FirstLifelistItem> rawResults = DatabaseHelper.getHelper(context).getRecordDao().queryRaw(query.toString(), new RawRowMapper<FirstLifelistItem>() {
                @Override
                public FirstLifelistItem mapRow(String[] columnNames, String[] resultColumns) {
                    return new FirstLifelistItem(resultColumns[0], resultColumns[1]);
                }
            }, tripCardId);
            return rawResults.getResults();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Finds the row for one record in one area, or returns null when none exists or the query
     * fails.
     */
    private static LifelistItem getLifelistItem(Context context, String areaID, String recordID) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        LifelistItem existingItem = null;
        try {
            QueryBuilder<LifelistItem, Integer> query = db.getLifelistItemDao().queryBuilder();
            query.where().eq(COLUMN_LOCATION_ID, areaID).and().eq(COLUMN_RECORD_ID, recordID);
            existingItem = query.queryForFirst();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return existingItem;
    }

    /**
     * Counts rows of every email. An SQL error also reports empty.
     */
    public static boolean isEmpty(Context context) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        try {
            return db.getLifelistItemDao().countOf() == 0;
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return true;
    }

    /**
     * Classifies a record. It returns the flag at the "all" match when the record is the species'
     * earliest in the "all" area, and REGIONAL_LIFER when it is earliest only in some other area.
     * Otherwise it returns NOT_LIFER, which is also the result on an SQL error.
     */
    public static LIFER_FLAG isFirstOccuranceOfSpecies(Context context, String recordId, String speciesId, boolean includeHeard) {
        boolean onlyRegionalLifer = false;
        try {
            Dao<Record, String> recordItemDao = DatabaseHelper.getHelper(context).getRecordDao();
            // For each area, min(date) picks the species' earliest record, and SQLite takes
            // li.recordId from that same row. When includeHeard is false, only seen items take part.
            String query = "SELECT " +
                    "li." + LifelistItem.COLUMN_RECORD_ID + ", " +
                    "li." + LifelistItem.COLUMN_LOCATION_ID + ", " +
                    "min" + "(" + "r." + "date" + ")" + " as itemDate " +
                    "FROM " +
                    "lifelistItem" + " AS li " +
                    "INNER JOIN " + "record" + " AS r ON " +
                    "li." + LifelistItem.COLUMN_RECORD_ID + " = " + "r." + "id" + " " +
                    "WHERE " +
                    "li." + LifelistItem.COLUMN_SPECIES_ID + " = ? " +
                    (includeHeard ? "" : "AND li." + LifelistItem.COLUMN_SEEN + " = 1 ") +
                    "GROUP BY " +
                    "li." + LifelistItem.COLUMN_LOCATION_ID + " " +
                    "ORDER BY itemDate DESC"
                    + ";";

            GenericRawResults<FirstLifelistItem> results = recordItemDao.queryRaw(query,
                    new RawRowMapper<FirstLifelistItem>() {
                        @Override
                        public FirstLifelistItem mapRow(String[] columnNames, String[] resultColumns) {
                            return new FirstLifelistItem(resultColumns[0], resultColumns[1]);
                        }
                    }, speciesId);
            List<FirstLifelistItem> firstLifelistItems = results.getResults();

            // Example: rows (r9, "all") and (r1, "north") with recordId r1 give REGIONAL_LIFER.
            // Rows (r1, "all") and (r1, "north") return at the "all" row, whatever the row order.
            for (FirstLifelistItem firstLifelistItem : firstLifelistItems) {
                if (firstLifelistItem.getRecordId().equals(recordId)) {
                    if (firstLifelistItem.getLocationId().equalsIgnoreCase("all")) {
                        return LIFER_FLAG.BIRDLASSER_LIFER;
                    } else {
                        onlyRegionalLifer = true;
                    }
                }
            }
            if (onlyRegionalLifer) {
                return LIFER_FLAG.REGIONAL_LIFER;
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return LIFER_FLAG.NOT_LIFER;
    }

    /**
     * Groups the new items by species id into a list of area ids, then looks up each area and its
     * current count. When allowed, it broadcasts the species name with the matching area and count
     * lists. A null or empty input does nothing.
     */
    private static void processLifelistResult(Context context, List<LifelistItem> lifelistItems, String email, boolean includeHeard, boolean allowNotification) {
        // Action lifelist data
        if (lifelistItems != null && lifelistItems.size() > 0) {
            // Look if lifer in multiple locations
            Map<String, List<String>> lifelistAreaLocationId = new HashMap<String, List<String>>();
            // Example: items (sp1, all), (sp1, north) and (sp2, all) give sp1 mapped to [all,
            // north] and sp2 mapped to [all].
            for (LifelistItem lifelistItem : lifelistItems) {
                List<String> locationList;
                // An existing list is extended in place, while a new species gets a fresh
                // one-element list; put then stores either one under the species id.
                if (!lifelistAreaLocationId.isEmpty() && lifelistAreaLocationId.containsKey(lifelistItem.speciesId)) {
                    locationList = lifelistAreaLocationId.get(lifelistItem.speciesId);
                    locationList.add(lifelistItem.locationId);
                } else {
                    locationList = new ArrayList<String>() {
                        {
                            add(lifelistItem.locationId);
                        }
                    };
                }
                lifelistAreaLocationId.put(lifelistItem.speciesId, locationList);
            }

            // Send out a broadcast for each species
            for (Map.Entry<String, List<String>> entry : lifelistAreaLocationId.entrySet()) {

                // Get name of species for notification
                String speciesID = entry.getKey();
                List<String> locationIds = entry.getValue();
                if (locationIds != null && locationIds.size() > 0) {
                    // Convert location to names
                    String speciesName = SpeciesViewHolder.getSpeciesName(context, speciesID);
                    ArrayList<LifelistArea> areas = new ArrayList<>();
                    ArrayList<Integer> lifelistCounts = new ArrayList<>();

                    for (String locationId : locationIds) {
                        // Areas that no longer load are dropped along with their counts, so the
                        // area and count lists stay the same length and index-aligned.
                        LifelistArea area = LifelistArea.getArea(context, locationId);
                        if (area != null) {
                            // A null year means the count covers every year.
                            int count = getCountForArea(context, area, email, includeHeard, null);
                            areas.add(area);
                            lifelistCounts.add(count);
                        }
                    }
                    // The area lookups and counts above run even when notifications are off; only
                    // the broadcast is skipped.
                    if (allowNotification) {
                        Intent lifeListIntent = new Intent();
                        lifeListIntent.setAction("BirdRalrodexNotificationLifelist");
                        lifeListIntent.putExtra("speciesName", speciesName);
                        // The receiver gets areas and counts as parallel lists: count i is the
                        // total for area i.
                        lifeListIntent.putParcelableArrayListExtra("locationAreas", areas);
                        lifeListIntent.putIntegerArrayListExtra("lifelistCounts", lifelistCounts);
                        context.sendBroadcast(lifeListIntent);
                    }
                }
            }
        }
    }

    /**
     * Deletes the single row of one record in one area. It is used when a record's coordinates
     * fall outside that area.
     */
    private static void removeLifelistItemForArea(Context context, String areaID, String recordID) {
        try {
            DeleteBuilder<LifelistItem, Integer> deleteBuilder = DatabaseHelper.getHelper(context).getLifelistItemDao().deleteBuilder();
            deleteBuilder.where().eq(COLUMN_LOCATION_ID, areaID).and().eq(COLUMN_RECORD_ID, recordID);
            deleteBuilder.delete();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Clears one email's rows in one area and leaves the area itself in place.
     */
    public static void removeLifelistItemsForArea(Context context, LifelistArea lifelistArea, String email) {
        try {
            DeleteBuilder<LifelistItem, Integer> deleteBuilder = DatabaseHelper.getHelper(context).getLifelistItemDao().deleteBuilder();
            deleteBuilder.where().eq(COLUMN_LOCATION_ID, lifelistArea.id).and().eq(COLUMN_EMAIL, email);
            deleteBuilder.delete();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes the record's rows across every area and every email.
     */
    private static void removeLifelistItemsForRecordId(Context context, String recordId) {
        try {
            DeleteBuilder<LifelistItem, Integer> deleteBuilder = DatabaseHelper.getHelper(context).getLifelistItemDao().deleteBuilder();
            deleteBuilder.where().eq(COLUMN_RECORD_ID, recordId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * True when the record must not be on any lifelist: archived, marked not a lifer, not alive,
     * the excluded species id, or a subspecies. These are the same rules as the WHERE clause in
     * createLifelistItemsForArea. A species with no view holder is not treated as a subspecies.
     */
    private static boolean removeLifer(Context context, Record record) {
        SpeciesViewHolder speciesViewHolder = SpeciesViewHolder.getSpeciesViewHolder(context, record.species.id);
        return record.archived || record.notLifer || record.aliveDead != AliveDead.ALIVE || record.species.id.equals("52cea8b5cc00ce0000000a64") || (speciesViewHolder != null && speciesViewHolder.isSubSpecies);
    }

    /**
     * Returns true when no matching item of the email exists in the area. A database error also
     * returns true, so the caller may treat the record as new.
     */
    private static boolean speciesDoesntExistsForLocation(Context context, String areaID, String speciesID, boolean includeHeard, String email) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        try {
            Map<String, Object> fieldValues = new HashMap<>();
            fieldValues.put(COLUMN_LOCATION_ID, areaID);
            fieldValues.put(COLUMN_SPECIES_ID, speciesID);
            fieldValues.put(COLUMN_EMAIL, email);
            // The seen filter applies only when includeHeard is false, the same rule as the count
            // queries.
            if (!includeHeard) {
                fieldValues.put(COLUMN_SEEN, true);
            }
            // All map entries are combined with AND as equality tests.
            List<LifelistItem> lifelistItems = db.getLifelistItemDao().queryForFieldValuesArgs(fieldValues);
            return lifelistItems.size() <= 0;
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return true;
        }
    }

    /**
     * Moves every row from one email to another, across all areas.
     */
    public static void updateEmail(Context context, String currentEmail, String newEmail) {
        DatabaseHelper db = DatabaseHelper.getHelper(context);
        try {
            UpdateBuilder<LifelistItem, Integer> updateBuilder = db.getLifelistItemDao().updateBuilder();
            updateBuilder.where().eq(LifelistItem.COLUMN_EMAIL, currentEmail);
            updateBuilder.updateColumnValue(LifelistItem.COLUMN_EMAIL, newEmail);
            updateBuilder.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Per-area update for one record. It returns null when the record was removed from every area;
     * otherwise it returns the items of areas where the species just became new, which may be an
     * empty list.
     */
    private static List<LifelistItem> updateLifelistItemsForRecordAndCheckForNewLifer(Context context, Record record, boolean includeHeard, String email) {
        boolean isNewLifer = false;
        List<LifelistItem> newLifers = new ArrayList<>();
        // populate all with main list if not already done
        checkExistingPopulated(context, email);

        // Excluded records lose every row at once and skip the area loop.
        if (removeLifer(context, record)) {
            // Remove from main Lifer
            removeLifelistItemsForRecordId(context, record.id);
            return null;
        } else {
            // Go through all areas and keep only those containing the record's coordinates
            List<LifelistArea> lifelistAreas = LifelistArea.findAll(context);
            for (LifelistArea lifelistArea : lifelistAreas) {
                // LifelistItem to add to database later
                LifelistItem lifelistItem = new LifelistItem(lifelistArea, record, email);
                // Each area gets its own test. When a record has moved out of an area, the else
                // branch deletes that area's row.
                if (LocationUtils.lifelistItemInArea(lifelistArea, lifelistItem)) {
                    // Check if record exists
                    LifelistItem existingLifelistRecord = getLifelistItem(context, lifelistArea.id, record.id);
                    // The species checks run before the upsert, so the row being written cannot
                    // count itself as an existing sighting. A changed species is new when it is
                    // absent from the area and is seen or heard counts. The same species can
                    // become a lifer only by going from heard to seen while includeHeard is off,
                    // checked against seen rows only.
                    if (existingLifelistRecord != null) {
                        // Record exists, check if existing species id is the same as the record and whether seen is true.
                        if (!existingLifelistRecord.speciesId.equals(record.species.id)) {
                            // Check if species exists already for the selected area
                            // If not already existing and seen or includeHeard = true then LIFER!
                            isNewLifer = speciesDoesntExistsForLocation(context, lifelistArea.id, record.species.id, includeHeard, email) && (record.seen || includeHeard);
                        } else {
                            // If existing was not seen, includeHeard = false, the record is now seen and no seen one exists yet then LIFER!
                            isNewLifer = !existingLifelistRecord.seen && !includeHeard && record.seen && speciesDoesntExistsForLocation(context, lifelistArea.id, record.species.id, false, email);
                        }
                        // Update anyway just in case species is different
                        addLifelistItem(context, lifelistItem);
                    } else {
                        // Record doesn't already exist, check if the species exists already in this area.
                        // If not already existing and seen or includeHeard = true then LIFER!
                        isNewLifer = speciesDoesntExistsForLocation(context, lifelistArea.id, record.species.id, includeHeard, email) && (record.seen || includeHeard);
                        // A fresh object with the same values as lifelistItem is stored, while the
                        // result list below keeps lifelistItem.
                        LifelistItem newLifelistItem = new LifelistItem(lifelistArea, record, email);
                        addLifelistItem(context, newLifelistItem);
                    }
                    // isNewLifer is reassigned on both paths inside the area test, so a value from
                    // an earlier area is never reused.
                    if (isNewLifer) {
                        newLifers.add(lifelistItem);
                    }
                } else {
                    removeLifelistItemForArea(context, lifelistArea.id, record.id);
                }
            }
        }
        // An empty list means no area gained the species.
        return newLifers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads one JSON object through readObject, taking the email from the caller.
     */
    @Override
    public LifelistItem objectFromReader(JsonReader reader, String email) throws IOException {
        return readObject(reader, email);
    }

    /**
     * Reads a JSON array of item objects. The reader must be positioned at the start of the array.
     */
    @Override
    public ArrayList<LifelistItem> objectsFromReader(JsonReader reader, String email) throws IOException {
        ArrayList<LifelistItem> items = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            items.add(readObject(reader, email));
        }
        reader.endArray();
        return items;
    }

    /**
     * Builds an item from one JSON object. The id stays 0 and the coordinates stay unset, so
     * storing the item through addAll depends on the record and area lookup to find an existing
     * row. The email comes from the argument, not the JSON.
     */
    @Override
    public LifelistItem readObject(JsonReader reader, String email) throws IOException {
        LifelistItem item = new LifelistItem();
        item.email = email;
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case JSON_RECORD_ID:
                    item.recordId = reader.nextString();
                    break;
                case JSON_LOCATION_ID:
                    item.locationId = reader.nextString();
                    break;
                case JSON_SPECIES_ID:
                    item.speciesId = reader.nextString();
                    break;
                case JSON_SEEN:
                    item.seen = reader.nextBoolean();
                    break;
                case JSON_TRIPCARD_ID:
                    item.tripCardId = reader.nextString();
                    break;
                // skipValue also skips nested arrays or objects found under unknown keys.
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return item;
    }

    @Override
    public void writeObject(JsonWriter writer, LifelistItem object) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Writes the id, the five strings and the seen byte in the order the Parcel constructor reads
     * them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(recordId);
        dest.writeString(locationId);
        dest.writeString(tripCardId);
        dest.writeString(speciesId);
        dest.writeString(email);
        // Encodes seen as 2 for null, 1 for true and 0 for false.
        dest.writeByte((byte) (seen == null ? 2 : seen ? 1 : 0));
    }

    @Override
    public void writerFromJson(JsonWriter writer, LifelistItem object) {
        writeObject(writer, object);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<LifelistItem> objects) throws IOException {
        writer.beginArray();
        for (LifelistItem lifelistItem : objects) {
            writeObject(writer, lifelistItem);
        }
        writer.endArray();
    }

    /**
     * Immutable record and area id pair built by the raw queries, with recordId taken from the
     * first selected column and locationId from the second.
     */
    public static class FirstLifelistItem {
        private final String recordId;
        private final String locationId;

        FirstLifelistItem(String recordId, String locationId) {
            this.recordId = recordId;
            this.locationId = locationId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getRecordId() {
            return recordId;
        }
    }
}

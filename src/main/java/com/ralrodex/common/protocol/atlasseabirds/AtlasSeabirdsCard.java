/*
 * Stores, closes, opens and exchanges seabird count cards that belong to a trip card. Each card is
 * an ORMLite row. The static helpers get the DatabaseHelper from a Context, query or update rows,
 * and log any SQLException instead of throwing it. For one trip card the cards form a sequence:
 * endActiveAtlasCardForTripCard or checkEndActiveAtlasCardForTripCard close open cards by setting
 * endTime and the end location, and createAtlasCardForTripCard then opens the next card with
 * settings copied from the earliest one. The same object is read from and written to JSON through
 * the JsonBase methods. It is also flattened to a Parcel in a fixed field order, which the Parcel
 * constructor must read back in that same order.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class AtlasSeabirdsCard extends JsonBase<AtlasSeabirdsCard> implements Comparable<AtlasSeabirdsCard>, Parcelable {

    /**
     * ORMLite uses this constructor when it loads rows, and readObject and
     * createAtlasCardForTripCard use it for new cards. The generated id is overwritten whenever a
     * stored or JSON id is assigned.
     */
    public AtlasSeabirdsCard() {this.id = StringUtils.generateId();}

    /**
     * Primary key. createOrUpdate inserts a new row when no row has this id and updates the
     * matching row otherwise.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String id;

    // the end user (email)
    @DatabaseField(canBeNull = false)
    public String email;

    // date of the last update
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    public Date lastUpdated;

    // the date the records should be begin counted from
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    public Date startTime;

    // the date the records should be counted to
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date endTime;

    // the kind of count, e.g. snapshot or transect
    @DatabaseField(canBeNull = false, defaultValue = "TRANSECT")
    public CountType countType;

    // observers
    @DatabaseField
    public String observer1;
    @DatabaseField
    public String observer2;
    @DatabaseField
    public String cruiseName;
    /**
     * Numeric ids kept alongside the observer and cruise names. readObject, writeObject and the
     * Parcel carry both, and updateAllCardDetails copies both to every card of the trip card.
     */
    @DatabaseField
    public Integer observer1Id;
    @DatabaseField
    public Integer observer2Id;
    @DatabaseField
    public Integer cruiseId;

    // one of countDistanceValues
    @DatabaseField
    public Integer countDistance;

    // 90 or 180
    @DatabaseField
    public Integer arcFromBow;

    // where the observers are on the vessel
    @DatabaseField
    public String positionOnVessel;

    // starting latitude
    @DatabaseField
    public Double startLocationLatitude;

    // Starting longitude
    @DatabaseField
    public Double startLocationLongitude;

    // end latitude
    @DatabaseField
    public Double endLocationLatitude;

    // end longitude
    @DatabaseField
    public Double endLocationLongitude;

    // the system of the coordinates false = degree/min/sec, true = decimal degrees
    @DatabaseField(canBeNull = false, defaultValue = "true")
    public Boolean decimalDegreeCoordinateSystem;

    // number of records
    public int recordCount;

    /**
     * Not a column, not parceled and not written to JSON. Only the copy constructor carries it
     * over.
     */
    public int totalSpecies;

    // the related records
    public List<Record> records;

    // ids of the related records
    public List<String> recordIds;

    // true when submitted
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean submitted;

    // the related trip card id
    @DatabaseField(canBeNull = false)
    public String tripCardId;

    // true when archived
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean archived;

    // for transects
    @DatabaseField(canBeNull = false, defaultValue = "NOT_INCLUDED")
    public CountFollowers countShipFollowers;

    /**
     * Position of the card within its trip card. addOrUpdate sets 1 when it is null, and
     * createAtlasCardForTripCard sets the stored card count plus one.
     */
    @DatabaseField
    public Integer transectNumber;

    /**
     * Copies every column field plus recordCount and totalSpecies. records becomes a new list
     * holding the same Record objects, so adding to or removing from one card's list leaves the
     * other's list unchanged. recordIds is not copied and stays null.
     */
    public AtlasSeabirdsCard(AtlasSeabirdsCard card) {

        this.id = card.id;

        this.tripCardId = card.tripCardId;

        this.email = card.email;

        this.archived = card.archived;

        this.lastUpdated = card.lastUpdated;

        this.startTime = card.startTime;

        this.endTime = card.endTime;

        this.submitted = card.submitted;

        this.countType = card.countType;

        this.countDistance = card.countDistance;

        this.arcFromBow = card.arcFromBow;

        this.positionOnVessel = card.positionOnVessel;

        this.observer1 = card.observer1;

        this.observer2 = card.observer2;

        this.cruiseName = card.cruiseName;

        this.observer1Id = card.observer1Id;

        this.observer2Id = card.observer2Id;

        this.cruiseId = card.cruiseId;

        this.startLocationLatitude = card.startLocationLatitude;

        this.startLocationLongitude = card.startLocationLongitude;

        this.endLocationLatitude = card.endLocationLatitude;

        this.endLocationLongitude = card.endLocationLongitude;

        this.decimalDegreeCoordinateSystem = card.decimalDegreeCoordinateSystem;

        this.countShipFollowers = card.countShipFollowers;

        this.transectNumber = card.transectNumber;

        this.recordCount = card.recordCount;

        this.totalSpecies = card.totalSpecies;

        if (card.records != null) {
            this.records = new ArrayList<>(card.records);
        }
    }

    /**
     * Does not chain to the no-argument constructor, so no id is generated. Every field other than
     * id keeps its Java default: null, or 0 for the two int counts.
     */
    public AtlasSeabirdsCard(String id) {
        this.id = id;
    }

    /**
     * This is used to add a new card and update an existing card
     */
    public static void addOrUpdate(Context context, AtlasSeabirdsCard card) {

        // The helper is fetched from the Context on each call. Every static method here works the
        // same way, so none of them keeps database state in this class.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        // Stamped on every save made through this method, so lastUpdated records when the row was
        // last written here, not when the count happened.
        card.lastUpdated = new Date();

        // A card saved without a transect number becomes number 1. createAtlasCardForTripCard sets
        // its own number before calling here, so this default does not change the numbers it
        // assigns.
        if (card.transectNumber == null) {
            card.transectNumber = 1;
        }

        try {
            Dao<AtlasSeabirdsCard, String> cardDao = dbHelper.getAtlasSeabirdsCardDao();
            // Inserts or updates by id. A failure is only logged and the method returns normally,
            // so the caller cannot tell whether the row was written.
            cardDao.createOrUpdate(card);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Closes each open, non-SNAPSHOT card of the trip card once the end date that
     * AtlasSeabirdsCardCalculations.getEndDate derives from its startTime has been reached. Cards
     * still inside their period are left open. The end time stored is that computed end date, not
     * now, so a card checked late still records when its period ran out. The end location is the
     * position passed in.
     */
    public static void checkEndActiveAtlasCardForTripCard(Context context, String tripCardId, Double latitude, Double longitude) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        // if an active atlas card is related to the trip card and it has "ended" set the endTime to its end date
        Date now = new Date();
        try {
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            // Open means not archived and with no endTime. Cards are processed oldest start first.
            qb.where().eq("tripCardId", tripCardId).and().eq("archived", false).and().isNull("endTime");
            qb.orderBy("startTime", true);
            List<AtlasSeabirdsCard> cards = qb.query();

            for (AtlasSeabirdsCard card : cards) {

                // Check if the card is SNAPSHOT and skip it if it is
                if (card.countType != CountType.SNAPSHOT) {

                    Date endDate = AtlasSeabirdsCardCalculations.getEndDate(card.startTime);

                    // Example: with an end date of 10:20, a call at 10:15 leaves the card open.
                    // From 10:20 on, now is no longer before the end date, so the card is closed
                    // with endTime 10:20.
                    if (now.before(endDate)) {
                        // skip it
                    } else {

                        card.endTime = endDate;
                        card.endLocationLongitude = longitude;
                        card.endLocationLatitude = latitude;

                        // Each card is saved on its own. An SQLException part way through the loop
                        // leaves earlier cards closed and later ones still open.
                        dbHelper.getAtlasSeabirdsCardDao().createOrUpdate(card);
                    }

                }
            }

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Counts all atlas cards that belong to the trip card
     */
    private static long countOfCardsByTripCardId(Context context, String tripCardId) {
        // Counts archived and non-archived cards alike. A failed query also returns 0, which is
        // the same result as a trip card with no cards.
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        long result = 0;
        try {
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            qb.where().eq("tripCardId", tripCardId);
            qb.orderBy("startTime", true);
            result = qb.countOf();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Opens the next card of a trip card once its latest non-archived card has ended. It does
     * nothing if the trip card has no cards or the latest card is still open. Settings come from
     * the earliest card, and the start position comes from the arguments. The start time either
     * carries straight on from the previous card's computed end or is now.
     */
    public static void createAtlasCardForTripCard(Context context, String tripCardId, Double latitude, Double longitude) {

        // first check if there are any entries at all
        AtlasSeabirdsCard firstCard = findFirstByTripCardId(context, tripCardId);
        // firstCard may be archived, but lastCard only considers non-archived cards. If every card
        // is archived, lastCard is null and nothing is created.
        AtlasSeabirdsCard lastCard = findLastByTripCardId(context, tripCardId);
        // The count covers every card of the trip card, archived or not, and is taken before the
        // new card is saved. With three cards already stored, the new card gets transectNumber 4.
        // intValueExact throws ArithmeticException if the count does not fit in an int.
        int countNumber = new BigDecimal(countOfCardsByTripCardId(context, tripCardId)).intValueExact();

        if ((firstCard != null) && (lastCard != null)) {

            // a new card is only created after the last one has ended
            if (lastCard.endTime != null) {

                // The end date is recomputed from the last card's startTime so it can be compared
                // with the endTime actually stored.
                Date endDate = AtlasSeabirdsCardCalculations.getEndDate(lastCard.startTime);

                Date nextCardStartTime = endDate;

                // keep the end date only if it is less than ten minutes ago and equals the last end time
                if (new Date().getTime() - nextCardStartTime.getTime() > 600000L || !endDate.equals(lastCard.endTime)) {
                    // Example: the last card closed on its computed end at 10:20 and this runs at
                    // 10:25. That is 300000 ms, which is under 600000, so the new card starts at
                    // 10:20. If this ran at 10:35, or if the last card had been ended early at
                    // 10:12 so its endTime differs from the computed end, the new card starts now.
                    nextCardStartTime = new Date();
                }

                // The no-argument constructor generates a fresh id, so addOrUpdate inserts a new
                // row.
                AtlasSeabirdsCard card = new AtlasSeabirdsCard();

                card.startTime = nextCardStartTime;

                // set the start longitude/latitude from the given location
                card.startLocationLatitude = latitude;
                card.startLocationLongitude = longitude;

                // copy the data from the first card
                card.tripCardId = tripCardId;
                // email and the observation settings come from the earliest card, not the last
                // one. A setting changed only on later cards is therefore not carried into the new
                // card.
                card.archived = false;
                card.lastUpdated = new Date();
                card.email = firstCard.email;
                card.countDistance = firstCard.countDistance;
                card.arcFromBow = firstCard.arcFromBow;
                card.positionOnVessel = firstCard.positionOnVessel;
                card.observer1 = firstCard.observer1;
                card.observer2 = firstCard.observer2;
                card.cruiseName = firstCard.cruiseName;
                card.observer1Id = firstCard.observer1Id;
                card.observer2Id = firstCard.observer2Id;
                card.cruiseId = firstCard.cruiseId;
                card.countType = firstCard.countType;
                card.countShipFollowers = firstCard.countShipFollowers;
                card.decimalDegreeCoordinateSystem = firstCard.decimalDegreeCoordinateSystem;
                // The number comes from the row count, not from the transectNumber values already
                // stored. If the cards were numbered 1, 2 and 5, the next one is still 4.
                card.transectNumber = countNumber + 1;

                // addOrUpdate keeps this transect number because it is not null, and stamps
                // lastUpdated again.
                addOrUpdate(context, card);

            }
        }
    }

    /**
     * Closes every open card of the trip card, SNAPSHOT cards included, capping the end time at
     * the computed end date. A card still inside its period ends now, and one past it ends at its
     * end date. Example: with an end date of 10:20, a card ended at 10:12 gets 10:12, and one
     * ended at 10:40 gets 10:20. The given position becomes the end location in both cases.
     */
    public static void endActiveAtlasCardForTripCard(Context context, String tripCardId, Double latitude, Double longitude) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        // if an active atlas card is related to the trip card set the endTime to now or its end date
        Date now = new Date();
        try {
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            // Same open-card query as checkEndActiveAtlasCardForTripCard, but with no countType
            // check in the loop below.
            qb.where().eq("tripCardId", tripCardId).and().eq("archived", false).and().isNull("endTime");
            qb.orderBy("startTime", true);
            List<AtlasSeabirdsCard> cards = qb.query();

            for (AtlasSeabirdsCard card : cards) {

                Date endDate = AtlasSeabirdsCardCalculations.getEndDate(card.startTime);

                if (now.before(endDate)) {
                    // set to now
                    card.endTime = now;
                } else {
                    // default end time to endDate
                    card.endTime = endDate;
                }

                card.endLocationLongitude = longitude;
                card.endLocationLatitude = latitude;

                // Saved one card at a time, so a failure part way through leaves the remaining
                // cards open.
                dbHelper.getAtlasSeabirdsCardDao().createOrUpdate(card);
            }

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Non-archived cards of the trip card, newest start first. On a query failure an empty list is
     * returned, so callers cannot tell an error from a trip card with no cards.
     */
    public static List<AtlasSeabirdsCard> findByTripCardId(Context context, String tripCardId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        try {
            // set up query
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            qb.where().eq("tripCardId", tripCardId).and().eq("archived", false);
            qb.orderBy("startTime", false);
            return qb.query();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Earliest card by startTime, archived or not. Returns null when there is none or the query
     * fails. createAtlasCardForTripCard copies its settings into each new card.
     */
    private static AtlasSeabirdsCard findFirstByTripCardId(Context context, String tripCardId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            qb.where().eq("tripCardId", tripCardId);
            qb.orderBy("startTime", true);
            return qb.queryForFirst();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Latest non-archived card by startTime, taken as the first row of a descending order. Returns
     * null when there is none or the query fails.
     */
    public static AtlasSeabirdsCard findLastByTripCardId(Context context, String tripCardId) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            final QueryBuilder<AtlasSeabirdsCard, String> qb = dbHelper.getAtlasSeabirdsCardDao().queryBuilder();
            qb.where().eq("tripCardId", tripCardId).and().eq("archived", false);
            qb.orderBy("startTime", false);
            return qb.queryForFirst();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Loads the card by id, then attaches the records that Record.getRecords returns for the given
     * email between the card's startTime and endTime. The email argument, not the card's own
     * email, selects the records. Returns null for an unknown id or a failed lookup. For an open
     * card endTime is null, and Record.getRecords decides how that is handled.
     */
    public static AtlasSeabirdsCard getAtlasSeabirdsWithRecords(Context context, String id, String email) {

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        AtlasSeabirdsCard card = null;

        try {
            card = dbHelper.getAtlasSeabirdsCardDao().queryForId(id);
            // get all the records for the atlas card from the database
            if (card != null) {
                card.records = Record.getRecords(context, email, card.startTime, card.endTime, false);
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return card;
    }

    /**
     * Copy the card details to all atlas cards of the same trip card
     */
    public static void updateAllCardDetails(Context context, AtlasSeabirdsCard card) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            Dao<AtlasSeabirdsCard, String> cardDao = dbHelper.getAtlasSeabirdsCardDao();
            // match all with the same tripCardId
            List<AtlasSeabirdsCard> cards = cardDao.queryForEq("tripCardId", card.tripCardId);

            // Only these observation settings are shared. countType,
            // decimalDegreeCoordinateSystem, the times, the locations and transectNumber stay as
            // each card has them.
            for (AtlasSeabirdsCard existingCard : cards) {
                existingCard.positionOnVessel = card.positionOnVessel;
                existingCard.arcFromBow = card.arcFromBow;
                existingCard.countDistance = card.countDistance;
                existingCard.countShipFollowers = card.countShipFollowers;
                existingCard.observer1 = card.observer1;
                existingCard.observer2 = card.observer2;
                existingCard.cruiseName = card.cruiseName;
                existingCard.observer1Id = card.observer1Id;
                existingCard.observer2Id = card.observer2Id;
                existingCard.cruiseId = card.cruiseId;

                // Written straight through the DAO rather than addOrUpdate, so lastUpdated is not
                // refreshed on these cards.
                cardDao.createOrUpdate(existingCard);
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Changes only the submitted and lastUpdated columns of the row with this id, in one UPDATE
     * and without loading the card. An unknown id updates no rows and raises no error.
     */
    public static void updateAtlasSeabirdsCardSubmitted(Context context, String id, boolean isSubmitted) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        try {
            Dao<AtlasSeabirdsCard, String> atlasDao = dbHelper.getAtlasSeabirdsCardDao();

            UpdateBuilder<AtlasSeabirdsCard, String> updateBuilder = atlasDao.updateBuilder();
            updateBuilder.updateColumnValue("submitted", isSubmitted);
            // set the last updated time
            updateBuilder.updateColumnValue("lastUpdated", new Date());
            updateBuilder.where().eq("id", id);

            PreparedUpdate<AtlasSeabirdsCard> updateCall = updateBuilder.prepare();
            atlasDao.update(updateCall);

        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Moves every card stored under oldEmail to newEmail in one UPDATE, archived and submitted
     * cards included.
     */
    public static void updateEmail(Context context, String oldEmail, String newEmail) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

        try {
            UpdateBuilder<AtlasSeabirdsCard, String> updateBuilder = dbHelper.getAtlasSeabirdsCardDao().updateBuilder();
            updateBuilder.where().eq("email", oldEmail);
            updateBuilder.updateColumnValue("email", newEmail);
            updateBuilder.update();
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    // custom ordering
    @Override
    public int compareTo(@NonNull AtlasSeabirdsCard card2) {
        // Unsubmitted cards sort before submitted ones, because Boolean orders false before true,
        // and each group puts the later startTime first. Example: unsubmitted cards at 09:00 and
        // 11:00 and a submitted card at 12:00 sort as 11:00, 09:00, 12:00. submitted and startTime
        // are dereferenced, so both must be set on both cards.
        int result = this.submitted.compareTo(card2.submitted);

        // flow through both submitted the same
        if (result != 0) return result;

        // reverse sort the dates so most recent on top
        return card2.startTime.compareTo(this.startTime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the column fields except endTime and the end location; recordCount,
        // totalSpecies and the record lists are ignored. id, tripCardId, email, archived,
        // lastUpdated, startTime and submitted are compared without null checks, so both cards
        // need them set.
        if (this == o) return true;
        // An exact class check, so an instance of a subclass never equals a card.
        if (o == null || AtlasSeabirdsCard.class != o.getClass()) return false;

        AtlasSeabirdsCard card = (AtlasSeabirdsCard) o;

        if (!id.equals(card.id)) {
            return false;
        }

        if (!tripCardId.equals(card.tripCardId)) return false;

        if (!email.equals(card.email)) return false;

        if (!archived.equals(card.archived)) return false;

        if (!lastUpdated.equals(card.lastUpdated)) return false;

        if (!startTime.equals(card.startTime)) return false;

        if (!submitted.equals(card.submitted)) return false;

        // Enum constants are singletons, so == is enough here and for countShipFollowers.
        if (countType != card.countType) return false;

        if (observer1 != null ? !observer1.equals(card.observer1) : card.observer1 != null)
            return false;
        if (observer2 != null ? !observer2.equals(card.observer2) : card.observer2 != null)
            return false;
        if (cruiseName != null ? !cruiseName.equals(card.cruiseName) : card.cruiseName != null)
            return false;
        if (observer1Id != null ? !observer1Id.equals(card.observer1Id) : card.observer1Id != null)
            return false;
        if (observer2Id != null ? !observer2Id.equals(card.observer2Id) : card.observer2Id != null)
            return false;
        if (cruiseId != null ? !cruiseId.equals(card.cruiseId) : card.cruiseId != null) return false;

        if (countDistance != null ? !countDistance.equals(card.countDistance) : card.countDistance != null)
            return false;
        if (arcFromBow != null ? !arcFromBow.equals(card.arcFromBow) : card.arcFromBow != null)
            return false;
        if (positionOnVessel != null ? !positionOnVessel.equals(card.positionOnVessel) : card.positionOnVessel != null)
            return false;

        if (startLocationLatitude != null ? !startLocationLatitude.equals(card.startLocationLatitude) : card.startLocationLatitude != null)
            return false;
        if (startLocationLongitude != null ? !startLocationLongitude.equals(card.startLocationLongitude) : card.startLocationLongitude != null)
            return false;
        if (transectNumber != null ? !transectNumber.equals(card.transectNumber) : card.transectNumber != null)
            return false;

        if (decimalDegreeCoordinateSystem != null ? !decimalDegreeCoordinateSystem.equals(card.decimalDegreeCoordinateSystem) : card.decimalDegreeCoordinateSystem != null) {
            return false;
        }

        return countShipFollowers == card.countShipFollowers;

    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, in the same order, with the usual
        // multiply-by-31 step, so equal cards get equal hashes. Like equals, it needs the fields
        // from id through countType set.
        int result = id.hashCode();
        result = 31 * result + tripCardId.hashCode();
        result = 31 * result + email.hashCode();
        result = 31 * result + archived.hashCode();
        result = 31 * result + lastUpdated.hashCode();
        result = 31 * result + startTime.hashCode();
        result = 31 * result + submitted.hashCode();
        result = 31 * result + countType.hashCode();
        result = 31 * result + (observer1 != null ? observer1.hashCode() : 0);
        result = 31 * result + (observer2 != null ? observer2.hashCode() : 0);
        result = 31 * result + (cruiseName != null ? cruiseName.hashCode() : 0);
        result = 31 * result + (observer1Id != null ? observer1Id.hashCode() : 0);
        result = 31 * result + (observer2Id != null ? observer2Id.hashCode() : 0);
        result = 31 * result + (cruiseId != null ? cruiseId.hashCode() : 0);
        result = 31 * result + (countDistance != null ? countDistance.hashCode() : 0);
        result = 31 * result + (arcFromBow != null ? arcFromBow.hashCode() : 0);
        result = 31 * result + (positionOnVessel != null ? positionOnVessel.hashCode() : 0);
        result = 31 * result + (startLocationLatitude != null ? startLocationLatitude.hashCode() : 0);
        result = 31 * result + (startLocationLongitude != null ? startLocationLongitude.hashCode() : 0);
        result = 31 * result + (transectNumber != null ? transectNumber.hashCode() : 0);
        result = 31 * result + (decimalDegreeCoordinateSystem != null ? decimalDegreeCoordinateSystem.hashCode() : 0);
        result = 31 * result + (countShipFollowers != null ? countShipFollowers.hashCode() : 0);
        return result;
    }

    // JsonBase methods
    @Override
    public AtlasSeabirdsCard objectFromReader(JsonReader reader, String email) throws IOException {
        // The email argument is passed on as the card's email.
        return readObject(reader, email);
    }

    /**
     * Reads a JSON array of card objects in order. An empty array gives an empty list.
     */
    @Override
    public ArrayList<AtlasSeabirdsCard> objectsFromReader(JsonReader reader, String email) throws IOException {

        ArrayList<AtlasSeabirdsCard> cards = new ArrayList<>();

        // The input must be a JSON array. Every element gets the same email.
        reader.beginArray();
        while (reader.hasNext()) {
            cards.add(readObject(reader, email));
        }
        reader.endArray();

        return cards;
    }

    @Override
    public AtlasSeabirdsCard readObject(JsonReader reader, String email) throws IOException {

        // Starts from a new card, so a field absent from the JSON keeps what construction gives
        // it: a generated id, null for the object fields, and 0 for recordCount and totalSpecies.
        AtlasSeabirdsCard card = new AtlasSeabirdsCard();

        // The email comes from the email argument, never from the JSON.
        card.email = email;

        reader.beginObject();

        while (reader.hasNext()) {
            String nextName = reader.nextName();

            // A JSON null leaves the field at that default instead of reaching nextString, nextInt
            // or nextBoolean, which throw on a null token.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            } else {

                switch (nextName) {
                    // shared with all post/put records
                    case JSON_ID:
                        card.id = reader.nextString();
                        break;
                    case JSON_TRIP_CARD_ID:
                        card.tripCardId = reader.nextString();
                        break;
                    case JSON_ARCHIVED:
                        card.archived = reader.nextBoolean();
                        break;
                    case JSON_LAST_UPDATED:
                        // Times arrive as strings and are parsed with DateUtils.getLocalDate.
                        // writeObject produces them with DateUtils.getFullDate.
                        card.lastUpdated = DateUtils.getLocalDate(reader.nextString());
                        break;
                    case JSON_SERVICE_UPDATED:
                        // serviceUpdated is not declared in this class, so it is the field
                        // inherited from JsonBase. It is read here but is not written by
                        // writeObject and is not parceled.
                        card.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
                        break;
                    case JSON_START_TIME:
                        card.startTime = DateUtils.getLocalDate(reader.nextString());
                        break;
                    case JSON_END_TIME:
                        card.endTime = DateUtils.getLocalDate(reader.nextString());
                        break;
                    case JSON_SUBMITTED:
                        card.submitted = reader.nextBoolean();
                        break;
                    case JSON_COUNT_TYPE:
                        // countType travels as an int and is mapped back with
                        // CountType.getEnumFromInt. writeObject sends countType.getValue().
                        card.countType = CountType.getEnumFromInt(reader.nextInt());
                        break;
                    case JSON_OBSERVER_1:
                        card.observer1 = reader.nextString();
                        break;
                    case JSON_OBSERVER_2:
                        card.observer2 = reader.nextString();
                        break;
                    case JSON_CRUISE_NAME:
                        card.cruiseName = reader.nextString();
                        break;
                    case JSON_OBSERVER_1_ID:
                        card.observer1Id = reader.nextInt();
                        break;
                    case JSON_OBSERVER_2_ID:
                        card.observer2Id = reader.nextInt();
                        break;
                    case JSON_CRUISE_ID:
                        card.cruiseId = reader.nextInt();
                        break;
                    case JSON_COUNT_DISTANCE:
                        card.countDistance = reader.nextInt();
                        break;
                    case JSON_ARC_FROM_BOW:
                        card.arcFromBow = reader.nextInt();
                        break;
                    case JSON_POSITION_ON_VESSEL:
                        card.positionOnVessel = reader.nextString();
                        break;
                    case JSON_START_LOCATION:
                        // A location is a two-element array, latitude first and then longitude,
                        // matching writeObject. A third element would make endArray throw.
                        reader.beginArray();
                        card.startLocationLatitude = reader.nextDouble();
                        card.startLocationLongitude = reader.nextDouble();
                        reader.endArray();
                        break;
                    case JSON_END_LOCATION:
                        reader.beginArray();
                        card.endLocationLatitude = reader.nextDouble();
                        card.endLocationLongitude = reader.nextDouble();
                        reader.endArray();
                        break;
                    case JSON_DECIMAL_DEGREE_COORD_SYSTEM:
                        card.decimalDegreeCoordinateSystem = reader.nextBoolean();
                        break;
                    case JSON_COUNT_FOLLOWERS:
                        card.countShipFollowers = CountFollowers.getEnumFromInt(reader.nextInt());
                        break;
                    case JSON_TRANSECT_NUMBER:
                        card.transectNumber = reader.nextInt();
                        break;
                    // Incoming recordIds are skipped, so recordIds stays null on a card built from
                    // JSON.
                    case JSON_RECORD_IDS:
                        // ignored
                        reader.skipValue();
                        break;

                    default:
                        // Unknown names are skipped, so extra keys in the JSON do not break the
                        // read.
                        reader.skipValue();
                }

            }
        }
        reader.endObject();

        return card;
    }

    @Override
    public void writeObject(JsonWriter writer, AtlasSeabirdsCard card) throws IOException {

        // email and serviceUpdated are not written; readObject takes email from its argument
        // instead. countType and countShipFollowers are dereferenced, so they must be set. Null
        // Strings and Integers are passed to value, which writes a JSON null for them.
        writer.beginObject();

        writer
            .name(JSON_ID).value(card.id)
            .name(JSON_TRIP_CARD_ID).value(card.tripCardId)
            .name(JSON_ARCHIVED).value(card.archived)
            .name(JSON_LAST_UPDATED).value(card.lastUpdated == null ? null : DateUtils.getFullDate(card.lastUpdated))
            .name(JSON_START_TIME).value(card.startTime == null ? null : DateUtils.getFullDate(card.startTime))
            .name(JSON_END_TIME).value(card.endTime == null ? null : DateUtils.getFullDate(card.endTime))
            .name(JSON_SUBMITTED).value(card.submitted)
            .name(JSON_COUNT_TYPE).value(card.countType.getValue())
            .name(JSON_OBSERVER_1).value(card.observer1)
            .name(JSON_OBSERVER_2).value(card.observer2)
            .name(JSON_CRUISE_NAME).value(card.cruiseName)
            .name(JSON_OBSERVER_1_ID).value(card.observer1Id)
            .name(JSON_OBSERVER_2_ID).value(card.observer2Id)
            .name(JSON_CRUISE_ID).value(card.cruiseId)
            .name(JSON_COUNT_DISTANCE).value(card.countDistance)
            .name(JSON_ARC_FROM_BOW).value(card.arcFromBow)
            .name(JSON_POSITION_ON_VESSEL).value(card.positionOnVessel)
            .name(JSON_DECIMAL_DEGREE_COORD_SYSTEM).value(card.decimalDegreeCoordinateSystem)
            .name(JSON_COUNT_FOLLOWERS).value(card.countShipFollowers.getValue())
            .name(JSON_TRANSECT_NUMBER).value(card.transectNumber)
        ;

        // name/value for location (latitude and longitude) - array (prevent nulls)
        if (card.startLocationLatitude != null && card.startLocationLongitude != null) {
            // Only a complete pair is written. A card with just one coordinate set sends no
            // startLocation, and readObject then leaves both coordinates null.
            writer.name(JSON_START_LOCATION);
            writer.beginArray();
            writer.value(card.startLocationLatitude);
            writer.value(card.startLocationLongitude);
            writer.endArray();
        }

        // name/value for location (latitude and longitude) - array (prevent nulls)
        if (card.endLocationLatitude != null && card.endLocationLongitude != null) {
            writer.name(JSON_END_LOCATION);
            writer.beginArray();
            writer.value(card.endLocationLatitude);
            writer.value(card.endLocationLongitude);
            writer.endArray();
        }

        // name/value for recordIds - array
        if (card.recordIds != null && card.recordIds.size() > 0) {
            // A null or empty list writes no recordIds key at all.
            writer.name(JSON_RECORD_IDS);
            writer.beginArray();
            for (String id : card.recordIds) {
                writer.value(id);
            }
            writer.endArray();
        }

        writer.endObject();
    }

    @Override
    public void writerFromJson(JsonWriter writer, AtlasSeabirdsCard card) throws IOException {
        // Produces the same output as writeObject. The list overload below wraps cards in a JSON
        // array.
        writeObject(writer, card);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<AtlasSeabirdsCard> cards) throws IOException {

        // An empty list is written as [].
        writer.beginArray();

        for (AtlasSeabirdsCard card : cards) {
            writeObject(writer, card);
        }

        writer.endArray();
    }

    // Strings used when creating json file
    private static final String JSON_ID = "_id";
    /**
     * readObject and writeObject both use these keys, so renaming one changes both what is sent
     * and what is accepted. The card id travels under JSON_ID rather than under the column name.
     */
    private static final String JSON_TRIP_CARD_ID = "tripCardId";
    private static final String JSON_ARCHIVED = "archived";
    private static final String JSON_LAST_UPDATED = "lastUpdated";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_START_TIME = "startTime";
    private static final String JSON_END_TIME = "endTime";
    private static final String JSON_SUBMITTED = "submitted";
    private static final String JSON_COUNT_TYPE = "countType";
    private static final String JSON_OBSERVER_1 = "observer1";
    private static final String JSON_OBSERVER_2 = "observer2";
    private static final String JSON_CRUISE_NAME = "cruiseName";
    private static final String JSON_OBSERVER_1_ID = "observer1Id";
    private static final String JSON_OBSERVER_2_ID = "observer2Id";
    private static final String JSON_CRUISE_ID = "cruiseId";
    private static final String JSON_COUNT_DISTANCE = "countDistance";
    private static final String JSON_ARC_FROM_BOW = "arcFromBow";
    private static final String JSON_POSITION_ON_VESSEL = "positionOnVessel";
    private static final String JSON_START_LOCATION = "startLocation";
    private static final String JSON_END_LOCATION = "endLocation";
    private static final String JSON_RECORD_IDS = "recordIds";
    private static final String JSON_COUNT_FOLLOWERS = "countShipFollowers";
    private static final String JSON_TRANSECT_NUMBER = "transectNumber";
    private static final String JSON_DECIMAL_DEGREE_COORD_SYSTEM = "decimalDegreeCoordinateSystem";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TRIP_CARD_ID = "tripCardId";
    private static final String COLUMN_ARCHIVED = "archived";
    private static final String COLUMN_LAST_UPDATED = "lastUpdated";
    private static final String COLUMN_START_TIME = "startTime";
    private static final String COLUMN_END_TIME = "endTime";
    private static final String COLUMN_SUBMITTED = "submitted";
    private static final String COLUMN_EMAIL = "email";

    /**
     * Log tag for the ContextLogger calls in the database helpers.
     */
    private static final String TAG = AtlasSeabirdsCard.class.getSimpleName();

    // count distance choices
    public static final List<Integer> countDistanceValues = new ArrayList<Integer>() {{
            // Filled in ascending order by an instance initializer in an anonymous ArrayList
            // subclass.
            add(50);
            add(100);
            add(150);
            add(200);
            add(300);
            add(400);
            add(500);
    }};

    /**
     * One of the entries in countDistanceValues.
     */
    public static final Integer DEFAULT_COUNT_DISTANCE = 300;

    // Note: default is 180
    public static final List<Integer> arcFromBowValues = new ArrayList<Integer>() {{
        add(90);
        add(180);
    }};

    /**
     * One of the two entries in arcFromBowValues.
     */
    public static final Integer DEFAULT_ARC_FROM_BOW = 180;

    // Parcelable

    protected AtlasSeabirdsCard(Parcel parcel) {

        // Reads the fields in exactly the order writeToParcel writes them. Adding or moving a
        // field on one side without the other shifts every later read onto the wrong bytes.
        id = parcel.readString();

        tripCardId = parcel.readString();

        email = parcel.readString();

        byte tmpArchived = parcel.readByte();
        // Booleans use a three-state byte: 2 for null, 1 for true, 0 for false, matching
        // writeToParcel.
        archived = tmpArchived == 2 ? null : tmpArchived != 0;

        long tmpTime = parcel.readLong();
        // Dates travel as epoch milliseconds, with -1 marking null. A date exactly one millisecond
        // before the epoch would therefore come back as null.
        lastUpdated = tmpTime == -1 ? null : new Date(tmpTime);

        tmpTime = parcel.readLong();
        startTime = tmpTime == -1 ? null : new Date(tmpTime);

        tmpTime = parcel.readLong();
        endTime = tmpTime == -1 ? null : new Date(tmpTime);

        byte tmpSubmitted = parcel.readByte();
        submitted = tmpSubmitted == 2 ? null : tmpSubmitted != 0;

        countType = CountType.getEnumFromInt(parcel.readInt());

        observer1 = parcel.readString();

        observer2 = parcel.readString();

        cruiseName = parcel.readString();

        int tmpCounterNumber = parcel.readInt();
        // Nullable ints use -1 as the null marker, so an id of -1 would come back as null.
        observer1Id = tmpCounterNumber == -1 ? null : tmpCounterNumber;

        tmpCounterNumber = parcel.readInt();
        observer2Id = tmpCounterNumber == -1 ? null : tmpCounterNumber;

        tmpCounterNumber = parcel.readInt();
        cruiseId = tmpCounterNumber == -1 ? null : tmpCounterNumber;

        // Read as a plain int, so no null marker exists for countDistance or arcFromBow. The
        // coordinates are read as values and may be null.
        countDistance = parcel.readInt();

        arcFromBow = parcel.readInt();

        positionOnVessel = parcel.readString();

        // writeValue stores a type tag before each value, which is how a null coordinate survives
        // the round trip.
        startLocationLatitude = (Double) parcel.readValue(Double.class.getClassLoader());

        startLocationLongitude = (Double) parcel.readValue(Double.class.getClassLoader());

        endLocationLatitude = (Double) parcel.readValue(Double.class.getClassLoader());

        endLocationLongitude = (Double) parcel.readValue(Double.class.getClassLoader());

        byte tmpByte = parcel.readByte();
        decimalDegreeCoordinateSystem = tmpByte == 2 ? null : tmpByte != 0;

        // Enums travel as their int value and are read back through getEnumFromInt.
        countShipFollowers = CountFollowers.getEnumFromInt(parcel.readInt());

        int tmpCountNumber = parcel.readInt();
        transectNumber = tmpCountNumber == -1 ? null : tmpCountNumber;
    }

    /**
     * Required by the Parcelable contract. The Android framework looks up this static field to
     * rebuild cards from a Parcel.
     */
    public static final Creator<AtlasSeabirdsCard> CREATOR = new Creator<AtlasSeabirdsCard>() {
        @Override
        public AtlasSeabirdsCard createFromParcel(Parcel in) {
            return new AtlasSeabirdsCard(in);
        }

        @Override
        public AtlasSeabirdsCard[] newArray(int size) {
            return new AtlasSeabirdsCard[size];
        }
    };

    /**
     * countDistance and arcFromBow are unboxed here, and countType and countShipFollowers are
     * dereferenced, so all of them must be non-null before parceling. The coordinates may be null.
     * records, recordIds, recordCount, totalSpecies and serviceUpdated are not parceled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString then returns null, so id, tripCardId, email and
        // the other strings may be null.
        dest.writeString(id);
        dest.writeString(tripCardId);

        dest.writeString(email);

        if (archived == null) {
            dest.writeByte((byte) (2));
        }
        else {
            dest.writeByte((byte) (archived ? 1 : 0));
        }

        // -1 stands for a null date, as the Parcel constructor expects.
        dest.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1 );

        dest.writeLong(startTime != null ? startTime.getTime() : -1 );

        dest.writeLong(endTime != null ? endTime.getTime() : -1 );

        if (submitted == null) {
            dest.writeByte((byte) (2));
        }
        else {
            dest.writeByte((byte) (submitted ? 1 : 0));
        }

        dest.writeInt(countType.getValue());

        dest.writeString(observer1);

        dest.writeString(observer2);

        dest.writeString(cruiseName);

        dest.writeInt(observer1Id == null ? -1 : observer1Id);

        dest.writeInt(observer2Id == null ? -1 : observer2Id);

        dest.writeInt(cruiseId == null ? -1 : cruiseId);

        dest.writeInt(countDistance);

        dest.writeInt(arcFromBow);

        dest.writeString(positionOnVessel);

        // Each Double is written with a type tag so that readValue can return null for a missing
        // coordinate.
        dest.writeValue(startLocationLatitude);

        dest.writeValue(startLocationLongitude);

        dest.writeValue(endLocationLatitude);

        dest.writeValue(endLocationLongitude);

        if (decimalDegreeCoordinateSystem == null) {
            dest.writeByte((byte) (2));
        }
        else {
            dest.writeByte((byte) (decimalDegreeCoordinateSystem ? 1 : 0));
        }

        dest.writeInt(countShipFollowers.getValue());

        // -1 marks a null transectNumber, which the Parcel constructor turns back into null.
        dest.writeInt(transectNumber != null ? transectNumber : -1);
    }
}

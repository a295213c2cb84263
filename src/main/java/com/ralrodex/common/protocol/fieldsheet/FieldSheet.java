/*
 * FieldSheet is a database row managed through ORMLite and also a JSON and Parcel payload. The
 * static helpers get the DAO from DatabaseHelper, run one query or update, and log any
 * SQLException through ContextLogger instead of rethrowing it, so callers see only null, an empty
 * list or no effect. Deletion is soft: rows get archived = true and a fresh lastUpdated, and the
 * lookup queries filter on archived = false and mostly exclude the incidental classification.
 * readObject and writeObject map the same fields to and from JSON. The Parcel constructor and
 * writeToParcel must read and write fields in exactly the same order.
 */
package com.ralrodex.common.protocol.fieldsheet;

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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The table has no explicit name here, and getPentadsForTripCard names the table as fieldSheet in
 * raw SQL, so renaming the class or setting a table name must be matched there.
 */
@DatabaseTable
public class FieldSheet extends JsonBase<FieldSheet> implements Comparable<FieldSheet>, Parcelable {
	private static final String TAG = FieldSheet.class.getSimpleName();

	public static final String COLUMN_ID              = "id";
	public static final String COLUMN_TRIP_CARD_ID    = "tripCardId";
	public static final String COLUMN_CLASSIFICATION  = "classification";
	public static final String COLUMN_PENTAD          = "pentad";
	public static final String COLUMN_EMAIL           = "email";
	public static final String COLUMN_ARCHIVED        = "archived";
	public static final String COLUMN_LAST_UPDATED    = "lastUpdated";
	public static final String COLUMN_SUBMITTED       = "submitted";
	public static final String COLUMN_HOURLY_TOTALS   = "hourlyTotals";
	public static final String COLUMN_INCLUDE_NIGHTS  = "includesNights";
	public static final String COLUMN_ALL_HABITATS    = "allHabitatsCovered";
	public static final String COLUMN_START_TIME      = "startTime";
	public static final String COLUMN_START_DATE      = "startDate";
	public static final String COLUMN_END_DATE        = "endDate";
	public static final String COLUMN_TOTAL_HOURS     = "totalHours";
	public static final String COLUMN_LOCATION_NAME   = "locationName";
	public static final String COLUMN_OBSERVER_NUMBER = "observerNumber";
	public static final String COLUMN_OBSERVER_NAME   = "observerName";
	public static final String COLUMN_OBSERVER_ADDITIONAL = "additionalObservers";
	public static final String COLUMN_PENDING         = "pending";

	/* Needed for jsonBase */
	private static final String JSON_ID                 = "_id";
	private static final String JSON_TRIP_CARD_ID       = "tripCardId";
	private static final String JSON_CLASSIFICATION     = "classification";
	private static final String JSON_PENTAD             = "pentad";
	private static final String JSON_ARCHIVED           = "archived";
	private static final String JSON_LAST_UPDATED       = "lastUpdated";
	private static final String JSON_SERVICE_UPDATED    = "serviceUpdated";
	private static final String JSON_SUBMITTED          = "submitted";
	private static final String JSON_HOURLY             = "hourlyTotals";
	private static final String JSON_NIGHTS             = "includesNights";
	private static final String JSON_HABITATS           = "allHabitatsCovered";
	private static final String JSON_START_TIME         = "startTime";
	private static final String JSON_START_DATE         = "startDate";
	private static final String JSON_END_DATE           = "endDate";
	private static final String JSON_TOTAL_HOURS        = "totalHours";
	private static final String JSON_TOTAL_SPECIES      = "totalSpecies";
	private static final String JSON_LOCATION_NAME      = "locationName";
	private static final String JSON_OBSERVER_NUMBER    = "observerNumber";
	private static final String JSON_OBSERVER_NAME      = "observerName";
	private static final String JSON_OBSERVER_ADDITIONAL = "additionalObservers";
	private static final String JSON_RECORD_IDS         = "recordIds";

	/**
	 * Primary key used by queryForId, deleteById and createOrUpdate; the no-arg and six-argument
	 * constructors fill it with StringUtils.generateId.
	 */
	@DatabaseField(canBeNull = false, id = true)
	public String id;

	/**
	 * tripCardId, email and archived share one index name, so ORMLite builds a single composite
	 * index over those three columns, which matches the filters used by the lookup queries.
	 */
	@DatabaseField(canBeNull = false, indexName = "fieldsheet_archiveedtripemail_idx")
	public String tripCardId;

	@DatabaseField(canBeNull = false)
	public String classification;

	@DatabaseField(canBeNull = false)
	public String pentad;

	@DatabaseField(canBeNull = false, indexName = "fieldsheet_archiveedtripemail_idx")
	public String email;

	/**
	 * The wrapper type lets the field hold null in memory even though the column has a default and
	 * is not null; compareTo and readObject unbox Booleans and assume non-null values.
	 */
	@DatabaseField(canBeNull = false, indexName = "fieldsheet_archiveedtripemail_idx", defaultValue = "false")
	public Boolean archived;

	/**
	 * Stored as epoch milliseconds (DATE_LONG); deleteFieldSheet, deleteFieldSheetsForTripCard and
	 * updateFieldSheetSubmitted set it to the current time, while updateEmail and
	 * updateHourlyTotals leave it unchanged.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
	public Date lastUpdated;

	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean submitted;

	/**
	 * SERIALIZABLE stores the whole array as one Java-serialized blob, so SQL cannot filter on it;
	 * it is replaced as a unit by updateHourlyTotals.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
	public Integer[] hourlyTotals;

	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean includesNights;

	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean allHabitatsCovered;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
	public Date startTime;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
	public Date startDate;

	@DatabaseField(canBeNull = true, dataType = DataType.DATE_LONG)
	public Date endDate;

	/**
	 * Nullable in the column; the parcel form stores null as -1 and readObject keeps it null when
	 * the JSON value is null.
	 */
	@DatabaseField(canBeNull = true)
	public Integer totalHours;

	/**
	 * pending is never read from JSON; readObject sets it to false only for submitted sheets, so a
	 * parsed unsubmitted sheet has pending null.
	 */
	@DatabaseField(canBeNull = false, defaultValue = "false")
	public Boolean pending;

	@DatabaseField(canBeNull = true)
	public String locationName;

	@DatabaseField(canBeNull = true)
	public String observerNumber;

	@DatabaseField(canBeNull = true)
	public String observerName;

	@DatabaseField(canBeNull = true)
	public String additionalObservers;

	public int totalSpecies;
	public int recordCount;

	/**
	 * In-memory only. getFieldSheetWithRecords fills records; writeObject emits recordIds when the
	 * list is non-empty; neither list is parceled.
	 */
	public List<Record> records;
	public List<String> recordIds;

	/**
	 * ORMLite and readObject construct through this; the generated id is kept unless readObject
	 * later finds an _id key.
	 */
	public FieldSheet() {
		super();
		id = StringUtils.generateId();
	}

	/**
	 * Reads values in the same sequence writeToParcel writes them; inserting or reordering a field
	 * in one method without the other shifts every later value.
	 */
	protected FieldSheet(Parcel in) {
		id             = in.readString();
		tripCardId     = in.readString();
		classification = in.readString();
		pentad         = in.readString();
		email          = in.readString();

		// Nullable Booleans use three byte values: 2 means null, 0 false, anything else true.
		byte tmpArchived = in.readByte();
		archived = tmpArchived == 2 ? null : tmpArchived != 0;

		long tmpLastUpdated = in.readLong();
		// -1 is the marker writeToParcel uses for a null Date.
		lastUpdated = tmpLastUpdated == -1 ? null : new Date(tmpLastUpdated);

		byte tmpSubmitted = in.readByte();
		submitted = tmpSubmitted == 2 ? null : tmpSubmitted != 0;

		// writeArray on a null array is read back here as null, so a null hourlyTotals stays null;
		// otherwise the list is copied into a new Integer array of the same length.
		List<Integer> tmpHourlyTotals = in.readArrayList(Integer.class.getClassLoader());
		hourlyTotals = tmpHourlyTotals == null ? null : tmpHourlyTotals.toArray(new Integer[tmpHourlyTotals.size()]);

		byte tmpIncludesNights = in.readByte();
		includesNights = tmpIncludesNights == 2 ? null : tmpIncludesNights != 0;

		byte tmpAllHabitatsCovered = in.readByte();
		allHabitatsCovered = tmpAllHabitatsCovered == 2 ? null : tmpAllHabitatsCovered != 0;

		long tmpStartTime = in.readLong();
		startTime = tmpStartTime == -1 ? null : new Date(tmpStartTime);

		long tmpStartDate = in.readLong();
		startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);

		long tmpEndDate = in.readLong();
		endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);

		byte tmpPending = in.readByte();
		pending = tmpPending == 2 ? null : tmpPending != 0;

		locationName         = in.readString();
		observerNumber       = in.readString();
		observerName         = in.readString();
		additionalObservers  = in.readString();
		totalSpecies         = in.readInt();
		// totalHours travels as an int; -1 stands for null, so a sheet with totalHours -1 comes
		// back as null.
		totalHours           = in.readInt();
		if (totalHours == -1) {
			totalHours = null;
		}
		recordCount          = in.readInt();
	}

	/**
	 * Field-by-field copy: Dates and the hourlyTotals array are shared with the source, records is
	 * copied into a new list of the same Record objects, and recordIds is left null.
	 */
	public FieldSheet(FieldSheet fieldSheet) {
		this.id = fieldSheet.id;
		this.tripCardId = fieldSheet.tripCardId;
		this.classification = fieldSheet.classification;
		this.pentad = fieldSheet.pentad;
		this.email = fieldSheet.email;
		this.archived = fieldSheet.archived;
		this.lastUpdated = fieldSheet.lastUpdated;
		this.submitted = fieldSheet.submitted;
		this.hourlyTotals = fieldSheet.hourlyTotals;
		this.includesNights = fieldSheet.includesNights;
		this.allHabitatsCovered = fieldSheet.allHabitatsCovered;
		this.startTime = fieldSheet.startTime;
		this.startDate = fieldSheet.startDate;
		this.endDate = fieldSheet.endDate;
		this.pending = fieldSheet.pending;
		this.locationName = fieldSheet.locationName;
		this.observerNumber = fieldSheet.observerNumber;
		this.observerName = fieldSheet.observerName;
		this.additionalObservers = fieldSheet.additionalObservers;
		this.totalSpecies = fieldSheet.totalSpecies;
		if (fieldSheet.records != null)
			this.records = new ArrayList<>(fieldSheet.records);
		this.recordCount = fieldSheet.recordCount;
		this.totalHours = fieldSheet.totalHours;
	}

	/**
	 * Sets only the id; every other reference field is null and the ints are 0.
	 */
	public FieldSheet(String id) {
		this.id = id;
	}

	/**
	 * totalSpecies is unboxed into the int field, so passing null throws NullPointerException;
	 * totalHours, recordCount and the lists stay unset.
	 */
	public FieldSheet(String id, String tripCardId, String classification, String pentad, String email, Boolean archived,
	                  Date lastUpdated, Boolean submitted, Integer[] hourlyTotals, Boolean includesNights, Boolean allHabitatsCovered,
	                  Date startTime, Date startDate, Date endDate, Boolean pending, String locationName,
	                  String observerNumber, String observerName, String additionalObservers, Integer totalSpecies) {
		this.id = id;
		this.tripCardId = tripCardId;
		this.classification = classification;
		this.pentad = pentad;
		this.email = email;
		this.archived = archived;
		this.lastUpdated = lastUpdated;
		this.submitted = submitted;
		this.hourlyTotals = hourlyTotals;
		this.includesNights = includesNights;
		this.allHabitatsCovered = allHabitatsCovered;
		this.startTime = startTime;
		this.startDate = startDate;
		this.endDate = endDate;
		this.pending = pending;
		this.locationName = locationName;
		this.observerNumber = observerNumber;
		this.observerName = observerName;
		this.additionalObservers = additionalObservers;
		this.totalSpecies = totalSpecies;
	}

	/**
	 * Builds a new ad hoc sheet with a generated id, lastUpdated set to now, and every flag false;
	 * hourlyTotals, totalHours and the observer and location fields stay null.
	 */
	public FieldSheet(String tripCardId, String pentad, String email, Date startTime, Date startDate, Date endDate) {
		this.id              = StringUtils.generateId();
		this.tripCardId      = tripCardId;
		this.pentad          = pentad;
		this.email           = email;
		this.startTime       = startTime;
		this.startDate       = startDate;
		this.endDate         = endDate;
		this.lastUpdated     = new Date();
		this.classification  = Classification.AD_HOC;
		this.submitted       = false;
		this.pending         = false;
		this.archived        = false;
		this.allHabitatsCovered = false;
		this.includesNights  = false;
		this.totalSpecies    = 0;
	}

	/**
	 * createOrUpdate inserts when no row has this id and updates the existing row otherwise; a
	 * failure is only logged.
	 */
	public static void addFieldSheet(Context context, FieldSheet fieldSheet) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			helper.getFieldSheetDao().createOrUpdate(fieldSheet);
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Passes an empty list, so no records are deleted; only the timer row and the archive flag are
	 * affected.
	 */
	public static void deleteFieldSheet(Context context, String fieldSheetId) {
		deleteFieldSheet(context, fieldSheetId, new ArrayList<String>());
	}

	/**
	 * recordIds must not be null. The steps run in one try block with no transaction: records are
	 * deleted first, then the timer row with the same id, then the sheet is archived. An
	 * SQLException in a later step leaves the earlier steps in place and skips the rest.
	 */
	public static void deleteFieldSheet(Context context, String fieldSheetId, List<String> recordIds) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			if (recordIds.size() > 0)
				Record.deleteRecords(context, recordIds);
			helper.getFieldSheetTimerDao().deleteById(fieldSheetId);
			Dao<FieldSheet, String> fieldSheetDao = helper.getFieldSheetDao();
			UpdateBuilder<FieldSheet, String> builder = fieldSheetDao.updateBuilder();
			// The row is kept and marked archived so every lookup below hides it through its
			// archived = false filter.
			builder.updateColumnValue(FieldSheet.COLUMN_ARCHIVED, true);
			builder.updateColumnValue(FieldSheet.COLUMN_LAST_UPDATED, new Date());
			builder.where().eq(FieldSheet.COLUMN_ID, fieldSheetId);
			fieldSheetDao.update(builder.prepare());
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Archives every sheet of the trip card in one UPDATE and bumps lastUpdated; the records and
	 * timer rows of those sheets are left as they are.
	 */
	public static void deleteFieldSheetsForTripCard(Context context, String tripCardId) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			Dao<FieldSheet, String> fieldSheetDao = helper.getFieldSheetDao();
			UpdateBuilder<FieldSheet, String> builder = fieldSheetDao.updateBuilder();
			builder.where().eq(FieldSheet.COLUMN_TRIP_CARD_ID, tripCardId);
			builder.updateColumnValue(FieldSheet.COLUMN_ARCHIVED, true);
			builder.updateColumnValue(FieldSheet.COLUMN_LAST_UPDATED, new Date());
			builder.update();
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Matches unarchived, non-incidental sheets for this trip card, pentad and email whose
	 * startDate lies between FieldSheetCalculations.getFiveDaysAgo() and now. Returns null when
	 * none matches or the query fails.
	 */
	public static FieldSheet getActiveFieldSheet(Context context, String tripCardId, String email, String pentad) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		FieldSheet fieldSheet;

		try {
			QueryBuilder<FieldSheet, String> builder = helper.getFieldSheetDao().queryBuilder();
			builder.where().eq(FieldSheet.COLUMN_ARCHIVED, false).and()
					.eq(FieldSheet.COLUMN_TRIP_CARD_ID, tripCardId).and()
					.eq(FieldSheet.COLUMN_PENTAD, pentad).and()
					.le(FieldSheet.COLUMN_START_DATE, new Date()).and()
					.ge(FieldSheet.COLUMN_START_DATE, FieldSheetCalculations.getFiveDaysAgo()).and()
					.eq(FieldSheet.COLUMN_EMAIL, email).and()
					.ne(FieldSheet.COLUMN_CLASSIFICATION, Classification.INCIDENTAL);
			// Descending start date makes queryForFirst return the most recently started sheet,
			// e.g. the one started yesterday over one started three days ago.
			builder.orderBy(FieldSheet.COLUMN_START_DATE, false);
			fieldSheet = builder.queryForFirst();
			if (fieldSheet != null) {
				return fieldSheet;
			}
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return null;
	}

	/**
	 * Returns all unarchived, non-incidental sheets for the trip card and email, or an empty list
	 * on error.
	 */
	public static List<FieldSheet> getAllFieldSheetsForATripCard(Context context, String tripCardId, String email) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		List<FieldSheet> fieldSheets = new ArrayList<>();

		try {
			QueryBuilder<FieldSheet, String> builder = helper.getFieldSheetDao().queryBuilder();
			builder.where().eq(FieldSheet.COLUMN_ARCHIVED, false).and()
					.ne(FieldSheet.COLUMN_CLASSIFICATION, Classification.INCIDENTAL).and()
					.eq(FieldSheet.COLUMN_TRIP_CARD_ID, tripCardId).and()
					.eq(FieldSheet.COLUMN_EMAIL, email);
			// Sorts by pentad descending, then by start date ascending within each pentad.
			builder.orderBy(FieldSheet.COLUMN_PENTAD, false).orderBy(FieldSheet.COLUMN_START_DATE, true);
			fieldSheets = builder.query();
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return fieldSheets;
	}

	/**
	 * Unlike the email-scoped variant, this one filters by pentad and not by email; asc picks
	 * oldest-first (true) or newest-first (false) by start date.
	 */
	public static List<FieldSheet> getAllFieldSheetsForATripCardAndPentad(Context context, String tripCardId, String pentad, boolean asc) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		List<FieldSheet> fieldSheets = new ArrayList<>();

		try {
			QueryBuilder<FieldSheet, String> builder = helper.getFieldSheetDao().queryBuilder();
			builder.where().eq(FieldSheet.COLUMN_ARCHIVED, false).and()
					.ne(FieldSheet.COLUMN_CLASSIFICATION, Classification.INCIDENTAL).and()
					.eq(FieldSheet.COLUMN_TRIP_CARD_ID, tripCardId).and()
					.eq(FieldSheet.COLUMN_PENTAD, pentad);
			builder.orderBy(FieldSheet.COLUMN_START_DATE, asc);
			fieldSheets = builder.query();
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return fieldSheets;
	}

	/**
	 * Looks up by primary key with no archived or classification filter, so archived sheets are
	 * returned too; null when absent or on error.
	 */
	public static FieldSheet getFieldSheet(Context context, String fieldSheetId) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			return helper.getFieldSheetDao().queryForId(fieldSheetId);
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return null;
	}

	/**
	 * Same filters as getActiveFieldSheet without the five-day start-date window, so an older
	 * unarchived sheet for the pentad still matches.
	 */
	public static FieldSheet getFieldSheetForPentad(Context context, String tripCardId, String email, String pentad) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		FieldSheet fieldSheet;

		try {
			QueryBuilder<FieldSheet, String> builder = helper.getFieldSheetDao().queryBuilder();
			builder.where().eq(FieldSheet.COLUMN_ARCHIVED, false).and()
					.eq(FieldSheet.COLUMN_TRIP_CARD_ID, tripCardId).and()
					.eq(FieldSheet.COLUMN_PENTAD, pentad).and()
					.eq(FieldSheet.COLUMN_EMAIL, email).and()
					.ne(FieldSheet.COLUMN_CLASSIFICATION, Classification.INCIDENTAL);
			builder.orderBy(FieldSheet.COLUMN_START_DATE, false);
			fieldSheet = builder.queryForFirst();
			if (fieldSheet != null) {
				return fieldSheet;
			}
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return null;
	}

	/**
	 * Builds the full list for the trip card and email through FieldSheetCalculations, then scans
	 * it for the id; null when the id is not in that list.
	 */
	public static FieldSheet getFieldSheetWithAllRecords(Context context, String fieldSheetId, String tripCardId, String email) {
		List<FieldSheet> fieldSheets = FieldSheetCalculations.getFieldSheetsWithRecords(context, tripCardId, email);

		for (FieldSheet fieldSheet : fieldSheets) {
			if (fieldSheet.id.equals(fieldSheetId)) {
				return fieldSheet;
			}
		}

		return null;
	}

	/**
	 * Mutates and returns the passed instance, loading records that match its tripCardId, pentad
	 * and startDate.
	 */
	public static FieldSheet getFieldSheetWithRecords(Context context, FieldSheet fieldSheet) {
		fieldSheet.records = Record.getRecords(context, fieldSheet.tripCardId, fieldSheet.pentad, fieldSheet.startDate);
		return fieldSheet;
	}

	/**
	 * Same lookup as getFieldSheetWithAllRecords: the whole list is built and scanned linearly for
	 * the id.
	 */
	public static FieldSheet getFieldSheetWithRecords(Context context, String fieldSheetId, String tripCardId, String email) {
		List<FieldSheet> fieldSheets = FieldSheetCalculations.getFieldSheetsWithRecords(context, tripCardId, email);

		for (FieldSheet fieldSheet : fieldSheets) {
			if (fieldSheet.id.equals(fieldSheetId)) {
				return fieldSheet;
			}
		}

		return null;
	}

	/**
	 * Returns each distinct pentad of the trip card's unarchived sheets, incidental ones included;
	 * archived = 0 compares against the stored form of false.
	 */
	public static List<String> getPentadsForTripCard(Context context, String tripCardId) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			List<String[]> results = helper.getFieldSheetDao().queryRaw("SELECT DISTINCT(pentad) FROM fieldSheet WHERE tripCardId = ? AND archived = 0 ", tripCardId).getResults();
			if (results != null) {
				List<String> pentads = new ArrayList<>();
				for (String[] row : results) {
					// The query selects one column, so each result row holds the pentad at index
					// 0.
					pentads.add(row[0]);
				}
				return pentads;
			}
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}

		return new ArrayList<>();
	}

	/**
	 * Rewrites the email on every row that has oldEmail, archived ones included, without touching
	 * lastUpdated.
	 */
	public static void updateEmail(Context context, String oldEmail, String newEmail) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			UpdateBuilder<FieldSheet, String> fieldSheetUpdateBuilder = helper.getFieldSheetDao().updateBuilder();
			fieldSheetUpdateBuilder.where().eq(FieldSheet.COLUMN_EMAIL, oldEmail);
			fieldSheetUpdateBuilder.updateColumnValue(FieldSheet.COLUMN_EMAIL, newEmail);
			fieldSheetUpdateBuilder.update();
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Updates the row with this id; unlike addFieldSheet it does not insert when the row is
	 * missing.
	 */
	public static void updateFieldSheet(Context context, FieldSheet fieldSheet) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			helper.getFieldSheetDao().update(fieldSheet);
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Changes only submitted and lastUpdated on the row with this id.
	 */
	public static void updateFieldSheetSubmitted(Context context, String fieldSheetId, boolean submitted) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			Dao<FieldSheet, String> fieldSheetDao = helper.getFieldSheetDao();
			UpdateBuilder<FieldSheet, String> builder = fieldSheetDao.updateBuilder();
			builder.updateColumnValue(FieldSheet.COLUMN_SUBMITTED, submitted);
			builder.updateColumnValue(FieldSheet.COLUMN_LAST_UPDATED, new Date());
			builder.where().eq(FieldSheet.COLUMN_ID, fieldSheetId);
			fieldSheetDao.update(builder.prepare());
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * hourlyTotals must not be null; the list is converted to an Integer array to fit the
	 * serializable column, and lastUpdated is not changed.
	 */
	public static void updateHourlyTotals(Context context, String fieldSheetId, ArrayList<Integer> hourlyTotals, Integer totalHours) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);

		try {
			Dao<FieldSheet, String> fieldSheetDao = helper.getFieldSheetDao();
			UpdateBuilder<FieldSheet, String> builder = fieldSheetDao.updateBuilder();
			builder.updateColumnValue(FieldSheet.COLUMN_HOURLY_TOTALS, hourlyTotals.toArray(new Integer[hourlyTotals.size()]));
			builder.updateColumnValue(FieldSheet.COLUMN_TOTAL_HOURS, totalHours);
			builder.where().eq(FieldSheet.COLUMN_ID, fieldSheetId);
			fieldSheetDao.update(builder.prepare());
		} catch (SQLException se) {
			ContextLogger.getInstance(context).e(TAG, se.getMessage(), se);
		}
	}

	/**
	 * Unsubmitted sheets sort before submitted ones because false < true; within the same
	 * submitted state, later startTime comes first. For start times 10:00 and 09:00 the 10:00
	 * sheet sorts first. Both submitted and startTime must be non-null on both sheets.
	 */
	@Override
	public int compareTo(@NonNull FieldSheet another) {
		int submittedCompare = submitted.compareTo(another.submitted);
		if (submittedCompare != 0) {
			return submittedCompare;
		}

		return another.startTime.compareTo(startTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Compares every stored column except totalHours; totalSpecies, recordCount, records and
	 * recordIds do not take part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || FieldSheet.class != o.getClass()) return false;

		FieldSheet that = (FieldSheet) o;

		if (additionalObservers != null ? !additionalObservers.equals(that.additionalObservers) : that.additionalObservers != null)
			return false;
		if (allHabitatsCovered != null ? !allHabitatsCovered.equals(that.allHabitatsCovered) : that.allHabitatsCovered != null)
			return false;
		if (archived != null ? !archived.equals(that.archived) : that.archived != null)
			return false;
		if (classification != null ? !classification.equals(that.classification) : that.classification != null)
			return false;
		if (email != null ? !email.equals(that.email) : that.email != null) return false;
		if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
		// Arrays.equals compares contents element by element and treats two null arrays as equal.
		if (!Arrays.equals(hourlyTotals, that.hourlyTotals)) {
			return false;
		}
		if (id != null ? !id.equals(that.id) : that.id != null) {
			return false;
		}
		if (includesNights != null ? !includesNights.equals(that.includesNights) : that.includesNights != null)
			return false;
		if (lastUpdated != null ? !lastUpdated.equals(that.lastUpdated) : that.lastUpdated != null)
			return false;
		if (locationName != null ? !locationName.equals(that.locationName) : that.locationName != null)
			return false;
		if (observerName != null ? !observerName.equals(that.observerName) : that.observerName != null)
			return false;
		if (observerNumber != null ? !observerNumber.equals(that.observerNumber) : that.observerNumber != null)
			return false;
		if (pending != null ? !pending.equals(that.pending) : that.pending != null) return false;
		if (pentad != null ? !pentad.equals(that.pentad) : that.pentad != null) return false;
		if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
			return false;
		if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null)
			return false;
		if (submitted != null ? !submitted.equals(that.submitted) : that.submitted != null)
			return false;
		return !(tripCardId != null ? !tripCardId.equals(that.tripCardId) : that.tripCardId != null);
	}

	/**
	 * Combines the same fields equals compares, in a 31-multiplier chain, so equal sheets get
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (tripCardId != null ? tripCardId.hashCode() : 0);
		result = 31 * result + (classification != null ? classification.hashCode() : 0);
		result = 31 * result + (pentad != null ? pentad.hashCode() : 0);
		result = 31 * result + (email != null ? email.hashCode() : 0);
		result = 31 * result + (archived != null ? archived.hashCode() : 0);
		result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
		result = 31 * result + (submitted != null ? submitted.hashCode() : 0);
		result = 31 * result + (hourlyTotals != null ? Arrays.hashCode(hourlyTotals) : 0);
		result = 31 * result + (includesNights != null ? includesNights.hashCode() : 0);
		result = 31 * result + (allHabitatsCovered != null ? allHabitatsCovered.hashCode() : 0);
		result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
		result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
		result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
		result = 31 * result + (pending != null ? pending.hashCode() : 0);
		result = 31 * result + (locationName != null ? locationName.hashCode() : 0);
		result = 31 * result + (observerNumber != null ? observerNumber.hashCode() : 0);
		result = 31 * result + (observerName != null ? observerName.hashCode() : 0);
		result = 31 * result + (additionalObservers != null ? additionalObservers.hashCode() : 0);
		return result;
	}

	@Override
	public FieldSheet objectFromReader(JsonReader reader, String email) throws IOException {
		return readObject(reader, email);
	}

	/**
	 * Expects the reader positioned at a JSON array of sheet objects and consumes it fully.
	 */
	@Override
	public ArrayList<FieldSheet> objectsFromReader(JsonReader reader, String email) throws IOException {
		ArrayList<FieldSheet> fieldSheets = new ArrayList<>();

		reader.beginArray();
		while (reader.hasNext()) {
			fieldSheets.add(readObject(reader, email));
		}
		reader.endArray();

		return fieldSheets;
	}

	/**
	 * email comes from the argument, never from the JSON. Keys guarded by a NULL check fall
	 * through to skipValue when their value is null. Unguarded keys such as _id, classification,
	 * tripCardId, pentad, submitted, includesNights, allHabitatsCovered and archived make
	 * JsonReader throw IllegalStateException on a null value.
	 */
	@Override
	public FieldSheet readObject(JsonReader reader, String email) throws IOException {
		FieldSheet fieldSheet = new FieldSheet();
		fieldSheet.email = email;

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(JSON_ID)) {
				fieldSheet.id = reader.nextString();
			} else if (name.equals(JSON_CLASSIFICATION)) {
				fieldSheet.classification = reader.nextString();
			} else if (name.equals(JSON_LOCATION_NAME) && reader.peek() != JsonToken.NULL) {
				fieldSheet.locationName = reader.nextString();
			} else if (name.equals(JSON_OBSERVER_NUMBER) && reader.peek() != JsonToken.NULL) {
				fieldSheet.observerNumber = reader.nextString();
			} else if (name.equals(JSON_TRIP_CARD_ID)) {
				fieldSheet.tripCardId = reader.nextString();
			} else if (name.equals(JSON_OBSERVER_NAME) && reader.peek() != JsonToken.NULL) {
				fieldSheet.observerName = reader.nextString();
			} else if (name.equals(JSON_OBSERVER_ADDITIONAL) && reader.peek() != JsonToken.NULL) {
				fieldSheet.additionalObservers = reader.nextString();
			} else if (name.equals(JSON_PENTAD)) {
				fieldSheet.pentad = reader.nextString();
			} else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
				// Date fields arrive as strings and are parsed through DateUtils.getLocalDate.
				fieldSheet.lastUpdated = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
				fieldSheet.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_SUBMITTED)) {
				fieldSheet.submitted = reader.nextBoolean();
			} else if (name.equals(JSON_HOURLY) && reader.peek() != JsonToken.NULL) {
				// Collects the integers in array order; an empty JSON array yields a zero-length
				// array, not null.
				List<Integer> totals = new ArrayList<>();
				reader.beginArray();
				while (reader.hasNext()) {
					totals.add(reader.nextInt());
				}
				reader.endArray();
				fieldSheet.hourlyTotals = totals.toArray(new Integer[totals.size()]);
			} else if (name.equals(JSON_NIGHTS)) {
				fieldSheet.includesNights = reader.nextBoolean();
			} else if (name.equals(JSON_HABITATS)) {
				fieldSheet.allHabitatsCovered = reader.nextBoolean();
			} else if (name.equals(JSON_START_TIME) && reader.peek() != JsonToken.NULL) {
				fieldSheet.startTime = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_END_DATE) && reader.peek() != JsonToken.NULL) {
				fieldSheet.endDate = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_START_DATE) && reader.peek() != JsonToken.NULL) {
				fieldSheet.startDate = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_ARCHIVED)) {
				fieldSheet.archived = reader.nextBoolean();
			} else if (name.equals(JSON_TOTAL_SPECIES) && reader.peek() != JsonToken.NULL) {
				fieldSheet.totalSpecies = reader.nextInt();
			} else if (name.equals(JSON_TOTAL_HOURS) && reader.peek() != JsonToken.NULL) {
				fieldSheet.totalHours = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// submitted is unboxed, so a payload without a submitted key leaves it null and throws
		// NullPointerException here.
		if (fieldSheet.submitted) {
			fieldSheet.pending = false;
		}

		// When startTime is missing or null, it takes the startDate value; e.g. a payload with
		// only startDate gets the same Date in both fields, which compareTo needs non-null.
		if (fieldSheet.startTime == null)
			fieldSheet.startTime = fieldSheet.startDate;

		return fieldSheet;
	}

	/**
	 * Dates are formatted with DateUtils.getFullLocalDate and null ones print as null; records and
	 * counters other than totalSpecies are omitted.
	 */
	@Override
	public String toString() {
		return "FieldSheet{" +
				"id='" + id + '\'' +
				", tripCardId='" + tripCardId + '\'' +
				", classification='" + classification + '\'' +
				", pentad='" + pentad + '\'' +
				", email='" + email + '\'' +
				", archived=" + archived +
				", lastUpdated=" + (lastUpdated == null ? null : DateUtils.getFullLocalDate(lastUpdated)) +
				", submitted=" + submitted +
				", hourlyTotals=" + Arrays.toString(hourlyTotals) +
				", includesNights=" + includesNights +
				", allHabitatsCovered=" + allHabitatsCovered +
				", startTime=" + (startTime == null ? null : DateUtils.getFullLocalDate(startTime)) +
				", startDate=" + (startDate == null ? null : DateUtils.getFullLocalDate(startDate)) +
				", endDate=" + (endDate == null ? null : DateUtils.getFullLocalDate(endDate)) +
				", pending=" + pending +
				", locationName='" + locationName + '\'' +
				", observerNumber='" + observerNumber + '\'' +
				", observerName='" + observerName + '\'' +
				", additionalObservers='" + additionalObservers + '\'' +
				", totalSpecies=" + totalSpecies +
				'}';
	}

	/**
	 * Serializes the object argument, not this. Free-text names pass through
	 * StringUtils.escapeNonPrintableCharacters, null values are written as JSON null, and email,
	 * pending and recordCount are not written.
	 */
	@Override
	public void writeObject(JsonWriter writer, FieldSheet object) throws IOException {
		writer.beginObject();
		writer.name(JSON_ID).value(object.id);
		writer.name(JSON_CLASSIFICATION).value(object.classification);
		writer.name(JSON_LOCATION_NAME).value(StringUtils.escapeNonPrintableCharacters(object.locationName));
		writer.name(JSON_OBSERVER_NUMBER).value(object.observerNumber);
		writer.name(JSON_TRIP_CARD_ID).value(object.tripCardId);
		writer.name(JSON_OBSERVER_NAME).value(StringUtils.escapeNonPrintableCharacters(object.observerName));
		writer.name(JSON_OBSERVER_ADDITIONAL).value(StringUtils.escapeNonPrintableCharacters(object.additionalObservers));
		writer.name(JSON_PENTAD).value(object.pentad);
		writer.name(JSON_LAST_UPDATED).value(object.lastUpdated == null ? null : DateUtils.getFullDate(object.lastUpdated));
		writer.name(JSON_SUBMITTED).value(object.submitted);
		// hourlyTotals is always emitted as an array; a null array becomes [], which readObject
		// turns into a zero-length array rather than null.
		writer.name(JSON_HOURLY);
		writer.beginArray();
		if (object.hourlyTotals != null) {
			for (Integer total : object.hourlyTotals) {
				writer.value(total);
			}
		}
		writer.endArray();
		writer.name(JSON_TOTAL_HOURS).value(object.totalHours);
		writer.name(JSON_TOTAL_SPECIES).value(object.totalSpecies);
		writer.name(JSON_NIGHTS).value(object.includesNights);
		writer.name(JSON_HABITATS).value(object.allHabitatsCovered);
		writer.name(JSON_START_TIME).value(object.startTime == null ? null : DateUtils.getFullDate(object.startTime));
		writer.name(JSON_START_DATE).value(object.startDate == null ? null : DateUtils.getFullDate(object.startDate));
		writer.name(JSON_END_DATE).value(object.endDate == null ? null : DateUtils.getFullDate(object.endDate));
		writer.name(JSON_ARCHIVED).value(object.archived);
		// recordIds is included only when it holds at least one id; otherwise the key is left out
		// entirely.
		if (object.recordIds != null && object.recordIds.size() > 0) {
			writer.name(JSON_RECORD_IDS);
			writer.beginArray();
			for (String recordId : object.recordIds) {
				writer.value(recordId);
			}
			writer.endArray();
		}
		writer.endObject();
	}

	/**
	 * The write order here defines the parcel layout read by the Parcel constructor; records and
	 * recordIds are not included.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(tripCardId);
		dest.writeString(classification);
		dest.writeString(pentad);
		dest.writeString(email);
		if (archived == null) {
			dest.writeByte((byte)2);
		} else {
			dest.writeByte((byte)(archived ? 1 : 0));
		}
		dest.writeLong(lastUpdated == null ? -1 : lastUpdated.getTime());
		if (submitted == null) {
			dest.writeByte((byte)2);
		} else {
			dest.writeByte((byte)(submitted ? 1 : 0));
		}
		// Writes the Integer array as an Object array; null is written as a marker that
		// readArrayList returns as null.
		dest.writeArray(hourlyTotals);
		if (includesNights == null) {
			dest.writeByte((byte)2);
		} else {
			dest.writeByte((byte)(includesNights ? 1 : 0));
		}
		if (allHabitatsCovered == null) {
			dest.writeByte((byte)2);
		} else {
			dest.writeByte((byte)(allHabitatsCovered ? 1 : 0));
		}
		dest.writeLong(startTime == null ? -1 : startTime.getTime());
		dest.writeLong(startDate == null ? -1 : startDate.getTime());
		dest.writeLong(endDate == null ? -1 : endDate.getTime());
		if (pending == null) {
			dest.writeByte((byte)2);
		} else {
			dest.writeByte((byte)(pending ? 1 : 0));
		}
		dest.writeString(locationName);
		dest.writeString(observerNumber);
		dest.writeString(observerName);
		dest.writeString(additionalObservers);
		dest.writeInt(totalSpecies);
		// -1 encodes a null totalHours for the Parcel constructor.
		dest.writeInt(totalHours == null ? -1 : totalHours);
		dest.writeInt(recordCount);
	}

	/**
	 * Android uses this static CREATOR to rebuild sheets and arrays of sheets from a Parcel.
	 */
	public static final Parcelable.Creator<FieldSheet> CREATOR = new Parcelable.Creator<FieldSheet>() {
		@Override
		public FieldSheet createFromParcel(Parcel in) {
			return new FieldSheet(in);
		}

		@Override
		public FieldSheet[] newArray(int size) {
			return new FieldSheet[size];
		}
	};

	@Override
	public void writerFromJson(JsonWriter jsonWriter, FieldSheet object) throws IOException {
		writeObject(jsonWriter, object);
	}

	/**
	 * Wraps the sheets in one JSON array, writing each through writeObject in list order.
	 */
	@Override
	public void writerFromJson(JsonWriter jsonWriter, List<FieldSheet> objects) throws IOException {
		jsonWriter.beginArray();
		for (FieldSheet f : objects) {
			writeObject(jsonWriter, f);
		}
		jsonWriter.endArray();
	}

    /**
     * String values stored in the classification column; the six-argument constructor defaults to
     * AD_HOC, and most lookups exclude INCIDENTAL rows.
     */
    public static class Classification {
		public static final String AD_HOC = "adhoc";
		public static final String FULL_PROTOCOL = "full protocol";
		public static final String INCIDENTAL = "incidental";
    }
}

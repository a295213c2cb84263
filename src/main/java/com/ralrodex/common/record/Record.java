/*
 * Models one sighting row: ORMLite maps the annotated fields to a local table, the JsonBase hooks
 * turn records into and out of JSON, and Parcelable lets a record pass between Android components.
 * Static helpers create, query, soft-delete and update rows by id, trip card, pentad or date
 * window. Each helper logs and swallows any SQLException, so callers get an empty list, null or no
 * change instead of an exception. Deleting only sets archived and lastUpdated, so most reads
 * filter on archived being false, while the lifelist checks re-read the archived rows as well.
 * Extra details travel separately through RecordAdditional: getRecord loads them, and addRecord
 * and updateRecord save them. writeToParcel and the Parcel constructor must keep the same field
 * order and the same null sentinels.
 */
package com.ralrodex.common.record;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetCalculations;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.utils.TimeZoneUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The table name comes from the class, and getSpeciesIds names it in raw SQL as RECORD, so
 * renaming the class or setting a tableName means changing that query too.
 */
@SuppressWarnings("unused")
@DatabaseTable
public class Record extends JsonBase<Record> implements Parcelable, Comparable<Record> {
   /**
    * Log tag passed to ContextLogger in every catch block and warning below.
    */
   private static final String TAG = Record.class.getSimpleName();

                  public static final String COLUMN_ID = "id";
                  public static final String COLUMN_AGE_JUVENILE = "ageJuvenileCount";
                  public static final String COLUMN_AGE_CHICK = "ageChickCount";
                  public static final String COLUMN_GENDER_MALE = "genderMaleCount";
                  public static final String COLUMN_PENTAD = "pentad";
                  public static final String COLUMN_AGE_SUB_ADULT = "ageSubAdultCount";
                  public static final String COLUMN_SPECIES_ID = "species_id";
                  public static final String COLUMN_DATE = "date";
                  public static final String COLUMN_COMMENT = "comment";
                  public static final String COLUMN_ALIVE_DEAD = "aliveDead";
                  public static final String COLUMN_LATITUDE = "locationLatitude";
                  public static final String COLUMN_AGE_ADULT = "ageAdultCount";
                  public static final String COLUMN_ARCHIVED = "archived";
                  public static final String COLUMN_SECRET = "secret";
                  public static final String COLUMN_LAST_UPDATED = "lastUpdated";
                  public static final String COLUMN_ACCURACY = "accuracy";
                  public static final String COLUMN_NOTIFICATION = "hasNotification";
                  public static final String COLUMN_NOT_LIFER = "notLifer";
                  public static final String COLUMN_AGE_UNKNOWN = "ageUnknownCount";
                  public static final String COLUMN_ALTITUDE = "sightingAltitude";
                  public static final String COLUMN_RING_NUMBER = "ringNumber";
                  public static final String COLUMN_COUNT = "count";
                  public static final String COLUMN_TRIP_CARD_ID = "tripCardId";
                  public static final String COLUMN_EMAIL = "email";
                  public static final String COLUMN_AUDIO = "audioId";
                  public static final String COLUMN_AGE_IMMATURE = "ageImmatureCount";
                  public static final String COLUMN_TZ_OFFSET = "timeZoneOffset";
                  public static final String COLUMN_COUNT_TYPE = "countType";
                  public static final String COLUMN_SEEN = "seen";
                  public static final String COLUMN_LONGITUDE = "locationLongitude";
                  public static final String COLUMN_COUNT_EXACT = "countExact";
                  public static final String COLUMN_GENDER_FEMALE = "genderFemaleCount";
                  public static final String COLUMN_GENDER_UNKNOWN = "genderUnknownCount";

                  /**
                   * Values held in countType. readObject turns a JSON countType of -1 into one of
                   * these from countExact and count.
                   */
                  public static final int COUNT_NOT_SPECIFIED = 0;
                  public static final int COUNT_EXACT = 1;
                  public static final int COUNT_ESTIMATE = 2;

   /**
    * Keys used by readObject and writeObject. Several differ from the column names, such as _id
    * for id, deadOrAlive for aliveDead, and location for the latitude and longitude pair.
    */
   private static final String JSON_ID = "_id";
   /**
    * Written by writeObject but skipped when reading, where the pentad is recomputed from the
    * location.
    */
   private static final String JSON_PENTAD = "pentad";
   private static final String JSON_ACCURACY = "accuracy";
   /**
    * Shares the text unknown with JSON_AGE_UNKNOWN. This works because one is read only inside the
    * genderCount object and the other only inside the ageCount object.
    */
   private static final String JSON_GENDER_UNKNOWN = "unknown";
   private static final String JSON_ALIVE_DEAD = "deadOrAlive";
   private static final String JSON_ALTITUDE = "altitude";
   private static final String JSON_GENDER_MALE = "male";
   private static final String JSON_COUNT_EXACT = "countExact";
   private static final String JSON_COUNT = "count";
   private static final String JSON_AGE_JUVENILE = "juvenile";
   private static final String JSON_AGE_UNKNOWN = "unknown";
   private static final String JSON_COMMENT = "comment";
   private static final String JSON_TZ_OFFSET = "timeZoneOffset";
   /**
    * Read only: readObject fills the inherited serviceUpdated field from it, and writeObject never
    * writes it.
    */
   private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
   private static final String JSON_TRIP_CARD_ID = "tripCardId";
   private static final String JSON_LOCATION = "location";
   private static final String JSON_AGE_IMMATURE = "immature";
   private static final String JSON_DATE = "date";
   private static final String JSON_COUNT_TYPE = "countType";
   private static final String JSON_SPECIES_ID = "speciesId";
   private static final String JSON_NOT_LIFER = "notLifer";
   private static final String JSON_HAS_NOTIFICATION = "notification";
   private static final String JSON_GENDER_FEMALE = "female";
   private static final String JSON_AGE_SUBADULT = "subAdult";
   private static final String JSON_AGE_ADULT = "adult";
   /**
    * Key of a nested object holding the male, female and unknown gender counts.
    */
   private static final String JSON_GENDER_COUNT = "genderCount";
   private static final String JSON_SECRET = "secret";
   private static final String JSON_SEEN = "seen";
   private static final String JSON_RING_NUMBER = "ringNumber";
   /**
    * Key of a nested object holding the chick, juvenile, immature, subAdult, adult and unknown age
    * counts.
    */
   private static final String JSON_AGE_COUNT = "ageCount";
   private static final String JSON_LAST_UPDATED = "lastUpdated";
   private static final String JSON_AGE_CHICK = "chick";
   private static final String JSON_ARCHIVED = "archived";

                  /**
    * Data fields
    */
   @SuppressWarnings("all")
   @DatabaseField(canBeNull = false, id = true)
                  public String id;

	/**
	 * Mapped as a column, but nothing in this class sets, copies, compares, parcels or serialises
	 * it, so only a database read can give it a value.
	 */
	@DatabaseField
	@Deprecated
    public String recordName;

   /**
    * Soft-delete flag: the delete helpers set it to true instead of removing the row. It shares
    * the named index record_triparchived_idx with tripCardId, which matches the trip card plus
    * archived filter that most queries here use.
    */
   @DatabaseField(canBeNull = false, defaultValue = "false", indexName = "record_triparchived_idx")
                  public Boolean archived;

   /**
    * Total birds in the sighting. The application constructors start it at 1 and readObject starts
    * it at 0, and readObject derives the unknown gender and age counts from it.
    */
   @DatabaseField(canBeNull = false, defaultValue = "1")
                  public Integer count;

   @DatabaseField(canBeNull = false, defaultValue = "true")
                  public Boolean seen;

   /**
    * Foreign key stored in species_id. The constructors, the Parcel constructor and readObject
    * build a Species holding only the id, and ORMLite fills only the id of a foreign field without
    * auto-refresh, so call getSpecies(context) to load the full object.
    */
   @DatabaseField(canBeNull = false, foreign = true)
                  public Species species;

   /**
    * Links the record to its trip card; nearly every query below filters on it.
    */
   @DatabaseField(canBeNull = false, indexName = "record_triparchived_idx")
                  public String tripCardId;

   /**
    * Stored as epoch milliseconds, so the ge, le and lt date filters below compare plain numbers
    * and sort in time order.
    */
   @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
                  public Date date;

   /**
    * Set to now by the application constructors, the three delete helpers and updateRecord;
    * updateEmail leaves it unchanged.
    */
   @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
                  public Date lastUpdated;

   /**
    * Required; the pentad is derived from this and locationLongitude whenever a record is built,
    * parsed or updated.
    */
   @DatabaseField(canBeNull = false)
                  public Double locationLatitude;

   @DatabaseField(canBeNull = false)
                  public Double locationLongitude;

   @DatabaseField
                  public String comment;

   @DatabaseField(canBeNull = false)
                  public String email;

   /**
    * Nullable accuracy of the fix. The latitude and longitude constructor sets 0, and the Parcel
    * form uses -1 to stand for null.
    */
   @DatabaseField
                  public Float accuracy;

   /**
    * Derived, not entered: PentadUtils recomputes it from the latitude and longitude in the
    * application constructors, updateRecord and readObject, so change the location before those
    * steps rather than after them.
    */
   @DatabaseField
                  public String pentad;

   /**
    * ORMLite stores the enum by name, hence the default ALIVE. The JSON and Parcel forms use the
    * integer from getValue and read it back with getEnumFromInt.
    */
   @DatabaseField(canBeNull = false, defaultValue = "ALIVE")
                  public AliveDead aliveDead;

   @DatabaseField
                  public Double sightingAltitude;

   /**
    * Still written to and read from JSON and Parcel. Its only logic use here is in readObject,
    * where false turns an unset countType into COUNT_ESTIMATE. equals and hashCode ignore it.
    */
   @DatabaseField(canBeNull = false, defaultValue = "true")
                  @Deprecated
                  private Boolean countExact;

   /**
    * Birds of unknown gender; the default 1 fits a new single-bird record. readObject keeps a
    * positive JSON value, otherwise it stores count minus male and female, floored at 0.
    */
   @DatabaseField(canBeNull = false, defaultValue = "1")
                  public Integer genderUnknownCount;

   /**
    * Null means not given. writeObject then omits the key, and the Parcel form writes -1.
    */
   @DatabaseField
                  public Integer genderMaleCount;

   @DatabaseField
                  public Integer genderFemaleCount;

   /**
    * Same role for age: readObject keeps a positive JSON value, otherwise it stores count minus
    * the five age classes, floored at 0.
    */
   @DatabaseField(canBeNull = false, defaultValue = "1")
                  public Integer ageUnknownCount;

   /**
    * Null means not given. Like the other age classes, it is omitted from JSON and written to a
    * Parcel as -1 when null.
    */
   @DatabaseField
                  public Integer ageChickCount;

   @DatabaseField
                  public Integer ageJuvenileCount;

   @DatabaseField
                  public Integer ageImmatureCount;

   @DatabaseField
                  public Integer ageSubAdultCount;

   @DatabaseField
                  public Integer ageAdultCount;

   @DatabaseField
                  public String ringNumber;

   /**
    * updateRecord clears this to false on every call.
    */
   @DatabaseField(canBeNull = false, defaultValue = "false")
                  public Boolean hasNotification;

   /**
    * deleteRecord clears this when archiving a single record; deleteRecords and
    * deleteRecordsForTripCard leave it as it is.
    */
   @DatabaseField
                  public String audioId;

   /**
    * Starts false in the application constructors. equals, hashCode, writeObject and writeToParcel
    * unbox it, so it must not be null there.
    */
   @DatabaseField(canBeNull = false, defaultValue = "false")
                  public Boolean notLifer;

   @DatabaseField(canBeNull = false, defaultValue = "false")
                  public Boolean secret;

   /**
    * The application constructors fill this from TimeZoneUtils.getMinuteOffset using the sighting
    * position and date. The column default of 120 only applies when a row is created with this
    * field null.
    */
   @DatabaseField(canBeNull = false, defaultValue = "120")
                  public Long timeZoneOffset;

   /**
    * The initializer covers every constructor that does not set this field. That includes the
    * all-values constructor and the default one used by readObject, which both leave 0.
    */
   @DatabaseField(canBeNull = false, defaultValue = "0")
   public Integer countType = COUNT_NOT_SPECIFIED;  // <-- one of the COUNT_* values

                  /**
                   * Not a column: it lives in RecordAdditional's own storage and is looked up by
                   * record id and email. getRecord attaches it, the list queries leave it null,
                   * and the Parcel form does not carry it.
                   */
                  public RecordAdditional additionalInformation;

   /**
    * Constructor
    * <p/>
    * To construct a record for use in application.  This will make a currently seen record with count 1 ready to add
    * to a trip card (chosen elsewhere by user)
    *
    * @param speciesId    species id
    * @param email        email address
    * @param tripCardId   trip card id
    * @param seen         true if this was a seen record
    * @param location     the location of the sighting
    */
   public Record(String speciesId, String tripCardId, String email, boolean seen, Location location) {
      // Each application-built record gets a fresh id from StringUtils.generateId.
      this.id = StringUtils.generateId();
      if (TextUtils.isEmpty(speciesId)) {        // <-- If no species specified, tag as Unidentified
         this.species = new Species(Constants.UNIDENTIFIED_SPECIES_ID);
      } else {
         this.species = new Species(speciesId);
      }
      this.archived            = false;
      this.count               = 1;
      // date and lastUpdated are two Date objects created one after the other, so they can differ
      // by a millisecond.
      this.date                = new Date();
      this.lastUpdated         = new Date();
      this.seen                = seen;
      this.tripCardId          = tripCardId;
      this.email               = email;
      // The location is dereferenced here, so it must not be null.
      this.locationLatitude    = location.getLatitude();
      this.locationLongitude   = location.getLongitude();
      // Must come after the two fields above are set, because it reads the fields and not the
      // Location.
      this.pentad              = PentadUtils.getPentadFromLatitudeLongitude(locationLatitude, locationLongitude);
      this.accuracy            = location.getAccuracy();
      this.aliveDead           = AliveDead.ALIVE;
      // Altitude stays null when the fix has none, so getAltitude and the JSON altitude then give
      // null as well.
      this.sightingAltitude    = (location.hasAltitude()) ? location.getAltitude() : null;
      this.countExact          = true;
      this.genderUnknownCount  = 1;
      this.ageUnknownCount     = 1;
      this.notLifer            = false;
      this.secret              = false;
      this.hasNotification     = false;
      // Placed last because it needs the position and the date set above.
      this.timeZoneOffset      = TimeZoneUtils.getMinuteOffset(this.locationLatitude, this.locationLongitude, this.date);
   }


   /**
    * Constructor
    * <p/>
    * To construct a record for use in application.  This will make a currently seen record with count 1 ready to add
    * to a trip card (chosen elsewhere by user), located by latitude and longitude instead of a Location
    *
    * @param speciesId   species id
    * @param email       email address
    * @param tripCardId  trip card id
    * @param seen        true if this was a seen record
    * @param latitude    sighting latitude
    * @param longitude   sighting longitude
    */
   public Record(String speciesId, String email, String tripCardId, boolean seen, double latitude, double longitude) {
      // The parameter order is email then tripCardId, the reverse of the Location constructor.
      // Both are Strings, so swapped arguments still compile.
      this.id = StringUtils.generateId();
      if (TextUtils.isEmpty(speciesId)) {        // <-- If no species specified, tag as Unidentified
         this.species = new Species(Constants.UNIDENTIFIED_SPECIES_ID);
      } else {
         this.species = new Species(speciesId);
      }
      this.archived            = false;
      this.count               = 1;
      this.date                = new Date();
      this.lastUpdated         = new Date();
      this.seen                = seen;
      this.tripCardId          = tripCardId;
      this.email               = email;
      this.locationLatitude    = latitude;
      this.locationLongitude   = longitude;
      this.pentad              = PentadUtils.getPentadFromLatitudeLongitude(locationLatitude, locationLongitude);
      // Plain coordinates have no fix accuracy, so 0 is used here, and sightingAltitude is left
      // null.
      this.accuracy            = 0f;
      this.aliveDead           = AliveDead.ALIVE;
      this.countExact          = true;
      this.genderUnknownCount  = 1;
      this.ageUnknownCount     = 1;
      this.notLifer            = false;
      this.secret              = false;
      this.hasNotification     = false;
      this.timeZoneOffset      = TimeZoneUtils.getMinuteOffset(this.locationLatitude, this.locationLongitude, this.date);
   }

   /**
    * Copy constructor
    * <p/>
    * Copies all values including the id; the additional information is copied into a new object.
    *
    * @param toBeCopied the Record to be copied
    */
   public Record(Record toBeCopied) {
      // The id is copied too, so the copy maps to the same database row. species and both Date
      // objects are shared references, so changing a Date in place affects both records;
      // recordName is not copied.
      this.id                  = toBeCopied.id;
      this.archived            = toBeCopied.archived;
      this.count               = toBeCopied.count;
      this.seen                = toBeCopied.seen;
      this.species             = toBeCopied.species;
      this.tripCardId          = toBeCopied.tripCardId;
      this.date                = toBeCopied.date;
      this.lastUpdated         = toBeCopied.lastUpdated;
      this.locationLatitude    = toBeCopied.locationLatitude;
      this.locationLongitude   = toBeCopied.locationLongitude;
      this.comment             = toBeCopied.comment;
      this.email               = toBeCopied.email;
      this.accuracy            = toBeCopied.accuracy;
      this.pentad              = toBeCopied.pentad;
      this.aliveDead           = toBeCopied.aliveDead;
      this.sightingAltitude    = toBeCopied.sightingAltitude;
      this.countExact          = toBeCopied.countExact;
      this.countType           = toBeCopied.countType;
      this.genderUnknownCount  = toBeCopied.genderUnknownCount;
      this.genderMaleCount     = toBeCopied.genderMaleCount;
      this.genderFemaleCount   = toBeCopied.genderFemaleCount;
      this.ageUnknownCount     = toBeCopied.ageUnknownCount;
      this.ageChickCount       = toBeCopied.ageChickCount;
      this.ageJuvenileCount    = toBeCopied.ageJuvenileCount;
      this.ageImmatureCount    = toBeCopied.ageImmatureCount;
      this.ageSubAdultCount    = toBeCopied.ageSubAdultCount;
      this.ageAdultCount       = toBeCopied.ageAdultCount;
      this.ringNumber          = toBeCopied.ringNumber;
      // The only field rebuilt as a new object, made through RecordAdditional's copy constructor;
      // it stays null when the source has none.
      if (toBeCopied.additionalInformation != null) {
         this.additionalInformation = new RecordAdditional(toBeCopied.additionalInformation);
      }
      this.hasNotification = toBeCopied.hasNotification;
      this.notLifer        = toBeCopied.notLifer;
      this.secret          = toBeCopied.secret;
      this.timeZoneOffset  = toBeCopied.timeZoneOffset;
      this.audioId         = toBeCopied.audioId;
   }

   /**
    * Constructor with only the id and default values set
    *
    * @param id                  id assigned to the record
    */
   public Record(String id) {
      // Leaves archived, count, seen, species, tripCardId, the dates, the location, email and
      // timeZoneOffset null. These must be set before equals, hashCode, writeObject or
      // writeToParcel, which unbox or dereference them.
      this.id                  = id;
      this.aliveDead           = AliveDead.ALIVE;
      this.countExact          = true;
      this.genderUnknownCount  = 1;
      this.ageUnknownCount     = 1;
      this.notLifer            = false;
      this.secret              = false;
      this.hasNotification     = false;
   }

   /**
    * Constructor setting every value
    */
   public Record(String id,
                 Boolean archived,
                 Integer count,
                 Boolean seen,
                 Species species,
                 String tripCardId,
                 Date date,
                 Date lastUpdated,
                 Double locationLatitude,
                 Double locationLongitude,
                 String comment,
                 String email,
                 Float accuracy,
                 String pentad,
                 AliveDead aliveDead,
                 Double sightingAltitude,
                 Boolean countExact,
                 Integer genderUnknownCount,
                 Integer genderMaleCount,
                 Integer genderFemaleCount,
                 Integer ageUnknownCount,
                 Integer ageChickCount,
                 Integer ageJuvenileCount,
                 Integer ageImmatureCount,
                 Integer ageSubAdultCount,
                 Integer ageAdultCount,
                 String ringNumber,
                 Boolean hasNotification,
                 Boolean notLifer,
                 Boolean secret,
                 Long timeZoneOffset,
                 RecordAdditional additionalInformation)
   {
      // audioId and countType are not parameters: audioId stays null and countType keeps its
      // initializer of 0. The additionalInformation object is stored as passed in.
      this.id                  = id;
      this.archived            = archived;
      this.count               = count;
      this.seen                = seen;
      this.species             = species;
      this.tripCardId          = tripCardId;
      this.date                = date;
      this.lastUpdated         = lastUpdated;
      this.locationLatitude    = locationLatitude;
      this.locationLongitude   = locationLongitude;
      this.comment             = comment;
      this.email               = email;
      this.accuracy            = accuracy;
      this.pentad              = pentad;
      this.aliveDead           = aliveDead;
      this.sightingAltitude    = sightingAltitude;
      this.countExact          = countExact;
      this.genderUnknownCount  = genderUnknownCount;
      this.genderMaleCount     = genderMaleCount;
      this.genderFemaleCount   = genderFemaleCount;
      this.ageUnknownCount     = ageUnknownCount;
      this.ageChickCount       = ageChickCount;
      this.ageJuvenileCount    = ageJuvenileCount;
      this.ageImmatureCount    = ageImmatureCount;
      this.ageSubAdultCount    = ageSubAdultCount;
      this.ageAdultCount       = ageAdultCount;
      this.ringNumber          = ringNumber;
      this.additionalInformation  = additionalInformation;
      this.hasNotification        = hasNotification;
      this.notLifer               = notLifer;
      this.secret                 = secret;
      this.timeZoneOffset         = timeZoneOffset;
   }

   /**
    * Default constructor, generates a new id
    */
   public Record() {
      // Every other field stays null except countType, which is 0. readObject starts from this and
      // replaces the id when the JSON carries _id.
      this.id = StringUtils.generateId();
   }

   /**
    * Constructor for making Record from Parcel
    *
    * @param parcel a parcel of data
    */
   @SuppressWarnings("ConstantConditions")
   protected Record(Parcel parcel) {
      // Reads must mirror writeToParcel field for field and type for type, so a new field has to
      // go at the same position in both.
      this.id                  = parcel.readString();
      // Nullable Booleans arrive as one byte: 0 is false, 1 is true and 2 is null.
      byte tmpArchived         = parcel.readByte();
      this.archived            = tmpArchived == 2 ? null : tmpArchived != 0;
      this.count               = parcel.readInt();
      byte tmpSeen             = parcel.readByte();
      this.seen                = tmpSeen == 2 ? null : tmpSeen != 0;
      // Only the species id crosses the Parcel, so the Species here holds just the id.
      this.species             = new Species(parcel.readString());
      this.tripCardId          = parcel.readString();
      long tmpDate             = parcel.readLong();
      // -1 marks a null date, here and for lastUpdated.
      this.date                = tmpDate != -1 ? new Date(tmpDate) : null;
      long tmpLastUpdated      = parcel.readLong();
      this.lastUpdated         = tmpLastUpdated != -1 ? new Date(tmpLastUpdated) : null;
      this.locationLatitude    = parcel.readDouble();
      this.locationLongitude   = parcel.readDouble();
      this.comment             = parcel.readString();
      this.email               = parcel.readString();
      // -1 marks a null accuracy, so a real value of exactly -1 comes back null; altitude and the
      // optional counts below follow the same rule.
      Float tmpAccuracy        = parcel.readFloat();
      this.accuracy            = tmpAccuracy != -1 ? tmpAccuracy : null;
      this.pentad              = parcel.readString();
      this.aliveDead           = AliveDead.getEnumFromInt(parcel.readInt());
      Double tmpAltitude       = parcel.readDouble();
      this.sightingAltitude    = tmpAltitude != -1 ? tmpAltitude : null;
      byte tmpCountExact       = parcel.readByte();
      this.countExact          = tmpCountExact == 2 ? null  : tmpCountExact != 0;
      // No sentinel here, because writeToParcel writes this count unboxed; count, ageUnknownCount,
      // countType and timeZoneOffset work the same way.
      this.genderUnknownCount  = parcel.readInt();
      Integer tmpGenderMale    = parcel.readInt();
      this.genderMaleCount     = tmpGenderMale != -1 ? tmpGenderMale : null;
      Integer tmpGenderFemale  = parcel.readInt();
      this.genderFemaleCount   = tmpGenderFemale != -1 ? tmpGenderFemale : null;
      this.ageUnknownCount     = parcel.readInt();
      Integer tmpAgeChick      = parcel.readInt();
      this.ageChickCount       = tmpAgeChick != -1 ? tmpAgeChick : null;
      Integer tmpAgeJuvenile   = parcel.readInt();
      this.ageJuvenileCount    = tmpAgeJuvenile != -1 ? tmpAgeJuvenile : null;
      Integer tmpAgeImmature   = parcel.readInt();
      this.ageImmatureCount    = tmpAgeImmature != -1 ? tmpAgeImmature : null;
      Integer tmpAgeSubAdult   = parcel.readInt();
      this.ageSubAdultCount    = tmpAgeSubAdult != -1 ? tmpAgeSubAdult : null;
      Integer tmpAgeAdult      = parcel.readInt();
      this.ageAdultCount       = tmpAgeAdult != -1 ? tmpAgeAdult : null;
      this.ringNumber          = parcel.readString();
      byte tmpHasNotification  = parcel.readByte();
      this.hasNotification     = tmpHasNotification == 2 ? null  : tmpHasNotification != 0;
      this.audioId             = parcel.readString();
      this.countType           = parcel.readInt();
      byte tmpNotLifer         = parcel.readByte();
      this.notLifer            = tmpNotLifer == 2 ? null  : tmpNotLifer != 0;
      byte tmpSecret           = parcel.readByte();
      this.secret              = tmpSecret == 2 ? null  : tmpSecret != 0;
      // additionalInformation and recordName are not in the Parcel and stay null after this
      // constructor.
      this.timeZoneOffset      = parcel.readLong();
   }

   /**
    * Adds a Record to the local database but does not call service
    *
    * @param context         the context
    * @param record          the record
    */
   public static void addRecord(Context context, Record record) {
      try {
         // createOrUpdate inserts a new row or overwrites the one with the same id, so it also
         // saves edits. The extra details are stored only after the row write succeeds.
         DatabaseHelper.getHelper(context).getRecordDao().createOrUpdate(record);
         if (record.additionalInformation != null) {
            RecordAdditional.addAdditionInformation(context, record.additionalInformation);
         }
      } catch (SQLException e) {
         // Failure is only logged; the caller gets no signal, and if the row write threw, the
         // details are not saved.
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
   }

   /**
    * Sets the Record in the local database to be deleted but does not call service
    *
    * @param context         the context
    * @param id              the id of the Record to be Archived
    */
	@SuppressWarnings("unchecked")
public static void deleteRecord(Context context, String id) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         UpdateBuilder<Record, String> updateBuilder = helper.getRecordDao().updateBuilder();
         // Soft delete: the row stays, marked archived, with its audio id cleared and lastUpdated
         // set to now. Unlike deleteRecords, no lifelist check runs here.
         updateBuilder.where().idEq(id);
         updateBuilder.updateColumnValue(COLUMN_ARCHIVED, true);
         updateBuilder.updateColumnValue(COLUMN_AUDIO, null);
         updateBuilder.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
         // update returns the matched row count; an unknown id gives 0, which only produces a
         // warning.
         int rowsUpdated = updateBuilder.update();
         if (rowsUpdated != 1) {
            ContextLogger.getInstance(context).w(TAG, "Error deleting record " +
                                                       id + " " + String.valueOf(rowsUpdated) + " items updated.");
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
   }

   /**
    * Deletes a group of Records in the local database but does not call service
    *
    * @param context          the context
    * @param ids              the set of ids of the Records to be Archived
    */
   public static void deleteRecords(Context context, List<String> ids) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         Dao<Record, String> dao = helper.getRecordDao();
         UpdateBuilder<Record, String> updateBuilder = dao.updateBuilder();
         // Same soft delete as deleteRecord but for many ids in one statement; audioId is left as
         // it is here.
         updateBuilder.updateColumnValue(COLUMN_ARCHIVED, true);
         updateBuilder.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
         updateBuilder.where().in(COLUMN_ID, ids);
         // Runs the prepared update through the DAO, and the row count is not checked.
         dao.update(updateBuilder.prepare());

         // See if this affects lifelist, especially when deleting a lifer
         List<Record> verifyLifelistRecords = getRecords(context, ids, false);
         if (verifyLifelistRecords.size() > 0) {
            // Runs only when at least one record was found, so not when none of the ids existed.
            LifelistItem.checkForNewLifelistItem(context, verifyLifelistRecords, false, null, false);
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
   }

   /**
    * Deletes all Records in a trip card in local database without calling the service
    *
    * @param context        the context
    * @param tripCardId     the tripCardId for the records
    */
   public static void deleteRecordsForTripCard(Context context, String tripCardId) {
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         // Archives every row of the trip card, including rows already archived, and refreshes
         // their lastUpdated.
         UpdateBuilder<Record, String> updateBuilder = helper.getRecordDao().updateBuilder();
         updateBuilder.where().eq(COLUMN_TRIP_CARD_ID, tripCardId);
         updateBuilder.updateColumnValue(COLUMN_ARCHIVED, true);
         updateBuilder.updateColumnValue(COLUMN_LAST_UPDATED, new Date());
         updateBuilder.update();

         // See if this affects lifelist, especially when deleting a lifer
         List<Record> records = getAllRecords(context, tripCardId, true, false);
         if (records.size() > 0) {
            LifelistItem.checkForNewLifelistItem(context, records, false, null, false);
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
   }

   /**
    * Finds all the records stored in the local database in a trip card not in the SQL IN clause 'not in' group
    *
    * @param context        the context
    * @param tripCardId     the id for the trip card
    * @param idLeaveKeys    the ids of the records not to return
    * @return               a list of extra records
    */
   public static List<Record> findOrphanedRecords(Context context, String tripCardId, List<String> idLeaveKeys) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();

         Where<Record, String>w = queryBuilder.where();
         // Keeps live rows of the trip card whose id is not in idLeaveKeys.
         w.eq(COLUMN_TRIP_CARD_ID, tripCardId)
          .and()
          .eq(COLUMN_ARCHIVED, false)
          .and()
          .notIn(COLUMN_ID, idLeaveKeys);

         // Oldest first.
         queryBuilder.orderBy(COLUMN_DATE, true);

         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      // Empty list when the query fails.
      return records;
   }

   /**
    * Returns all the non-deleted Records stored in the local database in a trip card
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @return           a list of records
    */
   public static List<Record> getAllRecords(Context context, String tripCardId) {
      // Newest first, with archived rows left out.
      return getAllRecords(context, tripCardId, false, false);
   }

   /**
    * Returns the Records stored in the local database in a trip card
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @param archived   true to return all, even archived items
    * @param reverse    reverse the order of the records
    * @return           a list of records
    */
   private static List<Record> getAllRecords(Context context, String tripCardId, boolean archived, boolean reverse) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();

         Where<Record, String> w = queryBuilder.where();
         // true drops the archived filter and returns every row of the trip card; false keeps only
         // live rows.
         if (archived) {
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId);
         } else {
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId).and().eq(COLUMN_ARCHIVED, false);
         }
         // orderBy's second argument means ascending, so reverse true sorts oldest first and false
         // sorts newest first.
         queryBuilder.orderBy(COLUMN_DATE, reverse);

         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return records;
   }

   /**
    * Returns all the non-deleted Records stored in the local database in a trip card, reversed to return database
    * records oldest to newest
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @return           a list of records
    */
   public static List<Record> getAllRecordsReversed(Context context, String tripCardId) {
      // Oldest first, live rows only.
      return getAllRecords(context, tripCardId, false, true);
   }
   
   /**
    * Returns the date of the 1st record in a trip card
    *
    * @param context    the context
    * @param tripCardId the trip card id
    *
    * @return the Date of the first Record, or null if none exist
    */
   public static Date getFirstRecordDateInTripCard(Context context, String tripCardId) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();
         queryBuilder.where()
             .eq(COLUMN_TRIP_CARD_ID, tripCardId)
             .and()
             .eq(COLUMN_ARCHIVED, false);
         // Ascending date with a limit of 1 yields the earliest live record. The result is null
         // when the trip card has none or the query fails.
         queryBuilder.orderBy(COLUMN_DATE, true)
             .limit(1L);
         List<Record> records = queryBuilder.query();
         if (records != null && records.size() > 0) {
            return records.get(0).date;
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return null;
   }

   /**
    * Get the first record in a trip card
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @return           the record with the earliest date, or null if none exist
    */
   public static Record getFirstRecordInTripCard(Context context, String tripCardId) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();
         queryBuilder.where()
             .eq(COLUMN_TRIP_CARD_ID, tripCardId)
             .and()
             .eq(COLUMN_ARCHIVED, false);
         // Same query as getFirstRecordDateInTripCard but returns the whole row;
         // additionalInformation stays null because only getRecord attaches it.
         queryBuilder.orderBy(COLUMN_DATE, true)
             .limit(1L);
         List<Record> records = queryBuilder.query();
         if (records != null && records.size() > 0) {
            return records.get(0);
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return null;
   }

   /**
    * Gets the year of the first available record
    *
    * @param context        the context
    * @return               the year of the first available record, or 2014 if none exist
    */
   public static int getFirstRecordYear(Context context) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();
         // Looks across every trip card and email for the earliest live record.
         queryBuilder.where()
                     .eq(COLUMN_ARCHIVED, false);
         queryBuilder.orderBy(COLUMN_DATE, true)
                     .limit(1L);
         List<Record> records = queryBuilder.query();
         if (records != null && records.size() > 0) {
            // Calendar uses the device's default zone, so a record near midnight at the turn of
            // the year can report a different year than at the sighting location.
            Calendar c = Calendar.getInstance();
            c.setTime(records.get(0).date);
            return c.get(Calendar.YEAR);
         }
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      // Fixed fallback when no live record exists or the query fails.
      return 2014;
   }

   /**
    * Get a known record from the local database
    *
    * @param context  the context
    * @param id       the id for the record
    * @return         the record
    */
   public static Record getRecord(Context context, String id) {
      try {
         Record record = DatabaseHelper.getHelper(context).getRecordDao().queryForId(id);
         if (record != null) {
            // Extra details are loaded only here; the list queries return records with
            // additionalInformation null.
            record.additionalInformation = RecordAdditional.getAdditionInformation(context, record.id, record.email);
         }
         // null when no row has this id.
         return record;
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return null;
   }

   /**
    * Returns the Records stored in the local database in a trip card, pentad, and date in a field sheet.  This is a
    * strict test where a date must match a date in the field sheet for the returned value to be included in the set
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @param pentad     pentad string
    * @param date       date of the record
    * @return a list of records
    */
   public static List<Record> getRecords(Context context, String tripCardId, String pentad, Date date) {
      // Live records only.
      return getRecords(context, tripCardId, pentad, date, false);
   }

   /**
    * Returns the Records stored in the local database in a trip card, pentad, and date in a field sheet.  This is a
    * strict test where a date must match a date in the field sheet for the returned value to be included in the set.
    * archived flag allows archived items to be retrieved if needed.
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @param pentad     pentad string
    * @param date       date to match a Record
    * @param archived   true to return all, even archived items
    * @return a list of records
    */
   public static List<Record> getRecords(Context context, String tripCardId, String pentad, Date date, boolean archived) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();

         Where<Record, String> w = queryBuilder.where();
         if (archived) {
            // The window runs from date to FieldSheetCalculations.getFieldSheetEndDate(date), with
            // both ends inclusive, within one trip card and pentad.
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId)
                .and()
                .eq(COLUMN_PENTAD, pentad)
                .and()
                .ge(COLUMN_DATE, date)
                .and()
                .le(COLUMN_DATE, FieldSheetCalculations.getFieldSheetEndDate(date));
         } else {
            // Same window with the live-rows filter added.
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId)
                .and()
                .eq(COLUMN_PENTAD, pentad)
                .and()
                .ge(COLUMN_DATE, date)
                .and()
                .le(COLUMN_DATE, FieldSheetCalculations.getFieldSheetEndDate(date))
                .and()
                .eq(COLUMN_ARCHIVED, false);
         }
         // Newest first.
         queryBuilder.orderBy(COLUMN_DATE, false);

         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return records;
   }

   /**
    * Returns the Records stored in the local database in a trip card, with date in a range (start date inclusive but
    * end date exclusive).
    * archived flag allows archived items to be retrieved if needed.
    *
    * @param context    the context
    * @param tripCardId the trip card id
    * @param startDate  start date
    * @param endDate    end date (exclusive)
    * @param archived   true to return all, even archived items
    * @return a list of records
    */
   public static List<Record> getRecords(Context context, String tripCardId, Date startDate, Date endDate, boolean archived) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();

         Where<Record, String> w = queryBuilder.where();
         // Half-open window: a record exactly at startDate is included and one exactly at endDate
         // is not. So back-to-back ranges, such as Monday 00:00 to Tuesday 00:00 and then Tuesday
         // 00:00 to Wednesday 00:00, never both return the same record.
         if (archived) {
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId)
                .and()
                .ge(COLUMN_DATE, startDate)
                .and()
                .lt(COLUMN_DATE, endDate);
         } else {
            w.eq(COLUMN_TRIP_CARD_ID, tripCardId)
                .and()
                .ge(COLUMN_DATE, startDate)
                .and()
                .lt(COLUMN_DATE, endDate)
                .and()
                .eq(COLUMN_ARCHIVED, false);
         }
         // Newest first.
         queryBuilder.orderBy(COLUMN_DATE, false);

         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return records;
   }

   /**
    * Grab all the records given the IDs
    *
    * @param context            the context
    * @param ids                list of ids
    * @param oldestToNewest     true to order the records from oldest to newest
    * @return                   the list of records
    */
   public static List<Record> getRecords(Context context, List<String> ids, boolean oldestToNewest) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();
         // No archived filter, so archived rows are returned too; deleteRecords and
         // deleteRecordsForTripCard's lifelist step rely on seeing the rows they just archived.
         queryBuilder.where().in(COLUMN_ID, ids);
         // oldestToNewest maps straight to ascending order.
         queryBuilder.orderBy(COLUMN_DATE, oldestToNewest);
         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return records;
   }
   
   /**
    * Returns all the Records in a trip card, excluding Unidentified species records
    *
    * @param context          the context
    * @return a list of records
    */
   public static List<Record> getRecordsWithouUnidentified(Context context, String tripCardId) {
      List<Record> records = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         QueryBuilder<Record, String> queryBuilder = helper.getRecordDao().queryBuilder();
         // Compares the species_id column with the Unidentified id, live rows only.
         queryBuilder.where()
                     .eq(COLUMN_TRIP_CARD_ID, tripCardId)
                     .and()
                     .eq(COLUMN_ARCHIVED, false)
                     .and()
                     .ne(COLUMN_SPECIES_ID, Constants.UNIDENTIFIED_SPECIES_ID);
         // Oldest first.
         queryBuilder.orderBy(COLUMN_DATE, true);
         records = queryBuilder.query();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      return records;
   }

   /**
    * Returns the species ids of all the non-archived Records in a trip card
    *
    * @param context          the context
    * @param tripCardId       the trip card ID
    * @return                 a list of species ids
    */
   public static List<String> getSpeciesIds(Context context, String tripCardId) {
      List<String> speciesIds = new ArrayList<>();
      try {
         DatabaseHelper helper = DatabaseHelper.getHelper(context);
         // archived = 0 because SQLite keeps the boolean column as an integer. The trip card id is
         // bound as a parameter to the query.
         speciesIds = helper.getRecordDao()
                            .queryRaw("SELECT species_id from RECORD WHERE tripCardId = ? AND archived = 0",
                                      new RawRowMapper<String>() {
                                                  // Returns the single selected column. There is no
                                                  // DISTINCT or ORDER BY, so a species appears once
                                                  // per record, in whatever order SQLite returns.
                                                  public String mapRow(String[] columnNames, String[] resultColumns) {
                                                     return resultColumns[0];
                                                  }
                                      },
                                      tripCardId
                           ).getResults();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      // Empty list when the query fails.
      return speciesIds;
   }

   /**
    * Look for any Records with the previous email and change it to the current one
    *
    * @param context        the context
    * @param previousEmail  the previous email
    * @param currentEmail   the newly updated email value
    */
   public static void updateEmail(Context context, String previousEmail, String currentEmail) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         UpdateBuilder<Record, String> updateBuilder = helper.getRecordDao().updateBuilder();
         // Matches every row with the old email, archived or not. lastUpdated is left unchanged
         // and the extra details are not touched.
         updateBuilder.where().eq(COLUMN_EMAIL, previousEmail);
         updateBuilder.updateColumnValue(COLUMN_EMAIL, currentEmail);
         updateBuilder.update();
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
   }

   /**
    * Updates an existing Record in the local database with the given species, clearing its notification flag
    *
    * @param context         the context
    * @param record          the Record to update
    * @param speciesId       the new species ID
    *
    * @return                the updated Record, or null on a database error
    */
   public static Record updateRecord(Context context, Record record, String speciesId) {
      DatabaseHelper helper = DatabaseHelper.getHelper(context);
      try {
         // Changes the passed record in place before writing, so the caller's object shows the new
         // values even when the write fails.
         record.lastUpdated = new Date();
         record.hasNotification = false;
         // Replaces the id-only or stale species with the one loaded for speciesId.
         record.species = Species.getSpeciesById(context, speciesId);
         // Recomputed from the record's current coordinates, so a location change the caller made
         // before this call also moves the pentad.
         record.pentad = PentadUtils.getPentadFromLatitudeLongitude(record.locationLatitude, record.locationLongitude);
         // The update matches by id; 0 rows means the record was never added, which only logs a
         // warning.
         int rowsUpdated = helper.getRecordDao().update(record);
         if (rowsUpdated != 1) {
            ContextLogger.getInstance(context).w(TAG, "Error updating record " +
                                                      record.id + " " + String.valueOf(rowsUpdated) + " items updated.");
         }

         // Update any additional information
         if (record.additionalInformation != null && record.additionalInformation.modified) {
            RecordAdditional.updateRecordAdditional(context, record.additionalInformation);
         }

         return record;
      } catch (SQLException e) {
         ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
      }
      // Reached only after an SQLException.
      return null;
   }

   /*
    * Takes the most recent record and puts it at the top of the list
    */
   @Override
   public int compareTo(@NonNull Record another) {
      // The arguments are reversed so later dates sort first. For example, this at 10:00 and
      // another at 11:00 gives a positive result, and this lands after another. Both records need
      // a date and a species.
      int initial = another.date.compareTo(date);
      if (initial != 0) {
         return initial;
      }
      // On equal dates, species ids in ascending order break the tie, so simultaneous records
      // always sort the same way.
      return species.id.compareTo(another.species.id);
   }

   /*
    * Parcelable boiler plate
    */
   public int describeContents() {
      // The Parcel holds no file descriptors.
      return 0;
   }

   /**
    * Simple equals method
    *
    * @param obj     the object to compare with
    * @return        true if both records hold the same values
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      Class objClass = obj.getClass();
      // Exact class match, so a subclass instance never equals a Record, even with the same
      // values.
      if (!(Record.class == objClass)) {
         return false;
      }

      Record rec = (Record)obj;

      // These fields are dereferenced without null checks, so both records must have them set,
      // unlike after the Record(String) constructor.
      if (!this.id.equals(rec.id)) return false;
      if (!this.archived.equals(rec.archived)) return false;
      if (!this.count.equals(rec.count)) return false;
      if (!this.seen.equals(rec.seen)) return false;
      // Species are compared by id only, not by the rest of the Species object.
      if (!this.species.id.equals(rec.species.id)) return false;
      if (!this.tripCardId.equals(rec.tripCardId)) return false;
      if (!this.date.equals(rec.date)) return false;
      if (!this.lastUpdated.equals(rec.lastUpdated)) return false;
      if (!this.locationLatitude.equals(rec.locationLatitude)) return false;
      if (!this.locationLongitude.equals(rec.locationLongitude)) return false;
      if (comment != null ? !comment.equals(rec.comment) : rec.comment != null) return false;
      if (!this.email.equals(rec.email)) return false;
      if (accuracy != null ? !accuracy.equals(rec.accuracy) : rec.accuracy != null) return false;
      if (pentad != null ? !pentad.equals(rec.pentad) : rec.pentad != null) return false;
      // Enum constants are compared by identity.
      if (aliveDead != rec.aliveDead)
         return false;
      if (sightingAltitude != null ? !sightingAltitude.equals(rec.sightingAltitude) : rec.sightingAltitude != null)
         return false;
      if (countType != null ? !countType.equals(rec.countType) : rec.countType != null)
         return false;
      if (genderUnknownCount != null ? !genderUnknownCount.equals(rec.genderUnknownCount) : rec.genderUnknownCount != null)
         return false;
      if (genderMaleCount != null ? !genderMaleCount.equals(rec.genderMaleCount) : rec.genderMaleCount != null)
         return false;
      if (genderFemaleCount != null ? !genderFemaleCount.equals(rec.genderFemaleCount) : rec.genderFemaleCount != null)
         return false;
      if (ageUnknownCount != null ? !ageUnknownCount.equals(rec.ageUnknownCount) : rec.ageUnknownCount != null)
         return false;
      if (ageChickCount != null ? !ageChickCount.equals(rec.ageChickCount) : rec.ageChickCount != null)
         return false;
      if (ageJuvenileCount != null ? !ageJuvenileCount.equals(rec.ageJuvenileCount) : rec.ageJuvenileCount != null)
         return false;
      if (ageImmatureCount != null ? !ageImmatureCount.equals(rec.ageImmatureCount) : rec.ageImmatureCount != null)
         return false;
      if (ageSubAdultCount != null ? !ageSubAdultCount.equals(rec.ageSubAdultCount) : rec.ageSubAdultCount != null)
         return false;
      if (ageAdultCount != null ? !ageAdultCount.equals(rec.ageAdultCount) : rec.ageAdultCount != null)
         return false;
      if (ringNumber != null ? !ringNumber.equals(rec.ringNumber) : rec.ringNumber != null)
         return false;
      if (hasNotification != null ? !hasNotification.equals(rec.hasNotification) : rec.hasNotification != null)
         return false;
      if (audioId != null ? !audioId.equals(rec.audioId) : rec.audioId != null)
         return false;
      if (!this.notLifer.equals(rec.notLifer)) return false;
      if (!this.secret.equals(rec.secret)) return false;
      if (!this.timeZoneOffset.equals(rec.timeZoneOffset)) return false;
      // countExact and recordName take no part in equality.
      return (additionalInformation != null ? additionalInformation.equals(rec.additionalInformation) : rec.additionalInformation == null);

   }

   public Integer getAltitude() {
      // intValue truncates toward zero, so 123.9 gives 123 and -5.7 gives -5; null stays null.
      return (sightingAltitude == null) ? null : sightingAltitude.intValue();
   }

   public Species getSpecies(Context context) {
      // Swaps the id-only species for the one Species.getSpeciesById loads, so later reads of the
      // field see it. The lookup runs on every call.
      species = Species.getSpeciesById(context, species.id);
      return species;
   }

   /**
    * Calculate a hash code from the record fields
    *
    * @return        a hash code
    */
   @Override
   public int hashCode() {
      // A 31-multiplier fold over the fields; int overflow simply wraps. hasNotification,
      // notLifer, secret and timeZoneOffset are unboxed here and must be non-null.
      int result = id.hashCode();
      result = 31 * result + archived.hashCode();
      result = 31 * result + count.hashCode();
      result = 31 * result + seen.hashCode();
      result = 31 * result + species.hashCode();
      result = 31 * result + tripCardId.hashCode();
      result = 31 * result + date.hashCode();
      result = 31 * result + lastUpdated.hashCode();
      result = 31 * result + locationLatitude.hashCode();
      result = 31 * result + locationLongitude.hashCode();
      result = 31 * result + (comment != null ? comment.hashCode() : 0);
      result = 31 * result + email.hashCode();
      result = 31 * result + (accuracy != null ? accuracy.hashCode() : 0);
      result = 31 * result + (pentad != null ? pentad.hashCode() : 0);
      result = 31 * result + (aliveDead != null ? aliveDead.hashCode() : 0);
      result = 31 * result + (sightingAltitude != null ? sightingAltitude.hashCode() : 0);
      result = 31 * result + (countType != null ? countType.hashCode() : 0);
      result = 31 * result + (genderUnknownCount != null ? genderUnknownCount.hashCode() : 0);
      result = 31 * result + (genderMaleCount != null ? genderMaleCount.hashCode() : 0);
      result = 31 * result + (genderFemaleCount != null ? genderFemaleCount.hashCode() : 0);
      result = 31 * result + (ageUnknownCount != null ? ageUnknownCount.hashCode() : 0);
      result = 31 * result + (ageChickCount != null ? ageChickCount.hashCode() : 0);
      result = 31 * result + (ageJuvenileCount != null ? ageJuvenileCount.hashCode() : 0);
      result = 31 * result + (ageImmatureCount != null ? ageImmatureCount.hashCode() : 0);
      result = 31 * result + (ageSubAdultCount != null ? ageSubAdultCount.hashCode() : 0);
      result = 31 * result + (ageAdultCount != null ? ageAdultCount.hashCode() : 0);
      result = 31 * result + (ringNumber != null ? ringNumber.hashCode() : 0);
      result = 31 * result + hasNotification.hashCode();
      result = 31 * result + (audioId != null ? audioId.hashCode() : 0);
      result = 31 * result + (additionalInformation != null ? additionalInformation.hashCode() : 0);
      result = 31 * result + (countType != null ? countType.hashCode() : 0);
      result = 31 * result + notLifer.hashCode();
      result = 31 * result + secret.hashCode();
      result = 31 * result + timeZoneOffset.hashCode();
      return result;
   }

   @Override
   public Record objectFromReader(JsonReader reader, String email) throws IOException {
      // The JSON carries no email, so the caller's value is set on the record.
      return readObject(reader, email);
   }

   @Override
   public ArrayList<Record> objectsFromReader(JsonReader reader, String email) throws IOException {
      ArrayList<Record> ret = new ArrayList<>();

      // Expects a JSON array of record objects and consumes the whole array, closing bracket
      // included.
      reader.beginArray();
      while (reader.hasNext()) {
         ret.add(readObject(reader, email));
      }
      reader.endArray();
      return ret;
   }

   @Override
   public Record readObject(JsonReader reader, String email) throws IOException {
      // Gets a newly generated id, which is overwritten when the JSON has _id.
      Record rec = new Record();
      rec.email = email;

      // Set default values
      rec.count = rec.ageChickCount = rec.ageJuvenileCount = rec.ageImmatureCount = rec.ageSubAdultCount = rec.ageAdultCount =
           rec.ageUnknownCount = rec.genderMaleCount = rec.genderFemaleCount = rec.genderUnknownCount = 0;

      // Counts start at 0 rather than the constructors' 1. So a missing count key means zero, and
      // the arithmetic after the loop never unboxes a null.
      reader.beginObject();
      while (reader.hasNext()) {
         // Keys this loop does not handle, pentad among them, reach the final else and are
         // skipped.
         String name = reader.nextName();
         if (name.equals(JSON_ID)) {
            rec.id = reader.nextString();
         } else if (name.equals(JSON_ARCHIVED)) {
            rec.archived = reader.nextBoolean();
         } else if (name.equals(JSON_COUNT)) {
            rec.count = reader.nextInt();
         } else if (name.equals(JSON_SEEN)) {
            rec.seen = reader.nextBoolean();
         } else if (name.equals(JSON_SPECIES_ID)) {
            rec.species = new Species(reader.nextString());
         } else if (name.equals(JSON_TRIP_CARD_ID)) {
            rec.tripCardId = reader.nextString();
         } else if (name.equals(JSON_DATE) && reader.peek() != JsonToken.NULL) {
            rec.date = DateUtils.getLocalDate(reader.nextString());
         } else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
            rec.lastUpdated = DateUtils.getLocalDate(reader.nextString());
         } else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
            rec.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
         } else if (name.equals(JSON_LOCATION) && reader.peek() != JsonToken.NULL) {
            // A two-element array, latitude first then longitude, in the same order writeObject
            // uses.
            reader.beginArray();
            rec.locationLatitude = reader.nextDouble();
            rec.locationLongitude = reader.nextDouble();
            reader.endArray();
         } else if (name.equals(JSON_COMMENT) && reader.peek() != JsonToken.NULL) {
            rec.comment = reader.nextString();
         } else if (name.equals(JSON_ACCURACY) && reader.peek() != JsonToken.NULL) {
            // Parsed as a double and narrowed to a float.
            rec.accuracy = (float)reader.nextDouble();
         } else if (name.equals(JSON_ALIVE_DEAD)) {
            rec.aliveDead = AliveDead.getEnumFromInt(reader.nextInt());
         } else if (name.equals(JSON_ALTITUDE) && reader.peek() != JsonToken.NULL) {
            rec.sightingAltitude = reader.nextDouble();
         } else if (name.equals(JSON_COUNT_EXACT)) {
            rec.countExact = reader.nextBoolean();
         } else if (name.equals(JSON_GENDER_COUNT) && reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.beginObject();
            while (reader.hasNext()) {
               String innerName = reader.nextName();
               if (innerName.equals(JSON_GENDER_MALE)  && reader.peek() != JsonToken.NULL) {
                  rec.genderMaleCount = reader.nextInt();
               } else if (innerName.equals(JSON_GENDER_FEMALE)  && reader.peek() != JsonToken.NULL) {
                  rec.genderFemaleCount = reader.nextInt();
               } else if (innerName.equals(JSON_GENDER_UNKNOWN)) {
                  // A zero or negative value here is replaced after the loop by the derived
                  // remainder.
                  rec.genderUnknownCount = reader.nextInt();
               } else {
                  reader.skipValue();
               }
            }
            reader.endObject();
         }
         else if (name.equals(JSON_AGE_COUNT) && reader.peek() != JsonToken.BEGIN_ARRAY) {
            // Same handling as genderCount, for the six age keys.
            reader.beginObject();
            while (reader.hasNext()) {
               String innerName = reader.nextName();
               if (innerName.equals(JSON_AGE_CHICK)  && reader.peek() != JsonToken.NULL) {
                  rec.ageChickCount = reader.nextInt();
               } else if (innerName.equals(JSON_AGE_JUVENILE)  && reader.peek() != JsonToken.NULL) {
                  rec.ageJuvenileCount = reader.nextInt();
               } else if (innerName.equals(JSON_AGE_IMMATURE)  && reader.peek() != JsonToken.NULL) {
                  rec.ageImmatureCount = reader.nextInt();
               } else if (innerName.equals(JSON_AGE_SUBADULT)  && reader.peek() != JsonToken.NULL) {
                  rec.ageSubAdultCount = reader.nextInt();
               } else if (innerName.equals(JSON_AGE_ADULT) && reader.peek() != JsonToken.NULL) {
                  rec.ageAdultCount = reader.nextInt();
               } else if (innerName.equals(JSON_AGE_UNKNOWN)) {
                  rec.ageUnknownCount = reader.nextInt();
               } else {
                  reader.skipValue();
               }
            }
            reader.endObject();
         } else if (name.equals(JSON_RING_NUMBER) && reader.peek() != JsonToken.NULL) {
            rec    .ringNumber = reader.nextString();
         } else if (name.equals(JSON_HAS_NOTIFICATION)) {
            rec.hasNotification = reader.nextBoolean();
         } else if (name.equals(JSON_COUNT_TYPE)) {
            Integer value = reader.nextInt();
            // The derivation uses countExact and count as read so far, so it depends on those keys
            // coming earlier in the object. countExact false gives COUNT_ESTIMATE (2); count 5
            // gives COUNT_EXACT (1); count 1, or no count read yet, gives COUNT_NOT_SPECIFIED (0).
            if (value == -1) {
               // Unset count type: derive it from the exact count flag and the count
               value = Boolean.FALSE.equals(rec.countExact) ? COUNT_ESTIMATE
                                                            : (rec.count > 1 ? COUNT_EXACT : COUNT_NOT_SPECIFIED);
            }
            rec.countType = value;
         } else if (name.equals(JSON_NOT_LIFER)) {
            rec.notLifer = reader.nextBoolean();
         } else if (name.equals(JSON_SECRET)) {
            rec.secret = reader.nextBoolean();
         } else if (name.equals(JSON_TZ_OFFSET)) {
            rec.timeZoneOffset = reader.nextLong();

         } else {
            // Anything unrecognised, or a null under a guarded key, is consumed here so the reader
            // stays aligned.
            reader.skipValue();
         }
      }
      reader.endObject();

      // Set unknown gender count
      int genderUnknownCount = rec.count - rec.genderMaleCount - rec.genderFemaleCount;
      // A positive unknown from the JSON wins; otherwise the remainder after male and female is
      // used, floored at 0. For example, count 5, male 2, female 1 and no unknown key gives 2,
      // while count 3, male 2, female 2 gives -1, stored as 0.
      if (rec.genderUnknownCount > 0) {
         // The chained assignment keeps the JSON value, so the assignment after the branch stores
         // it unchanged.
         rec.genderUnknownCount = genderUnknownCount = rec.genderUnknownCount;
      } else {
         genderUnknownCount = genderUnknownCount > 0 ? genderUnknownCount : 0;
      }
      rec.genderUnknownCount = genderUnknownCount;

      // Set unknown age count
      int ageUnknownCount = rec.count - rec.ageChickCount - rec.ageJuvenileCount - rec.ageImmatureCount -
                              rec.ageSubAdultCount - rec.ageAdultCount;
      // Same rule for age. For example, count 10, adult 4 and juvenile 3 with no unknown key gives
      // 3, but a JSON unknown of 6 stays 6 even though 4 + 3 + 6 exceeds 10.
      if (rec.ageUnknownCount > 0) {
         rec.ageUnknownCount = ageUnknownCount = rec.ageUnknownCount;
      } else {
         ageUnknownCount = ageUnknownCount > 0 ? ageUnknownCount : 0;
      }
      rec.ageUnknownCount = ageUnknownCount;

      // Recomputed from the parsed coordinates, because any pentad in the JSON was skipped.
      rec.pentad = PentadUtils.getPentadFromLatitudeLongitude(rec.locationLatitude, rec.locationLongitude);

      return rec;
   }

   @Override
   public String toString() {
      // Shows the species by id and the dates through DateUtils.getFullLocalDate;
      // additionalInformation, audioId and countExact are left out.
      return "Record{" + "id='" +
               id + '\'' + ", archived=" + archived + ", count=" + count + ", seen=" + seen + ", speciesId='" +
               ((species == null) ? null : species.id) + '\'' + ", tripCardId='" + tripCardId + '\'' + ", date=" +
               ((date == null) ? null : DateUtils.getFullLocalDate(date)) + ", lastUpdated=" +
               ((lastUpdated == null) ? null : DateUtils.getFullLocalDate(lastUpdated)) + ", locationLatitude=" +
               locationLatitude + ", locationLongitude=" + locationLongitude + ", comment='" + comment + '\'' +
               ", email='" + email + '\'' + ", accuracy=" + accuracy + ", pentad='" + pentad + '\'' + ", aliveDead=" +
               aliveDead + ", sightingAltitude=" + sightingAltitude + ", countType=" + countType +
               ", genderUnknownCount=" + genderUnknownCount + ", genderMaleCount=" + genderMaleCount +
               ", genderFemaleCount=" + genderFemaleCount + ", ageUnknownCount=" + ageUnknownCount +
               ", ageChickCount=" + ageChickCount + ", ageJuvenileCount=" + ageJuvenileCount +
               ", ageImmatureCount=" + ageImmatureCount +", ageSubAdultCount=" + ageSubAdultCount +
               ", ageAdultCount=" + ageAdultCount + ", ringNumber='" + ringNumber + '\'' +
               ", hasNotification=" + hasNotification + ", timeZoneOffset=" + timeZoneOffset + ", " +
               "notLifer=" + notLifer + ", secret=" + secret + '}';
   }


   @Override
   public void writeObject(JsonWriter writer, Record rec) throws IOException {
      writer.beginObject();
      // Set object data
      writer.name(JSON_ID).value(rec.id);
      // The booleanValue calls here and below need archived, seen, countExact, hasNotification,
      // notLifer and secret to be non-null, and species and aliveDead must be set as well.
      writer.name(JSON_ARCHIVED).value(rec.archived.booleanValue());
      // Boxed numbers go through JsonWriter.value(Number), which writes JSON null for null.
      writer.name(JSON_COUNT).value(rec.count);
      writer.name(JSON_SEEN).value(rec.seen.booleanValue());
      writer.name(JSON_SPECIES_ID).value(rec.species.id);
      writer.name(JSON_TRIP_CARD_ID).value(rec.tripCardId);
      // Dates are written with DateUtils.getFullDate, and a null date becomes JSON null, which
      // readObject skips.
      writer.name(JSON_DATE).value((rec.date == null) ? null : DateUtils.getFullDate(rec.date));
      writer.name(JSON_LAST_UPDATED).value((rec.lastUpdated == null) ? null : DateUtils.getFullDate(rec.lastUpdated));
      // Location
      writer.name(JSON_LOCATION);
      // Latitude then longitude, the order readObject expects.
      writer.beginArray();
      writer.value(rec.locationLatitude);
      writer.value(rec.locationLongitude);
      writer.endArray();
      // The remaining data
      writer.name(JSON_COMMENT).value(StringUtils.escapeNonPrintableCharacters(rec.comment));
      writer.name(JSON_ACCURACY).value(rec.accuracy);
      writer.name(JSON_ALIVE_DEAD).value(rec.aliveDead.getValue());
      writer.name(JSON_ALTITUDE).value(rec.sightingAltitude);
      writer.name(JSON_COUNT_EXACT).value(rec.countExact.booleanValue());
      // Written as held; readObject derives a value only when it reads -1.
      writer.name(JSON_COUNT_TYPE).value(rec.countType);
      // Count of gender obejct
      writer.name(JSON_GENDER_COUNT);
      writer.beginObject();
      // unknown is always written, while male and female are written only when set; a missing key
      // reads back as 0.
      writer.name(JSON_GENDER_UNKNOWN).value(rec.genderUnknownCount);
      if (rec.genderMaleCount != null) {
         writer.name(JSON_GENDER_MALE).value(rec.genderMaleCount);
      }
      if (rec.genderFemaleCount != null) {
         writer.name(JSON_GENDER_FEMALE).value(rec.genderFemaleCount);
      }
      writer.endObject();
      // Count of ages object
      writer.name(JSON_AGE_COUNT);
      writer.beginObject();
      // Same pattern for the age classes.
      writer.name(JSON_AGE_UNKNOWN).value(rec.ageUnknownCount);
      if (rec.ageChickCount != null) {
         writer.name(JSON_AGE_CHICK).value(rec.ageChickCount);
      }
      if (rec.ageJuvenileCount != null) {
         writer.name(JSON_AGE_JUVENILE).value(rec.ageJuvenileCount);
      }
      if (rec.ageImmatureCount != null) {
         writer.name(JSON_AGE_IMMATURE).value(rec.ageImmatureCount);
      }
      if (rec.ageSubAdultCount != null) {
         writer.name(JSON_AGE_SUBADULT).value(rec.ageSubAdultCount);
      }
      if (rec.ageAdultCount != null) {
         writer.name(JSON_AGE_ADULT).value(rec.ageAdultCount);
      }
      writer.endObject();
      // Ring number
      writer.name(JSON_RING_NUMBER).value(StringUtils.escapeNonPrintableCharacters(rec.ringNumber));
      writer.name(JSON_HAS_NOTIFICATION).value(rec.hasNotification.booleanValue());
      writer.name(JSON_NOT_LIFER).value(rec.notLifer.booleanValue());
      writer.name(JSON_SECRET).value(rec.secret.booleanValue());
      writer.name(JSON_TZ_OFFSET).value(rec.timeZoneOffset);
      // readObject skips this key and recomputes the pentad from the location.
      writer.name(JSON_PENTAD).value(rec.pentad);
      writer.endObject();
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // The order here defines the Parcel layout that the Parcel constructor reads, so change both
      // together.
      parcel.writeString(id);
      // Nullable Booleans become one byte: 2 for null, otherwise 1 or 0.
      if (archived == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(archived ? 1 : 0));
      }
      // count, genderUnknownCount, ageUnknownCount, countType and timeZoneOffset are unboxed with
      // no sentinel and must be non-null.
      parcel.writeInt(count);
      if (seen == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(seen ? 1 : 0));
      }
      // Only the species id is sent.
      parcel.writeString(species.id);
      parcel.writeString(tripCardId);
      // -1 stands for a null Date.
      parcel.writeLong(date != null ? date.getTime() : -1);
      parcel.writeLong(lastUpdated != null ? lastUpdated.getTime() : - 1);
      parcel.writeDouble(locationLatitude);
      parcel.writeDouble(locationLongitude);
      parcel.writeString(comment);
      parcel.writeString(email);
      // -1 stands for null in the nullable float, the double and the optional counts below.
      parcel.writeFloat(accuracy != null ? accuracy : -1);
      parcel.writeString(pentad);
      // aliveDead must be non-null here.
      parcel.writeInt(aliveDead.getValue());
      parcel.writeDouble(sightingAltitude != null ? sightingAltitude : -1);
      if (countExact == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(countExact ? 1 : 0));
      }
      parcel.writeInt(genderUnknownCount);
      parcel.writeInt(genderMaleCount != null ? genderMaleCount : -1);
      parcel.writeInt(genderFemaleCount != null ? genderFemaleCount : -1);
      parcel.writeInt(ageUnknownCount);
      parcel.writeInt(ageChickCount != null ? ageChickCount : -1);
      parcel.writeInt(ageJuvenileCount != null ? ageJuvenileCount : -1);
      parcel.writeInt(ageImmatureCount != null ? ageImmatureCount : -1);
      parcel.writeInt(ageSubAdultCount != null ? ageSubAdultCount : -1);
      parcel.writeInt(ageAdultCount != null ? ageAdultCount : -1);
      parcel.writeString(ringNumber);
      if (hasNotification == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(hasNotification ? 1 : 0));
      }
      parcel.writeString(audioId);
      parcel.writeInt(countType);
      if (notLifer == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(notLifer ? 1 : 0));
      }
      if (secret == null) {
         parcel.writeByte((byte)2);
      } else {
         parcel.writeByte((byte)(secret ? 1 : 0));
      }
      // additionalInformation and recordName are not written.
      parcel.writeLong(timeZoneOffset);
   }

   /*
    * Necessary code for JsonBase classes
    */
   @Override
   public void writerFromJson(JsonWriter writer, Record obj) throws IOException {
      // A single object, with the same layout writeObject produces.
      writeObject(writer, obj);
   }

   @Override
   public void writerFromJson(JsonWriter writer, List<Record> objs) throws IOException {
      // Wraps the records in a JSON array, the shape objectsFromReader reads.
      writer.beginArray();
      for (Record rec : objs) {
         writeObject(writer, rec);
      }
      writer.endArray();
   }

   /**
    * Android looks up this field by the name CREATOR to rebuild records from a Parcel.
    */
   public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
      public Record createFromParcel(Parcel parcel) {
         return new Record(parcel);
      }
      // Supplies a typed array when records are read from a Parcel as an array.
      public Record[] newArray(int size) {
         return new Record[size];
      }
   };
}

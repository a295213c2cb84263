/*
 * Represents a geographic region in three ways: as a database row through ORMLite annotations, as
 * a Parcelable passed between Android components, and as an object parsed from a JSON stream.
 * readObject builds instances from that JSON and fills name and shortName from key when they are
 * absent. Static helpers query stored regions by key or list the main, non-archived ones.
 * writeToParcel and the Parcel constructor must keep the same field order and the same encodings
 * for null Booleans and dates. equals and hashCode cover every persisted field, and compareTo
 * orders by main status first, then by key.
 */
package com.ralrodex.common.region;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.user.Language;
import com.ralrodex.common.utils.DateUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable
public class Region extends JsonBase<Region> implements Parcelable, Comparable<Region> {
    /**
     * getAllRegion upper-cases this, so the pseudo-region's key is "ALL".
     */
    public static final String ALL = "all";
    /**
     * Same text as RegionOption.SOUTHERN_AFRICA's toString.
     */
    public static final String SNA = "southernAfrica";

    private static final String TAG = Region.class.getSimpleName();

    /**
     * Element names in the JSON read by readObject. JSON_SERVICE_UPDATED fills the inherited
     * serviceUpdated field.
     */
    private static final String JSON_ID = "_id";
    private static final String JSON_KEY = "key";
    private static final String JSON_PRIMARY = "defaultLanguagePrimary";
    private static final String JSON_SECONDARY = "defaultLanguageSecondary";
    private static final String JSON_TERTIARY = "defaultLanguageTertiary";
    private static final String JSON_MAIN = "mainRegion";
    private static final String JSON_NAME = "name";
    private static final String JSON_SHORT_NAME = "shortName";
    private static final String JSON_SPECIES = "species";
    private static final String JSON_LAST_UPDATED = "lastUpdated";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_ARCHIVED = "archived";

    /**
     * These column names equal the field names because ORMLite names columns after fields by
     * default, so renaming a field means updating these strings.
     */
    public static String COLUMN_ID = "id";
    public static String COLUMN_KEY = "key";
    private static String COLUMN_ARCHIVED = "isArchived";
    private static String COLUMN_MAIN = "isMain";
    private static String COLUMN_LAST_UPDATED = "lastUpdated";

    /**
     * The primary key; id = true makes ORMLite use this string for lookups and updates.
     */
    @DatabaseField(id = true, canBeNull = false) public String id;
    @DatabaseField(canBeNull = false) public String key;
    /**
     * A foreign reference stores only the language's id in this table; foreignAutoRefresh loads
     * the full Language row whenever a Region is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true) public Language primaryLanguage;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true) public Language secondaryLanguage;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true) public Language tertiaryLanguage;
    /**
     * isMain and isArchived share one indexName, so ORMLite builds a single composite index over
     * both, matching the filter used in getAll.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false", indexName = "region_archived_main_idx") private Boolean isMain;
    /**
     * DATE_LONG stores the date as epoch milliseconds.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG) private Date lastUpdated;
    @DatabaseField(canBeNull = false, defaultValue = "false", indexName = "region_archived_main_idx") private Boolean isArchived;
    /**
     * SERIALIZABLE stores the whole list as one serialized blob, so rows cannot be queried by
     * species id.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) public ArrayList<String> speciesIdList;
    @DatabaseField(canBeNull = false) public String name;
    @DatabaseField(canBeNull = false) public String shortName;

    /**
     * No-argument constructor needed by ORMLite and used by readObject and getAllRegion.
     */
    public Region(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Byte 2 restores a null Boolean
     * and a long of -1 restores a null date.
     */
    protected Region(Parcel in) {
        id = in.readString();
        key = in.readString();
        primaryLanguage = in.readParcelable(Language.class.getClassLoader());
        secondaryLanguage = in.readParcelable(Language.class.getClassLoader());
        tertiaryLanguage = in.readParcelable(Language.class.getClassLoader());
        byte tmpIsMain = in.readByte();
        isMain = tmpIsMain == 2 ? null : tmpIsMain != 0;
        long tmpLastUpdated = in.readLong();
        lastUpdated = tmpLastUpdated != -1 ? new Date(tmpLastUpdated) : null;
        byte tmpIsArchived = in.readByte();
        isArchived = tmpIsArchived == 2 ? null : tmpIsArchived != 0;
        speciesIdList = in.readArrayList(String.class.getClassLoader());
        name = in.readString();
        shortName = in.readString();
    }

    /**
     * Required by Parcelable so Android can rebuild single Regions and arrays of them from a
     * Parcel.
     */
    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    /**
     * Returns only rows with isArchived false and isMain true. On SQLException the error is logged
     * and the empty list created above is returned.
     */
    public static List<Region> getAll(Context context) {
        List<Region> resultList = new ArrayList<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        try {
            Map<String, Object> queryMap = new HashMap<>();
            queryMap.put(COLUMN_ARCHIVED, false);
            queryMap.put(COLUMN_MAIN, true);
            resultList = databaseHelper.getRegionDao().queryForFieldValues(queryMap);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return resultList;
    }

    /**
     * Builds an unsaved Region with key "ALL"; every other field, including id, stays null.
     */
    public static Region getAllRegion() {
        Region result = new Region();
        result.key = ALL.toUpperCase();
        return result;
    }

    /**
     * Returns the first row whose key column equals key, or null when none matches. On
     * SQLException it logs and returns a blank Region instead of null.
     */
    public static Region getRegionByKey(Context context, String key) {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        Region result = null;
        try {
            QueryBuilder<Region, String> queryBuilder = databaseHelper.getRegionDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_KEY, key);
            PreparedQuery<Region> query = queryBuilder.prepare();
            result = databaseHelper.getRegionDao().queryForFirst(query);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            result = new Region();
        }
        return result;
    }

    /**
     * Yields null both when no region has the key and when the query failed, since the blank
     * Region from getRegionByKey has a null speciesIdList.
     */
    public static List<String> getRegionSpeciesByKey(Context context, String key) {
        Region region = getRegionByKey(context, key);
        return region != null ? region.speciesIdList : null;
    }

    @Override
    public int compareTo(@NonNull Region other) {
        // Non-main regions sort before main regions, then by key
        int compare = isMain ^ other.isMain ? (!isMain ? -1 : 1) : 0;
        if (compare != 0) {
            return compare;
        }
        return key.compareTo(other.key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes rather than using instanceof, so a subclass instance never equals a
        // Region.
        if (o == null || Region.class != o.getClass()) {
            return false;
        }
        Region region = (Region) o;
        if (!id.equals(region.id)) {
            return false;
        }
        if (!key.equals(region.key)) {
            return false;
        }
        if (!primaryLanguage.equals(region.primaryLanguage)) {
            return false;
        }
        if (!secondaryLanguage.equals(region.secondaryLanguage)) {
            return false;
        }
        if (!tertiaryLanguage.equals(region.tertiaryLanguage)) {
            return false;
        }
        if (!isMain.equals(region.isMain)) {
            return false;
        }
        if (!lastUpdated.equals(region.lastUpdated)) {
            return false;
        }
        if (!isArchived.equals(region.isArchived)) {
            return false;
        }
        // speciesIdList is the only field compared null-safely; two null lists count as equal.
        if (speciesIdList != null ? !speciesIdList.equals(region.speciesIdList) : region.speciesIdList != null) {
            return false;
        }
        if (!name.equals(region.name)) {
            return false;
        }
        return shortName.equals(region.shortName);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal Regions hash
        // alike. A null speciesIdList contributes 0.
        int result = id.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + primaryLanguage.hashCode();
        result = 31 * result + secondaryLanguage.hashCode();
        result = 31 * result + tertiaryLanguage.hashCode();
        result = 31 * result + isMain.hashCode();
        result = 31 * result + lastUpdated.hashCode();
        result = 31 * result + isArchived.hashCode();
        result = 31 * result + (speciesIdList != null ? speciesIdList.hashCode() : 0);
        result = 31 * result + name.hashCode();
        result = 31 * result + shortName.hashCode();
        return result;
    }

    @Override
    public Region objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    @Override
    public ArrayList<Region> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
        // Expects the reader to sit on a JSON array of region objects and passes each element
        // through readObject.
        ArrayList<Region> list = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            list.add(readObject(reader, jsonKey));
        }
        reader.endArray();

        return list;
    }

    @Override
    public Region readObject(JsonReader reader, String jsonKey) throws IOException {
        // A fresh Region for each object; fields with no JSON element stay null.
        Region region = new Region();

        reader.beginObject();
        while (reader.hasNext()) {
            // Any other element name, including unknown ones, is consumed by skipValue so the
            // reader stays aligned.
            String name = reader.nextName();
            if (name.equals(JSON_ID)) {
                region.id = reader.nextString();
            } else if (name.equals(JSON_KEY)) {
                region.key = reader.nextString();
            } else if (name.equals(JSON_PRIMARY)) {
                region.primaryLanguage = new Language(reader.nextString());
            } else if (name.equals(JSON_SECONDARY)) {
                region.secondaryLanguage = new Language(reader.nextString());
            } else if (name.equals(JSON_TERTIARY)) {
                region.tertiaryLanguage = new Language(reader.nextString());
            } else if (name.equals(JSON_ARCHIVED)) {
                region.isArchived = reader.nextBoolean();
            } else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
                region.lastUpdated = DateUtils.getLocalDate(reader.nextString());
            } else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
                region.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
            } else if (name.equals(JSON_MAIN)) {
                region.isMain = reader.nextBoolean();
            } else if (name.equals(JSON_SPECIES)) {
                // species must be an array of strings. A present array sets a new list, while an
                // absent element leaves the list null.
                reader.beginArray();
                region.speciesIdList = new ArrayList<>();
                while (reader.hasNext()) {
                    region.speciesIdList.add(reader.nextString());
                }
                reader.endArray();
            } else if (name.equals(JSON_NAME)) {
                region.name = reader.nextString();
            } else if (name.equals(JSON_SHORT_NAME)) {
                region.shortName = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Apply the key as a default if no other name available
        if (TextUtils.isEmpty(region.name)) {
            region.name = region.key;
        }
        if (TextUtils.isEmpty(region.shortName)) {
            region.shortName = region.key;
        }

        return region;
    }

    @Override
    public String toString() {
        return "Region{"
                + "id='" + id + '\''
                + ", key='" + key + '\''
                + ", primaryLanguage=" + primaryLanguage
                + ", secondaryLanguage=" + secondaryLanguage
                + ", tertiaryLanguage=" + tertiaryLanguage
                + ", isMain=" + isMain
                + ", lastUpdated=" + lastUpdated
                + ", isArchived=" + isArchived
                + ", speciesIdList=" + speciesIdList
                + ", name='" + name + '\''
                + ", shortName='" + shortName + '\''
                + '}';
    }

    @Override
    public void writeObject(JsonWriter writer, Region region) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /**
     * Order and encodings must stay in step with Region(Parcel): Booleans become byte 1 for true,
     * 0 for false and 2 for null, and a null date becomes -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
        dest.writeParcelable(primaryLanguage, flags);
        dest.writeParcelable(secondaryLanguage, flags);
        dest.writeParcelable(tertiaryLanguage, flags);
        if (isMain == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isMain ? 1 : 0));
        }
        dest.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1);
        if (isArchived == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isArchived ? 1 : 0));
        }
        // Written with writeList so that readArrayList in the constructor reads the same entries
        // back.
        dest.writeList(speciesIdList);
        dest.writeString(name);
        dest.writeString(shortName);
    }

    @Override
    public void writerFromJson(JsonWriter jsonWriter, Region region) {
        writeObject(jsonWriter, region);
    }

    @Override
    public void writerFromJson(JsonWriter jsonWriter, List<Region> list) throws IOException {
        jsonWriter.beginArray();
        for (Region region : list) {
            writeObject(jsonWriter, region);
        }
        jsonWriter.endArray();
    }
}

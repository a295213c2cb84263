/*
 * Models a user language row stored through ORMLite and parsed from JSON, and offers static
 * helpers that map between plain language keys and taxonomy-qualified ones. getTaxonomy picks a
 * taxonomy for a region, addTaxonomyToLanguage appends it to english or scientific,
 * removeTaxonomyFromLanguage strips it from scientific variants, and replaceTaxonomyFromLanguage
 * chains the last two. Instances travel as Parcels, whose write and read order must match, and
 * sort by key.
 */
package com.ralrodex.common.user;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.region.RegionOption;
import com.ralrodex.common.utils.DateUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Language extends JsonBase<Language> implements Parcelable, Comparable<Language> {
    /**
     * Taxonomy identifiers returned by getTaxonomy and accepted by addTaxonomyToLanguage.
     */
    public static final String CLEMENTS = "clements";
    public static final String HOWARD_AND_MOORE = "howardAndMoore";
    public static final String IOC = "ioc";

    /**
     * Language keys. The qualified english and scientific variants are built from ENGLISH or
     * SCIENTIFIC by addTaxonomyToLanguage.
     */
    public static final String AFRIKAANS = "afrikaans";
    public static final String ENGLISH = "english";
    public static final String ENGLISH_CLEM = "englishClements";
    public static final String ENGLISH_HAM = "englishHowardAndMoore";
    public static final String ENGLISH_IOC = "englishIoc";
    public static final String ENGLISH_SA = "englishSouthAfrica";
    private static final String SCIENTIFIC = "scientific";
    public static final String SCIENTIFIC_CLEM = "scientificClements";
    public static final String SCIENTIFIC_HAM = "scientificHowardAndMoore";
    public static final String SCIENTIFIC_IOC = "scientificIoc";

    // JSON field names
    private static final String JSON_ID = "_id";
    /**
     * JSON_KEY and COLUMN_KEY hold the same text, but one names the JSON property and the other
     * the table column, so they can change independently.
     */
    private static final String JSON_KEY = "key";
    private static final String JSON_NAME = "name";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";

    private static final String COLUMN_KEY = "key";
    public static final String COLUMN_ID = "id";

    private static final String TAG = Language.class.getSimpleName();

    /**
     * Returns the taxonomy-specific variant for english or scientific; for example, ("english",
     * "clements") gives "englishClements". Any other language, or an unknown taxonomy, comes back
     * unchanged. A null or empty taxonomy counts as IOC, so ("scientific", null) gives
     * "scientificIoc".
     */
    public static String addTaxonomyToLanguage(String language, String taxonomy) {
        if (TextUtils.isEmpty(taxonomy)) {
            taxonomy = IOC;
        }

        switch (taxonomy) {
            case Language.CLEMENTS:
                if (language.equals(Language.ENGLISH)) {
                    return Language.ENGLISH_CLEM;
                } else if (language.equals(Language.SCIENTIFIC)) {
                    return Language.SCIENTIFIC_CLEM;
                }
                break;
            case Language.HOWARD_AND_MOORE:
                if (language.equals(Language.ENGLISH)) {
                    return Language.ENGLISH_HAM;
                } else if (language.equals(Language.SCIENTIFIC)) {
                    return Language.SCIENTIFIC_HAM;
                }
                break;
            case Language.IOC:
                if (language.equals(Language.ENGLISH)) {
                    return Language.ENGLISH_IOC;
                } else if (language.equals(Language.SCIENTIFIC)) {
                    return Language.SCIENTIFIC_IOC;
                }
                break;
        }

        // Reached when no case returned a variant, for example ("afrikaans", "ioc") or an
        // unrecognised taxonomy.
        return language;
    }

    /**
     * Loads every stored language row. SQL errors propagate to the caller, unlike
     * getLanguageFromKey, which logs them and returns null.
     */
    public static List<Language> getAllLanguages(Context context) throws SQLException {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        return helper.getUserLanguageDao().queryForAll();
    }

    /**
     * Finds the first row whose key column equals key and returns that row's id, not the Language
     * itself. Returns null when nothing matches or the query fails, after logging the failure.
     */
    public static String getLanguageFromKey(Context context, String key) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);

        try {
            QueryBuilder<Language, String> queryBuilder = helper.getUserLanguageDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_KEY, key);

            Language language = helper.getUserLanguageDao().queryForFirst(queryBuilder.prepare());

            if (language != null) {
                return language.id;
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Checks in order: a region key equal, ignoring case, to the string form of UNITED_STATES
     * gives CLEMENTS, and EASTERN_AFRICA gives HOWARD_AND_MOORE. After that, the primary language
     * key decides by containment; for example, "englishHowardAndMoore" lower-cases to contain
     * "howardandmoore". A null region or no match gives IOC.
     */
    public static String getTaxonomy(Region region) {
        if (region != null) {
            if (region.key.toLowerCase().equals(RegionOption.UNITED_STATES.toString().toLowerCase())) {
                return CLEMENTS;
            } else if (region.key.toLowerCase().equals(RegionOption.EASTERN_AFRICA.toString().toLowerCase())) {
                return HOWARD_AND_MOORE;
            } else if (region.primaryLanguage.key.toLowerCase().contains(CLEMENTS.toLowerCase())) {
                return CLEMENTS;
            } else if (region.primaryLanguage.key.toLowerCase().contains(HOWARD_AND_MOORE.toLowerCase())) {
                return HOWARD_AND_MOORE;
            }
        }

        // IOC by default
        return IOC;
    }

    /**
     * Only the three scientific variants are stripped, each to "scientific". English variants such
     * as englishIoc, and every other value, pass through unchanged.
     */
    public static String removeTaxonomyFromLanguage(String language) {
        switch (language) {
            case Language.SCIENTIFIC_CLEM:
                return Language.SCIENTIFIC;
            case Language.SCIENTIFIC_HAM:
                return Language.SCIENTIFIC;
            case Language.SCIENTIFIC_IOC:
                return Language.SCIENTIFIC;
            default:
                return language;
        }
    }

    /**
     * Swaps the taxonomy on a scientific key: ("scientificIoc", "clements") becomes "scientific",
     * then "scientificClements". An english variant is not stripped first, so ("englishIoc",
     * "clements") returns "englishIoc" as is.
     */
    public static String replaceTaxonomyFromLanguage(String language, String taxonomy) {
        language = removeTaxonomyFromLanguage(language);

        return addTaxonomyToLanguage(language, taxonomy);
    }

    /**
     * Primary key of the table. It is filled from the JSON "_id" property and is the value
     * getLanguageFromKey returns.
     */
    @DatabaseField(canBeNull = false, id = true)
    private String id;

    /**
     * Drives ordering in compareTo and is the lookup column in getLanguageFromKey. It also stands
     * in for name when the JSON gives none.
     */
    @DatabaseField(canBeNull = false)
    public String key;

    @DatabaseField(canBeNull = false)
    public String name;

    public Language() {
    }

    public Language(String id) {
        this.id = id;
    }

    /**
     * Reads id, key, then name, in the order writeToParcel writes them.
     */
    protected Language(Parcel in) {
        id = in.readString();
        key = in.readString();
        name = in.readString();
    }

    @Override
    public int compareTo(@NonNull Language o) {
        // Orders by key using String.compareTo, which compares char values, so uppercase keys sort
        // before lowercase ones.
        return (key.compareTo(o.key));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two languages are equal when id, key and name all match and the classes are identical, so a
     * subclass instance never equals a Language. serviceUpdated takes no part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Language.class != o.getClass()) return false;

        Language that = (Language)o;
        if (!id.equals(that.id)) return false;
        if (!key.equals(that.key)) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with the usual 31 multiplier, so
        // equal objects hash alike.
        int result = id.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public Language objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    @Override
    public ArrayList<Language> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
        ArrayList<Language> languages = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            Language language = readObject(reader, jsonKey);
            languages.add(language);
        }
        reader.endArray();

        return languages;
    }

    /**
     * Reads one JSON object property by property; jsonKey is not used. Unknown properties are
     * skipped. serviceUpdated is parsed through DateUtils only when it is not JSON null; a null
     * value falls to the else branch and is consumed by skipValue.
     */
    @Override
    public Language readObject(JsonReader reader, String jsonKey) throws IOException {
        Language language = new Language();

        reader.beginObject();
        while (reader.hasNext()) {
            String property = reader.nextName();

            if (property.equals(JSON_ID)) {
                language.id = reader.nextString();
            } else if (property.equals(JSON_KEY)) {
                language.key = reader.nextString();
            } else if (property.equals(JSON_NAME)) {
                language.name = reader.nextString();
            } else if (property.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
                language.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // An absent or empty name takes the key, so {"key":"afrikaans"} yields the name
        // "afrikaans".
        if (TextUtils.isEmpty(language.name)) {
            language.name = language.key;
        }

        return language;
    }

    @Override
    public String toString() {
        return "Language{" +
                "id='" + id + '\'' +
                ", key='" + key + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public void writeObject(JsonWriter writer, Language object) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must go at the same position here and in the Parcel constructor, or every
        // later field is read into the wrong slot.
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(name);
    }

    @Override
    public void writerFromJson(JsonWriter writer, Language object) {
        writeObject(writer, object);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<Language> objects) throws IOException {
        // Wraps the objects in one JSON array, passing each element to writeObject in list order.
        writer.beginArray();
        for (Language object: objects) {
            writeObject(writer, object);
        }
        writer.endArray();
    }

    /**
     * Required by the Parcelable contract. It rebuilds a Language through the protected Parcel
     * constructor and sizes arrays for bulk unparceling.
     */
    public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}

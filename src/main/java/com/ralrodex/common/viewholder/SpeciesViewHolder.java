/*
 * Builds display-ready species rows and stores them in an ORMLite table. Each row holds up to
 * three localized names with alternates, a subspecies flag, an archived flag and a list of causes.
 * createSpeciesViewHolder fills a row by reading the speciesName table, first for the taxonomy's
 * language and then for each of three user languages, and falls back to the taxonomy names when a
 * language has none. getAllSpecies, getSpeciesName and getSpeciesViewHolder read stored rows
 * through the helper's DAO and log SQL errors instead of throwing. Rows travel as Parcelables, so
 * writeToParcel and the Parcel constructor must keep the same field order, and compareTo orders
 * rows for search results.
 */
package com.ralrodex.common.viewholder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.species.Species;
import com.ralrodex.common.user.Language;
import com.ralrodex.common.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DatabaseTable
public class SpeciesViewHolder implements Parcelable, Comparable<SpeciesViewHolder> {
    /**
     * These strings are used as column names in queries, and they match the field names that
     * ORMLite uses as default column names, so renaming a field means changing its constant too.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PRIMARY_NAME = "primaryName";
    public static final String COLUMN_IS_SUB = "isSubSpecies";
    private static final String TAG = SpeciesViewHolder.class.getSimpleName();

    /**
     * The four %s are filled with two selected columns and two filter columns; the language and
     * species id are bound to the ? placeholders as query arguments.
     */
    private static final String NAMES_QUERY = "SELECT %s, %s FROM speciesName WHERE %s = ? AND %s = ?";
    private static final String COLUMN_ARCHIVED = "archived";
    @DatabaseField(canBeNull = false, id = true)
    public String id;
    /**
     * Not a database field and not written to the Parcel, so it reads back as 0 after a load or an
     * unparcel.
     */
    public int searchWeight = 0;
    @DatabaseField(canBeNull = false)
    public String primaryName;
    @DatabaseField(canBeNull = false)
    public String primaryAltName;
    @DatabaseField(canBeNull = false)
    public String secondaryName;
    @DatabaseField(canBeNull = false)
    public String secondaryAltName;
    @DatabaseField(canBeNull = false)
    public String tertiaryName;
    @DatabaseField(canBeNull = false)
    public String tertiaryAltName;
    /**
     * Stored as one serialized value rather than a child table; ArrayList is Serializable, which
     * this data type needs.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> causes;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    public Boolean isSubSpecies;
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean archived;

    /**
     * ORMLite builds query results through a no-argument constructor and then overwrites the
     * fields, so the generated id only lasts for rows made in code.
     */
    public SpeciesViewHolder() {
        id = StringUtils.generateId();
        archived = false;
        isSubSpecies = false;
    }

    /**
     * Keeps the caller's id, so a row built from a Species shares that species' primary key.
     */
    public SpeciesViewHolder(String id) {
        this.id = id;
        archived = false;
        isSubSpecies = false;
    }

    /**
     * Returns null when the taxonomy or any of the three language keys is empty. The taxonomy
     * language key is "english" combined with the taxonomy, and it is resolved through
     * Language.getLanguageFromKey the same way as the three user languages. SQLExceptions from the
     * raw queries are passed to the caller.
     */
    public static SpeciesViewHolder createSpeciesViewHolder(Context context, Dao<SpeciesViewHolder, String> speciesViewHolderDao, Species species, String taxonomy,
                                                            String primaryLanguage, String secondaryLanguage, String tertiaryLanguage)
            throws SQLException {
        if (TextUtils.isEmpty(taxonomy) || TextUtils.isEmpty(primaryLanguage) || TextUtils.isEmpty(secondaryLanguage) || TextUtils.isEmpty(tertiaryLanguage)) {
            return null;
        }

        String taxonomyLanguage = Language.getLanguageFromKey(
                context,
                Language.addTaxonomyToLanguage("english", taxonomy)
        );

        primaryLanguage = Language.getLanguageFromKey(context, primaryLanguage);
        secondaryLanguage = Language.getLanguageFromKey(context, secondaryLanguage);
        tertiaryLanguage = Language.getLanguageFromKey(context, tertiaryLanguage);


        SpeciesViewHolder speciesViewHolder = new SpeciesViewHolder(species.id);
        speciesViewHolder.archived = species.archived;
        speciesViewHolder.causes = species.causes;

        // An unrecognized taxonomy leaves isSubSpecies at false from the constructor; for example,
        // "clements" copies clemSubSpecies.
        switch (taxonomy) {
            case "ioc":
                speciesViewHolder.isSubSpecies = species.iocSubSpecies;
                break;
            case "clements":
                speciesViewHolder.isSubSpecies = species.clemSubSpecies;
                break;
            case "howardAndMoore":
                speciesViewHolder.isSubSpecies = species.hamSubSpecies;
                break;
        }


        // getFirstResult gives the first row's columns as a String array, with name at [0] and
        // alternativeName at [1], or null when no row matches.
        String[] taxonomySpeciesNames = speciesViewHolderDao.queryRaw(String.format(Locale.getDefault(), NAMES_QUERY,
                "name",
                "alternativeName",
                "languageId",
                "speciesId"
        ), taxonomyLanguage, species.id).getFirstResult();
        // A placeholder pair lets the fallbacks below index [0] and [1] without a null check.
        if (taxonomySpeciesNames == null) {
            taxonomySpeciesNames = new String[]{"Error getting species name", ""};
        }


        // When a user language is the taxonomy language, the row already fetched is reused and no
        // second query runs. Otherwise a missing row, an empty array or an empty name falls back
        // to the taxonomy names; for example, a primary language with no row for this species
        // shows the taxonomy-language name.
        if (taxonomyLanguage.equals(primaryLanguage)) {
            speciesViewHolder.primaryName = taxonomySpeciesNames[0];
            speciesViewHolder.primaryAltName = taxonomySpeciesNames[1];
        } else {
            String[] primarySpeciesNames = speciesViewHolderDao.queryRaw(String.format(Locale.getDefault(), NAMES_QUERY,
                    "name",
                    "alternativeName",
                    "languageId",
                    "speciesId"
            ), primaryLanguage, species.id).getFirstResult();
            if (primarySpeciesNames == null || primarySpeciesNames.length <= 0 || TextUtils.isEmpty(primarySpeciesNames[0])) {
                speciesViewHolder.primaryName = taxonomySpeciesNames[0];
                speciesViewHolder.primaryAltName = taxonomySpeciesNames[1];
            } else {
                speciesViewHolder.primaryName = primarySpeciesNames[0];
                speciesViewHolder.primaryAltName = primarySpeciesNames[1];
            }
        }

        // Same reuse and fallback rule as for the primary language.
        if (taxonomyLanguage.equals(secondaryLanguage)) {
            speciesViewHolder.secondaryName = taxonomySpeciesNames[0];
            speciesViewHolder.secondaryAltName = taxonomySpeciesNames[1];
        } else {
            String[] secondarySpeciesNames = speciesViewHolderDao.queryRaw(String.format(Locale.getDefault(), NAMES_QUERY,
                    "name",
                    "alternativeName",
                    "languageId",
                    "speciesId"
            ), secondaryLanguage, species.id).getFirstResult();
            if (secondarySpeciesNames == null || secondarySpeciesNames.length <= 0 || TextUtils.isEmpty(secondarySpeciesNames[0])) {
                speciesViewHolder.secondaryName = taxonomySpeciesNames[0];
                speciesViewHolder.secondaryAltName = taxonomySpeciesNames[1];
            } else {
                speciesViewHolder.secondaryName = secondarySpeciesNames[0];
                speciesViewHolder.secondaryAltName = secondarySpeciesNames[1];
            }
        }

        // Same reuse and fallback rule as for the primary language.
        if (taxonomyLanguage.equals(tertiaryLanguage)) {
            speciesViewHolder.tertiaryName = taxonomySpeciesNames[0];
            speciesViewHolder.tertiaryAltName = taxonomySpeciesNames[1];
        } else {
            String[] tertiarySpeciesNames = speciesViewHolderDao.queryRaw(String.format(Locale.getDefault(), NAMES_QUERY,
                    "name",
                    "alternativeName",
                    "languageId",
                    "speciesId"
            ), tertiaryLanguage, species.id).getFirstResult();
            if (tertiarySpeciesNames == null || tertiarySpeciesNames.length <= 0 || TextUtils.isEmpty(tertiarySpeciesNames[0])) {
                speciesViewHolder.tertiaryName = taxonomySpeciesNames[0];
                speciesViewHolder.tertiaryAltName = taxonomySpeciesNames[1];
            } else {
                speciesViewHolder.tertiaryName = tertiarySpeciesNames[0];
                speciesViewHolder.tertiaryAltName = tertiarySpeciesNames[1];

            }
        }
        return speciesViewHolder;
    }

    /**
     * Only species that are neither subspecies nor archived are returned. A region of "all", in
     * any letter case, or one without a stored species list, skips the region filter. An SQLException is logged and gives an empty list.
     */
    public static List<SpeciesViewHolder> getAllSpecies(Context context, String region) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        Dao<SpeciesViewHolder, String> speciesViewHolderDao;
        try {
            speciesViewHolderDao = helper.getSpeciesViewHolderDao();
            QueryBuilder<SpeciesViewHolder, String> queryBuilder = speciesViewHolderDao.queryBuilder();
            // The comparison ignores letter case, so "ALL" and "All" also skip the lookup; a null
            // from getRegionSpeciesByKey reaches the unfiltered branch too.
            List<String> regionSpeciesSet = region.toUpperCase().equals("all".toUpperCase()) ? null : Region.getRegionSpeciesByKey(context, region);
            if (regionSpeciesSet != null) {
                // in() limits the rows to the region's species ids, on top of the subspecies and
                // archived filters.
                queryBuilder.where()
                        .eq(COLUMN_IS_SUB, false)
                        .and()
                        .eq(COLUMN_ARCHIVED, false)
                        .and()
                        .in(COLUMN_ID, regionSpeciesSet);
            } else {
                queryBuilder.where()
                        .eq(COLUMN_IS_SUB, false)
                        .and()
                        .eq(COLUMN_ARCHIVED, false);
            }

            PreparedQuery<SpeciesViewHolder> query = queryBuilder.prepare();
            return speciesViewHolderDao.query(query);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    public static String getSpeciesName(Context context, String speciesId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        Dao<SpeciesViewHolder, String> speciesViewHolderDao;
        try {
            speciesViewHolderDao = helper.getSpeciesViewHolderDao();
            // Passing DataType.STRING makes each row an Object array whose first entry is
            // primaryName. The method returns null when no row matches or the query fails.
            Object[] speciesName = speciesViewHolderDao.queryRaw(
                    "SELECT " + COLUMN_PRIMARY_NAME + " FROM speciesViewHolder WHERE id = ?",
                    new DataType[]{DataType.STRING}, speciesId).getFirstResult();
            if (speciesName != null && speciesName.length > 0) {
                return String.valueOf(speciesName[0]);
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static SpeciesViewHolder getSpeciesViewHolder(Context context, String speciesId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        Dao<SpeciesViewHolder, String> speciesViewHolderDao;
        try {
            speciesViewHolderDao = helper.getSpeciesViewHolderDao();
            // queryForId returns null when no row has this id; an SQL error is logged and also
            // gives null.
            return speciesViewHolderDao.queryForId(speciesId);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Android calls this to rebuild rows and arrays of rows from a Parcel, for example when they
     * are passed between components.
     */
    public static final Creator<SpeciesViewHolder> CREATOR = new Creator<SpeciesViewHolder>() {
        @Override
        public SpeciesViewHolder createFromParcel(Parcel in) {
            return new SpeciesViewHolder(in);
        }

        @Override
        public SpeciesViewHolder[] newArray(int size) {
            return new SpeciesViewHolder[size];
        }
    };

    /**
     * Fields must be read in the order writeToParcel writes them: id, archived, isSubSpecies, the
     * six names, then causes. Each Boolean comes as an int: -1 means null, 0 means false, and any
     * other value means true.
     */
    protected SpeciesViewHolder(Parcel in) {
        id = in.readString();
        int archivedInt = in.readInt();
        archived = archivedInt == -1 ? null : archivedInt != 0;
        int subInt = in.readInt();
        isSubSpecies = subInt == -1 ? null : subInt != 0;

        primaryName = in.readString();
        primaryAltName = in.readString();
        secondaryName = in.readString();
        secondaryAltName = in.readString();
        tertiaryName = in.readString();
        tertiaryAltName = in.readString();
        // readList adds items to an existing list, so a new list is created first.
        causes = new ArrayList<>();
        in.readList(causes, String.class.getClassLoader());
    }

    @Override
    public int compareTo(@NonNull SpeciesViewHolder item) {
        int value;
        // Higher search weight sorts first
        if (item.searchWeight > searchWeight) {
            value = 1;
        } else if (item.searchWeight < searchWeight) {
            value = -1;
        } else {
            value = 0;
        }

        // Ties in weight go to the species whose id is UNIDENTIFIED_SPECIES_ID, and after that to
        // String.compareTo on primaryName, which is case-sensitive, so "Zebra" sorts before
        // "apple". Example: with this weight 5 and item weight 2 the result is -1, so this row
        // comes first.
        if (value == 0) {

            // The species with this id sorts before all others
            if (this.id.equals(Constants.UNIDENTIFIED_SPECIES_ID) && item.id.equals(Constants.UNIDENTIFIED_SPECIES_ID)) {
                value = 0;
            } else if (item.id.equals(Constants.UNIDENTIFIED_SPECIES_ID)) {
                value = 1;
            } else if (this.id.equals(Constants.UNIDENTIFIED_SPECIES_ID)) {
                value = -1;
            } else {
                // Otherwise by primary name
                value = this.primaryName.compareTo(item.primaryName);
            }
        }

        return value;
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // A three-way int keeps null apart from false, which a plain boolean write could not do.
        dest.writeInt(archived == null ? -1 : archived ? 1 : 0);
        dest.writeInt(isSubSpecies == null ? -1 : isSubSpecies ? 1 : 0);

        dest.writeString(primaryName);
        dest.writeString(primaryAltName);
        dest.writeString(secondaryName);
        dest.writeString(secondaryAltName);
        dest.writeString(tertiaryName);
        dest.writeString(tertiaryAltName);
        // causes is written last, where the Parcel constructor reads it back.
        dest.writeList(causes);
    }
}

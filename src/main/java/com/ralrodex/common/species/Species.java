/*
 * Defines the species record stored in the local ORMLite table, with its Parcelable encoding and a
 * streaming JSON reader that builds it from the server format. Static helpers read one row by id
 * and rebuild SpeciesViewHolder rows for species whose own row or whose names changed after given
 * times. readObject turns nested taxon entries into three nullable subspecies flags and keeps the
 * names of qualifying cause entries. The Parcel constructor and writeToParcel must stay in the
 * same field order, and both use -1 for null.
 */
package com.ralrodex.common.species;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.utils.DateUtils;
import com.ralrodex.common.utils.StringUtils;
import com.ralrodex.common.viewholder.SpeciesViewHolder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@DatabaseTable public class Species extends JsonBase<Species> implements Parcelable {

    private static final String TAG = Species.class.getSimpleName();

    public static final String COLUMN_ID = "id";

    /**
     * The server key "_id" maps onto the local primary key column "id".
     */
    private static final String JSON_ID = "_id";
    /**
     * The same column name is used in query builders for both the Species and SpeciesName tables.
     */
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    private static final String JSON_LAST_UPDATED = "lastUpdated";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String JSON_ARCHIVED = "archived";

    private static final String JSON_TAXON_INFO = "taxonInfo";
    private static final String JSON_CAUSE_INFO = "causeInfo";

    private static final String JSON_SABAP2 = "sabap2";

    @DatabaseField(canBeNull = false, id = true)
    public String id;

    @DatabaseField(canBeNull = false)
    public Integer sabap2;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    protected Date lastUpdated;

    /**
     * Stored false by default and indexed, so archived filters can use the index.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false", indexName = "species_archived_idx")
    public Boolean archived;

    /**
     * These three flags are null when no matching taxon entry was read; for that taxonomy, true
     * means any category other than "species" and false means "species".
     */
    @DatabaseField
    public Boolean iocSubSpecies;

    @DatabaseField
    public Boolean clemSubSpecies;

    @DatabaseField
    public Boolean hamSubSpecies;

    /**
     * Stored as one serialized column; it stays null when no cause entry qualified.
     */
    @DatabaseField(dataType= DataType.SERIALIZABLE)
    public ArrayList<String> causes;

    /**
     * A fresh generated id, which readObject replaces when the JSON has an "_id".
     */
    public Species(){
        id = StringUtils.generateId();
    }

    public Species(String id) {
        this.id = id;
    }

    public Species(String id, Integer sabap2, Date lastUpdated, Boolean archived){
        this.id = id;
        this.sabap2 = sabap2;
        this.lastUpdated = lastUpdated;
        this.archived = archived;
    }

    /**
     * Only id, sabap2, lastUpdated and archived are copied; the subspecies flags and causes start
     * null.
     */
    public Species(Species species){
        this.id = species.id;
        this.sabap2 = species.sabap2;
        this.lastUpdated = species.lastUpdated;
        this.archived = species.archived;
    }

    /**
     * Returns the queryForId result, which ORMLite gives as null when no row matches; the
     * placeholder built from the id is only returned when the query throws.
     */
    public static Species getSpeciesById(Context context, String speciesId){

        Species species = new Species(speciesId);

        DatabaseHelper helper = DatabaseHelper.getHelper(context);
        try {

            Dao<Species, String> speciesDao = helper.getSpeciesDao();
            species = speciesDao.queryForId(speciesId);
        }
        catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        return species;
    }

    /**
     * Rebuilds the view holder of every species changed after speciesUpdate, or with a name
     * changed after nameUpdate, using the taxonomy and language preferences read at the start, and
     * returns false if any step throws.
     */
    public static boolean recreateSpeciesViewHolder(final Context context, final Date speciesUpdate, final Date nameUpdate) {

        PreferencesHelper prefs = PreferencesHelper.getHelper(context);
        final String taxonomy = prefs.getPreferenceString("ralrodexTaxonomy");
        final String primaryLanguageKey = prefs.getPreferenceString("ralrodexPrimaryLanguage");
        final String secondaryLanguageKey = prefs.getPreferenceString("ralrodexSecondaryLanguage");
        final String tertiaryLanguageKey = prefs.getPreferenceString("ralrodexTertiaryLanguage");

        try {

            DatabaseHelper helper = DatabaseHelper.getHelper(context);

            Dao<SpeciesName, String> speciesNameDao = helper.getSpeciesNameDao();
            QueryBuilder<SpeciesName, String> speciesNameBuilder = speciesNameDao.queryBuilder();
            // Only name rows changed after nameUpdate are read; their species ids widen the
            // species query below.
            speciesNameBuilder.where().gt(COLUMN_LAST_UPDATED, nameUpdate);
            speciesNameBuilder.orderBy(COLUMN_LAST_UPDATED, true);

            final List<SpeciesName> speciesNamesResults = speciesNameDao.query(speciesNameBuilder.prepare());

            final List<String> speciesIdResults = new ArrayList<>();
            // The list may repeat an id when several names of one species changed; the IN clause
            // still matches each species once.
            for(SpeciesName speciesName : speciesNamesResults){
                speciesIdResults.add(speciesName.speciesId);
            }

            Dao<Species, String> speciesDao = helper.getSpeciesDao();
            final Dao<SpeciesViewHolder, String> speciesViewHolderDao = helper.getSpeciesViewHolderDao();
            QueryBuilder<Species, String> speciesBuilder = speciesDao.queryBuilder();
            // The IN clause is only added when there are ids, so the query never carries an empty
            // list.
            if(speciesIdResults.size() > 0) {
                // For example, a species row unchanged since speciesUpdate is still rebuilt if one
                // of its names was updated after nameUpdate.
                speciesBuilder.where().gt(COLUMN_LAST_UPDATED, speciesUpdate).or().in(COLUMN_ID, speciesIdResults);
            }
            else{
                speciesBuilder.where().gt(COLUMN_LAST_UPDATED, speciesUpdate);
            }
            speciesBuilder.orderBy(COLUMN_LAST_UPDATED, true);

            final List<Species> speciesResults = speciesDao.query(speciesBuilder.prepare());

            // The loop runs inside callBatchTasks, so every view holder write happens in one batch
            // on this DAO's connection.
            speciesDao.callBatchTasks(new Callable<Object>() {
                public Object call() throws SQLException {

                    for(Species species : speciesResults){

                        // go and create the view holder
                        SpeciesViewHolder speciesViewHolder = SpeciesViewHolder.createSpeciesViewHolder(context, speciesViewHolderDao,
                                species, taxonomy, primaryLanguageKey, secondaryLanguageKey, tertiaryLanguageKey);
                        // createOrUpdate replaces an existing holder with the same id instead of
                        // failing on a duplicate.
                        speciesViewHolderDao.createOrUpdate(speciesViewHolder);
                    }

                    return null;
                }
            });
        }
        catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return false;
        }
        catch(Exception e){
            ContextLogger.getInstance(context).e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly: id, sabap2, lastUpdated, then the four flag
     * ints, then the causes list.
     */
    protected Species(Parcel in) {

        // Booleans arrive as ints: -1 gives null, 0 gives false, and any other value gives true.
        this.id = in.readString();
        this.sabap2 = in.readInt();

        long date = in.readLong();
        // -1 marks a null date, matching writeToParcel.
        this.lastUpdated = date != -1 ? new Date(date) : null;

        int archived = in.readInt();
        this.archived = archived == -1 ? null : archived != 0;

        int iocSubspecies = in.readInt();
        this.iocSubSpecies = iocSubspecies == -1 ? null : iocSubspecies != 0;

        int clemSubspecies = in.readInt();
        this.clemSubSpecies = clemSubspecies == -1 ? null : clemSubspecies != 0;

        int hamSubspecies = in.readInt();
        this.hamSubSpecies = hamSubspecies == -1 ? null : hamSubspecies != 0;

        this.causes = in.createStringArrayList();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.id);
        dest.writeInt(this.sabap2);

        // For example, a null archived is written as -1, true as 1 and false as 0, and the
        // constructor turns each back to the same value.
        dest.writeLong(this.lastUpdated != null ? this.lastUpdated.getTime() : -1);
        dest.writeInt(this.archived == null ? -1 : this.archived ? 1 : 0);
        dest.writeInt(this.iocSubSpecies == null ? -1 : this.iocSubSpecies ? 1 : 0);
        dest.writeInt(this.clemSubSpecies == null ? -1 : this.clemSubSpecies ? 1 : 0);
        dest.writeInt(this.hamSubSpecies == null ? -1 : this.hamSubSpecies ? 1 : 0);
        dest.writeStringList(this.causes);
    }

    /**
     * Android uses this to rebuild Species objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Species> CREATOR = new Parcelable.Creator<Species>() {
        public Species createFromParcel(Parcel in) {
            return new Species(in);
        }

        public Species[] newArray(int size) {
            return new Species[size];
        }
    };

    @Override
    public Species objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    @Override
    public ArrayList<Species> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {

        ArrayList<Species> speciesList = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {
            speciesList.add(readObject(reader, jsonKey));
        }

        reader.endArray();

        return speciesList;
    }

    @Override
    public Species readObject(JsonReader reader, String jsonKey) throws IOException {

        // Starts from a generated id, so an object without "_id" still has a key.
        Species species = new Species();

        reader.beginObject();
        while (reader.hasNext()){

            String name = reader.nextName();

            if (name.equals(JSON_ID)) {
                species.id = reader.nextString();
            }
            else if(name.equals(JSON_SABAP2)){
                species.sabap2 = reader.nextInt();
            }
            else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
                species.lastUpdated = DateUtils.getLocalDate(reader.nextString());
            }
            else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
                species.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
            }
            else if (name.equals(JSON_ARCHIVED)) {
                species.archived = reader.nextBoolean();
            }
            else if(name.equals(JSON_TAXON_INFO) && reader.peek() != JsonToken.NULL){

                // Each entry sets one flag; for example, {"taxon":"ioc","category":"subspecies"}
                // sets iocSubSpecies to true, while category "species" sets it to false.
                reader.beginArray();
                while (reader.hasNext()) {

                    reader.beginObject();
                    String taxon = "";
                    String category = "";

                    while (reader.hasNext()) {

                        String taxonName = reader.nextName();
                        switch (taxonName){
                            case "taxon":
                                taxon = reader.nextString();
                                break;
                            case "category":
                                category = reader.nextString();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }

                    // Entries without both fields, or with an unlisted taxon, change nothing; a
                    // later entry for the same taxon overwrites an earlier one.
                    if(!TextUtils.isEmpty(taxon) && !TextUtils.isEmpty(category)){
                        switch (taxon){
                            case "ioc":
                                species.iocSubSpecies = !(category.equals("species"));
                                break;
                            case "clements":
                                species.clemSubSpecies = !(category.equals("species"));
                                break;
                            case "howardAndMoore":
                                species.hamSubSpecies = !(category.equals("species"));
                                break;
                        }
                    }

                    reader.endObject();
                }
                reader.endArray();
            }
            else if(name.equals(JSON_CAUSE_INFO) && reader.peek() != JsonToken.NULL){

                reader.beginArray();
                while (reader.hasNext()) {

                    reader.beginObject();
                    String cause = "";
                    String region = "";

                    while (reader.hasNext()) {

                        String causeName = reader.nextName();
                        switch (causeName){
                            case "cause":
                                cause = reader.nextString();
                                break;
                            case "region":
                                region = reader.nextString();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    // Region must be present but is not kept; only the cause name is added, and
                    // repeated causes are added again.
                    if(!TextUtils.isEmpty(cause) && !TextUtils.isEmpty(region)){
                        if(species.causes == null) {species.causes = new ArrayList<>();}
                        species.causes.add(cause);
                    }
                    reader.endObject();
                }
                reader.endArray();
            }
            else{
                // Unknown keys are skipped with their whole value, nested objects included.
                reader.skipValue();
            }
        }

        reader.endObject();

        return species;
    }

    @Override
    public void writerFromJson(JsonWriter writer, Species species) {
        writeObject(writer, species);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<Species> speciesList) throws IOException {
        writer.beginArray();
        for (Species species : speciesList) {
            writeObject(writer, species);
        }
        writer.endArray();
    }

    @Override
    public void writeObject(JsonWriter writer, Species species) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so an instance of a subclass is never equal to a Species.
        if (o == null || Species.class != o.getClass()) return false;

        Species species = (Species) o;

        // The four core fields are compared with equals on this object's values, while the flags
        // and causes below are compared null-safely.
        if (!id.equals(species.id)) return false;
        if (!sabap2.equals(species.sabap2)) return false;
        if (!lastUpdated.equals(species.lastUpdated)) return false;
        if (!archived.equals(species.archived)) return false;
        if (iocSubSpecies != null ? !iocSubSpecies.equals(species.iocSubSpecies) : species.iocSubSpecies != null)
            return false;
        if (clemSubSpecies != null ? !clemSubSpecies.equals(species.clemSubSpecies) : species.clemSubSpecies != null)
            return false;
        if (hamSubSpecies != null ? !hamSubSpecies.equals(species.hamSubSpecies) : species.hamSubSpecies != null)
            return false;
        return causes != null ? causes.equals(species.causes) : species.causes == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual factor of 31, using 0 for a null flag
        // or list, so equal objects get equal hashes.
        int result = id.hashCode();
        result = 31 * result + sabap2.hashCode();
        result = 31 * result + lastUpdated.hashCode();
        result = 31 * result + archived.hashCode();
        result = 31 * result + (iocSubSpecies != null ? iocSubSpecies.hashCode() : 0);
        result = 31 * result + (clemSubSpecies != null ? clemSubSpecies.hashCode() : 0);
        result = 31 * result + (hamSubSpecies != null ? hamSubSpecies.hashCode() : 0);
        result = 31 * result + (causes != null ? causes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The causes list is left out of this text.
        return "Species{" +
                "id='" + id + '\'' +
                ", sabap2=" + sabap2 +
                ", lastUpdated=" + lastUpdated +
                ", archived=" + archived +
                ", iocSubSpecies=" + iocSubSpecies +
                ", clemSubSpecies=" + clemSubSpecies +
                ", hamSubSpecies=" + hamSubSpecies +
                '}';
    }
}

/*
 * Maps one species' name in one language to an ORMLite table row, with an alternative name and
 * group name alongside it. readObject parses one JSON object into a new instance, and
 * objectsFromReader calls it for each element of a JSON array. Instances pass between Android
 * components as a Parcel: the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The static getSpeciesName looks up a stored name by species id and
 * language id without building a full instance.
 */
package com.ralrodex.common.species;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.utils.DateUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class SpeciesName extends JsonBase<SpeciesName> implements Parcelable, Comparable<SpeciesName> {

	private static final String TAG = SpeciesName.class.getSimpleName();

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SPECIES = "speciesId";
	public static final String COLUMN_LANGUAGE = "languageId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ALT_NAME = "alternativeName";
	public static final String COLUMN_LAST_UPDATED = "lastUpdated";

	private static final String JSON_ID = "_id";
	private static final String JSON_SPECIES = "species";
	private static final String JSON_LANGUAGE = "language";
	private static final String JSON_NAME = "name";
	private static final String JSON_GROUP_NAME = "group";
	private static final String JSON_ALT_NAME = "alternative";
	private static final String JSON_LAST_UPDATED = "lastUpdated";
	private static final String JSON_SERVICE_UPDATED = "serviceUpdated";

	@DatabaseField(id = true, canBeNull = false)
	public String id;

	/**
	 * Sharing this indexName with languageId makes ORMLite build one composite index over both
	 * columns, which matches the pair filtered on in getSpeciesName.
	 */
	@DatabaseField(indexName = "species_name_id_idx", canBeNull = false)
	public String speciesId;

	@DatabaseField(indexName = "species_name_id_idx", canBeNull = false)
	private String languageId;

	@DatabaseField(canBeNull = false)
	private String name;

	@DatabaseField(canBeNull = false)
	private String groupName;

	@DatabaseField(canBeNull = false)
	private String alternativeName;

	@DatabaseField(dataType = DataType.DATE_LONG, canBeNull = false)
	private Date lastUpdated;

	public SpeciesName() {
	}

	/**
	 * Mirrors writeToParcel field by field, so adding or reordering a field needs the same change
	 * in both places. A stored -1 is read back as a null lastUpdated, matching how writeToParcel
	 * encodes null.
	 */
	protected SpeciesName(Parcel in) {
		id = in.readString();
		speciesId = in.readString();
		languageId = in.readString();
		name = in.readString();
		groupName = in.readString();
		alternativeName = in.readString();
		long tmpLastUpdated = in.readLong();
		lastUpdated = tmpLastUpdated != -1 ? new Date(tmpLastUpdated) : null;
	}

	public static final Creator<SpeciesName> CREATOR = new Creator<SpeciesName>() {
		@Override
		public SpeciesName createFromParcel(Parcel in) {
			return new SpeciesName(in);
		}

		@Override
		public SpeciesName[] newArray(int size) {
			return new SpeciesName[size];
		}
	};

	public SpeciesName(String name) {
		this.name = name;
	}

	@Override
	public SpeciesName objectFromReader(JsonReader reader, String jsonKey) throws IOException {
		return readObject(reader, jsonKey);
	}

	@Override
	public ArrayList<SpeciesName> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {

		// Expects the reader to be positioned at a JSON array whose elements are all objects; each
		// element is parsed into its own instance.
		ArrayList<SpeciesName> speciesArrayList = new ArrayList<>();

		reader.beginArray();
		while (reader.hasNext()) {
			speciesArrayList.add(readObject(reader, jsonKey));
		}
		reader.endArray();

		return speciesArrayList;
	}

	@Override
	public SpeciesName readObject(JsonReader reader, String jsonKey) throws IOException {

		// Parses into a fresh instance rather than this one, so the receiver is only used to reach
		// the parser.
		SpeciesName speciesName = new SpeciesName();
		// groupName and alternativeName are non-null columns that the JSON may omit, so they start
		// as empty strings; an object without a "group" key is stored with groupName "".
		speciesName.groupName = "";
		speciesName.alternativeName = "";

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals(JSON_ID)) {
				speciesName.id = reader.nextString();
			} else if (name.equals(JSON_SPECIES)) {
				speciesName.speciesId = reader.nextString();
			} else if (name.equals(JSON_LANGUAGE)) {
				speciesName.languageId = reader.nextString();
			} else if (name.equals(JSON_NAME)) {
				speciesName.name = reader.nextString();
			} else if (name.equals(JSON_GROUP_NAME)) {
				speciesName.groupName = reader.nextString();
			} else if (name.equals(JSON_ALT_NAME)) {
				speciesName.alternativeName = reader.nextString();
			} else if (name.equals(JSON_LAST_UPDATED) && reader.peek() != JsonToken.NULL) {
				speciesName.lastUpdated = DateUtils.getLocalDate(reader.nextString());
			} else if (name.equals(JSON_SERVICE_UPDATED) && reader.peek() != JsonToken.NULL) {
				// serviceUpdated is an inherited field, parsed with the same DateUtils conversion
				// as lastUpdated.
				speciesName.serviceUpdated = DateUtils.getLocalDate(reader.nextString());
			} else {
				// Unknown keys must still have their values consumed, or the next nextName call
				// would land on a value and throw.
				reader.skipValue();
			}
		}
		reader.endObject();

		return speciesName;
	}

	@Override
	public void writerFromJson(JsonWriter writer, SpeciesName speciesName) {
		writeObject(writer, speciesName);
	}

	@Override
	public void writerFromJson(JsonWriter writer, List<SpeciesName> speciesName) throws IOException {
		writer.beginArray();
		for (SpeciesName species : speciesName) {
			writeObject(writer, species);
		}
		writer.endArray();
	}

	@Override
	public void writeObject(JsonWriter writer, SpeciesName speciesName) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(speciesId);
		dest.writeString(languageId);
		dest.writeString(name);
		dest.writeString(groupName);
		dest.writeString(alternativeName);
		// A null date has no millisecond value, so -1 is written in its place for the Parcel
		// constructor to recognise.
		dest.writeLong(lastUpdated != null ? lastUpdated.getTime() : -1);
	}

	@Override
	public int compareTo(@NonNull SpeciesName another) {
		// Orders by name alone using String ordering, which is case-sensitive: "Zebra" sorts
		// before "aardvark" because uppercase letters have lower character codes.
		return name.compareTo(another.name);
	}

	/**
	 * Returns the name from the first row matching both ids, or null if there is no match or the
	 * query throws; in that case the error is logged.
	 */
	public static String getSpeciesName(Context context, final String speciesId, final String languageId) {
		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		// null ids cannot match any stored row
		if (speciesId == null || languageId == null) {
			return null;
		}

		try {
			// Both ids are bound to the ? placeholders rather than concatenated into the SQL. The
			// single STRING type describes the one selected column.
			GenericRawResults<Object[]> results = dbHelper.getSpeciesViewHolderDao().queryRaw("SELECT " + COLUMN_NAME + " FROM speciesName WHERE " + COLUMN_SPECIES + " = ? AND " + COLUMN_LANGUAGE + " = ?", new DataType[]{DataType.STRING}, speciesId, languageId);
			Object[] nameResult = results.getFirstResult();
			// getFirstResult yields null when no row matches, so that case reaches the final
			// return null.
			if (nameResult != null && nameResult.length > 0) {
				return String.valueOf(nameResult[0]);
			}
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}

		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || SpeciesName.class != o.getClass())
			return false;

		SpeciesName speciesName = (SpeciesName)o;

		if (!id.equals(speciesName.id))
			return false;
		if (!speciesId.equals(speciesName.speciesId))
			return false;
		if (!languageId.equals(speciesName.languageId))
			return false;
		if (!name.equals(speciesName.name))
			return false;
		if (!groupName.equals(speciesName.groupName))
			return false;
		if (!alternativeName.equals(speciesName.alternativeName))
			return false;
		// Every other field is compared directly; only lastUpdated is compared null-safely, with
		// two null dates counting as equal.
		return lastUpdated != null ? lastUpdated.equals(speciesName.lastUpdated) : speciesName.lastUpdated == null;
	}

	@Override
	public int hashCode() {
		// Combines the same seven fields that equals compares, each step multiplying by 31, so
		// equal instances get equal hash codes.
		int result = id.hashCode();
		result = 31 * result + speciesId.hashCode();
		result = 31 * result + languageId.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + groupName.hashCode();
		result = 31 * result + alternativeName.hashCode();
		result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "SpeciesName{" +
				"id='" + id + '\'' +
				", speciesId='" + speciesId + '\'' +
				", languageId='" + languageId + '\'' +
				", name='" + name + '\'' +
				", groupName='" + groupName + '\'' +
				", alternativeName='" + alternativeName + '\'' +
				", lastUpdated=" + lastUpdated +
				'}';
	}
}

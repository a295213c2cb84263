/*
 * Stores named play areas in a local ORMLite table keyed by a string id, reads them from server
 * JSON, and passes them between Android components as Parcels. Each static helper fetches the DAO
 * from DatabaseHelper and logs any SQLException through ContextLogger. On such an error the helper
 * falls back to a default result instead of throwing. findAll seeds a fixed "all" row before it
 * queries, so the list it returns includes that row whenever the insert succeeds.
 */
package com.ralrodex.common.play;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class PlayArea extends JsonBase<PlayArea> implements Parcelable {

	private static final String COLUMN_GEO_JSON = "geoJson";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_RADIUS = "radius";

	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in the same order
	 * that writeToParcel writes them.
	 */
	public static final Parcelable.Creator<PlayArea> CREATOR = new Parcelable.Creator<PlayArea>() {
		@Override
		public PlayArea createFromParcel(Parcel in) {
			return new PlayArea(in);
		}

		@Override
		public PlayArea[] newArray(int size) {
			return new PlayArea[size];
		}
	};

	private static final String JSON_GEO_JSON = "geojson";
	private static final String JSON_ID = "_id";
	private static final String JSON_NAME = "name";
	private static final String JSON_RADIUS = "radius";

	/**
	 * Id of the catch-all row that findAll inserts when it is absent.
	 */
	public static final String ALL = "all";

	private static final String TAG = PlayArea.class.getSimpleName();

	public static void addArea(Context context, PlayArea area) {
		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		try {
			Dao<PlayArea, String> dao = dbHelper.getPlayAreaDao();
			// Inserts the row, or replaces the one with the same id.
			dao.createOrUpdate(area);
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
	}

	public static List<PlayArea> findAll(Context context) {

		List<PlayArea> result = new ArrayList<PlayArea>();

		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		try {

			// The seed check runs on every call, so after removeAll the next findAll recreates the
			// "all" row with name All and an empty-object geoJson.
			if (!hasId(context, PlayArea.ALL)) {
				PlayArea all = new PlayArea();
				all.id = ALL;
				all.name = "All";
				all.geoJson = "{}";
				addArea(context, all);
			}
			Dao<PlayArea, String> dao = dbHelper.getPlayAreaDao();
			result.addAll(dao.queryForAll());
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static PlayArea getArea(Context context, String id) {
		PlayArea result = null;

		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		try {
			Dao<PlayArea, String> dao = dbHelper.getPlayAreaDao();
			// Returns null both when no row has this id and when the query fails.
			result = dao.queryForId(id);
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static boolean hasId(Context context, String id) {
		boolean result = false;
		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		try {
			Dao<PlayArea, String> dao = dbHelper.getPlayAreaDao();
			// A failed lookup reports false, which makes findAll try to add the catch-all row
			// again.
			result = dao.idExists(id);
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
		return result;
	}

	public static void removeAll(Context context) {
		OrmLiteSqliteOpenHelper dbHelper = DatabaseHelper.getHelper(context);

		try {
			// Deletes every row, including the catch-all one, but keeps the table.
			TableUtils.clearTable(dbHelper.getConnectionSource(), PlayArea.class);
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
	}

	public static void removeArea(Context context, PlayArea area) {
		DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

		try {
			Dao<PlayArea, String> dao = dbHelper.getPlayAreaDao();
			// ORMLite matches the row to delete by its id field.
			dao.delete(area);
		} catch (SQLException e) {
			ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Primary key, filled from the JSON field _id; createOrUpdate uses it to decide between insert
	 * and update.
	 */
	@DatabaseField(canBeNull = false, id = true)
	public String id;

	@DatabaseField(canBeNull = false)
	public String geoJson;

	/**
	 * Nullable both in the table and in the JSON, where a null radius is skipped and the field
	 * stays null.
	 */
	@DatabaseField(canBeNull = true)
	public Double radius;

	@DatabaseField(canBeNull = false)
	public String name;

	public PlayArea() {
	}

	/**
	 * The order must stay id, geoJson, radius, name to match writeToParcel; radius goes through
	 * readValue so that a null survives the round trip.
	 */
	protected PlayArea(Parcel in) {
		id = in.readString();
		geoJson = in.readString();
		radius = (Double) in.readValue(Double.class.getClassLoader());
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public PlayArea objectFromReader(JsonReader reader, String jsonKey) throws IOException {
		return readObject(reader, jsonKey);
	}

	@Override
	public ArrayList<PlayArea> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
		ArrayList<PlayArea> list = new ArrayList<PlayArea>();
		reader.beginArray();
		while (reader.hasNext()) {
			list.add(readObject(reader, jsonKey));
		}
		reader.endArray();
		return list;
	}

	/**
	 * Fills a new instance from one JSON object; keys other than _id, geojson, radius and name are
	 * skipped, and a missing key leaves its field null.
	 */
	@Override
	public PlayArea readObject(JsonReader reader, String jsonKey) throws IOException {
		PlayArea result = new PlayArea();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case JSON_ID:
					result.id = reader.nextString();
					break;
				case JSON_GEO_JSON:
					result.geoJson = reader.nextString();
					break;
				case JSON_RADIUS:
					if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					} else {
						result.radius = reader.nextDouble();
					}
					break;
				case JSON_NAME:
					result.name = reader.nextString();
					break;
				default:
					reader.skipValue();
			}
		}
		reader.endObject();
		return result;
	}

	@Override
	public void writeObject(JsonWriter writer, PlayArea playArea) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(geoJson);
		dest.writeValue(radius);
		dest.writeString(name);
	}

	@Override
	public void writerFromJson(JsonWriter writer, PlayArea object) {
		writeObject(writer, object);
	}

	@Override
	public void writerFromJson(JsonWriter writer, List<PlayArea> objects) throws IOException {
		writer.beginArray();
		for (PlayArea object : objects) {
			writeObject(writer, object);
		}
		writer.endArray();
	}
}

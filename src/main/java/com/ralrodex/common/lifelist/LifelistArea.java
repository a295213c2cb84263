/*
 * Holds named areas (id, GeoJSON text, optional radius, name) that are stored as rows of an
 * ORMLite table through the DAO from DatabaseHelper. The static helpers log any exception and
 * swallow it, so callers get an empty list, null or false instead of an error. Areas are built
 * from JSON by readObject, while every JSON write path reaches writeObject, which throws.
 * Parcelling compresses the GeoJSON, and compareTo sorts the name "all" ahead of every other area.
 */
package com.ralrodex.common.lifelist;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable
public class LifelistArea extends JsonBase<LifelistArea> implements Parcelable, Comparable<LifelistArea> {
  private static final String TAG = LifelistArea.class.getSimpleName();


  /**
   * Matched case-sensitively in compareTo, so "All" or "ALL" sort like ordinary names.
   */
  public static final String ALL = "all";

  /**
   * Primary key, which createOrUpdate uses to choose between inserting a row and overwriting one.
   */
  @DatabaseField(id = true, canBeNull = false) public String id;

  @DatabaseField(canBeNull = false) public String geoJson;
  /**
   * Nullable; equals, hashCode and the parcel format each handle the null case separately.
   */
  @DatabaseField public Double radius;
  @DatabaseField(canBeNull = false) public String name;

  /**
   * A row with the same id is overwritten rather than duplicated; failures are only logged.
   */
  public static void addArea(Context context, LifelistArea area) {
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      databaseHelper.getLifelistAreaDao().createOrUpdate(area);
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
    }
  }

  public static List<LifelistArea> findAll(Context context) {
    // Starts as an empty list so that a failing query still returns a non-null result.
    List<LifelistArea> areas = new ArrayList<>();
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      areas = databaseHelper.getLifelistAreaDao().queryForAll();
      if (areas != null && areas.size() > 0) {
        Collections.sort(areas);
      }
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
      // After a non-SQL failure only the row with this exact id is deleted. The method then
      // returns whatever areas held: empty if the query threw, or unsorted if the sort threw.
      try {
        databaseHelper.getLifelistAreaDao().deleteById("zanortherncapeeez");
      } catch (SQLException e1) {
        ContextLogger.getInstance(context).e(TAG, e.getMessage(), e1);
      }
    }
    return areas;
  }

  /**
   * Returns null both when the id is absent and when the lookup fails, so callers cannot tell
   * these apart.
   */
  public static LifelistArea getArea(Context context, String areaId) {
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      return databaseHelper.getLifelistAreaDao().queryForId(areaId);
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
    }
    return null;
  }

  /**
   * A lookup error also yields false, indistinguishable from an absent id.
   */
  public static boolean hasId(Context context, String areaId) {
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      return databaseHelper.getLifelistAreaDao().idExists(areaId);
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
    }
    return false;
  }

  /**
   * Deletes every row but keeps the table itself.
   */
  public static void removeAll(Context context) {
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      TableUtils.clearTable(databaseHelper.getConnectionSource(), LifelistArea.class);
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
    }
  }

  /**
   * The DAO deletes by the object's id, so the other fields need not match the stored row.
   */
  public static void removeArea(Context context, LifelistArea area) {
    DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
    try {
      databaseHelper.getLifelistAreaDao().delete(area);
    } catch (SQLException e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
    } catch (Exception e) {
      ContextLogger.getInstance(context).e(TAG, e.getMessage());
    }
  }

  /**
   * Both names must be non-null. Example: "all" vs "Zebra" gives -1 via the second branch, and
   * "beta" vs "Alpha" gives a positive result from the case-insensitive comparison.
   */
  @Override public int compareTo(@NonNull LifelistArea o) {
    if (this.name.equals(ALL) && o.name.equals(ALL)) return 0;
    if (this.name.equals(ALL)) {
      return -1;
    } else if (o.name.equals(ALL)) {
      return 1;
    } else {
      return this.name.compareToIgnoreCase(o.name);
    }
  }

  /**
   * Compares only id, radius and name; two areas with different geoJson are still equal. id and
   * name must be non-null.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || LifelistArea.class != o.getClass()) return false;

    LifelistArea area = (LifelistArea) o;

    if (!id.equals(area.id)) return false;
    if (radius != null ? !radius.equals(area.radius) : area.radius != null) return false;
    return name.equals(area.name);
  }

  /**
   * Mixes the same three fields as equals, so equal areas hash alike; a null radius contributes 0.
   */
  @Override public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + (radius != null ? radius.hashCode() : 0);
    result = 31 * result + name.hashCode();
    return result;
  }

  //JSON parsing
  private final static String JSON_ID = "_id";
  private final static String JSON_GEO_JSON = "geojson";
  private final static String JSON_RADIUS = "radius";
  private final static String JSON_NAME = "name";

  @Override public LifelistArea objectFromReader(JsonReader reader, String jsonKey) throws IOException {
    return readObject(reader, jsonKey);
  }

  /**
   * Expects a JSON array and reads each element with readObject.
   */
  @Override public ArrayList<LifelistArea> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
    final ArrayList<LifelistArea> areas = new ArrayList<>();

    reader.beginArray();
    while (reader.hasNext()) {
      areas.add(readObject(reader, jsonKey));
    }
    reader.endArray();
    return areas;
  }

  /**
   * Unknown keys are skipped, and keys missing from the object leave their fields null. An
   * explicit null radius is consumed so the reader stays aligned.
   */
  @Override public LifelistArea readObject(JsonReader reader, String jsonKey) throws IOException {
    LifelistArea area = new LifelistArea();
    reader.beginObject();
    while (reader.hasNext()) {
      String nextName = reader.nextName();
      switch (nextName) {
        case JSON_ID:
          area.id = reader.nextString();
          break;
        case JSON_RADIUS:
          if (reader.peek() != JsonToken.NULL) {
            area.radius = reader.nextDouble();
          } else {
            reader.skipValue();
          }
          break;
        case JSON_NAME:
          area.name = reader.nextString();
          break;
        case JSON_GEO_JSON:
          area.geoJson = reader.nextString();
          break;
        default:
          reader.skipValue();
          break;
      }
    }
    reader.endObject();

    return area;
  }

  /**
   * writerFromJson calls this, so both of its overloads throw as well.
   */
  @Override public void writeObject(JsonWriter writer, LifelistArea object) {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override public void writerFromJson(JsonWriter writer, LifelistArea object) {
    writeObject(writer, object);
  }

  /**
   * An empty list writes just "[]"; any element makes writeObject throw after the array has been
   * opened.
   */
  @Override public void writerFromJson(JsonWriter writer, List<LifelistArea> object) throws IOException {
    writer.beginArray();
    for (LifelistArea area : object) {
      writeObject(writer, area);
    }
    writer.endArray();
  }

  //As a parcelable
  @Override public int describeContents() {
    return 0;
  }

  /**
   * The write order (id, compressed geoJson, radius flag and value, name) must match the read
   * order in the Parcel constructor.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);

    byte[] bytes = StringUtils.compress(geoJson);
    // The length prefix lets the reader allocate a byte array of exactly this size before
    // readByteArray fills it.
    dest.writeInt(bytes.length);
    dest.writeByteArray(bytes);

    // A flag of 0 means null and 1 means present, with the double written only when the flag is 1.
    dest.writeInt(this.radius == null ? 0 : 1);
    if (this.radius != null) dest.writeDouble(radius);
    dest.writeString(name);
  }

  protected LifelistArea(Parcel in) {
    id = in.readString();

    // readByteArray needs an array of the exact written length, which the preceding int supplies.
    byte[] bytes = new byte[in.readInt()];
    in.readByteArray(bytes);
    geoJson = StringUtils.decompress(bytes);
    if (in.readInt() == 1) {
      radius = in.readDouble();
    }
    name = in.readString();
  }

  /**
   * Android uses this to rebuild instances and typed arrays from a parcel.
   */
  public static final Creator<LifelistArea> CREATOR = new Creator<LifelistArea>() {
    @Override public LifelistArea createFromParcel(Parcel in) {
      return new LifelistArea(in);
    }

    @Override public LifelistArea[] newArray(int size) {
      return new LifelistArea[size];
    }
  };


  /**
   * No-argument constructor used by readObject and required by ORMLite to instantiate rows.
   */
  public LifelistArea() {
  }
}

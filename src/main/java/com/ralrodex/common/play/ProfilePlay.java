/*
 * Holds an entry read from JSON with an id, name, url, end date and a list of location strings,
 * and carries it between Android components as a Parcel. readObject builds each instance from one
 * JSON object. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ralrodex.common.play;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.ralrodex.common.JsonBase;
import com.ralrodex.common.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfilePlay extends JsonBase<ProfilePlay> implements Parcelable {

	/**
	 * Rebuilds instances through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<ProfilePlay> CREATOR = new Parcelable.Creator<ProfilePlay>() {
		@Override
		public ProfilePlay createFromParcel(Parcel in) {
			return new ProfilePlay(in);
		}

		@Override
		public ProfilePlay[] newArray(int size) {
			return new ProfilePlay[size];
		}
	};

	private static final String JSON_END_DATE = "endDate";
	private static final String JSON_GEO_LOCATIONS = "geoLocations";
	private static final String JSON_ID = "_id";
	private static final String JSON_NAME = "name";
	private static final String JSON_URL = "url";

	public String id;
	public String name;
	public String url;
	public Date endDate;
	public List<String> geoLocations;

	public ProfilePlay() {
	}

	/**
	 * Read order is id, name, geoLocations, url, endDate, matching writeToParcel; an end date of
	 * -1 stands for null.
	 */
	protected ProfilePlay(Parcel in) {
		id = in.readString();
		name = in.readString();
		// A null list written by writeList reads back as null here.
		geoLocations  = in.readArrayList(String.class.getClassLoader());
		url = in.readString();
		long tmpEndDate = in.readLong();
		endDate = tmpEndDate != -1 ? new Date(tmpEndDate) : null;
	}

	/**
	 * Stores the given list by reference, so later changes to the caller's list show up here.
	 */
	public ProfilePlay(String id, String name, List<String> geoLocations, String url, Date endDate) {
		this.id = id;
		this.name = name;
		this.geoLocations = geoLocations;
		this.url = url;
		this.endDate = endDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ProfilePlay objectFromReader(JsonReader reader, String jsonKey) throws IOException {
		return readObject(reader, jsonKey);
	}

	@Override
	public ArrayList<ProfilePlay> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
		ArrayList<ProfilePlay> list = new ArrayList<ProfilePlay>();
		reader.beginArray();
		while (reader.hasNext()) {
			list.add(readObject(reader, jsonKey));
		}
		reader.endArray();
		return list;
	}

	/**
	 * Each geoLocations array gets a fresh list; if the key is absent the field stays null, and
	 * unknown keys are skipped.
	 */
	@Override
	public ProfilePlay readObject(JsonReader reader, String jsonKey) throws IOException {
		ProfilePlay result = new ProfilePlay();
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case JSON_ID:
					result.id = reader.nextString();
					break;
				case JSON_NAME:
					result.name = reader.nextString();
					break;
				case JSON_GEO_LOCATIONS:
					reader.beginArray();
					result.geoLocations = new ArrayList<String>();
					while(reader.hasNext()) {
						result.geoLocations.add(reader.nextString());
					}
					reader.endArray();
					break;
				case JSON_URL:
					result.url = reader.nextString();
					break;
				case JSON_END_DATE:
					// The end date is read as a string and converted by DateUtils.getLocalDate.
					String nextStringEndDate = reader.nextString();
					result.endDate = DateUtils.getLocalDate(nextStringEndDate);
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		return result;
	}

	@Override
	public void writeObject(JsonWriter writer, ProfilePlay object) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeList(geoLocations);
		dest.writeString(url);
		// Writes -1 when endDate is null so that the Parcel constructor can restore the null.
		dest.writeLong(endDate != null ? endDate.getTime() : -1L);
	}

	@Override
	public void writerFromJson(JsonWriter writer, ProfilePlay object) {
		writeObject(writer, object);
	}

	@Override
	public void writerFromJson(JsonWriter writer, List<ProfilePlay> objects) throws IOException {
		writer.beginArray();
		for (ProfilePlay object : objects) {
			writeObject(writer, object);
		}
		writer.endArray();
	}
}

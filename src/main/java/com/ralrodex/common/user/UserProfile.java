/*
 * Holds a user's first name, last name, email and verification flag, and converts them to and from
 * JSON and Parcels. readObject tolerates JSON nulls for the names, but expects a string email and
 * a boolean verified. writeObject emits all four properties. Parcel round trips depend on
 * writeToParcel and the private Parcel constructor using the same order, with verified stored as
 * one byte.
 */
package com.ralrodex.common.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.ralrodex.common.JsonBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserProfile extends JsonBase<UserProfile> implements Parcelable {
    /**
     * These property names serve both reading and writing, so renaming one changes the JSON in
     * both directions.
     */
    private static final String JSON_FIRST_NAME = "firstName";
    private static final String JSON_LAST_NAME = "lastName";
    private static final String JSON_EMAIL = "email";
    private static final String JSON_VERIFIED = "verified";

    private String firstName;
    private String lastName;
    private String email;
    private boolean verified;

    public UserProfile() { }

    /**
     * Reads the fields in the order writeToParcel writes them. Any nonzero byte reads back as
     * verified true.
     */
    private UserProfile(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        verified = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isVerified() {
        return verified;
    }

    @Override
    public UserProfile objectFromReader(JsonReader reader, String jsonKey) throws IOException {
        return readObject(reader, jsonKey);
    }

    @Override
    public ArrayList<UserProfile> objectsFromReader(JsonReader reader, String jsonKey) throws IOException {
        ArrayList<UserProfile> profiles = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            UserProfile profile = readObject(reader, jsonKey);
            profiles.add(profile);
        }
        reader.endArray();

        return profiles;
    }

    @Override
    public UserProfile readObject(JsonReader reader, String jsonKey) throws IOException {
        UserProfile profile = new UserProfile();

        reader.beginObject();
        while (reader.hasNext()) {
            String property = reader.nextName();

            switch (property) {
                case JSON_EMAIL:
                    // Email and verified are read with no null check, so the JSON must carry a
                    // string and a boolean there; JsonReader throws IllegalStateException on any
                    // other token.
                    profile.email = reader.nextString();
                    break;
                case JSON_FIRST_NAME:
                    // A JSON null name is consumed with skipValue, so the field stays null instead
                    // of nextString throwing on the null token.
                    if (reader.peek() != JsonToken.NULL) {
                        profile.firstName = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                    break;
                case JSON_LAST_NAME:
                    if (reader.peek() != JsonToken.NULL) {
                        profile.lastName = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                    break;
                case JSON_VERIFIED:
                    profile.verified = reader.nextBoolean();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return profile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public void writeObject(JsonWriter writer, UserProfile profile) throws IOException {
        writer.beginObject();

        writer.name(JSON_FIRST_NAME).value(profile.firstName);
        writer.name(JSON_LAST_NAME).value(profile.lastName);
        writer.name(JSON_EMAIL).value(profile.email);
        writer.name(JSON_VERIFIED).value(profile.verified);

        writer.endObject();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        // The boolean goes in as one byte, 1 for true and 0 for false, matching the read in the
        // Parcel constructor.
        dest.writeByte((byte) (verified ? 1 : 0));
    }

    @Override
    public void writerFromJson(JsonWriter writer, UserProfile object) throws IOException {
        writeObject(writer, object);
    }

    @Override
    public void writerFromJson(JsonWriter writer, List<UserProfile> objects) throws IOException {
        // Wraps the profiles in one JSON array, writing each element with writeObject in list
        // order.
        writer.beginArray();
        for (UserProfile object: objects) {
            writeObject(writer, object);
        }
        writer.endArray();
    }

    /**
     * Required by the Parcelable contract. It rebuilds a profile through the private Parcel
     * constructor and sizes arrays for bulk unparceling.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}

/*
 * Holds one location record: an id, a country code, two sub-national codes, latitude, longitude
 * and a location name. It can be built empty, from explicit values, from a split text row, or from
 * an Android Parcel. writeToParcel and the Parcel constructor must handle the seven fields in the
 * same order. equals and hashCode both use all seven fields, so two spots are equal only when
 * every field matches.
 */
package com.ralrodex.common.protocol.cornell;

import android.os.Parcel;
import android.os.Parcelable;

public class HotSpot implements Parcelable {

    private String id;
    private String countryCode;
    private String subNationalCode1;
    private String subNationalCode2;
    private double latitude;
    private double longitude;
    private String locationName;

    public HotSpot() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four strings, two doubles,
     * then the name. Changing one side without the other shifts every later field.
     */
    public HotSpot(Parcel in) {
        this.id = in.readString();
        this.countryCode = in.readString();
        this.subNationalCode1 = in.readString();
        this.subNationalCode2 = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.locationName = in.readString();
    }

    public HotSpot(String id, String cc,  String snc1, String snc2, double lat, double lon, String loc) {
        this.id = id;
        this.countryCode = cc;
        this.subNationalCode1 = snc1;
        this.subNationalCode2 = snc2;
        this.latitude = lat;
        this.longitude = lon;
        this.locationName = loc;
    }

    /**
     * Expects at least seven entries in the order id, country code, sub-national code 1,
     * sub-national code 2, latitude, longitude and location name. Each entry is trimmed first, so
     * " 12.5 " parses as 12.5. A short array throws ArrayIndexOutOfBoundsException, a null entry
     * throws NullPointerException at trim, and a non-numeric coordinate throws
     * NumberFormatException.
     */
    public HotSpot(String[] fields) {
        id = fields[0].trim();
        countryCode = fields[1].trim();
        subNationalCode1 = fields[2].trim();
        subNationalCode2 = fields[3].trim();
        latitude = Double.parseDouble(fields[4].trim());
        longitude = Double.parseDouble(fields[5].trim());
        locationName = fields[6].trim();
    }

    public String getId() {
        return id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getSubNationalCode1() {
        return subNationalCode1;
    }

    public String getSubNationalCode2() {
        return subNationalCode2;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCountryCode(String cc) {
        this.countryCode = cc;
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public void setLongitude(double lon) {
        this.longitude = lon;
    }

    public void setLocationName(String loc) {
        this.locationName = loc;
    }

    public void setSubNationalCode1(String snc1) {
        this.subNationalCode1 = snc1;
    }

    public void setSubNationalCode2(String snc2) {
        this.subNationalCode2 = snc2;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.countryCode);
        dest.writeString(this.subNationalCode1);
        dest.writeString(this.subNationalCode2);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.locationName);
    }

    /**
     * The Parcelable framework uses this to rebuild instances, and arrays of instances, from a
     * Parcel.
     */
    public static final Parcelable.Creator<HotSpot> CREATOR = new Parcelable.Creator<HotSpot>() {
        public HotSpot createFromParcel(Parcel source) {
            return new HotSpot(source);
        }
        @Override
        public HotSpot[] newArray(int size) {
            return new HotSpot[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain HotSpot.
        if (o == null || HotSpot.class != o.getClass()) return false;

        HotSpot spot = (HotSpot) o;

        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0. This matches the
        // doubleToLongBits values used in hashCode, which keeps equals and hashCode consistent.
        if (Double.compare(spot.latitude, latitude) != 0) return false;
        if (Double.compare(spot.longitude, longitude) != 0) return false;
        // Calls id, countryCode and locationName directly, so these must be non-null on this
        // object; only the two sub-national codes are compared null-tolerantly.
        if (!id.equals(spot.id)) return false;
        if (!countryCode.equals(spot.countryCode)) return false;
        if (subNationalCode1 != null ? !subNationalCode1.equals(spot.subNationalCode1) : spot.subNationalCode1 != null)
            return false;
        if (subNationalCode2 != null ? !subNationalCode2.equals(spot.subNationalCode2) : spot.subNationalCode2 != null)
            return false;
        return locationName.equals(spot.locationName);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Combines the fields with the same multiply-by-31 scheme and the same null handling as
        // equals, so equal spots always hash alike.
        result = id.hashCode();
        result = 31 * result + countryCode.hashCode();
        result = 31 * result + (subNationalCode1 != null ? subNationalCode1.hashCode() : 0);
        result = 31 * result + (subNationalCode2 != null ? subNationalCode2.hashCode() : 0);
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64 bits of the double into an int by XOR-ing the high half with the low half.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + locationName.hashCode();
        return result;
    }

}

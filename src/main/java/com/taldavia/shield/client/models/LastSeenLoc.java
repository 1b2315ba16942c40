/*
 * Holds a latitude and longitude that Gson reads from the lat and lng keys. With no setters and
 * only a protected constructor, values come from deserialization or from a parcel. The parcel
 * carries the two doubles, latitude first, and the constructor reads them back in that order.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Last known position of a device or friend; 0 in both values means no position is known.
 */
public class LastSeenLoc implements Serializable, Parcelable {

    @SerializedName("lat")
    private double lat;
    @SerializedName("lng")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return "LastSeenLoc{" +
                "lat=" + lat +
                ", lng=" + lng +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
    }

    protected LastSeenLoc(Parcel in) {
        this.lat = in.readDouble();
        this.lng = in.readDouble();
    }

    /**
     * Lets the framework rebuild the object from a parcel, including when it is nested in another
     * Parcelable and read through readParcelable.
     */
    public static final Creator<LastSeenLoc> CREATOR = new Creator<LastSeenLoc>() {
        @Override
        public LastSeenLoc createFromParcel(Parcel source) {
            return new LastSeenLoc(source);
        }

        @Override
        public LastSeenLoc[] newArray(int size) {
            return new LastSeenLoc[size];
        }
    };
}

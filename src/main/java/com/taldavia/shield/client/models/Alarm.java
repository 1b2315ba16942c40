/*
 * Carries one flag, read by Gson from the triggered key and passed between components as a
 * Parcelable that holds a single byte.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Alarm state of a device: whether its SOS alarm is on.
 */
public class Alarm implements Serializable, Parcelable {

    @SerializedName("triggered")
    private boolean triggered;

    public boolean isTriggered() {
        return triggered;
    }

    @Override
    public String toString() {
        return "Alarm{" +
                "triggered=" + triggered +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.triggered ? (byte) 1 : (byte) 0);
    }

    /**
     * There is no public constructor: instances come from deserialization or from CREATOR.
     */
    protected Alarm(Parcel in) {
        // Reads back the byte writeToParcel wrote, 1 for on and 0 for off; any nonzero byte counts
        // as on.
        this.triggered = in.readByte() != 0;
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}

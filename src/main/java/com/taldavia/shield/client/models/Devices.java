/*
 * Models one device record from the server: its identity, owner, token, nested properties,
 * last-seen data and location, timestamps and an alarm. Gson fills it, and it is parcelled for
 * Android. getLastSeenDate turns the raw last-seen string into a Date through
 * DateHelper.PARSE_FORMAT. Devices sort by the name inside their DeviceProperties, using a compare
 * that handles null and ignores case. writeToParcel and the Parcel constructor share one field
 * order. setDevices copies every field from another instance, so an existing object can be updated
 * in place.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.utils.DateHelper;

import java.io.Serializable;
import java.util.Date;

public class Devices implements Serializable, Parcelable, Comparable<Devices> {

    @SerializedName("id")
    private String id;
    @SerializedName("owner")
    private String owner;
    @SerializedName("picture")
    private String picture;
    @SerializedName("device_type")
    private int deviceType;
    @SerializedName("device_identifier")
    private String deviceIdentifier;
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("device_properties")
    private DeviceProperties deviceProperties;
    @SerializedName("last_seen_data")
    private DeviceData lastSeenData;
    @SerializedName("last_seen_loc")
    private LastSeenLoc lastSeenLoc;
    @SerializedName("last_seen_timestamp")
    private String lastSeenTimestamp;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("alarm")
    private Alarm alarm;

    /**
     * Takes all thirteen fields in their declaration order.
     */
    public Devices(String id, String owner, String picture, int deviceType, String deviceIdentifier, String deviceToken, DeviceProperties deviceProperties, DeviceData lastSeenData, LastSeenLoc lastSeenLoc, String lastSeenTimestamp, String createdAt, String updatedAt, Alarm alarm) {
        this.id = id;
        this.owner = owner;
        this.picture = picture;
        this.deviceType = deviceType;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceToken = deviceToken;
        this.deviceProperties = deviceProperties;
        this.lastSeenData = lastSeenData;
        this.lastSeenLoc = lastSeenLoc;
        this.lastSeenTimestamp = lastSeenTimestamp;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.alarm = alarm;
    }

    /**
     * Copies all thirteen fields from the given instance by reference, so nested objects such as
     * deviceProperties, lastSeenData and alarm become shared by both objects. A null argument
     * throws NullPointerException.
     */
    public void setDevices(Devices devices) {
        this.id = devices.getId();
        this.owner = devices.getOwner();
        this.picture = devices.getPicture();
        this.deviceType = devices.getDeviceType();
        this.deviceIdentifier = devices.getDeviceIdentifier();
        this.deviceToken = devices.getDeviceToken();
        this.deviceProperties = devices.getDeviceProperties();
        this.lastSeenData = devices.getLastSeenData();
        this.lastSeenLoc = devices.getLastSeenLoc();
        this.lastSeenTimestamp = devices.getLastSeenTimestamp();
        this.createdAt = devices.getCreatedAt();
        this.updatedAt = devices.getUpdatedAt();
        this.alarm = devices.getAlarm();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public DeviceData getLastSeenData() {
        return lastSeenData;
    }

    public void setLastSeenData(DeviceData lastSeenData) {
        this.lastSeenData = lastSeenData;
    }

    public LastSeenLoc getLastSeenLoc() {
        return lastSeenLoc;
    }

    public void setLastSeenLoc(LastSeenLoc lastSeenLoc) {
        this.lastSeenLoc = lastSeenLoc;
    }

    public String getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    /**
     * Parses again on every call instead of caching the result. Returns null when the timestamp is
     * null or when parsing throws; in that case the exception is printed and swallowed.
     */
    public Date getLastSeenDate() {
        Date lastSeenDate = null;
        try {
            if (getLastSeenTimestamp() != null) {
                lastSeenDate = DateHelper.PARSE_FORMAT.parse(getLastSeenTimestamp());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastSeenDate;
    }

    public void setLastSeenTimestamp(String lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }


    @Override
    public String toString() {
        return "Devices{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", picture='" + picture + '\'' +
                ", deviceType=" + deviceType +
                ", deviceIdentifier='" + deviceIdentifier + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", deviceProperties=" + deviceProperties +
                ", lastSeenData=" + lastSeenData +
                ", lastSeenLoc=" + lastSeenLoc +
                ", lastSeenTimestamp='" + lastSeenTimestamp + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", alarm=" + alarm +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Thirteen values are written in field declaration order. The Parcel constructor reads
        // them back in exactly this sequence, so a new field must be added to both in the same
        // position.
        dest.writeString(this.id);
        dest.writeString(this.owner);
        dest.writeString(this.picture);
        dest.writeInt(this.deviceType);
        dest.writeString(this.deviceIdentifier);
        dest.writeString(this.deviceToken);
        // writeParcelable records each nested object's class name, so readParcelable below can
        // find its CREATOR. A null nested object is written as null and read back as null.
        dest.writeParcelable(this.deviceProperties, 0);
        dest.writeParcelable(this.lastSeenData, 0);
        dest.writeParcelable(this.lastSeenLoc, 0);
        dest.writeString(this.lastSeenTimestamp);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeParcelable(this.alarm, 0);
    }

    /**
     * Each line must mirror writeToParcel one for one, reading strings, the int and the nested
     * parcelables in that order.
     */
    protected Devices(Parcel in) {
        this.id = in.readString();
        this.owner = in.readString();
        this.picture = in.readString();
        this.deviceType = in.readInt();
        this.deviceIdentifier = in.readString();
        this.deviceToken = in.readString();
        this.deviceProperties = in.readParcelable(DeviceProperties.class.getClassLoader());
        this.lastSeenData = in.readParcelable(DeviceData.class.getClassLoader());
        this.lastSeenLoc = in.readParcelable(LastSeenLoc.class.getClassLoader());
        this.lastSeenTimestamp = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.alarm = in.readParcelable(Alarm.class.getClassLoader());
    }

    public static final Creator<Devices> CREATOR = new Creator<Devices>() {
        @Override
        public Devices createFromParcel(Parcel source) {
            return new Devices(source);
        }

        @Override
        public Devices[] newArray(int size) {
            return new Devices[size];
        }
    };

    /**
     * Compare two devices alphabetically by name
     */
    @Override
    public int compareTo(Devices another) {
        // Throws NullPointerException if either device has no DeviceProperties. Only a null name
        // is handled, by compare.
        String device1Name = this.getDeviceProperties().getDeviceName();
        String device2Name = another.getDeviceProperties().getDeviceName();
        return compare(device1Name, device2Name);
    }

    /**
     * A null string sorts before any non-null one. For example, compare(null, "a") is -1,
     * compare("a", null) is 1, and compare(null, null) is 0.
     */
    public static int compare(String str1, String str2) {
        int result;
        // The exclusive-or is true only when exactly one of the two strings is null.
        if ((str1 == null) ^ (str2 == null)) {
            // One is null and the other isn't
            result = (str1 == null) ? -1 : 1;
        } else if (str1 == null && str2 == null) {
            // both are null
            result = 0;
        } else {
            // Case-insensitive, so "a" is placed in front of "Z".
            result = str1.compareToIgnoreCase(str2);
        }
        return result;
    }

}

/*
 * Carries a device's name, IMEI, MSISDN and colour, as mapped by Gson from the snake_case keys,
 * and passes between Android components as a Parcelable. The colour is kept twice, as a string and
 * as an int number, and nothing here keeps the two in agreement. Parcelling writes the five fields
 * in a fixed order, and the Parcel constructor reads them back in that same order.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceProperties implements Serializable, Parcelable {

    @SerializedName("device_imei")
    private String deviceImei;
    @SerializedName("device_msisdn")
    private String deviceMsisdn;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("device_color")
    private String deviceColor;
    @SerializedName("device_color_num")
    private int deviceColorNum;


    /**
     * The parameter order puts the name before the IMEI, unlike the field declaration order, so
     * callers must pass the name first.
     */
    public DeviceProperties(String deviceName, String deviceImei, String deviceMsisdn, String deviceColor, int deviceColorNum) {
        this.deviceName = deviceName;
        this.deviceImei = deviceImei;
        this.deviceMsisdn = deviceMsisdn;
        this.deviceColor = deviceColor;
        this.deviceColorNum = deviceColorNum;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceImei() {
        return deviceImei;
    }

    public void setDeviceImei(String deviceImei) {
        this.deviceImei = deviceImei;
    }

    public String getDeviceMsisdn() {
        return deviceMsisdn;
    }

    public void setDeviceMsisdn(String deviceMsisdn) {
        this.deviceMsisdn = deviceMsisdn;
    }

    public String getDeviceColor() {
        return deviceColor;
    }

    public void setDeviceColor(String deviceColor) {
        this.deviceColor = deviceColor;
    }

    public int getDeviceColorNum() {
        return deviceColorNum;
    }

    public void setDeviceColorNum(int deviceColorNum) {
        this.deviceColorNum = deviceColorNum;
    }

    @Override
    public String toString() {
        // deviceColorNum is printed inside quotes here even though it is an int.
        return "DeviceProperties{" +
                "deviceName='" + deviceName + '\'' +
                ", deviceImei='" + deviceImei + '\'' +
                ", deviceMsisdn='" + deviceMsisdn + '\'' +
                ", deviceColor='" + deviceColor + '\'' +
                ", deviceColorNum='" + deviceColorNum + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is name, IMEI, MSISDN, colour, then colour number. The Parcel constructor must
        // read in the same sequence, so adding a field means changing both places.
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceImei);
        dest.writeString(this.deviceMsisdn);
        dest.writeString(this.deviceColor);
        dest.writeInt(this.deviceColorNum);
    }

    protected DeviceProperties(Parcel in) {
        this.deviceName = in.readString();
        this.deviceImei = in.readString();
        this.deviceMsisdn = in.readString();
        this.deviceColor = in.readString();
        this.deviceColorNum = in.readInt();
    }

    /**
     * Found through this class's loader when a parent such as Devices calls readParcelable for its
     * nested properties.
     */
    public static final Creator<DeviceProperties> CREATOR = new Creator<DeviceProperties>() {
        @Override
        public DeviceProperties createFromParcel(Parcel source) {
            return new DeviceProperties(source);
        }

        @Override
        public DeviceProperties[] newArray(int size) {
            return new DeviceProperties[size];
        }
    };
}

/*
 * Holds a list of per-device history entries that Gson fills from the "device_data" key, and it
 * can also pass between Android components as a Parcelable. The static getFilteredList walks that
 * list and keeps only entries whose parsed date falls inside a trailing time window that ends now.
 * Each Device entry pairs a device string with a DeviceData payload. DeviceHistory parcels its
 * list through Device.CREATOR, so the write order and read order in Device must stay matched.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceHistory implements Serializable, Parcelable {

    public static final String TAG = DeviceHistory.class.getSimpleName();

    @SerializedName("device_data")
    private ArrayList<Device> deviceDataList;

    public DeviceHistory(ArrayList<Device> deviceDataList) {
        this.deviceDataList = deviceDataList;
    }

    public List<Device> getDeviceDataList() {
        return deviceDataList;
    }

    public void setDeviceDataList(ArrayList<Device> deviceDataList) {
        this.deviceDataList = deviceDataList;
    }

    /**
     * Always returns a new list, never null, and it is empty when the history or its list is null.
     * intervalInMillis is an int, so the window can reach at most Integer.MAX_VALUE ms, about 24.8
     * days. The int is widened to long in the subtraction.
     */
    public static List<DeviceHistory.Device> getFilteredList(DeviceHistory deviceHistory, int intervalInMillis) {
        long now = Calendar.getInstance().getTimeInMillis();
        List<DeviceHistory.Device> filteredHistoryList = new ArrayList<>();

        if (deviceHistory != null && deviceHistory.getDeviceDataList() != null) {

            // Keep only entries newer than the given interval
            for (int i = 0; i < deviceHistory.getDeviceDataList().size(); i++) {
                DeviceHistory.Device device = deviceHistory.getDeviceDataList().get(i);

                // If the entry, its data or its parsed date is null, the NullPointerException is
                // caught and startTime stays 0. Since now minus the interval is still above 0, the
                // check below then drops the entry.
                long startTime = 0;
                try {
                    startTime = device.getData().getParsedDate().getTime();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The entry must be strictly newer than the cutoff. For example, with now=10000
                // and interval=3000, an entry at 7001 is kept but one at 7000 is not.
                if ((now - intervalInMillis) < startTime) {
                    filteredHistoryList.add(device);
                }
            }
            // Logs the sizes before and after filtering, which shows how many entries fell outside
            // the window or had no date.
            Log.d(TAG, "History was " + deviceHistory.getDeviceDataList().size()  + ", filtered " + filteredHistoryList.size());
        }
        return filteredHistoryList;
    }

    @Override
    public String toString() {
        return "DeviceHistory{" +
                "deviceDataList=" + deviceDataList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList handles a null list, and the Parcel constructor below reads it back with
        // createTypedArrayList, which gives null again.
        dest.writeTypedList(this.deviceDataList);
    }

    protected DeviceHistory(Parcel in) {
        this.deviceDataList = in.createTypedArrayList(Device.CREATOR);
    }

    public static final Creator<DeviceHistory> CREATOR = new Creator<DeviceHistory>() {
        @Override
        public DeviceHistory createFromParcel(Parcel source) {
            return new DeviceHistory(source);
        }

        @Override
        public DeviceHistory[] newArray(int size) {
            return new DeviceHistory[size];
        }
    };

    public static class Device implements Serializable, Parcelable {
        @SerializedName("device")
        private String device;
        @SerializedName("data")
        private DeviceData data;

        public Device(String device, DeviceData data) {
            this.device = device;
            this.data = data;
        }

        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public DeviceData getData() {
            return data;
        }

        public void setData(DeviceData data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "Device{" +
                    "device='" + device + '\'' +
                    ", data=" + data +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes data before device. The Parcel constructor reads them in the same order,
            // because Parcel values carry no names.
            dest.writeParcelable(this.data, 0);
            dest.writeString(this.device);
        }

        protected Device(Parcel in) {
            this.data = in.readParcelable(DeviceData.class.getClassLoader());
            this.device = in.readString();
        }

        public static final Creator<Device> CREATOR = new Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel source) {
                return new Device(source);
            }

            @Override
            public Device[] newArray(int size) {
                return new Device[size];
            }
        };
    }
}

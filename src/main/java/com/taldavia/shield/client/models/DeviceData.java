/*
 * Maps one record to snake_case keys for Gson, and also passes it between components as a
 * Parcelable, with the location and cell going in as nested Parcelables of their own. Each type
 * writes its fields in a fixed order, and its protected constructor, called by its CREATOR, reads
 * them back in that same order. The classes are Serializable too, which lets LocationsBackup keep
 * lists of records in a file. getParsedDate turns the text timestamp into a Date by trying two
 * DateHelper formats in turn.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.utils.DateHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * One location record of a device: the fix (absent when there was none), its ISO-8601 time, the
 * battery level and the serving cell. Sent in location uploads and returned in history.
 */
public class DeviceData implements Serializable, Parcelable {

    @SerializedName("location")
    private DeviceLocation location;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("battery_level")
    private float batteryLevel;
    @SerializedName("cell_data")
    private CellData cellData;

    /**
     * location is null for a record without a fix; the parcel methods carry that null, since
     * writeParcelable writes a null marker and readParcelable returns null for it.
     */
    public DeviceData(DeviceLocation location, String timestamp, float batteryLevel, CellData cellData) {
        this.location = location;
        this.timestamp = timestamp;
        this.batteryLevel = batteryLevel;
        this.cellData = cellData;
    }

    public DeviceLocation getLocation() {
        return location;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Reads the timestamp with DateHelper.PARSE_FORMAT, falling back to PARSE_GMT_FORMAT as the
     * history screen does. Returns null when the timestamp is missing or fits neither.
     */
    public Date getParsedDate() {
        // Without this check parse would throw NullPointerException, which neither catch handles.
        if (timestamp == null) {
            return null;
        }
        try {
            // DateFormat.parse(String) reads from the start of the text and does not require all
            // of it to be consumed, so a string whose leading part the first pattern accepts is
            // taken by it.
            return DateHelper.PARSE_FORMAT.parse(timestamp);
        } catch (ParseException e) {
            try {
                // Reached only when the first format throws ParseException.
                return DateHelper.PARSE_GMT_FORMAT.parse(timestamp);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DeviceData{" +
                "location=" + location +
                ", timestamp='" + timestamp + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", cellData=" + cellData +
                '}';
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four values in this same order.
        dest.writeParcelable(this.location, 0);
        // writeString accepts null, so a missing timestamp survives the round trip.
        dest.writeString(this.timestamp);
        dest.writeFloat(this.batteryLevel);
        dest.writeParcelable(this.cellData, 0);
    }

    protected DeviceData(Parcel in) {
        // readParcelable needs a loader that can find the nested class; the nested class's own
        // loader is passed.
        this.location = in.readParcelable(DeviceLocation.class.getClassLoader());
        this.timestamp = in.readString();
        this.batteryLevel = in.readFloat();
        this.cellData = in.readParcelable(CellData.class.getClassLoader());
    }

    /**
     * The framework rebuilds a DeviceData from a parcel through this static field; newArray serves
     * arrays of the type.
     */
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel source) {
            return new DeviceData(source);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };

    /**
     * A position fix with the values android.location.Location gives for it.
     */
    public static class DeviceLocation implements Serializable, Parcelable {

        @SerializedName("lat")
        private double lat;
        /**
         * Kept in the field lon but read and written under the JSON key lng.
         */
        @SerializedName("lng")
        private double lon;
        @SerializedName("altitude")
        private double altitude;
        @SerializedName("speed")
        private float speed;
        @SerializedName("accuracy")
        private float accuracy;
        @SerializedName("bearing")
        private float bearing;

        /**
         * Parameters come in the same order as the fields are parcelled: latitude, longitude,
         * altitude, speed, accuracy, bearing.
         */
        public DeviceLocation(double lat, double lon, double altitude, float speed, float accuracy, float bearing) {
            this.lat = lat;
            this.lon = lon;
            this.altitude = altitude;
            this.speed = speed;
            this.accuracy = accuracy;
            this.bearing = bearing;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        @Override
        public String toString() {
            return "DeviceLocation{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    ", altitude=" + altitude +
                    ", speed=" + speed +
                    ", accuracy=" + accuracy +
                    ", bearing=" + bearing +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Three doubles then three floats; the Parcel constructor below must read the same
            // types in the same order, or every later value shifts.
            dest.writeDouble(this.lat);
            dest.writeDouble(this.lon);
            dest.writeDouble(this.altitude);
            dest.writeFloat(this.speed);
            dest.writeFloat(this.accuracy);
            dest.writeFloat(this.bearing);
        }

        /**
         * Reads the six values in the order writeToParcel wrote them.
         */
        protected DeviceLocation(Parcel in) {
            this.lat = in.readDouble();
            this.lon = in.readDouble();
            this.altitude = in.readDouble();
            this.speed = in.readFloat();
            this.accuracy = in.readFloat();
            this.bearing = in.readFloat();
        }

        /**
         * Used through readParcelable in the outer Parcel constructor to rebuild the fix.
         */
        public static final Creator<DeviceLocation> CREATOR = new Creator<DeviceLocation>() {
            @Override
            public DeviceLocation createFromParcel(Parcel source) {
                return new DeviceLocation(source);
            }

            @Override
            public DeviceLocation[] newArray(int size) {
                return new DeviceLocation[size];
            }
        };
    }

    /**
     * The serving GSM cell: country and network codes, area code and cell id.
     */
    public static class CellData implements Serializable, Parcelable {

        @SerializedName("mcc")
        private int mcc;
        @SerializedName("mnc")
        private int mnc;
        @SerializedName("lac")
        private int lac;
        @SerializedName("cid")
        private int cid;

        /**
         * Values are stored as given, with no range check.
         */
        public CellData(int mcc, int mnc, int lac, int cid) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cid = cid;
        }

        @Override
        public String toString() {
            return "CellData{" +
                    "mcc=" + mcc +
                    ", mnc=" + mnc +
                    ", lac=" + lac +
                    ", cid=" + cid +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor reads the four ints back in this order: mcc, mnc, lac, cid.
            dest.writeInt(this.mcc);
            dest.writeInt(this.mnc);
            dest.writeInt(this.lac);
            dest.writeInt(this.cid);
        }

        protected CellData(Parcel in) {
            this.mcc = in.readInt();
            this.mnc = in.readInt();
            this.lac = in.readInt();
            this.cid = in.readInt();
        }

        /**
         * Used by the outer class's Parcel constructor through readParcelable to rebuild the cell.
         */
        public static final Creator<CellData> CREATOR = new Creator<CellData>() {
            @Override
            public CellData createFromParcel(Parcel source) {
                return new CellData(source);
            }

            @Override
            public CellData[] newArray(int size) {
                return new CellData[size];
            }
        };
    }
}

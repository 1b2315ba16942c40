/*
 * Extends User with friendship data: a Pivot describing the link between two users, the friend's
 * device list, and the friend's last-seen location and timestamp, all mapped by Gson. The
 * no-argument constructor and newFriendPlaceholder build an empty Friend whose id marks a list
 * slot for adding a friend instead of a real person. Parcelling first writes six User fields
 * through their getters, then the Friend-specific fields. The Parcel constructor passes six
 * readString calls straight into the super call, which relies on Java evaluating arguments from
 * left to right. Pivot parcels its two booleans as single bytes.
 */
package com.taldavia.shield.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Friend extends User implements Serializable, Parcelable {

    public static final String TAG = Friend.class.getSimpleName();

    @SerializedName("pivot")
    private Pivot pivot;
    @SerializedName("friend_devices")
    private List<Devices> devices;
    @SerializedName("last_seen_loc")
    private LastSeenLoc lastSeenLoc;
    @SerializedName("last_seen_timestamp")
    private String lastSeenTimestamp;

    /**
     * Uses empty strings for the text fields and nulls for pivot, devices and location.
     */
    public Friend() {
        this("", "", "", "", "", "", null, null, null, "");
    }

    public Friend(String id,
                  String firstName,
                  String lastName,
                  String email,
                  String msisdn,
                  String pictureUrl,
                  Pivot pivot,
                  List<Devices> devices,
                  LastSeenLoc lastSeenLoc,
                  String lastSeenTimestamp) {
        // Always passes null for the last three User constructor arguments. The Parcel constructor
        // does the same, because writeToParcel writes only the first six user values.
        super(id, firstName, lastName, email, msisdn, pictureUrl, null, null, null);

        this.pivot = pivot;
        this.devices = devices;
        this.lastSeenLoc = lastSeenLoc;
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public Pivot getPivot() {
        return pivot;
    }

    public void setPivot(Pivot pivot) {
        this.pivot = pivot;
    }

    /**
     * Overrides the User accessor, so calls made through a User reference also return this
     * friend_devices list.
     */
    @Override
    public List<Devices> getDevices() {
        return devices;
    }

    @Override
    public void setDevices(List<Devices> devices) {
        this.devices = devices;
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

    public void setLastSeenTimestamp(String lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }
    /**
     * This id value marks the placeholder. Checking getId against it tells the add-friend slot
     * apart from a real friend.
     */
    public final static String ADD_FRIEND_PLACEHOLDER = "ADD_FRIEND";

    public static final Friend newFriendPlaceholder() {
        Friend friend = new Friend();
        friend.setId(ADD_FRIEND_PLACEHOLDER);
        // In a case-insensitive alphabetical order by first name, "zzz" comes after most names.
        friend.setFirstName("zzz");
        return friend;
    }
    @Override
    public String toString() {
        return "Friend{" +
                "pivot=" + pivot +
                ", devices=" + devices +
                ", lastSeenLoc=" + lastSeenLoc +
                ", lastSeenTimestamp='" + lastSeenTimestamp + '\'' + "} " +
                super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the user fields, then pivot, devices, location, timestamp in
        // this order; keep the two in step.
        dest.writeString(getId());
        dest.writeString(getFirstName());
        dest.writeString(getLastName());
        dest.writeString(getEmail());
        dest.writeString(getMsisdn());
        dest.writeString(getPicture());
        dest.writeParcelable(this.pivot, 0);
        // Pairs with createTypedArrayList(Devices.CREATOR) in the Parcel constructor, and a null
        // list comes back as null.
        dest.writeTypedList(this.devices);
        dest.writeParcelable(this.lastSeenLoc, 0);
        dest.writeString(this.lastSeenTimestamp);
    }

    protected Friend(Parcel in) {
        // Java evaluates arguments from left to right, so the six reads fill id, first name, last
        // name, email, MSISDN and picture. That matches the order in which writeToParcel writes
        // them.
        super(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), null, null, null);
        this.pivot = in.readParcelable(Pivot.class.getClassLoader());
        this.devices = in.createTypedArrayList(Devices.CREATOR);
        this.lastSeenLoc = in.readParcelable(LastSeenLoc.class.getClassLoader());
        this.lastSeenTimestamp = in.readString();
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    /**
     * Link record between a user id and a friend id, with the two server flags isshield and
     * locate.
     */
    public static class Pivot implements Serializable, Parcelable {

        public static final String TAG = Pivot.class.getSimpleName();

        @SerializedName("user_id")
        private String userId;
        @SerializedName("friend_id")
        private String friendId;
        @SerializedName("isshield")
        private boolean isShield;
        @SerializedName("locate")
        private boolean locate;

        /**
         * Reads fields in the order writeToParcel writes them, and any non-zero byte counts as
         * true.
         */
        public Pivot(Parcel in) {
            this.userId = in.readString();
            this.friendId = in.readString();
            this.isShield = in.readByte() != 0;
            this.locate = in.readByte() != 0;
        }

        public Pivot(String userId, String friendId, boolean shield, boolean locate) {
            this.userId = userId;
            this.friendId = friendId;
            this.isShield = shield;
            this.locate = locate;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFriendId() {
            return friendId;
        }

        public void setFriendId(String friendId) {
            this.friendId = friendId;
        }

        public boolean isShield() {
            return isShield;
        }

        public void setIsShield(boolean shield) {
            this.isShield = shield;
        }

        public boolean isLocate() {
            return locate;
        }

        public void setLocate(boolean locate) {
            this.locate = locate;
        }

        @Override
        public String toString() {
            return "Pivot{" +
                    "userId='" + userId + '\'' +
                    ", friendId='" + friendId + '\'' +
                    ", isShield='" + isShield + '\'' +
                    ", locate='" + locate + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.userId);
            dest.writeString(this.friendId);
            dest.writeByte(this.isShield ? (byte) 1 : (byte) 0);
            dest.writeByte(this.locate ? (byte) 1 : (byte) 0);
        }

        /**
         * Declared with the raw Creator type, so createFromParcel returns Object. Friend still
         * gets a Pivot back because readParcelable has a generic return type.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new Pivot(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new Pivot[size];
            }
        };
    }


}

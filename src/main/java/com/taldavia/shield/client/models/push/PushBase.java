package com.taldavia.shield.client.models.push;

import com.google.gson.annotations.SerializedName;

/**
 * The "custom" payload of a push: its type ("friendrequest", "friendconfirm", "alarm" or
 * "alarmDelete") and who it is about. The names and picture are filled in on the client once the
 * sender has been fetched.
 */
public class PushBase {

    @SerializedName("type")
    private String type;
    /**
     * Null when the payload has no data key, so check it before reading the ids.
     */
    @SerializedName("data")
    private PushData data;

    public String getType() {
        return type;
    }

    public PushData getData() {
        return data;
    }

    /**
     * Ids of the friend, user and device the push is about, with the sender's display details.
     */
    public static class PushData {

        /**
         * The three ids are read as they come. The type decides which of them matter.
         */
        @SerializedName("friend_id")
        private String friendId;
        @SerializedName("user_id")
        private String userId;
        @SerializedName("device_id")
        private String deviceId;
        @SerializedName("first_name")
        private String firstName;
        @SerializedName("last_name")
        private String lastName;
        @SerializedName("picture")
        private String picture;

        public String getFriendId() {
            return friendId;
        }

        public String getUserId() {
            return userId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getFirstName() {
            return firstName;
        }

        /**
         * These setters fill in the display details once the sender is fetched. Before that, the
         * fields hold whatever the push carried.
         */
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }
    }
}

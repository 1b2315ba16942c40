package com.taldavia.shield.client.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A user as the server sends it: profile fields, the user's own devices and friends. It orders by
 * first name for sorting, the way Devices orders by device name.
 */
public class User implements Serializable, Comparable<User> {

    @SerializedName("id")
    private String id;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    private String email;
    @SerializedName("msisdn")
    private String msisdn;
    /**
     * An image URL when read from the server; a Base64 (NO_WRAP) image when sent with an update.
     */
    @SerializedName("picture")
    private String picture;
    /**
     * The user's own devices. The list is null when the key is absent.
     */
    @SerializedName("devices")
    private List<Devices> devices;
    @SerializedName("friends")
    private List<Friend> friends;
    /**
     * Row type of a friends list entry; set on the client only, so it is never sent nor read.
     */
    private transient String userType;

    /**
     * A no-argument constructor. Gson uses it, and it lets a user be built field by field.
     */
    public User() {
    }

    public User(String id, String firstName, String lastName, String email, String msisdn, String picture,
                List<Devices> devices, List<Friend> friends, String userType) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.msisdn = msisdn;
        this.picture = picture;
        this.devices = devices;
        this.friends = friends;
        this.userType = userType;
    }

    /**
     * Copies every field; the lists are shared, not duplicated.
     */
    public User(User user) {
        this(user.getId(), user.getFirstName(), user.getLastName(), user.getEmail(), user.getMsisdn(),
                user.getPicture(), user.getDevices(), user.getFriends(), user.getUserType());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPicture() {
        return picture;
    }

    /**
     * Set this to a Base64 NO_WRAP image before sending an update, not to the URL that was read.
     */
    public void setPicture(String picture) {
        this.picture = picture;
    }

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    public List<Friend> getFriends() {
        return friends;
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * Built from the profile fields only, so two copies of one profile hash alike until one of
     * them is edited.
     */
    @Override
    public int hashCode() {
        // id, devices and friends are left out. Two users with equal profile fields hash alike
        // even with different ids. equals is not overridden, so hashed collections still match by
        // identity.
        return Arrays.hashCode(new Object[]{firstName, lastName, email, msisdn, picture});
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", picture='" + picture + '\'' +
                ", devices=" + devices +
                ", friends=" + friends +
                '}';
    }

    /**
     * Compare two users alphabetically by first name
     */
    @Override
    public int compareTo(User another) {
        // The order comes from Devices.compare, the same rule Devices uses for device names, so
        // both lists sort alike.
        return Devices.compare(this.getFirstName(), another.getFirstName());
    }
}

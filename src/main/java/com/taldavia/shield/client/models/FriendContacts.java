package com.taldavia.shield.client.models;

import com.google.gson.annotations.SerializedName;

/**
 * A contact to look up among the users when adding friends: any of email, name and phone number.
 */
public class FriendContacts {

    @SerializedName("email")
    private String email;
    @SerializedName("name")
    private String name;
    @SerializedName("msisdn")
    private String msisdn;

    /**
     * Any of the three may be null. By default Gson leaves null fields out of the JSON.
     */
    public FriendContacts(String email, String name, String msisdn) {
        this.email = email;
        this.name = name;
        this.msisdn = msisdn;
    }

    @Override
    public String toString() {
        return "FriendContacts{" +
                "email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", msisdn='" + msisdn + '\'' +
                '}';
    }
}

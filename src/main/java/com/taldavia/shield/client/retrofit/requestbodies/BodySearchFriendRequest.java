/*
 * Sends a list of FriendContacts together with two string flags, autoadd and autoinvite, each
 * written by Gson under its own key.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.FriendContacts;

import java.util.List;

public class BodySearchFriendRequest {
    @SerializedName("contacts")
    private List<FriendContacts> contacts;

    /**
     * Kept as a string, not a boolean, so the value sent is whatever text the caller passes.
     */
    @SerializedName("autoadd")
    private String autoadd;

    @SerializedName("autoinvite")
    private String autoinvite;

    public BodySearchFriendRequest(List<FriendContacts> contacts, String autoadd, String autoinvite) {
        this.contacts = contacts;
        this.autoadd = autoadd;
        this.autoinvite = autoinvite;
    }

    public List<FriendContacts> getContacts() {
        return contacts;
    }

    public void setContacts(List<FriendContacts> contacts) {
        this.contacts = contacts;
    }

    @Override
    public String toString() {
        // Prints only the contacts list; the two flag fields do not appear.
        return
                "AddFriend [contacts = " + contacts + "]";
    }

}

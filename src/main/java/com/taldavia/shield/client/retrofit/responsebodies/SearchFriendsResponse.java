/*
 * Adds a search list of Friend entries, read from the search key, to the three lists inherited
 * from FriendsResponse.
 */
package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Friend;

import java.io.Serializable;
import java.util.List;

public class SearchFriendsResponse extends FriendsResponse implements Serializable {
    /**
     * The inherited constructor does not set this list, so it stays null until it is set or read
     * from JSON.
     */
    @SerializedName("search")
    private List<Friend> searchedFriends;

    public List<Friend> getSearchedFriends() {
        return searchedFriends;
    }

    public void setSearchedFriends(List<Friend> searchedFriends) {
        this.searchedFriends = searchedFriends;
    }

    @Override
    public String toString() {
        // Prints the search list first, then appends the parent's full Friends{...} text.
        return "Friends{" +
                "search=" + searchedFriends +
                '}' + super.toString();
    }
}

/*
 * Holds three Friend lists that Gson reads from the friends, pending and invitations keys. Gson
 * calls the no-argument constructor before filling fields, so a key missing from the JSON leaves
 * that list empty instead of null. The three-argument constructor stores the lists it is given as
 * they are, null included. SearchFriendsResponse extends this class with a fourth list.
 */
package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Friend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendsResponse implements Serializable {
	@SerializedName("friends")
	private List<Friend> friends;

	/**
	 * The Java name pendingRequests differs from the JSON key pending, and toString prints it
	 * under the label pending.
	 */
	@SerializedName("pending")
	private List<Friend> pendingRequests;

	@SerializedName("invitations")
	private List<Friend> invitations;

	public FriendsResponse() {
		friends = new ArrayList<>();
		pendingRequests = new ArrayList<>();
		invitations = new ArrayList<>();
	}

	public FriendsResponse(List<Friend> friends, List<Friend> pending, List<Friend> invitations) {
		this.friends = friends;
		this.pendingRequests = pending;
		this.invitations = invitations;
	}

	public List<Friend> getFriends() {
		return friends;
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public List<Friend> getPendingRequests() {
		return pendingRequests;
	}

	public void setPendingRequests(List<Friend> pendingRequests) {
		this.pendingRequests = pendingRequests;
	}

	public List<Friend> getInvitations() {
		return invitations;
	}

	public void setInvitations(List<Friend> invitations) {
		this.invitations = invitations;
	}

	@Override
	public String toString() {
		return "Friends{" +
				"friends=" + friends +
				", pending=" + pendingRequests +
				", invitations=" + invitations +
				'}';
	}
}

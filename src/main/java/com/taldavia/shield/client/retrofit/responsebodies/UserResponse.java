package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.User;

import java.io.Serializable;

/**
 * Wraps the user under the "user" key, with the user's devices and friends.
 */
public class UserResponse implements Serializable {
	/**
	 * Java serialization of this wrapper also requires User to be Serializable.
	 */
	@SerializedName("user")
	private User user;

	public User getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "UserResponse{" +
				"user=" + user +
				'}';
	}
}

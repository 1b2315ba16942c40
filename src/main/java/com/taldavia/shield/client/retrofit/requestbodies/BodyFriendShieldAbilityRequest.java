/*
 * Gson request body that holds a single shield flag for one friend and serializes it under the
 * "isshield" key.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body for setting the "isshield" flag.
 */
public class BodyFriendShieldAbilityRequest {
	/**
	 * Boxed Boolean, so a null flag is dropped from the JSON by Gson's default settings.
	 */
	@SerializedName("isshield")
	private Boolean isShield;

	public BodyFriendShieldAbilityRequest(Boolean isShield) {
		this.isShield = isShield;
	}

	@Override
	public String toString() {
		return "BodyFriendShieldAbilityRequest {" +
				", isShield='" + isShield + '\'' +
				'}';
	}
}

/*
 * Wraps a single Boolean that Gson writes under the key locate, to be sent as a request body.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

public class BodyFriendLocateAbilityRequest {
	/**
	 * A boxed Boolean, so unlike a primitive it can also hold null.
	 */
	@SerializedName("locate")
	private Boolean locate;

	public BodyFriendLocateAbilityRequest(Boolean locate) {
		this.locate = locate;
	}

	public Boolean getLocate() {
		return locate;
	}

	public void setLocate(Boolean locate) {
		this.locate = locate;
	}

	@Override
	public String toString() {
		return "BodyFriendLocateAbilityRequest {" +
				", locate='" + locate + '\'' +
				'}';
	}
}

package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body that sets the push token of the device the access token belongs to.
 */
public class BodyUpdateCurrentDevice {
	/**
	 * The default Gson leaves a null token out of the JSON, but it does send an empty one.
	 */
	@SerializedName("device_token")
	private String deviceToken;

	public BodyUpdateCurrentDevice(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	@Override
	public String toString() {
		return "BodyUpdateCurrentDevice{" +
				"deviceToken='" + deviceToken + '\'' +
				'}';
	}
}

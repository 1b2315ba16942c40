package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Devices;

import java.util.List;

/**
 * Wraps the user's device records under the "devices" key.
 */
public class DevicesResponse {
	/**
	 * Null, not empty, when the answer has no "devices" key; an empty array gives an empty list.
	 */
	@SerializedName("devices")
	private List<Devices> devices;

	@Override
	public String toString() {
		return "DevicesResponse{" +
				"devices=" + devices +
				'}';
	}
}

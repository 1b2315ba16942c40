package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Devices;

/**
 * Wraps one device record under the "device" key.
 */
public class DeviceResponse {
	/**
	 * Filled by Gson; null when the answer has no "device" key.
	 */
	@SerializedName("device")
	private Devices device;

	@Override
	public String toString() {
		return "DeviceResponse{" +
				"device=" + device +
				'}';
	}
}

package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Alarm;

/**
 * Answer to an alarm trigger: the alarm state of the current device.
 */
public class AlarmTriggerResponseBody {
	/**
	 * Gson sets this private field by reflection and needs no setter or constructor for it.
	 */
	@SerializedName("alarm")
	private Alarm alarm;

	@Override
	public String toString() {
		return "AlarmTriggerResponseBody{" +
				"alarm=" + alarm +
				'}';
	}
}

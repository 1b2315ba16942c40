/*
 * Carries one integer, written by Gson under the key delay, as the body of an alarm trigger
 * request.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

public class BodyAlarmTriggerRequest {
	@SerializedName("delay")
	public int delay;

	public BodyAlarmTriggerRequest(int delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		return "BodyAlarmTriggerRequest{" +
				"delay=" + delay +
				'}';
	}
}

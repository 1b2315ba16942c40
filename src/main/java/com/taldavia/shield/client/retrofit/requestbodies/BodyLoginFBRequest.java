/*
 * Builds the login body for a token-based sign-in: an access token, a client id and secret, and a
 * Device object, each under the JSON key in its annotation. All four values are set once in the
 * constructor, and the class has no setters.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Device;

public class BodyLoginFBRequest {
	/*
	 * {
	 * 'access_token' : foo,
	 * 'client_id' : baz,
	 * 'client_secret' : lol,
	 * 'device' : ...
	 * }
	 */
	@SerializedName("access_token")
	private String accessToken;

	@SerializedName("client_id")
	private String clientId;

	@SerializedName("client_secret")
	private String clientSecret;

	@SerializedName("device")
	private Device device;

	public BodyLoginFBRequest(String accessToken, String clientId, String clientSecret, Device device) {
		this.accessToken = accessToken;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.device = device;
	}

	@Override
	public String toString() {
		// Prints all four fields in the order they are declared.
		return "BodyLoginRequest{" +
				"accessToken='" + accessToken + '\'' +
				", clientId='" + clientId + '\'' +
				", clientSecret='" + clientSecret + '\'' +
				", device=" + device +
				'}';
	}
}

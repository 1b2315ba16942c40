/*
 * Builds the username and password login body, adding a client id and secret and a Device; Gson
 * writes each value under the key shown in the class comment sample. Values are fixed at
 * construction because the class has no setters.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Device;

public class BodyLoginRequest {
	/*
	 * {
	 * 'username' : foo,
	 * 'password' : bar,
	 * 'client_id' : baz,
	 * 'client_secret' : lol,
	 * 'device' : ...
	 * }
	 */
	@SerializedName("username")
	private String username;

	@SerializedName("password")
	private String password;

	@SerializedName("client_id")
	private String clientId;

	@SerializedName("client_secret")
	private String clientSecret;

	@SerializedName("device")
	private Device device;

	/**
	 * Parameters are assigned in declaration order, which is also the order toString prints them
	 * in.
	 */
	public BodyLoginRequest(String username, String password, String clientId, String clientSecret, Device device) {
		this.username = username;
		this.password = password;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.device = device;
	}

	@Override
	public String toString() {
		return "BodyLoginRequest{" +
				"username='" + username + '\'' +
				", password='" + password + '\'' +
				", clientId='" + clientId + '\'' +
				", clientSecret='" + clientSecret + '\'' +
				", device=" + device +
				'}';
	}
}

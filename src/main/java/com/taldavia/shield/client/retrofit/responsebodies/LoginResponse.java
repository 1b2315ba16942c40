package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.User;

/**
 * Answer to a login: the access token, the user and the record of the device that logged in.
 */
public class LoginResponse {
	/**
	 * Null when the answer has no "token" key, so check it before calling getAccessToken.
	 */
	@SerializedName("token")
	private Token token;

	@SerializedName("user")
	private User user;

	@SerializedName("device")
	private Devices device;

	public Token getToken() {
		return token;
	}

	public User getUser() {
		return user;
	}

	public Devices getDevice() {
		return device;
	}

	@Override
	public String toString() {
		// The token is left out, so logging this answer does not print the access token.
		return "LoginResponse{" +
				"user=" + user +
				", device=" + device +
				'}';
	}

	/**
	 * The access token sent as "Bearer" authorization with every later request.
	 */
	public static class Token {
		@SerializedName("access_token")
		private String accessToken;

		public String getAccessToken() {
			return accessToken;
		}
	}
}

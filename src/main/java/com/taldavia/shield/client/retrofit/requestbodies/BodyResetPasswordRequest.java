/*
 * Wraps one email string, written by Gson under the key email, as the body of a password reset
 * request.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

public class BodyResetPasswordRequest {

	@SerializedName("email")
	private String email;

	public BodyResetPasswordRequest(String email) {
		this.email = email;
	}

	@Override
	public String toString() {
		return "BodyResetPasswordRequest{" +
				"email='" + email + '\'' +
				'}';
	}
}

package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;

/**
 * The server's message after a password reset request, shown to the user as is.
 */
public class ResetPasswordResponse {
	/**
	 * Null when the answer carries no "message" key.
	 */
	@SerializedName("message")
	private String message;

	public String getMessage() {
		return message;
	}
}

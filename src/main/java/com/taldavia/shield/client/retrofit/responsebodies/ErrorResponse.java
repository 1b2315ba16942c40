package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;

/**
 * The error code word of an error response; ErrorArrayResponse adds its descriptions.
 */
public class ErrorResponse {

	/**
	 * Protected so ErrorArrayResponse can read the code word directly.
	 */
	@SerializedName("error")
	protected String error;

	public ErrorResponse(String error) {
		this.error = error;
	}
}

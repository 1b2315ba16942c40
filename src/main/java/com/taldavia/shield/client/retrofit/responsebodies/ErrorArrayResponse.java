/*
 * Extends ErrorResponse with a list of description strings read from error_description, for error
 * replies whose description arrives as an array.
 */
package com.taldavia.shield.client.retrofit.responsebodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorArrayResponse extends ErrorResponse{

	@SerializedName("error_description")
	private List<String> errorDescription;

	public ErrorArrayResponse(String error, List<String> errorDescription){
		super(error);
		this.errorDescription = errorDescription;
	}

	public List<String> getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(List<String> errorDescription) {
		this.errorDescription = errorDescription;
	}

	@Override
	public String toString() {
		// Reads the inherited error field directly, so that field must stay visible to subclasses.
		return "ErrorArrayResponse{" +
				"error=" + error +
				", errorDescription=" + errorDescription +
				'}';
	}
}

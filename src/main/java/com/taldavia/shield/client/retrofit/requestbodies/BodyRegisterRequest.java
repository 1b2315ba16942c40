package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body for creating an account from an email, a password and a first name.
 */
public class BodyRegisterRequest {
	/*
	 * {
	 * 'email' : foo,
	 * 'password' : bar,
	 * 'first_name' : baz
	 * }
	 */
	@SerializedName("email")
	private String email;

	@SerializedName("password")
	private String password;

	/**
	 * The server expects the snake_case key; the Java field name is never sent.
	 */
	@SerializedName("first_name")
	private String firstName;

	/**
	 * The argument order is email, password, then first name; swapping two of the strings would
	 * still compile.
	 */
	public BodyRegisterRequest(String email, String password, String firstName) {
		this.email = email;
		this.password = password;
		this.firstName = firstName;
	}

	/**
	 * The password is written here unmasked, so this output should not be logged where others can
	 * read it.
	 */
	@Override
	public String toString() {
		return "BodyRegisterRequest{" +
				"email='" + email + '\'' +
				", password='" + password + '\'' +
				", firstName='" + firstName + '\'' +
				'}';
	}
}

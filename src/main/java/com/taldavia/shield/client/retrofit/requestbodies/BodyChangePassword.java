package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body for a password change: the current password and the new one.
 */
public class BodyChangePassword {
	/*
	 * {
	 * 'passwordOld' : foo,
	 * 'password' : bar
	 * }
	 */
	@SerializedName("passwordOld")
	private String passwordOld;

	/**
	 * Gson writes the key given in SerializedName, so renaming the Java field does not change the
	 * JSON.
	 */
	@SerializedName("password")
	private String password;

	/**
	 * A null password is left out of the JSON, since the default Gson omits null fields.
	 */
	public BodyChangePassword(String passwordOld, String password) {
		this.passwordOld = passwordOld;
		this.password = password;
	}

	/**
	 * Both passwords are written here unmasked, so this output should not be logged where others
	 * can read it.
	 */
	@Override
	public String toString() {
		return "BodyChangePassword{" +
				"passwordOld='" + passwordOld + '\'' +
				", password='" + password + '\'' +
				'}';
	}
}

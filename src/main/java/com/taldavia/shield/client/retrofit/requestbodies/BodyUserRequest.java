package com.taldavia.shield.client.retrofit.requestbodies;

import com.taldavia.shield.client.models.User;

/**
 * Body for a profile update: a user with the same keys as User. Fields left null (email, id,
 * devices and friends as the settings screen clears them, or an unchanged picture) are not sent.
 */
public class BodyUserRequest extends User {

	/**
	 * Serialized with User's own SerializedName keys, since it adds no fields.
	 */
	public BodyUserRequest(User user) {
		super(user);
	}
}

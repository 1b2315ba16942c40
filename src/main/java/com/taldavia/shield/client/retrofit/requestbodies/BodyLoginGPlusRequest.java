/*
 * Builds a token login body with the same four keys: client id and secret, an access token, and a
 * Device. The constructor is the only way to set them.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.Device;

public class BodyLoginGPlusRequest {
	/*
	 * {
	 * 'client_id' : baz,
	 * 'client_secret' : lol,
	 * 'access_token' : foo,
	 * 'device' : ...
	 * }
	 */
	@SerializedName("client_id")
	private String clientId;

	@SerializedName("client_secret")
	private String clientSecret;

    @SerializedName("access_token")
    private String accessToken;

	@SerializedName("device")
	private Device device;

    /**
     * The first parameter goes into accessToken, which Gson writes as access_token; callers must
     * pass the token first even though the field is declared third.
     */
    public BodyLoginGPlusRequest(String gPlusAccessToken, String clientId, String clientSecret, Device device) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.accessToken = gPlusAccessToken;
        this.device = device;
    }

	@Override
	public String toString() {
		// Prints accessToken first, unlike the order of the field declarations.
		return "BodyLoginGPlusRequest{" +
                "accessToken='" + accessToken + '\'' +
				", clientId='" + clientId + '\'' +
				", clientSecret='" + clientSecret + '\'' +
				", device=" + device +
				'}';
	}
}

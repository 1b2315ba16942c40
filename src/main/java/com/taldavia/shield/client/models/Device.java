/*
 * Sent by Gson under snake_case keys, with the properties as a nested object. The constructor sets
 * every field, and only the push token can be changed afterwards.
 */
package com.taldavia.shield.client.models;

import com.google.gson.annotations.SerializedName;

/**
 * The phone as described in a login body: its type, identifier, push token and properties. The
 * server answers with the matching Devices record.
 */
public class Device {

    @SerializedName("device_type")
    private int deviceType;
    @SerializedName("device_identifier")
    private String deviceIdentifier;
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("device_properties")
    private DeviceProperties deviceProperties;

    public Device(int deviceType, String deviceIdentifier, String deviceToken, DeviceProperties deviceProperties) {
        this.deviceType = deviceType;
        this.deviceIdentifier = deviceIdentifier;
        this.deviceToken = deviceToken;
        this.deviceProperties = deviceProperties;
    }

    /**
     * Lets a token that arrives after construction replace the old one in the same object.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * The output includes the push token, so logging this object logs the token too.
     */
    @Override
    public String toString() {
        return "Device{" +
                "deviceType=" + deviceType +
                ", deviceIdentifier='" + deviceIdentifier + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", deviceProperties=" + deviceProperties +
                '}';
    }
}

/*
 * Holds the body sent when a device is added: an identifier string, a picture string and a nested
 * DeviceProperties object, each written by Gson under the JSON key in its annotation. Callers fill
 * it through a constructor or the setters and then hand it to the serializer. Fields left unset
 * stay null.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.DeviceProperties;

public class BodyAddDevice {
    /*
     * {
     * 'device_properties' : {
     * device_data
     * }
     * }
     */

    @SerializedName("imei")
    private String imei;

    @SerializedName("device_properties")
    private DeviceProperties deviceProperties;

    @SerializedName("picture")
    private String picture;

    public BodyAddDevice() {
    }

    /**
     * Leaves picture null, for requests that carry no image.
     */
    public BodyAddDevice(String imei, DeviceProperties deviceProperties) {
        this.imei = imei;
        this.deviceProperties = deviceProperties;
    }

    public BodyAddDevice(String imei, String picture, DeviceProperties deviceProperties) {
        this.imei = imei;
        this.picture = picture;
        this.deviceProperties = deviceProperties;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Exposes the picture field under another name, but the JSON key stays picture because of the
     * annotation.
     */
    public String getDeviceImage() {
        return picture;
    }

    public void setDeviceImage(String deviceImage) {
        this.picture = deviceImage;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    @Override
    public String toString() {
        return "BodyAddDevice{" +
                ", deviceImage='" + picture + '\'' +
                ", imei='" + imei + '\'' +
                ", deviceProperties='" + deviceProperties + '\'' +
                '}';
    }
}

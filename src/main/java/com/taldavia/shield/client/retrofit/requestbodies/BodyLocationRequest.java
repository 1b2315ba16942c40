/*
 * Collects DeviceData entries into a list that Gson writes under the data key, in the shape of the
 * JSON sample in the class comment. The list can be passed in whole through the constructor or the
 * setter, or built up one entry at a time with addData.
 */
package com.taldavia.shield.client.retrofit.requestbodies;

import com.google.gson.annotations.SerializedName;
import com.taldavia.shield.client.models.DeviceData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BodyLocationRequest implements Serializable {

    /*{"data":[{
        "lat":60,
        "lng":35,
        "date":"2015-08-22 19:25:00",
        "location_type":"GPS",
        "accuracy":1,
        "speed":2,
        "altitude":null}]}
        */
    @SerializedName("data")
    private List<DeviceData> data;

    public BodyLocationRequest() {
    }

    public BodyLocationRequest(List<DeviceData> data) {
        this.data = data;
    }


    public List<DeviceData> getData() {
        return data;
    }

    public void setData(List<DeviceData> data) {
        this.data = data;
    }

    /**
     * Creates the list on first use, so a body made with the no-argument constructor can still
     * take entries; it returns whatever List.add returns.
     */
    public boolean addData(DeviceData deviceData) {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data.add(deviceData);
    }

    @Override
    public String toString() {
        return "BodyLocationRequest{" +
                "data=" + data +
                '}';
    }
}

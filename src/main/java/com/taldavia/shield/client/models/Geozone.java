package com.taldavia.shield.client.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A named area on the map: a circle of the given radius in metres around a point, with the zoom
 * it was drawn at.
 */
public class Geozone implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private int type;
    /**
     * Centre of the circle.
     */
    @SerializedName("lat")
    private double lat;
    /**
     * The JSON key here is lon, unlike lng in DeviceData.DeviceLocation and LastSeenLoc.
     */
    @SerializedName("lon")
    private double lon;
    /**
     * The map zoom level the zone was drawn at.
     */
    @SerializedName("zoom")
    private float zoom;
    /**
     * The radius in whole metres.
     */
    @SerializedName("radius")
    private int radius;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Geozone{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", lat=" + lat +
                ", lon=" + lon +
                ", zoom=" + zoom +
                ", radius=" + radius +
                '}';
    }
}

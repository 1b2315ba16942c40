package com.taldavia.shield.client.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A device on the map: the device id, its owner's name and picture, its position and whether its
 * alarm is on. The index is the owner's position in the friends list, -1 for the user's own device.
 */
public class PFOMarker implements ClusterItem {

    private String id;
    private String firstName;
    private String lastName;
    private Bitmap image;
    private LatLng position;
    private boolean alarm;
    private int index;

    public PFOMarker(String id, String firstName, String lastName, Bitmap image, LatLng position, boolean alarm, int index) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        // The only field with a setter, so the picture can be put in once it is loaded.
        this.image = image;
        this.position = position;
        // Whether the device's alarm is on.
        this.alarm = alarm;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public int getIndex() {
        return index;
    }
}

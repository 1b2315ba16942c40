/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * marker on the map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker added to a GoogleMap; it keeps its own copy of the options it was added with.
 */
public final class Marker {

    private final GoogleMap mMap;
    private final String mId;
    private final MarkerOptions mState;

    public Marker(GoogleMap map, String id, MarkerOptions state) {
        mMap = map;
        mId = id;
        mState = state;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mState.getPosition();
    }

    public void setPosition(LatLng position) {
        mState.position(position);
        mMap.onShapeChanged();
    }

    public void remove() {
        mMap.removeShape(this);
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    @Override
    public String toString() {
        return "Marker{id=" + mId + ", position=" + mState.getPosition() + ", title=" + mState.getTitle() + "}";
    }
}

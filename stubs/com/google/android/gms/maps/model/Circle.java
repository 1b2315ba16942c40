/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * circle on the map.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A circle added to a GoogleMap; it keeps its own copy of the options it was added with.
 */
public final class Circle {

    private final GoogleMap mMap;
    private final CircleOptions mState;

    public Circle(GoogleMap map, CircleOptions state) {
        mMap = map;
        mState = state;
    }

    /**
     * Unlike the real Circle, this one has no remove or getters.
     */
    public void setRadius(double radius) {
        mState.radius(radius);
        mMap.onShapeChanged();
    }

    public void setStrokeWidth(float width) {
        mState.strokeWidth(width);
        mMap.onShapeChanged();
    }

    public void setCenter(LatLng center) {
        mState.center(center);
        mMap.onShapeChanged();
    }
}

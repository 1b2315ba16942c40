/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * settings of a circle to add.
 */
package com.google.android.gms.maps.model;

/**
 * Centre, radius in metres and outline width in pixels (default 10) of a circle, drawn black and
 * unfilled.
 */
public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }
}

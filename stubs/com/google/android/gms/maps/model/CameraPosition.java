/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * where the map camera looks.
 */
package com.google.android.gms.maps.model;

/**
 * The point at the centre of the map and the zoom level (at zoom z the world is 256 * 2^z dp
 * wide).
 */
public final class CameraPosition {

    public final LatLng target;
    /**
     * Unlike the real class, there is no tilt or bearing.
     */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}

/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * part of the world a map view shows.
 */
package com.google.android.gms.maps.model;

/**
 * The smallest rectangle holding what the view shows.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * line on the map.
 */
package com.google.android.gms.maps.model;

/**
 * A line added to a GoogleMap, which keeps its options.
 */
public final class Polyline {

    private final String mId;

    public Polyline(String id) {
        mId = id;
    }

    @Override
    public String toString() {
        return "Polyline{id=" + mId + "}";
    }
}

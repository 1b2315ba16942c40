/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * hears that a MapView's map is ready.
 */
package com.google.android.gms.maps;

/**
 * Gets the map of a MapView on the main thread once the view is created.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

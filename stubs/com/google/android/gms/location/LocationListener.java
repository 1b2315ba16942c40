/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * receives fixes from the fused location API.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Gets each location fix on the main thread.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}

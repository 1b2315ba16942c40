/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * source of fixes for the map's my-location layer.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Gives fixes to the map's my-location layer while it is active.
 */
public interface LocationSource {

    /** The layer turned on; pass each fix to the listener. */
    void activate(OnLocationChangedListener listener);

    /** The layer turned off; stop passing fixes. */
    void deactivate();

    /**
     * Takes a fix for the my-location layer.
     */
    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}

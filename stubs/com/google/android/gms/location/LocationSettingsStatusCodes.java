/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * status codes of location calls.
 */
package com.google.android.gms.location;

/**
 * Status codes a location call reports through its Status.
 */
public final class LocationSettingsStatusCodes {

    /** The device's location settings do not allow the request; the resolution opens them. */
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}

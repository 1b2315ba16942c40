/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * entry point of the location API.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API to add to a GoogleApiClient, and the fused location provider.
 */
public final class LocationServices {

    /** Location needs no Google account. */
    public static final Api API = new Api("LocationServices.API", false);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}

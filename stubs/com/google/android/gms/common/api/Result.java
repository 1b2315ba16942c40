/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * result of a call made through a GoogleApiClient.
 */
package com.google.android.gms.common.api;

/**
 * The final result of a call; its status tells whether it worked.
 */
public interface Result {

    Status getStatus();
}

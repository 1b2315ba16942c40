/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * receives the result of a PendingResult.
 */
package com.google.android.gms.common.api;

/**
 * Called on the main thread with the result of a call.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}

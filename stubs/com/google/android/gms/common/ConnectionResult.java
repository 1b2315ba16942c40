/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * outcome of a GoogleApiClient connection attempt.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * The outcome of a failed (or successful) connection. A failure that the user can fix carries a
 * resolution: a PendingIntent the app starts for a result.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /** The client needs a Google account on the device; the resolution lets the user pick one. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mStatusCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mStatusCode != SUCCESS && mResolution != null;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : mStatusCode)
                + ", resolution=" + mResolution + "}";
    }
}

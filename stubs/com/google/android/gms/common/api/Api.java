/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: one
 * service a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/**
 * One service API (Plus, location) added to a GoogleApiClient, and whether it needs a Google
 * account to connect.
 */
public final class Api {

    private final String mName;
    private final boolean mNeedsAccount;

    public Api(String name, boolean needsAccount) {
        mName = name;
        mNeedsAccount = needsAccount;
    }

    boolean needsAccount() {
        return mNeedsAccount;
    }

    @Override
    public String toString() {
        return mName;
    }
}

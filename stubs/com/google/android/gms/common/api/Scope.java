/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: an
 * OAuth scope a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

/**
 * An OAuth 2.0 scope, named by its URI.
 */
public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}

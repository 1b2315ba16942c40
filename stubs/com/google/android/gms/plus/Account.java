/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * account the Plus API signed in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Names the account a connected client uses.
 */
public final class Account {

    Account() {
    }

    /** The connected account's email, or null when the client is not connected. */
    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }
}

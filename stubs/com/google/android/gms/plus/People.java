/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * signed-in person of the Plus API.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * The person of the connected account.
 */
public final class People {

    People() {
    }

    /** A person made from the connected account, or null when the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        String accountName = client.getAccountName();
        return accountName == null ? null : new Person(accountName);
    }
}

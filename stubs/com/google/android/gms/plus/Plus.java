/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * Google+ sign-in API, answered from the Google account the client connected with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * The Plus API to add to a GoogleApiClient (it needs a Google account on the device), its profile
 * scope, and the account and people calls.
 */
public final class Plus {

    public static final Api API = new Api("Plus.API", true);

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = new Account();

    public static final People PeopleApi = new People();

    private Plus() {
    }
}

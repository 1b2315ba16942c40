/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * token request that needs the user to act first.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request the user can fix by going through the activity of getIntent().
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The activity that lets the user fix the request; start it for a result. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}

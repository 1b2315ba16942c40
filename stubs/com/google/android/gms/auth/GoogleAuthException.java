/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: a
 * token request that failed.
 */
package com.google.android.gms.auth;

/**
 * A token could not be issued for the account and scope asked for.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

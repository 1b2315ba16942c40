/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have:
 * issues OAuth tokens for the Google accounts on the device, in the form the backend replacement
 * reads back to the account's email.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Token issuing for a Google account of the device.
 */
public final class GoogleAuthUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private GoogleAuthUtil() {
    }

    /**
     * Issues a token for the account: "gtok." + the account name (UTF-8, URL-safe Base64 without
     * padding) + "." + 16 random hex digits. The backend decodes the middle part as the email, as
     * Google's token check would. The account must be a Google account of the device.
     */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // The token is built here, unlike Play services: no network call, no main-thread check,
        // and never an IOException or UserRecoverableAuthException.
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("BadUsername: no Google account " + accountName + " on this device");
        }
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b & 0xff));
        }
        String name = Base64.encodeToString(accountName.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "gtok." + name + "." + hex;
    }
}

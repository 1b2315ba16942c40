/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * app instance's identity, whose tokens address push messages to this install.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Issues one random token per sender and scope for this install, kept in the stand-in's own
 * preferences until deleteInstanceID.
 */
public final class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The identity of this install; its state lives in the preferences, so any instance will do. */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The token of this install for the sender and scope; made on first use and kept until
     * deleteInstanceID.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                // Made on the device; Play services' getToken asks the server instead and must not
                // run on the main thread.
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (!mPrefs.edit().putString(key, token).commit()) {
                    throw new IOException("Could not store the instance ID token");
                }
            }
            return token;
        }
    }

    /**
     * Drops this install's identity and all its tokens; the next getToken issues new ones.
     */
    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            if (!mPrefs.edit().clear().commit()) {
                throw new IOException("Could not delete the instance ID");
            }
        }
    }
}

package com.taldavia.shield.client.utils;

import android.content.Context;

/**
 * The GCM push token, kept with SharedPreferencesHelper's push token pair, which logout clears.
 */
public class GCMHelper {

    /**
     * Returns "" while no token is stored.
     */
    public static String getPushToken(Context context) {
        return SharedPreferencesHelper.getInstance(context).getPushToken();
    }

    /**
     * Overwrites any stored token; the value stays until logout clears it or a new one is stored.
     */
    public static void storePushToken(Context context, String token) {
        SharedPreferencesHelper.getInstance(context).storePushToken(token);
    }
}

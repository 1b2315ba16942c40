/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * GCM client. Registration goes through InstanceID and messages through GcmListenerService, so the
 * client itself holds nothing.
 */
package com.google.android.gms.gcm;

import android.content.Context;

/**
 * The app's GCM client.
 */
public final class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object each call; Play services returns one shared instance.
        return new GoogleCloudMessaging();
    }
}

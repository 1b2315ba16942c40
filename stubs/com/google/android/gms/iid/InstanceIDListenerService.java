/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * service told that the instance ID tokens must be fetched again.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Calls onTokenRefresh for a com.google.android.gms.iid.InstanceID intent, then stops once no
 * later start is pending.
 */
public class InstanceIDListenerService extends Service {

    static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The tokens issued before are no longer valid; fetch new ones with InstanceID.getToken. */
    public void onTokenRefresh() {
    }
}

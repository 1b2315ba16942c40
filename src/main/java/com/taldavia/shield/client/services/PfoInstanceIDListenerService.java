/*
 * Responds to a GCM instance ID token refresh by starting GCMRegistrationIntentService, so the
 * registration step runs again whenever the token changes.
 */
package com.taldavia.shield.client.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PfoInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = PfoInstanceIDListenerService.class.getSimpleName();


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        Log.i(TAG, "onTokenRefresh.");

        // Start IntentService to register this application.
        Intent intent = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
        startService(intent);
    }


}

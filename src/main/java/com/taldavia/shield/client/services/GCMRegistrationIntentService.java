/*
 * Runs on the IntentService worker thread to fetch a push token from InstanceID and store it
 * through GCMHelper. If a user is logged in, it also sends the token to the server through
 * ServerRequests.updateCurrentDevice. For a logged-out user the token is only stored locally.
 */
package com.taldavia.shield.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodyUpdateCurrentDevice;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.GCMHelper;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = GCMRegistrationIntentService.class.getSimpleName();

    public GCMRegistrationIntentService(String name) {
        super(name);
    }

    /**
     * The platform needs this no-argument constructor to create the service from its manifest
     * entry.
     */
    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent.");

        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // getToken blocks and may throw IOException; that is caught below and only printed, so
            // storePushToken is never reached and the stored token stays as it was.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            Log.d(TAG, "Token : " + token);
            GCMHelper.storePushToken(this.getApplicationContext(), token);


            if(SharedPreferencesHelper.getInstance(this).isUserLoggedin()){
                // Reads the token back from GCMHelper rather than using the local variable, so the
                // body carries whatever storePushToken saved.
                BodyUpdateCurrentDevice bodyUpdateCurrentDevice = new BodyUpdateCurrentDevice(GCMHelper.getPushToken(this));
                ServerRequests.updateCurrentDevice(this.getApplication(), Constants.FRAGMENT_DEFAULT, bodyUpdateCurrentDevice);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

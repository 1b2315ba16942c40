package com.taldavia.shield.client.locations;

import android.content.Context;
import android.util.Log;

import com.taldavia.shield.client.models.DeviceData;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodyLocationRequest;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import java.util.List;

/**
 * Uploads the location fixes kept by LocationsBackup. PFOService calls it on a worker thread each
 * time it starts; the request itself runs asynchronously, and its success deletes the kept file.
 */
public class DataSender {
    public static final String TAG = DataSender.class.getSimpleName();

    /**
     * Sends all kept fixes when a user is logged in and there is anything to send.
     */
    public static void sendDeviceData(Context context) {
        // Without a logged-in user nothing is read or counted, so the kept fixes stay on file for
        // a later start.
        if (!SharedPreferencesHelper.getInstance(context).isUserLoggedin()) {
            return;
        }
        // This also records how many fixes were handed out. LocationsBackup drops only that many
        // once the file is found deleted.
        List<DeviceData> locations = LocationsBackup.getLocationsToSend(context);
        if (locations.isEmpty()) {
            return;
        }
        Log.d(TAG, "Sending " + locations.size() + " locations.");
        // The request runs asynchronously. If it fails the file stays, so the same fixes are sent
        // again on the next start.
        ServerRequests.sendData(context, new BodyLocationRequest(locations), Constants.FRAGMENT_DEFAULT);
    }
}

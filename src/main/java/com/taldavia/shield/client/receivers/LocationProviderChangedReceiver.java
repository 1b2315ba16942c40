package com.taldavia.shield.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

/**
 * Re-checks location providers whenever they change, but only for a logged-in user.
 */
public class LocationProviderChangedReceiver extends BroadcastReceiver {
    public static final String TAG = LocationProviderChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean loggedin = SharedPreferencesHelper.getInstance(context).isUserLoggedin();

        if (loggedin) // only check the location providers when the user is logged in
            checkLocationEnabled(context);
    }

    /**
     * Location counts as enabled if either the GPS or the network provider is on. Calling this
     * also shows or cancels the location notification as a side effect, and returns the combined
     * state.
     */
    public static boolean checkLocationEnabled(Context context) {
        boolean enabled = false;

        LocationManager manager = (LocationManager)context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // first check if a GPS provider is available or running
        enabled |= manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // check if a network provider is available or running
        enabled |= manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.d(TAG, "Location service status " + (enabled ? "enabled" : "disabled"));
        InstantNotification notification = InstantNotification.getInstance(context.getApplicationContext());
        notification.showLocationNotification(enabled);

        // dismiss request dialog
        if (enabled)
            LocationsManager.dismissLocationDialog();

        return enabled;
    }
}

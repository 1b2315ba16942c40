/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * fused location provider. Here it hands on to the device's own LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Last known location and location updates from the GPS and network providers of
 * android.location.LocationManager, delivered to gms LocationListeners on the main thread.
 */
public final class FusedLocationProviderApi {

    /** The platform listeners registered for each gms listener. */
    private final Map<LocationListener, List<PlatformListener>> mUpdates = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known fix of the GPS and network providers, or null when neither has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        List<String> providers = locationManager.getAllProviders();
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        return best;
    }

    /**
     * Asks LocationManager for fixes at the request's interval and smallest displacement: high
     * accuracy from the GPS and network providers, other priorities from the network provider (GPS
     * where there is none). Replaces an earlier request of the same listener; the updates end when
     * the client disconnects. The result is success, or RESOLUTION_REQUIRED with the location
     * settings screen as resolution when none of the providers used is enabled.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        removeUpdates(listener);
        LocationManager locationManager = getLocationManager(client);
        List<String> providers = locationManager.getAllProviders();
        List<String> used = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY || !providers.contains(LocationManager.NETWORK_PROVIDER)) {
            used.add(LocationManager.GPS_PROVIDER);
        }
        used.add(LocationManager.NETWORK_PROVIDER);

        List<PlatformListener> registered = new ArrayList<>();
        boolean enabled = false;
        for (String provider : used) {
            if (!providers.contains(provider)) {
                continue;
            }
            PlatformListener platformListener = new PlatformListener(locationManager, listener);
            // Fixes always arrive on the main looper, and the fastest interval is not passed on;
            // Play services uses the calling thread's looper and honours it.
            locationManager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
            registered.add(platformListener);
            enabled |= locationManager.isProviderEnabled(provider);
        }
        mUpdates.put(listener, registered);
        client.runOnDisconnect(new Runnable() {
            @Override
            public void run() {
                removeUpdates(listener);
            }
        });

        // Play services reports no RESOLUTION_REQUIRED from this call; the stub does when no
        // provider used is enabled.
        if (enabled) {
            return new PendingResult<>(new Status(ConnectionResult.SUCCESS, null));
        }
        Context context = client.getContext();
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT);
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, settings));
    }

    /**
     * Stops the updates of the listener.
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        removeUpdates(listener);
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS, null));
    }

    private void removeUpdates(LocationListener listener) {
        List<PlatformListener> registered = mUpdates.remove(listener);
        if (registered == null) {
            return;
        }
        for (PlatformListener platformListener : registered) {
            platformListener.mLocationManager.removeUpdates(platformListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes the fixes of one provider on to a gms listener.
     */
    private static final class PlatformListener implements android.location.LocationListener {

        private final LocationManager mLocationManager;
        private final LocationListener mListener;

        PlatformListener(LocationManager locationManager, LocationListener listener) {
            mLocationManager = locationManager;
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}

/*
 * Chooses one of four location tracking modes from whether an alarm is active and whether the app
 * is visible, then applies it. Each mode builds a fused location request whose updates go to
 * MainApplication, and schedules a repeating wakeup alarm that starts PFOService at the mode's
 * send interval. Only the background active-alarm mode holds a partial wake lock. Four static
 * flags record which mode is set up, so repeated calls are skipped; switching mode or logging out
 * changes them. Helpers also build DeviceData snapshots from a fix, the battery and the cell
 * tower, and check or prompt for device location settings.
 */
package com.taldavia.shield.client.locations;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.models.DeviceData;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.utils.DateHelper;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements ResultCallback so the status of each location update request arrives in onResult.
 */
public class LocationsManager implements ResultCallback {

    private static final String TAG = LocationsManager.class.getSimpleName();

    /**
     * Shared instance created by getInstance; it keeps the context from the first call.
     */
    private static LocationsManager mLocationManagerPFO                = null;

    /**
     * Read in onResult, where a settings resolution can only be started if this is an Activity.
     */
    private Context mContext;

    /**
     * Set by setSendDataInterval; while it is still null, cancelAlarm does nothing.
     */
    private PendingIntent mAlarmIntent                   = null;

    /**
     * After any switch method runs past its early return, exactly one flag is true; each switch
     * method returns early when its own flag is already set.
     */
    private static boolean isFGAAlreadyInitiated         = false;
    private static boolean isFGNAAlreadyInitiated        = false;
    private static boolean isBGAAlreadyInitiated         = false;
    private static boolean isBGNAAlreadyInitiated        = false;

    private static final String mWakelockTag             = "data_send_tag";
    /**
     * Created lazily by acquireWakeLock and acquired only by the background active-alarm mode;
     * every other mode releases it.
     */
    private PowerManager.WakeLock mWakeLock              = null;

    private SharedPreferencesHelper mPref                = null;
    private MainApplication mApplication                 = null;
    /**
     * Static so dismissLocationDialog can reach it; the dismiss listener clears it.
     */
    private static AlertDialog mNoLocationsDialog = null;

    public LocationsManager(Context context){
        mContext        = context;
        mApplication    = (MainApplication)context.getApplicationContext();
        mPref           = SharedPreferencesHelper.getInstance(context);
    }

    /**
     * Creates the instance on the first call; later calls ignore their context argument.
     */
    public static LocationsManager getInstance(Context context){
        if(mLocationManagerPFO == null){
            mLocationManagerPFO = new LocationsManager(context);
        }
        return mLocationManagerPFO;
    }

    /**
     * Does nothing unless the user is logged in. With a connected Google API client, alarm state
     * picks active versus no alarm and app visibility picks foreground versus background; for
     * example, an active alarm while hidden sets up the BG active alarm mode. Without a
     * connection, it only asks the client to connect and sets up no mode.
     */
    public void trackLocations(){
        if(SharedPreferencesHelper.getInstance(mContext).isUserLoggedin()) {
            Log.d(TAG, "trackLocations.");
            if (mApplication.getGoogleApiClient() != null && mApplication.getGoogleApiClient().isConnected()) {
                if (mPref.isAlarmActive()) {
                    if (mPref.getAppVisibility()) {
                        switchLocTrackingToFGActiveAlarm();
                    } else {
                        switchLocTrackingToBGActiveAlarm();
                    }
                } else {
                    if (mPref.getAppVisibility()) {
                        switchLocTrackingToFGNoAlarm();
                    } else {
                        switchLocTrackingToBGNoAlarm();
                    }
                }
            } else {
                Log.d(TAG, "GoogleApiClient not connected..trackLocations after connected...");
                mApplication.getGoogleApiClient().connect();
            }
        } else {
            Log.d(TAG, "Not logged in, do not trackLocations.");
        }
    }

    /**----------------------------------------------------------------------------------------**/

    public void switchLocTrackingToFGActiveAlarm() {

        // Calls made while this mode is already set up end here. Otherwise the method builds a
        // high-accuracy request, drops the wake lock, schedules sends every 15 seconds or at the
        // stored debug interval, and leaves this flag as the only one set.
        if(isFGAAlreadyInitiated){
            Log.d(TAG, "FG Active Alarm : already initiated........");
        }else{
            Log.d(TAG, "FG Active Alarm : not initiated..initiate now");
        }

        if(isFGAAlreadyInitiated)
            return;

        Log.d(TAG, "Start Track Location for FG Active Alarm");
        createLocationRequestForFGActiveAlarm();
        releaseWakeLock();

        if (mPref.isDebugInProgress()) {
            setSendDataInterval(mPref.getFGAInterval());
        } else {
            setSendDataInterval(LocationConstants.INTERVAL_SEND_LOCATION_DATA_FG_ALARM);
        }

        isFGAAlreadyInitiated = true;
        isBGNAAlreadyInitiated = false;
        isFGNAAlreadyInitiated = false;
        isBGAAlreadyInitiated = false;
    }

    /**----------------------------------------------------------------------------------------**/

    public void switchLocTrackingToFGNoAlarm() {

        // Same steps as the other modes; outside debug the send alarm repeats every 60000 ms, one
        // minute.
        if(isFGNAAlreadyInitiated){
            Log.d(TAG, "FG No Alarm : already initiated........");
        }else{
            Log.d(TAG, "FG No Alarm : not initiated..initiate now");
        }

        if(isFGNAAlreadyInitiated)
            return;

        Log.d(TAG, "Start Track Location for FG No Alarm");
        createLocationRequestForFGNoAlarm();

        releaseWakeLock();

        if (mPref.isDebugInProgress()) {
            setSendDataInterval(mPref.getFGNAInterval());
        } else {
            setSendDataInterval(LocationConstants.INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM);
        }

        isFGNAAlreadyInitiated = true;
        isBGNAAlreadyInitiated = false;
        isFGAAlreadyInitiated = false;
        isBGAAlreadyInitiated = false;
    }

    /**----------------------------------------------------------------------------------------**/

    public void switchLocTrackingToBGActiveAlarm() {

        // This is the only mode that acquires the partial wake lock, which keeps the CPU running
        // while the app is hidden and sends repeat every 15 seconds.
        if(isBGAAlreadyInitiated){
            Log.d(TAG, "BG Active Alarm : already initiated........");
        }else{
            Log.d(TAG, "BG Active Alarm : not initiated..initiate now");
        }

        if(isBGAAlreadyInitiated)
            return;

        Log.d(TAG, "Start Track Location for BG Active Alarm");
        createLocationRequestForBGActiveAlarm();

        acquireWakeLock(mApplication);

        if (mPref.isDebugInProgress()) {
            setSendDataInterval(mPref.getBGAInterval());
        } else {
            setSendDataInterval(LocationConstants.INTERVAL_SEND_LOCATION_DATA_BG_ALARM);
        }

        isBGAAlreadyInitiated = true;
        isBGNAAlreadyInitiated = false;
        isFGAAlreadyInitiated = false;
        isFGNAAlreadyInitiated = false;
    }

    /**----------------------------------------------------------------------------------------**/

    public void switchLocTrackingToBGNoAlarm() {

        // Outside debug the send alarm repeats every 300000 ms, five minutes, and the wake lock is
        // released.
        if(isBGNAAlreadyInitiated){
            Log.d(TAG, "BG No Alarm : already initiated........");
        }else{
            Log.d(TAG, "BG No Alarm : not initiated..initiate now");
        }

        if(isBGNAAlreadyInitiated)
            return;

        Log.d(TAG, "Start Track Location for BG No Alarm");
        createLocationRequestForBGNoAlarm();

        releaseWakeLock();

        if (mPref.isDebugInProgress()) {
            setSendDataInterval(mPref.getBGNAInterval());
        } else {
            setSendDataInterval(LocationConstants.INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM);
        }

        isBGNAAlreadyInitiated = true;
        isFGNAAlreadyInitiated = false;
        isFGAAlreadyInitiated = false;
        isBGAAlreadyInitiated = false;
    }

    /**
     * Takes the active-alarm interval pair of 15000 ms each at high accuracy, with a 10 m
     * displacement unless debug supplies one.
     */
    private void createLocationRequestForFGNoAlarm() {
        createLocationRequest(LocationConstants.INTERVAL_DURING_ACTIVE_ALARM,
                LocationConstants.FASTEST_INTERVAL_DURING_ACTIVE_ALARM,
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                (mPref.isDebugInProgress()) ? mPref.getFGNADisplacement() : LocationConstants.SMALLEST_DISPLACEMENT_METERS_NO_ALARM);
    }

    /**
     * 15000 ms intervals at high accuracy, with a 10 m displacement or the debug value.
     */
    private void createLocationRequestForFGActiveAlarm() {
        createLocationRequest(LocationConstants.INTERVAL_DURING_ACTIVE_ALARM,
                LocationConstants.FASTEST_INTERVAL_DURING_ACTIVE_ALARM,
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                (mPref.isDebugInProgress()) ? mPref.getFGADisplacement() : LocationConstants.SMALLEST_DISPLACEMENT_METERS_FG_ALARM);
    }

    /**
     * The slowest request: a 10-minute interval, a 5-minute fastest interval, balanced power
     * accuracy, and a 100 m displacement or the debug value.
     */
    private void createLocationRequestForBGNoAlarm() {
        createLocationRequest(LocationConstants.INTERVAL_DURING_NO_ALARM,
                LocationConstants.FASTEST_INTERVAL_DURING_NO_ALARM,
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                (mPref.isDebugInProgress()) ? mPref.getBGNADisplacement() : LocationConstants.SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM);
    }

    /**
     * Same intervals and priority as the foreground active-alarm request, using the background
     * displacement of 10 m or the debug value.
     */
    private void createLocationRequestForBGActiveAlarm() {
        createLocationRequest(LocationConstants.INTERVAL_DURING_ACTIVE_ALARM,
                LocationConstants.FASTEST_INTERVAL_DURING_ACTIVE_ALARM,
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                (mPref.isDebugInProgress()) ? mPref.getBGADisplacement() : LocationConstants.SMALLEST_DISPLACEMENT_METERS_BG_ALARM);
    }

    /**----------------------------------------------------------------------------------------**/

    private void setSendDataInterval(int intervalToSendLocData) {
        // Schedules PFOService to start 2000 ms from now on the elapsed-time clock, waking the
        // device, and then every intervalToSendLocData ms. With 15000, it fires at +2 s, +17 s,
        // +32 s and so on.
        if(mPref.isDebugInProgress()){
            Log.d(TAG, "Debug value - Backend Interval Set : "+intervalToSendLocData);
        }
        AlarmManager alarmMgr = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mApplication, PFOService.class);
        // The intent, request code and flags are the same on every call, so the same PendingIntent
        // comes back and setRepeating replaces the earlier schedule rather than adding a second
        // one.
        mAlarmIntent = PendingIntent.getService(mApplication, 0, intent, 0);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + LocationConstants.WAIT_TIME_BEFORE_SEND_FIRST_LOCATION, intervalToSendLocData, mAlarmIntent);
    }

    /**
     * Builds the request and publishes it through the static MainApplication.mLocationRequest,
     * which startLocationUpdates reads. Updates start at once if the client is connected. If a
     * client exists but is not connected, the method only asks it to connect.
     */
    private void createLocationRequest(long interval, long fastestInterval, int priority, float smallestDisplacementMeters) {
        if(mPref.isDebugInProgress()){
            Log.d(TAG, "Debug value - Displacement Set : "+smallestDisplacementMeters);
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setPriority(priority);
        locationRequest.setSmallestDisplacement(smallestDisplacementMeters);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        builder.build();

        // set the global request
        MainApplication.mLocationRequest = locationRequest;

        // make sure GApiClient is ready, and start the criteria specified..
        if(mApplication.getGoogleApiClient() != null && mApplication.getGoogleApiClient().isConnected()) {
           startLocationUpdates(mApplication);
        }else if(mApplication.getGoogleApiClient() != null) {
            Log.d(TAG, "createLocationRequest. connect to GoogleApiClient..");
            mApplication.getGoogleApiClient().connect();
        }
    }


    // gets the location update...basically initiates the location fetching.
    private void startLocationUpdates(MainApplication locationListener) {
        if (mApplication.getGoogleApiClient().isConnected()) {
            Log.d(TAG, "startLocationUpdates.");
           // MainApplication is the listener, so fixes are delivered to it. A new request for the
           // same listener replaces the previous one, which is how a mode switch changes the
           // request. The returned status goes to onResult.
           PendingResult<Status> pendingResult = LocationServices.FusedLocationApi
                    .requestLocationUpdates(mApplication.getGoogleApiClient(), MainApplication.mLocationRequest, locationListener);
            Log.d(TAG, "Location update started.");
            pendingResult.setResultCallback(this);
        }
    }

    /**
     * Stop location tracking
     */
    public void stopLocationUpdates() {
        // When the client is not connected, nothing is stopped and the send alarm stays scheduled.
        // The mode flags stay set either way, so a later trackLocations in the same mode returns
        // early and does not restart updates.
        if (mApplication.getGoogleApiClient().isConnected()) {
            Log.d(TAG, "stopLocationUpdates.");
            LocationServices.FusedLocationApi
                    .removeLocationUpdates(mApplication.getGoogleApiClient(), mApplication);
            cancelAlarm();
            Log.d(TAG, "Location update stopped.");
        }
    }

    /**
     * To return current location
     *
     * @return currentLocation
     */
    public Location getCurrentLocation() {
        return mApplication.getCurrentLocation();
    }

    /**
     * Cancel Alarm for sending location data
     */
    private void cancelAlarm() {
        // Cancelling the PendingIntent stops the alarm that setSendDataInterval registered with
        // it.
        if (mAlarmIntent != null)
            mAlarmIntent.cancel();
    }

    // wake-locks
    private void acquireWakeLock(Context context) {
        // Created once; acquired again on every call, as the other modes release it.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakelockTag);
        }
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        // The isHeld check keeps release from throwing when the lock was never acquired or has
        // already been released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Returns null unless there is an operator code and a GSM cell location.
     */
    protected static DeviceData.CellData getCellData(Context context) {
        // Create a new TelephonyManager object
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Call the getCellLocation() method
        CellLocation location = mTelephonyManager.getCellLocation();
        // A null cell location, or one that is not GSM, becomes null here, so the method returns
        // null.
        GsmCellLocation cellLocation = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;

        DeviceData.CellData cellData = null;
        String networkOperator = mTelephonyManager.getNetworkOperator();

        // The operator string carries the country code in its first three digits and the network
        // code after them. For example, "310260" gives mcc 310 and mnc 260.
        if ( networkOperator != null && networkOperator.length() > 0 && cellLocation != null) {
            int mcc = 0;
            int mnc = 0;

            if ( networkOperator != null && networkOperator.length() > 0 ) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                mnc = Integer.parseInt(networkOperator.substring(3));
            }
            // Location area code and cell id are taken from the GSM cell location.
            cellData = new DeviceData.CellData( mcc, mnc, cellLocation.getLac(), cellLocation.getCid() );
        }
        return cellData;
    }

    /**
     * Always returns a DeviceData with the battery level and cell data, where the cell data may be
     * null. A fix supplies position, altitude, speed, accuracy and bearing, and its own time
     * becomes the ISO 8601 stamp. A null fix gives no location and the current time instead.
     */
    public DeviceData prepareDeviceData( Location location ) {
        DeviceData data = null;
        DeviceData.CellData cellData = getCellData(mApplication);

        if ( location != null ) {
            DeviceData.DeviceLocation loc = new DeviceData.DeviceLocation(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getSpeed(), location.getAccuracy(), location.getBearing() );
            data = new DeviceData(loc, DateHelper.getISO8601Time(location.getTime()),
                    Utils.batteryLevel(mApplication), cellData);
        } else {
            data = new DeviceData( null,
                    DateHelper.getISO8601Time(Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis()),
                    Utils.batteryLevel(mApplication), cellData);
        }
        return data;
    }

    /**
     * From KitKat on, the location mode setting decides. A missing setting leaves the mode at 0,
     * which equals LOCATION_MODE_OFF, so the result is false. On older versions, any non-empty
     * list of allowed providers counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Shows a dialog only when both the GPS and network providers are off; a provider whose check
     * throws counts as off. The dialog's button opens the system location source settings.
     */
    public static void showLocationDialog(final Context context){
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        Log.d(TAG, "GPS enabled "+gps_enabled+" network enabled "+network_enabled);
        if(!gps_enabled && !network_enabled) {
            mNoLocationsDialog = BaseFragment.getAlertDialog(context,
                    context.getString(R.string.use_location),
                    context.getString(R.string.gps_network_not_enabled),
                    true, R.string.open_location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(myIntent);
                        }
                    }, 0, null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the reference here stops dismissLocationDialog from acting
                            // on a dialog that is already gone.
                            mNoLocationsDialog = null;
                        }
                    }).show();
        }

    }

    public static void dismissLocationDialog(){
        if(mNoLocationsDialog!=null){
            mNoLocationsDialog.dismiss();
            mNoLocationsDialog = null;
        }
    }

    @Override
    public void onResult(@NonNull Result result) {
        // Only RESOLUTION_REQUIRED is handled, and any other status is ignored. The resolution
        // needs an Activity context, so when the instance was created with another kind of
        // context, nothing is shown.
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                if(mContext instanceof  Activity) {
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult((Activity) mContext, 1000);

                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Clears all mode flags so the next trackLocations call sets a mode up again; updates and
     * alarm are left as they are, the wake lock is released.
     */
    public void onLogout() {
        releaseWakeLock();
        isBGAAlreadyInitiated = false;
        isFGAAlreadyInitiated = false;
        isBGNAAlreadyInitiated = false;
        isFGNAAlreadyInitiated = false;
    }
}

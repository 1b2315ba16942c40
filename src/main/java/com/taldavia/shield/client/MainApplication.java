/*
 * Holds the single GoogleApiClient, with Plus and location APIs, that the app's activities share:
 * it is built in onCreate, and BaseActivity connects and disconnects it. On connection it reads
 * the last known location, resumes tracking for a logged-in user, and runs GoogleServiceTask. That
 * task reads the Plus account and, if the user is not logged in, fetches an OAuth token and sends
 * a Google+ login carrying a Device built from Constants. Failed connections that have a
 * resolution are handed to the registered MainActivity under RC_SIGN_IN. Location updates refresh
 * that activity's UI and are backed up, and a static MediaPlayer plays the alarm sound.
 */
package com.taldavia.shield.client;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.valdador.android.GMBaseApplication;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.taldavia.shield.client.locations.LocationsBackup;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import java.io.IOException;

/**
 * Application class that registers GoogleApiClient callbacks and receives
 * location updates.
 */
public class MainApplication extends GMBaseApplication
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = MainApplication.class.getSimpleName();

    /**
     * mCurrentLocation is set from the update stream; mLastLocation is the fused provider's cached
     * fix, reread by getLastLocation.
     */
    private Location mCurrentLocation;
    private Location mLastLocation;

    //Track app-data device instance through this sign-in request's response!
    private Device mDevice;
    /**
     * Both are handed to each GoogleServiceTask; the task builds new objects for login and leaves
     * these fields unchanged.
     */
    private DeviceProperties mDeviceProperties;

    //Google API Client to listen to all the Google Plus account related stuff
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * True while a sign-in resolution activity is open; during that time onConnectionFailed
     * ignores further failures.
     */
    protected boolean mIntentInProgress = false;
    private ConnectionResult mConnectionResult;

    /**
     * Static, so a start from one context and a stop from another act on the same player.
     */
    private static MediaPlayer mPlayer;

    //used to get location updates
    public static LocationRequest mLocationRequest = null;

    //MainActivity instance for calling different MainActivity.methods() in this class
    public MainActivity mMainActivityContext = null;

    // used during debugging only
    private int noOfLocChangesTillNow = 0;

    private Location previousLocation = null;

    /** Get/Set this application's MainActivity context*/
    public void setActivityContext(MainActivity activityContext) {
        this.mMainActivityContext = activityContext;
    }

    public MainActivity getActivityContext() {
        return mMainActivityContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is only built here; connecting is left to BaseActivity.onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addApi(LocationServices.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient is connected.");

        // The fused provider returns null when it has no fix.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (SharedPreferencesHelper.getInstance(getApplicationContext()).isUserLoggedin()) {
            LocationsManager.getInstance(getApplicationContext()).trackLocations();
        }

        // A new task is made on every connection, and a fresh task's status is PENDING, so the
        // status check passes and execute always runs. The constructor reads the account on this
        // thread, before any background work.
        GoogleServiceTask googleServiceTask = new GoogleServiceTask(mMainActivityContext,
                mGoogleApiClient, mDeviceProperties, mDevice);
        if (googleServiceTask.getStatus() !=  AsyncTask.Status.RUNNING) {
            googleServiceTask.execute();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Api Client connection failed: " + result.toString() + result.hasResolution());

        // The result is kept so that resolveSignInError can start its resolution intent.
        if (!mIntentInProgress) {
            //else resolve Connection error
            mConnectionResult = result;
            resolveSignInError();
        }
    }

    /**
     * Sign-in into google
     * */
    public void resolveSignInError() {
        Log.i(TAG, "resolveSignInError.");

        // Nothing happens without a resolution, or without a registered activity; the flag then
        // stays false, so the next failure tries again.
        if(mConnectionResult.hasResolution()) {
            try {
                if(mMainActivityContext != null) {
                    mIntentInProgress = true;
                    mMainActivityContext.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
                            BaseActivity.RC_SIGN_IN, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                // If the intent cannot be sent, the flag is cleared and the client reconnects,
                // which may call onConnectionFailed again.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Updating location info in UI
     * */
    @Override
    public void onLocationChanged(Location location) {
        // Report to the UI that the location was updated
        noOfLocChangesTillNow++;
        Log.i(TAG, "onLocationChanged." + location + "\nand no of loc changes till now : " + noOfLocChangesTillNow);

        mCurrentLocation = location;
        if (mMainActivityContext != null) {
            mMainActivityContext.updateUI();
        }

        // Every update is backed up, whether or not an activity is registered for UI refresh.
        LocationsBackup.storeLocation(this, LocationsManager.getInstance(this).prepareDeviceData(location));
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.mCurrentLocation = currentLocation;
    }

    public Location getLastLocation() {
        // refresh the last known location from the fused location provider
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        return mLastLocation;
    }

    public void setLastLocation(Location mLastLocation) {
        this.mLastLocation = mLastLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    // play alarm sound when app is in background
    public static void onStartAlertMediaPlayer(Context context, boolean set) {
        // The player is created lazily from the application context and then reused; each call
        // resets looping before starting.
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.alarm_sound); // start media player from here when app is in background
        }
        mPlayer.setLooping(set);
        mPlayer.start();
    }

    public static void onStopAlertMediaPlayer(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set back to the stored default volume before release; flags 0 means
        // no volume UI is shown.
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                SharedPreferencesHelper.getInstance(context.getApplicationContext()).getDefaultStreamVolume(), 0);
        if (mPlayer != null) {
            mPlayer.release();
        }
        // Clearing the reference makes the next start create a fresh player instead of using a
        // released one.
        mPlayer = null;
    }

    static class GoogleServiceTask extends AsyncTask<Void, Void, String> {

        private MainActivity mActivity = null;
        private GoogleApiClient mGoogleApiClient = null;
        private String mEmail = null;
        private String mPersonName = null;
        private Person.Image mPersonPhoto = null;
        private String mPersonGooglePlusProfile = null;
        private DeviceProperties mDeviceProperties = null;
        private Device mDevice = null;

        public GoogleServiceTask(MainActivity activity, GoogleApiClient googleApiClient,
                                 DeviceProperties deviceProperties, Device device) {
            this.mActivity = activity;
            this.mGoogleApiClient = googleApiClient;
            this.mDeviceProperties = deviceProperties;
            this.mDevice = device;

            mEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
            // If the Plus API returns no person, the name, photo and profile fields stay null.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                mPersonName = currentPerson.getDisplayName();
                mPersonPhoto = currentPerson.getImage();
                mPersonGooglePlusProfile = currentPerson.getUrl();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String token = null;
            Exception exception = null;
            try {
                Bundle appActivities = new Bundle();
                appActivities.putBoolean("suppressProgressScreen", true);

                // A token is only fetched when the user is not logged in; otherwise token stays
                // null.
                if (mActivity != null && !SharedPreferencesHelper.getInstance(mActivity).isUserLoggedin()) {
                    token = GoogleAuthUtil.getToken(
                            mActivity,
                            mEmail,
                            "oauth2:" + Constants.SCOPE_GOOGLE_EMAIL_READ,
                            appActivities
                    );
                }

            } catch (IOException e) {
                exception = e;
            } catch (UserRecoverableAuthException e) {
                // Start the user recoverable auth activity
                // required to ask for user permission for Email Scope
                if (mActivity != null) {
                    // UserRecoverableAuthException extends GoogleAuthException, so its catch must
                    // come before the general one. The consent screen opens under request code 0,
                    // and returning null skips the login.
                    mActivity.startActivityForResult(e.getIntent(),
                            BaseActivity.REQUEST_CODE_GPLUS_RECOVERABLE);
                }
                return null;
            } catch (GoogleAuthException e) {
                exception = e;
            }
            // Other token errors are only logged; the login below still goes ahead, with a null
            // token.
            if(exception != null) {
                Log.i(TAG, "Google Services connected, exception while getToken : " + exception);
            }

            if (mActivity != null && !SharedPreferencesHelper.getInstance(mActivity).isUserLoggedin()) {
                mDeviceProperties = new DeviceProperties(Utils.getDeviceName(),
                        null, null, null, 0);

                mDevice = new Device(Constants.DEVICE_TYPE,
                        Constants.IMEI,
                        Constants.DEVICE_UUID,
                        mDeviceProperties);

                // The login request starts on the background thread, with the Device made from the
                // statics that BaseActivity.onCreate filled in.
                ServerRequests.loginWithGPlus(mActivity.getMainActivityInstance(), token,
                        mDevice, Constants.FRAGMENT_LOGIN_GPLUS);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            // Runs on the UI thread, even after an early null return; it ignores the token and
            // shows the progress dialog only when the Google+ button flag is set.
            if (mActivity != null && mActivity.getMainActivityInstance() != null
                    && SharedPreferencesHelper.getInstance(mActivity).getGPlusThroughButton()) {
                mActivity.getMainActivityInstance().
                        showProgressDialog(mActivity.getResources().getString(R.string.progress_logging_in));
            }
        }
    }
}

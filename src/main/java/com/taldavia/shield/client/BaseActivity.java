/*
 * Serves as the common base for the app's activities. onCreate caches the application object and
 * preferences helper, records screen density and device identifiers in static fields, and runs a
 * one-time upgrade step that stores the app version and starts push registration. The lifecycle
 * callbacks keep shared state in step: onStart connects the application-wide Google API client for
 * a logged-in user, onResume marks the app visible and resumes location tracking, and onStop
 * clears visibility only when the whole app has stopped. Visibility is kept in shared preferences,
 * so the static isAppVisible can read it from any context.
 */
package com.taldavia.shield.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.valdador.android.GMBaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.services.GCMRegistrationIntentService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public abstract class BaseActivity extends GMBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = BaseActivity.class.getSimpleName();

    public static final int IN_BACKGROUND = 0;
    public static final int IN_FOREGROUND = 1;

    protected MainApplication mApplication;
    protected SharedPreferencesHelper mPref;
    protected GoogleCloudMessaging mGcm;

    protected Toolbar toolbar;
    protected View mStatusbarView;

    private static final int REQUEST_READ_PHONE_STATE_PERMISSION = 225;

    public static final int RC_SIGN_IN = 0;
    public static final int REQUEST_CODE_LOAD_IMAGE = 1;
    public static final int REQUEST_CODE_PICK_CONTACT = 2;
    public static final int REQUEST_CODE_GPLUS_RECOVERABLE = 0;

    /**
     * Static, so the last created activity sets it for all readers; on a screen with density 2.0,
     * for example, one dp equals two pixels.
     */
    public static float sScreenDensity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast only succeeds when the manifest's application class is MainApplication; any
        // other class throws ClassCastException here.
        mApplication = (MainApplication) getApplicationContext();
        mPref = SharedPreferencesHelper.getInstance(BaseActivity.this);

        //Handle dpi_height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sScreenDensity = metrics.density;

        //initialize class variables here
        Constants.IMEI = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // These statics are rewritten on every activity creation, and GoogleServiceTask reads IMEI
        // and DEVICE_UUID from them to build the login Device.
        Constants.DEVICE_UUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Constants.OS_VERSION = Build.VERSION.RELEASE;

        // The upgrade step runs before the first onStart, so push registration is already under
        // way when the activity becomes visible.
        if (Utils.isAppUpgraded(this)) {
            handleAppUpgrade();
        }
    }

    /**
     * The version is stored first, so it is recorded even when Play Services is missing and
     * registration is skipped.
     */
    private void handleAppUpgrade() {
        // store current app version to track future upgrades, if exists
        mPref.storeAppVersion(Utils.getAppCurrentVersion(this));

        //check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if(!isGooglePlayServicesAvailable()) {
            showToast(getApplicationContext(), "There is no available GooglePlayServices on this device!",
                    Toast.LENGTH_LONG, true);
        } else {
            // Registration itself happens in GCMRegistrationIntentService; this activity only
            // keeps the messaging instance.
            mGcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            Intent i = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
            startService(i);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting triggers MainApplication.onConnected, which reads the last location, resumes
        // tracking and runs the Google sign-in task.
        if (mPref.isUserLoggedin()) {
            Log.d(TAG, "onStart. Connect to GoogleApiClient..");
            mApplication.getGoogleApiClient().connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Initialize FaceBook application activation
        AppEventsLogger.activateApp(this);

        // Visibility is written before tracking starts, so the stored flag already reads
        // foreground when tracking resumes.
        mPref.storeAppVisibility(true);
        if (mPref.isUserLoggedin()) {
            LocationsManager.getInstance(this).trackLocations();
        }

        //register for crash events
        checkForCrashes();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The client is shared by the whole application, so it is disconnected only when no
        // activity of the app is left started.
        if(mApplication.mApplicationOnStop && mApplication.getGoogleApiClient() != null && mApplication.getGoogleApiClient().isConnected()) {
            mApplication.getGoogleApiClient().disconnect();
        }

        // Likewise another activity of the app that started before this one stopped keeps it
        // visible.
        if (mApplication.mApplicationOnStop) {
            mPref.storeAppVisibility(false);
        }
        // Tracking is re-run on stop as well as on resume, after the visibility flag has been
        // updated.
        if (mPref.isUserLoggedin()) {
            LocationsManager.getInstance(this).trackLocations();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the phone-state request is handled here, and an empty results array counts as
        // denied; every other code goes to the superclass.
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE_PERMISSION:{
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Permission Granted");
                } else {
                    Log.e(TAG, "Permission Denied");
                }
            }break;
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void checkForCrashes() {
        // Registers on each resume; crashes found are uploaded without asking the user. The app id
        // is a placeholder in the 32-hex-digit form the SDK requires: the real one is not known here.
        CrashManager.register(this, "00000000000000000000000000000000", new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    public MainApplication getMainApplication() {
        return mApplication;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Check the device to make sure it has the GooglePlayServices APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the GooglePlayServices.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean isGooglePlayServicesAvailable = false;
        // On failure the framework error dialog is shown with request code 0, and the method
        // returns false.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (statusCode == ConnectionResult.SUCCESS) {
            isGooglePlayServicesAvailable = true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(statusCode, this, 0).show();
        }

        return isGooglePlayServicesAvailable;
    }


    /**
     * Static and context-based, so code without an activity instance can read the stored
     * visibility.
     */
    public static boolean isAppVisible(Context contextInstance) {
        return SharedPreferencesHelper.getInstance(contextInstance).getAppVisibility();
    }

    public void setStatusbarColor(int color) {
        // mStatusbarView is never assigned here; a subclass must set it before this is called, or
        // a NullPointerException follows.
        mStatusbarView.setBackgroundColor(color);
    }

    /**
     * mFragmentManager comes from GMBaseActivity.
     */
    public FragmentManager getMainFragmentManager() { return mFragmentManager; }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no such dimension, and the method then
        // reports a height of 0.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}

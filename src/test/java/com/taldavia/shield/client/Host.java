package com.taldavia.shield.client;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Plays the phone's part for the installed app under Robolectric, and no more: the backend
 * replacement on this machine, the manifest's permissions granted (the app targets an SDK before
 * runtime permissions), its IMEI, one Google account, a GPS fix, no Play services app behind the
 * advertising id service, and the app started through its launcher intent.
 */
public final class Host {

    public static final String GOOGLE_ACCOUNT = "ann.tester@gmail.com";
    public static final String IMEI = "356938035643809";
    public static final double LAT = 59.3293, LNG = 18.0686;

    private static BackendServer sBackend;

    private Host() {
    }

    /** The backend replacement, started once per JVM on a free port, which the app is pointed at. */
    public static synchronized BackendServer backend() {
        // Synchronized with this null check, so there is one server for every test in the JVM.
        if (sBackend == null) {
            try {
                // Port 0 lets the system pick a free port.
                sBackend = BackendServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Set only after the server is up, since the URL carries the port it got.
            System.setProperty("shield.server.url", sBackend.getUrl());
        }
        return sBackend;
    }

    /** Sets up the device as after an install, and returns the application. */
    public static MainApplication install() throws Exception {
        // Runs first, so the server URL property exists before any app code runs.
        backend();
        // Runs before anything of the app does, so no state from an earlier test leaks in.
        resetStatics();
        // Spinner.setSelection as the platform does it: no selection callback on an empty list
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Binding to the advertising id service fails, as on a phone without Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(AccountManager.get(app)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every media source lasts 1000 ms and is ready with no delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix(LAT, LNG);
        return (MainApplication) app;
    }

    /** A GPS fix, as the device's receiver reports it. */
    public static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Time, elapsed realtime and accuracy are all set, so the fix is a complete Location and
        // reads as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    /** Starts the manifest's launcher activity through its launcher intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (intent.getComponent() == null) {
            // An intent with no component, such as a link's, goes to MainActivity.
            intent.setClassName(app, MainActivity.class.getName());
        }
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(activity, intent);
        // setup() takes the activity through create, start and resume to a visible window.
        controller.setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the app has nothing left to do now, network answers included. */
    public static void settle() {
        settle(400);
    }

    public static void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis();
        // Loops until quietMillis of wall time pass with no main looper work. Each run of work
        // restarts the wait, so an app that keeps posting keeps this looping.
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                // The sleep gives background threads, such as network calls, time to post their
                // answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // When interrupted, it stops at once, whatever is still pending.
                return;
            }
        }
    }

    /** The texts a user sees on the window: each shown TextView's text. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Robolectric keeps the classes' statics between tests; a fresh process has none of them. */
    private static void resetStatics() throws Exception {
        String base = "com.taldavia.shield.client.";
        reset(base + "locations.LocationsManager", "mLocationManagerPFO", "isFGAAlreadyInitiated",
                "isFGNAAlreadyInitiated", "isBGAAlreadyInitiated", "isBGNAAlreadyInitiated", "mNoLocationsDialog");
        reset(base + "locations.LocationsBackup", "sLocations", "sSentCount");
        reset(base + "MainApplication", "mPlayer", "mLocationRequest");
        reset(base + "notifications.InstantNotification", "INSTANCE");
        reset(base + "utils.SharedPreferencesHelper", "instance");
        reset(base + "services.PFOService", "mPref");
    }

    private static void reset(String className, String... fields) throws Exception {
        for (String name : fields) {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            Class<?> type = field.getType();
            // Handles only boolean, int and object fields, which get false, 0 or null. Any other
            // primitive would get null, which Field.set refuses.
            field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null);
        }
    }
}

package com.taldavia.shield.client.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;

import com.taldavia.shield.client.R;

/**
 * Static helpers: network state and the no-network dialog, e-mail check, device name, battery
 * level, the alarm pin kept per user, internal file removal and app version bookkeeping.
 */
public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user there is no network; the positive button opens the system settings. Needs an
     * activity context.
     */
    public static void showNoNetworkDialog(final Context context) {
        showNoNetworkDialog(context, context.getString(R.string.title_no_network),
                context.getString(R.string.message_no_network), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    /**
     * The no-network dialog with the caller's texts and positive button action.
     */
    public static void showNoNetworkDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The handset's name, for example "Samsung SM-G930F". The same value comes back on every call,
     * so it can tell this handset among the user's devices.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase())
                ? model : manufacturer + " " + model;
        return name.length() > 0 ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name;
    }

    /**
     * The alarm pin is cleared on logout; this copy, kept under the user's e-mail address in the
     * same preferences file, brings it back when that user logs in again. Nothing is kept for a
     * user without an address.
     */
    public static void storeAlarmPinForThisUser(String email, String pin, Context context) {
        if (email == null) {
            return;
        }
        getPreferences(context).edit()
                .putString(SharedPreferencesHelper.PREF_ALARM_PIN + "_" + email, pin)
                .apply();
    }

    /**
     * Returns null when no pin was stored for this user.
     */
    public static String getAlarmPinForThisUser(String email, Context context) {
        if (email == null) {
            return null;
        }
        return getPreferences(context).getString(SharedPreferencesHelper.PREF_ALARM_PIN + "_" + email, null);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SharedPreferencesHelper.PFO_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Battery charge in percent, from the sticky battery broadcast; -1 when it is not known.
     */
    public static float batteryLevel(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100f / scale;
    }

    /**
     * Deletes a file of the app's internal storage.
     */
    public static boolean deleteFile(String fileName, Context context) {
        return context.deleteFile(fileName);
    }

    /**
     * True when the version stored with SharedPreferencesHelper.storeAppVersion differs from the
     * running one, the first launch included, since nothing is stored then.
     */
    public static boolean isAppUpgraded(Context context) {
        return SharedPreferencesHelper.getInstance(context).getAppVersion() != getAppCurrentVersion(context);
    }

    /**
     * The running app's version code.
     */
    public static int getAppCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new RuntimeException(e);
        }
    }
}

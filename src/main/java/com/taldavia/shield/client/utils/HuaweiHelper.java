package com.taldavia.shield.client.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;

import com.taldavia.shield.client.R;

/**
 * Huawei phones stop apps in the background unless they are in the system's protected apps list.
 * On those phones the user is asked to add the app, until they do or tick "do not show again".
 */
public class HuaweiHelper {

    private static final ComponentName PROTECTED_APPS = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Shows the protected apps prompt on a Huawei phone that has the protected apps screen, unless
     * the user has already been there or asked not to be shown it again.
     */
    public static void ifHuaweiAlert(final Activity activity) {
        final SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(activity);
        // The flag is true once the user opened the list or ticked the box, so later calls return
        // here.
        if (!"huawei".equalsIgnoreCase(Build.MANUFACTURER) || pref.getHuaweiProtectedApps()) {
            return;
        }
        final Intent intent = new Intent().setComponent(PROTECTED_APPS);
        // Some Huawei builds lack this screen, and starting the intent there would throw
        // ActivityNotFoundException.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return;
        }

        // Built in code and set as the dialog's view, so no layout is needed. Its state is read
        // only when Skip is pressed.
        final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(activity);
        dontShowAgain.setText(R.string.huawei_protected_apps_dont_show_again);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.huawei_protected_apps_title)
                .setMessage(activity.getString(R.string.huawei_protected_apps_message,
                        activity.getString(R.string.app_name)))
                .setView(dontShowAgain)
                .setPositiveButton(R.string.huawei_protected_apps_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user has been to the list, so the prompt is not shown again.
                        pref.setHuaweiProtectedApps(true);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.huawei_protected_apps_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the box's state either way, so skipping without a tick leaves the
                        // flag false and the prompt shows again next time.
                        pref.setHuaweiProtectedApps(dontShowAgain.isChecked());
                    }
                })
                .show();
    }
}

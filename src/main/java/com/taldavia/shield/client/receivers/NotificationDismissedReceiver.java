/*
 * Handles the delete intents set on push notifications, whose action is the push type. An action
 * that matches "Alarm" ignoring case, such as the "alarm" type, stops the alert media player, and
 * other types are only logged.
 */
package com.taldavia.shield.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.notifications.InstantNotification;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    public static final String TAG = NotificationDismissedReceiver.class.getSimpleName();

    private String mAction;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            mAction = intent.getAction();
            Log.d(TAG, "Notification dismissed receiver triggered Action: " + mAction);

            // A null action, as on an intent sent without one, skips the comparison.
            if (mAction != null && mAction.equalsIgnoreCase(InstantNotification.Action.ACTION_ALARM.toString())) {
                MainApplication.onStopAlertMediaPlayer(context.getApplicationContext());
            }
        }
    }
}

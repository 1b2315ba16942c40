package com.taldavia.shield.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainActivity;
import com.taldavia.shield.client.MainApplication;

/**
 * Started by every notification of InstantNotification, with the notification's action and its
 * push payload as an extra under the same key. It hands both to MainActivity, which opens the
 * settings, friends or alarm screen the action names: while the activity is on screen through a
 * broadcast to its action receiver, otherwise by starting it with them.
 */
public class NotificationService extends IntentService {

    private static final String TAG = NotificationService.class.getSimpleName();

    public NotificationService() {
        // Names the worker thread; intents are handled one at a time on it, off the main thread.
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when it restarts the service after its process died; then
        // there is nothing to hand on.
        if (intent == null) {
            return;
        }
        Log.d(TAG, "onHandleIntent " + intent.getAction());

        // The activity context is set while MainActivity is resumed and cleared when it stops; it
        // also rules out a visibility flag left over from a process that died on screen.
        if (BaseActivity.isAppVisible(this) && ((MainApplication) getApplication()).getActivityContext() != null) {
            Intent broadcast = new Intent(intent.getAction());
            // Limits the broadcast to this app's receivers, so the push payload does not reach
            // other apps.
            broadcast.setPackage(getPackageName());
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            sendBroadcast(broadcast);
        } else {
            // An existing MainActivity gets the intent in onNewIntent, a new one reads it in
            // onCreate.
            Intent activity = new Intent(this, MainActivity.class);
            activity.setAction(intent.getAction());
            if (intent.getExtras() != null) {
                activity.putExtras(intent.getExtras());
            }
            // NEW_TASK is required when a service starts an activity. CLEAR_TOP with SINGLE_TOP
            // reuses the MainActivity on top instead of stacking a second one.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(activity);
            // Close the notification drawer over the opened app.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}

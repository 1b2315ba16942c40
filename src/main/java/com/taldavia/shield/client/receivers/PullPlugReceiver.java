/*
 * Tracks headset plug broadcasts. When a headset that this receiver saw plugged in is pulled out,
 * it launches the main activity if the pull plug setting is on.
 */
package com.taldavia.shield.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taldavia.shield.client.utils.SharedPreferencesHelper;

public class PullPlugReceiver extends BroadcastReceiver {
    private static final String TAG = PullPlugReceiver.class.getSimpleName();

    /**
     * Starts as false, so an unplug event with no earlier plug event seen by this instance falls
     * through to the last log line and launches nothing.
     */
    private boolean mHeadsetConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(context);

            // The "state" extra is 0 for unplugged and 1 for plugged. For example, state 1 sets
            // the flag, and a later state 0 clears it and, with the setting on, starts the
            // activity with the extra notification=true.
            if (mHeadsetConnected && intent.getIntExtra("state", 0) == 0) {
                mHeadsetConnected = false;
                Log.d(TAG, "Headset is unplugged " + pref.getPullPlugState());

                Intent launch = new Intent();
                launch.setClassName("com.taldavia.shield.client", "com.taldavia.shield.client.MainActivity");
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // NEW_TASK is needed to start an activity from a context that is not an activity.
                // SINGLE_TOP delivers to an instance already on top instead of creating another.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // restart activity when headset is unplugged
                if (pref.getPullPlugState()) {
                    launch.putExtra("notification", true);
                    context.getApplicationContext().startActivity(launch);
                }
            }
            else if (!mHeadsetConnected && intent.getIntExtra("state", 0) == 1) {
                mHeadsetConnected = true;
                Log.d(TAG, "Headset is plugged");
            }
            else Log.d(TAG, "I have no idea what the headset state is");
        }
    }
}

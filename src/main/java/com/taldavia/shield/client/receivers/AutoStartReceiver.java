/*
 * Starts PFOService for every broadcast it receives and tags the start intent with EXTRA_SERVICE.
 * A restart request is tagged ACTION_RESTART and a boot completion ACTION_START, while any other
 * action starts the service with no tag. It can also register a PullPlugReceiver for headset plug
 * events plus one extra action.
 */
package com.taldavia.shield.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.taldavia.shield.client.services.PFOService;

public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = AutoStartReceiver.class.getSimpleName();
    private PullPlugReceiver mPullPlugReceiver;

    public static final String
            EXTRA_SERVICE = "extra_service",
            ACTION_RESTART = "restart_service",
            ACTION_START = "start_service";


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentService = new Intent(context, PFOService.class);
        Log.d(TAG, "Receiver is set");

        String action = intent.getAction();
        if (action.equals(ACTION_RESTART)) {
            intentService.putExtra(EXTRA_SERVICE, ACTION_RESTART);
        }
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            intentService.putExtra(EXTRA_SERVICE, ACTION_START);
        }

        context.startService(intentService);
    }

    /**
     * Creates the PullPlugReceiver once and registers that same instance, so its plugged state
     * carries over between registrations. The filter always includes ACTION_HEADSET_PLUG.
     */
    private void registerReceiver(Context context, String action) {
        if (mPullPlugReceiver == null)
            mPullPlugReceiver = new PullPlugReceiver();

        final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(action);

        new Thread(new Runnable() {
            @Override
            public void run() {
                context.registerReceiver(mPullPlugReceiver, filter);
            }
        }).run();
    }
}

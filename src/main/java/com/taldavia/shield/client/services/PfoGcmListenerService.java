/*
 * Receives GCM push messages and, for friend and alarm pushes, stores the raw payload and fetches
 * the related friend from the server. The JSON in the custom extra is parsed with Gson into
 * PushBase. Friend request and confirm pushes look up the friend id, and alarm trigger and dismiss
 * pushes look up the user id, each tagged with a different fragment constant. The other callbacks
 * only log.
 */
package com.taldavia.shield.client.services;

import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.taldavia.shield.client.models.push.PushBase;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

public class PfoGcmListenerService extends GcmListenerService {

    private NotificationManager mNotificationManager;
    public static final String ACTION = "com.taldavia.shield.NOTIFICATION";
    public static final String PARAMS_NOTIFICATION = "notification";
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = PfoGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        Log.i(TAG, "onMessageReceived. from : "+from + " data : "+(data != null ? data.toString() : data));

        // Messages without a custom extra, and push types other than these four, are ignored.
        if (data != null && data.getString("custom") != null) {
            InstantNotification.getInstance(getApplicationContext());
            Gson gson = new Gson();
            PushBase pushBody = gson.fromJson(data.getString("custom"), PushBase.class);
            // Type matching ignores case. The raw custom JSON and the message text are stored
            // before the server request is made.
            if (InstantNotification.TYPE_FRIEND_REQUEST.equalsIgnoreCase(pushBody.getType()) || InstantNotification.TYPE_FRIEND_CONFIRM.equalsIgnoreCase(pushBody.getType())) {
                SharedPreferencesHelper.getInstance(getApplicationContext()).storeFriendPushBody(data.getString("custom"), data.getString("message"));
                String friendId = pushBody.getData().getFriendId();
                ServerRequests.getFriend(getApplicationContext(), friendId, Constants.FRAGMENT_GET_FRIEND_PUSH);
            } else if (InstantNotification.TYPE_ALARM_TRIGGER.equalsIgnoreCase(pushBody.getType()) || InstantNotification.TYPE_ALARM_DISMISS.equalsIgnoreCase(pushBody.getType())) {
                SharedPreferencesHelper.getInstance(getApplicationContext()).storeAlarmPushBody(data.getString("custom"), data.getString("message"));
                String friendId = pushBody.getData().getUserId();
                ServerRequests.getFriend(getApplicationContext(), friendId, Constants.FRAGMENT_GET_FRIEND_PUSH_ALARM);
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages.");
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.d(TAG, "onMessageSent.");
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
        Log.d(TAG, "onSendError.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy.");
    }
}

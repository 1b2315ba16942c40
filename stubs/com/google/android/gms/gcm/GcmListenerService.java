/*
 * Stands in for Google Play services (com.google.android.gms), which this host does not have: the
 * service that receives GCM messages. A com.google.android.c2dm.intent.RECEIVE intent started at
 * the app's listener service is handed to its callbacks as Play services would.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands each RECEIVE intent to onMessageReceived (or, by its "message_type" extra, to
 * onDeletedMessages, onMessageSent or onSendError) on the main thread, then stops once no later
 * start is pending.
 */
public class GcmListenerService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            String messageType = data.getString("message_type");
            data.remove("from");
            data.remove("message_type");
            if (messageType == null || "gcm".equals(messageType)) {
                onMessageReceived(from, data);
            } else if ("deleted_messages".equals(messageType)) {
                onDeletedMessages();
            } else if ("send_event".equals(messageType)) {
                onMessageSent(data.getString("google.message_id"));
            } else if ("send_error".equals(messageType)) {
                onSendError(data.getString("google.message_id"), data.getString("error"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** A message from the sender "from" with its data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    /** The server dropped messages that were pending for too long. */
    public void onDeletedMessages() {
    }

    /** An upstream message was sent. */
    public void onMessageSent(String msgId) {
    }

    /** An upstream message could not be sent. */
    public void onSendError(String msgId, String error) {
    }
}

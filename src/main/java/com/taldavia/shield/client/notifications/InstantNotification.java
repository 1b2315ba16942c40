/*
 * Builds and posts the app's status bar notifications: a general status notification, push
 * notifications for friend and alarm events, and a prompt to turn location on. A single shared
 * instance holds the notification manager, title and launcher bitmap that every method uses. Each
 * kind of notification has a fixed id, so posting again replaces the earlier one of that kind, and
 * the cancel methods remove notifications by id. Tapping a notification starts NotificationService
 * with an intent built from an Action. Swiping a push notification away broadcasts its type to
 * NotificationDismissedReceiver.
 */
package com.taldavia.shield.client.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.push.PushBase;
import com.taldavia.shield.client.receivers.NotificationDismissedReceiver;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.services.NotificationService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

public class InstantNotification {
    private static final String TAG = InstantNotification.class.getSimpleName();

    /**
     * A notify call with an id that is already showing replaces that notification instead of
     * adding another. Friend and alarm pushes each have their own id, so a request and a
     * confirmation can both be visible at once.
     */
    private static final int ID = 1;
    private static final int PUSH_ID = 3;
    private static final int LOCATION_ID = 2;
    private static final int PUSH_FRIEND_REQUEST_ID = 3;
    private static final int PUSH_FRIEND_CONFIRM_ID = 4;
    private static final int PUSH_ALARM_TRIGGERED_ID = 5;
    private static final int PUSH_ALARM_DISMISSED_ID = 6;

    public static final String TYPE_FRIEND_REQUEST = "friendrequest";
    public static final String TYPE_FRIEND_CONFIRM = "friendconfirm";
    public static final String TYPE_ALARM_TRIGGER = "alarm";
    public static final String TYPE_ALARM_DISMISS = "alarmDelete";

    private static InstantNotification INSTANCE = null;

    /**
     * Creates the shared instance on first use. Later calls reuse the context from that first call
     * and ignore their own argument.
     */
    public static InstantNotification getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new InstantNotification(context);
        }
        return INSTANCE;
    }

    private Context mContext;
    private NotificationManagerCompat mNotificationManager;
    private MainApplication mApplication;
    private String mTitle;
    private Bitmap mLargeIcon;
    private Gson mGson = new Gson();

    private InstantNotification(Context context) {
        init(context);
    }

    /**
     * The application context is cast to MainApplication, so the context must belong to this app.
     * The launcher bitmap is decoded once here and reused as the default large icon.
     */
    private void init(Context context) {
        mContext = context;
        mApplication = (MainApplication) context.getApplicationContext();
        mTitle = "PFO Shield";
        mLargeIcon = BitmapFactory.decodeResource(mApplication.getResources(), R.mipmap.ic_launcher);
        mNotificationManager = NotificationManagerCompat.from(mContext);
    }

    /**
     * Shows a notification
     *
     * @param message       the message string
     * @param action        The {@link Action} action
     * @param indeterminate if the progress bar is indeterminate
     * @param isLoading     if the notification is ongoing
     * @param autoDismiss   if notification will dismiss on its action tab
     * @param showButton    if to show a button along this notification
     */
    public void showNotification(String message, Action action, boolean indeterminate, boolean isLoading, boolean autoDismiss, boolean showButton) {
        PendingIntent pendingIntent = getServicePendingIntent(mContext, Action.ACTION_OPEN, null);
        PendingIntent pi = getServicePendingIntent(mContext, action, null);

        // Alarm and settings actions get the alarm icon, and all other actions keep the person
        // outline.
        int smallIcon = R.drawable.person_outline_white_24dp;
        if (action == Action.ACTION_ALARM || action == Action.ACTION_FRIEND_ALARM ||
                action == Action.ACTION_SETTINGS) {
            smallIcon = R.drawable.ic_alarm_notification;
        }

        // With a maximum of 0, setProgress shows no bar unless indeterminate is true, in which
        // case an indeterminate bar appears.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mTitle)
                .setSmallIcon(smallIcon)
                .setLargeIcon(mLargeIcon)
                .setAutoCancel(autoDismiss)
                .setContentIntent(pi)
                .setContentText(message)
                .setProgress(0, 0, indeterminate)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOngoing(isLoading);


        // The button label is the action's string value, so ACTION_OPEN gives an empty label. The
        // button fires the same intent as tapping the notification.
        if (showButton)
            builder.addAction(0, action.toString(), pi);


        Notification notification = builder.build();

        // Every call posts under ID, so a new status message replaces the previous one rather than
        // stacking.
        if (mNotificationManager != null)
            mNotificationManager.notify(ID, notification);
    }

    /**
     * Display push notification for the following types
     * friendrequest / friendconfirm: friend actions
     * alarm / alarmDelete: alarm triggered or dismissed
     */
    public void showPushNotification(final String text, final String message, final boolean autoDismiss, final String type) {

        // The JSON parse and the picture download run off the main thread, while building and
        // posting the notification run in onPostExecute on the main thread.
        AsyncTask<Void, Void, PushBase> notify = new AsyncTask<Void, Void, PushBase>() {
            // Written on the background thread and read in onPostExecute. AsyncTask runs
            // onPostExecute only after doInBackground has finished.
            private Bitmap mPicture;

            @Override
            protected PushBase doInBackground(Void... params) {
                // The message argument is the raw JSON payload. It is parsed here and is also
                // handed unchanged to the service intents as an extra.
                PushBase pushBase = mGson.fromJson(message, PushBase.class);
                if (pushBase.getData() != null && pushBase.getData().getPicture() != null)
                    mPicture = ImageLoader.getInstance().loadImageSync(pushBase.getData().getPicture());
                return pushBase;
            }

            @Override
            protected void onPostExecute(PushBase pushData) {
                super.onPostExecute(pushData);

                PendingIntent pi = null;
                Bitmap largeIcon = null;

                // Types are matched ignoring case, so "FriendRequest" behaves the same as
                // "friendrequest".
                if (TYPE_FRIEND_REQUEST.equalsIgnoreCase(type) || TYPE_FRIEND_CONFIRM.equalsIgnoreCase(type)) {
                    // The picture was loaded in doInBackground. A missing picture falls back to the
                    // launcher icon.
                    if (pushData.getData().getPicture() != null)
                        largeIcon = mPicture;
                    else largeIcon = mLargeIcon;

                    pi = getServicePendingIntent(mContext, Action.ACTION_FRIEND, message);

                    // The friend list is refreshed from the server only while the app is visible
                    // and an activity context is available.
                    if (BaseActivity.isAppVisible(mContext) && mApplication.getActivityContext() != null)
                        ServerRequests.getFriends(mApplication.getActivityContext(), Constants.FRAGMENT_FRIENDS_GET);
                }

                else if (TYPE_ALARM_TRIGGER.equalsIgnoreCase(type) || TYPE_ALARM_DISMISS.equalsIgnoreCase(type)) {
                    // A dismissed alarm stops the alert sound at once, before its notification is
                    // posted.
                    if (TYPE_ALARM_DISMISS.equalsIgnoreCase(type))
                        MainApplication.onStopAlertMediaPlayer(mContext.getApplicationContext());

                    if (pushData.getData().getPicture() != null)
                        largeIcon = mPicture;
                    else
                        largeIcon = mLargeIcon;

                    pi = getServicePendingIntent(mContext, Action.ACTION_FRIEND_ALARM, message);

                    // While the app is visible, the user data is reloaded and NotificationService
                    // is started directly with the same alarm action and payload that a tap would
                    // send.
                    if (BaseActivity.isAppVisible(mContext) && mApplication.getActivityContext() != null) {
                        ServerRequests.getUser(mApplication.getActivityContext(), Constants.FRAGMENT_MAIN);
                        mContext.startService(getIntent(Action.ACTION_FRIEND_ALARM, message));
                    }
                }

                // For any type other than the four known ones, pi and largeIcon stay null and no
                // branch below posts, so nothing is shown. The vibrate pattern waits 500 ms,
                // vibrates for 500 ms, then pauses for 500 ms.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                        .setAutoCancel(autoDismiss)
                        .setColor(ContextCompat.getColor(mApplication, R.color.PFO_CYAN))
                        .setContentIntent(pi)
                        .setContentText(text)
                        .setContentTitle(mTitle)
                        .setLargeIcon(largeIcon)
                        .setSound(RingtoneManager.getActualDefaultRingtoneUri(mApplication, RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setVisibility(Notification.VISIBILITY_PUBLIC)  // show on lock screen
                        .setVibrate(new long[] { 500, 500, 500 });

                // Only a triggered alarm raises the music volume and starts the alert player.
                if (TYPE_ALARM_TRIGGER.equalsIgnoreCase(type))
                    playAlarmSound();

                // set alarm priority to push the notification forward than the other notifications
                if (TYPE_ALARM_TRIGGER.equalsIgnoreCase(type) || TYPE_ALARM_DISMISS.equalsIgnoreCase(type))
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);

                // The delete intent's action is the push type. NotificationDismissedReceiver
                // compares it to Action.ACTION_ALARM ignoring case, so "alarm" matches "Alarm",
                // and swiping away a triggered alarm stops the sound.
                builder.setDeleteIntent(createOnDismissedIntent(mContext, type));

                // The small icon is set per type just before building. Each type posts under its
                // own id, so a newer push of that type replaces the older one.
                if (mNotificationManager != null) {
                    if (TYPE_FRIEND_REQUEST.equalsIgnoreCase(type)) {
                        builder.setSmallIcon(R.drawable.person_outline_white_24dp);
                        mNotificationManager.notify(PUSH_FRIEND_REQUEST_ID, builder.build());
                    }
                    else if (TYPE_FRIEND_CONFIRM.equalsIgnoreCase(type)) {
                        builder.setSmallIcon(R.drawable.person_outline_white_24dp);
                        mNotificationManager.notify(PUSH_FRIEND_CONFIRM_ID, builder.build());
                    }
                    else if (TYPE_ALARM_TRIGGER.equalsIgnoreCase(type)) {
                        builder.setSmallIcon(R.drawable.ic_alarm_notification);
                        mNotificationManager.notify(PUSH_ALARM_TRIGGERED_ID, builder.build());
                    }
                    else if (TYPE_ALARM_DISMISS.equalsIgnoreCase(type)) {
                        builder.setSmallIcon(R.drawable.ic_alarm_notification);
                        mNotificationManager.notify(PUSH_ALARM_DISMISSED_ID, builder.build());
                    }
                }
            }
        };
        notify.execute();
    }

    /**
     * Play the alarm sound from the phone speaker or media,
     * it checks if there's a headphone plugin to determine the volume of the media
     */
    private void playAlarmSound() {
        // The music stream volume in effect before the alarm is written to preferences first,
        // because setStreamVolume below overwrites it.
        AudioManager audioManager = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(mContext.getApplicationContext());

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        pref.setDefaultStreamVolume(currentVolume);

        int volume;
        // With a wired headset the volume is 15% of the maximum, truncated: a maximum of 15 gives
        // (int) 2.25 = 2. Otherwise the stored alarm volume setting is used.
        if(audioManager.isWiredHeadsetOn()) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = (int) (maxVolume * 0.15F); // 15%
        }
        else {
            volume = pref.getAlarmVolume(mContext);
        }

        // Flags of 0 change the volume without showing the volume panel or playing a sound. The
        // player starts only after the volume has been set.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        MainApplication.onStartAlertMediaPlayer(mContext, true);
    }

    /**
     * Display location notification for location enable request
     *
     * @param enabled   if the location is enabled
     */
    public void showLocationNotification(boolean enabled) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings screen. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mTitle)
                .setSmallIcon(R.drawable.location_off_white_24dp)
                .setLargeIcon(mLargeIcon)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setContentText(mContext.getString(R.string.location_notification))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mContext.getString(R.string.location_notification)))
                .setOngoing(false);

        Notification notification = builder.build();

        if (mNotificationManager != null) {
            // When location is enabled the prompt is removed. When it is disabled the prompt is
            // posted, or replaced, under LOCATION_ID.
            if (enabled)
                mNotificationManager.cancel(LOCATION_ID);

            else
                mNotificationManager.notify(LOCATION_ID, notification);
        }
    }

    /**
     * Every dismiss intent uses request code 0 and differs only by action. Each push type
     * therefore gets its own PendingIntent, while repeated pushes of one type share it.
     */
    private PendingIntent createOnDismissedIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
    }

    private PendingIntent getServicePendingIntent(Context context, Action action, String message) {
        // The request code follows the payload, so each posted notification keeps its own extras;
        // FLAG_UPDATE_CURRENT refreshes them only for the same payload.
        return PendingIntent.getService(context.getApplicationContext(), message != null ? message.hashCode() : 0,
                getIntent(action, message), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The action's string value becomes the intent action and also the key under which the payload
     * is stored, for example "Friend_alarm".
     */
    private Intent getIntent(Action action, String message) {
        Intent i = new Intent(mContext.getApplicationContext(), NotificationService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(action.toString());

        // Without a message the intent carries no extra, as happens for every intent built in
        // showNotification.
        if (message != null)
            i.putExtra(action.toString(), message);

        return i;
    }

    /**
     * Each constant's value serves as the service intent action, as the extra key for the payload,
     * and as the button label in showNotification.
     */
    public enum Action {
        ACTION_OPEN(""),
        ACTION_SETTINGS("Settings"),
        ACTION_ALARM("Alarm"),
        ACTION_FRIEND("Friend"),
        ACTION_FRIEND_ALARM("Friend_alarm");

        public String value;
        Action(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Removes only the status notification from showNotification. Push and location notifications
     * stay.
     */
    public void cancel() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(ID);
    }

    /**
     * Removes every notification this app has posted, including the location prompt.
     */
    public void cancelAll() {
        if (mNotificationManager != null)
            mNotificationManager.cancelAll();
    }

    public void cancelFriendNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(PUSH_FRIEND_REQUEST_ID);
            mNotificationManager.cancel(PUSH_FRIEND_CONFIRM_ID);
        }
    }

    public void cancelAlarmNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(PUSH_ALARM_TRIGGERED_ID);
            mNotificationManager.cancel(PUSH_ALARM_DISMISSED_ID);
        }
    }
}

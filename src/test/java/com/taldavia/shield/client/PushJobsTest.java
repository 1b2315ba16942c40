/*
 * Tests of the push jobs. push() builds a GCM receive intent whose custom extra is a JSON payload
 * and runs PfoGcmListenerService on it. notification() reads posted notifications by id from the
 * shadow NotificationManager. tap() fires a notification's content intent and then runs
 * NotificationService as the OS would, and startedActivity() launches the last started activity
 * with PFOService bound. bobAsks and bobFriend create a second user over HTTP with a current fix,
 * which alarm pushes point the map to. run() replays a service's last start, so the start has to
 * happen before it is called.
 */
package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.services.GCMRegistrationIntentService;
import com.taldavia.shield.client.services.NotificationService;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.services.PfoGcmListenerService;
import com.taldavia.shield.client.services.PfoInstanceIDListenerService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.DateHelper;
import com.taldavia.shield.client.utils.GCMHelper;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class PushJobsTest extends JobTest {

    /**
     * Bob's fix; the alarm test expects the camera to centre here.
     */
    private static final double BOB_LAT = 59.3400, BOB_LNG = 18.0900;

    /** A GCM message as Play services hands it to the app's listener service. */
    private void push(String type, String key, String id, String deviceId, String message) {
        // An explicit class routes the broadcast straight to the app's listener service.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, PfoGcmListenerService.class);
        intent.putExtra("from", "YOUR_GCM_SENDER_ID");
        // Payload {type, data:{key:id}}, with device_id added only when one is given; alarms carry
        // it, friend pushes do not.
        intent.putExtra("custom", json("{'type':'" + type + "','data':{'" + key + "':'" + id + "'"
                + (deviceId != null ? ",'device_id':'" + deviceId + "'" : "") + "}}").toString());
        intent.putExtra("message", message);
        // Creates the service and delivers this intent once, with flags 0 and start id 1.
        Robolectric.buildService(PfoGcmListenerService.class, intent).create().startCommand(0, 1);
        Host.settle();
    }



    private Notification notification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Fails the test when nothing was posted under this id.
        assertNotNull("no notification " + id, notification);
        return notification;
    }

    /** The OS runs the service an intent started: the last start of that service. */
    private static void run(Class<? extends android.app.Service> service) {
        // Replays the intent of the service's last start on a fresh instance; settle(1000) gives
        // its requests time to finish.
        Robolectric.buildService(service, BackgroundJobsTest.startedService(service)).create().startCommand(0, 1);
        Host.settle(1000);
    }

    /** A tap on the notification: its content intent starts NotificationService. */
    private static void tap(Notification notification) throws Exception {
        // Sending the content intent records the start, and run() then makes NotificationService
        // handle it.
        notification.contentIntent.send();
        run(NotificationService.class);
    }

    /** The activity the OS starts for the last startActivity, started as the OS does. */
    private MainActivity startedActivity() throws Exception {
        Intent last = null;
        // Drains every recorded start and keeps only the last one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = intent;
        }
        // the OS binds the app's service for it
        PFOService service = Robolectric.buildService(PFOService.class).create().get();
        // Makes bindService for PFOService return this service's binder, so the launched activity
        // can bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFOService.class), service.onBind(null));
        return launch(last);
    }

    private static MediaPlayer player() throws Exception {
        // The static player is private, so it is read by reflection; null means no sound is
        // loaded.
        Field field = MainApplication.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    private String myToken() {
        return SharedPreferencesHelper.getInstance(app).getToken();
    }

    /** Bob, on another phone where he is, asks to be friends; returns {his id, his phone's id}. */
    private String[] bobAsks(String myEmail) throws Exception {
        String bobEmail = newEmail("bob");
        // nanoTime keeps each phone identifier distinct across users.
        String token = otherUser(bobEmail, "Bob", "imei-" + System.nanoTime());
        askFriend(token, myEmail);
        // Bob posts a current fix so that his alarm has a place to show.
        api("PUT", "location", token, json("{'data':[{'location':{'lat':" + BOB_LAT + ",'lng':" + BOB_LNG
                + "},'timestamp':'" + DateHelper.getISO8601Time(System.currentTimeMillis()) + "'}]}"));
        JsonObject bob = Host.backend().getUser(bobEmail);
        // Returns ids from the backend's record: the user id, and the id of his first device.
        return new String[]{bob.get("id").getAsString(),
                bob.getAsJsonArray("devices").get(0).getAsJsonObject().get("id").getAsString()};
    }

    /** Bob is this user's friend. */
    private String[] bobFriend(String myEmail) throws Exception {
        String[] bob = bobAsks(myEmail);
        // Accepting is my PUT on friend/<Bob's id>, sent with my token.
        api("PUT", "friend/" + bob[0], myToken(), new JsonObject());
        return bob;
    }

    @Test
    public void pushTokenReachesTheServerAndIsRenewedOnRefresh() throws Exception {
        String email = newEmail("pia");
        registerThroughApp(email, "Pia");
        // The registration service must run before a token exists; its result has to match the
        // token stored for my first device.
        run(GCMRegistrationIntentService.class);
        String token = GCMHelper.getPushToken(app);
        assertFalse(token.isEmpty());
        assertEquals(token, deviceToken(email));

        // Deleting the instance ID and running the refresh listener starts registration again,
        // which must yield a new token and store it.
        InstanceID.getInstance(app).deleteInstanceID();
        Robolectric.buildService(PfoInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        run(GCMRegistrationIntentService.class);
        String renewed = GCMHelper.getPushToken(app);
        assertNotEquals(token, renewed);
        assertEquals(renewed, deviceToken(email));
    }

    private static String deviceToken(String email) {
        return Host.backend().getUser(email).getAsJsonArray("devices").get(0).getAsJsonObject().get("device_token").getAsString();
    }

    @Test
    public void friendPushesNotifyAndOpenTheFriendsScreen() throws Exception {
        String email = newEmail("fay");
        MainActivity activity = registerThroughApp(email, "Fay");
        // A friend request posts notification 3, whose intent carries the friend as JSON in its
        // Friend extra.
        push("friendrequest", "friend_id", bobAsks(email)[0], null, "Bob wants to be your friend");
        Notification request = notification(3);
        assertEquals("Bob wants to be your friend", shadowOf(request).getContentText().toString());
        assertTrue(shadowOf(request.contentIntent).getSavedIntent().getStringExtra("Friend").contains("\"first_name\":\"Bob\""));
        tap(request);
        assertTrue(fragment(activity, Constants.FRAGMENT_FRIENDS).isVisible());

        String cidEmail = newEmail("cid");
        String cid = otherUser(cidEmail, "Cid", "imei-" + System.nanoTime());
        askFriend(myToken(), cidEmail);
        confirmFriend(cid, email);
        // With the activity stopped, tapping notification 4 has to start a new activity showing
        // the friends screen.
        controller.pause().stop();
        push("friendconfirm", "friend_id", Host.backend().getUser(cidEmail).get("id").getAsString(), null, "Cid is your friend");
        tap(notification(4));
        assertTrue(fragment(startedActivity(), Constants.FRAGMENT_FRIENDS).isVisible());
    }

    @Test
    public void friendsAlarmRingsAndShowShowsTheFriendOnTheMap() throws Exception {
        String email = newEmail("amy");
        MainActivity activity = registerThroughApp(email, "Amy");
        String[] bob = bobFriend(email);
        // An alarm push carries Bob's user and device ids and starts the sound at once; running
        // NotificationService brings up the dialog.
        push("alarm", "user_id", bob[0], bob[1], "Bob needs help");
        assertTrue(player().isPlaying());
        run(NotificationService.class);

        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment(activity, DialogFragment.TAG)).getDialog();
        TextView text = (TextView) dialog.findViewById(R.id.textAlarmDialog);
        // The dialog names the device, not the user.
        assertEquals(app.getString(R.string.friend_is_in_trouble, "Bob's phone"), text.getText().toString());
        // Show stops the sound and centres the map on Bob's fix at zoom 20.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(player());
        assertTrue(onMap(activity));
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(BOB_LAT, camera.target.latitude, 1e-6);
        assertEquals(BOB_LNG, camera.target.longitude, 1e-6);
        assertEquals(20, camera.zoom, 0.01);
    }

    private static GoogleMap map(MainActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(activity, R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void alarmInTheBackgroundRingsUntilSwipedOrDismissed() throws Exception {
        String email = newEmail("ada");
        registerThroughApp(email, "Ada");
        String[] bob = bobFriend(email);
        // With the app in the background, the alarm posts notification 5 at PRIORITY_MAX.
        controller.pause().stop();
        push("alarm", "user_id", bob[0], bob[1], "Bob needs help");
        assertTrue(player().isPlaying());
        assertEquals(Notification.PRIORITY_MAX, notification(5).priority);
        // Its delete intent is what a swipe sends, and it must stop the sound.
        notification(5).deleteIntent.send();
        Host.settle();
        assertNull(player());

        push("alarm", "user_id", bob[0], bob[1], "Bob needs help");
        assertTrue(player().isPlaying());
        // An alarmDelete push stops a ringing alarm and posts notification 6 with the push's
        // message.
        push("alarmDelete", "user_id", bob[0], bob[1], "Bob is safe");
        assertNull(player());
        assertEquals("Bob is safe", shadowOf(notification(6)).getContentText().toString());
    }

    @Test
    public void notificationTapsOpenTheirScreen() throws Exception {
        MainActivity activity = registerThroughApp(newEmail("nia"), "Nia");
        // "Complete your profile", posted as the app goes, with the app gone
        controller.pause().stop();
        tap(notification(1));
        activity = startedActivity();
        assertTrue(fragment(activity, Constants.FRAGMENT_SETTINGS).isVisible());

        // the alarm countdown's, on screen
        InstantNotification.getInstance(app).showNotification(app.getString(R.string.alarm_triggers_in_secs, 9),
                InstantNotification.Action.ACTION_ALARM, false, true, false, false);
        tap(notification(1));
        assertTrue(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM).isVisible());
    }
}

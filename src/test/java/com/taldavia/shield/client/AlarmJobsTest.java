/*
 * Robolectric tests of the alarm flow. Each test logs a user in through the app with a PIN set,
 * drives the UI or starts PFOService directly, then checks several kinds of result: notification
 * 1's text, the visible texts, toasts, and the server's alarm state as read through the friend's
 * account. The helper loggedIn creates the user, a second device token for that user and
 * optionally a confirmed friend, and stores the email and tokens in fields. Later helpers and the
 * device-deleting test read those fields, so loggedIn runs first in every test. Countdown and
 * retry timing is checked by letting time pass through later.
 */
package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavia.shield.client.fragments.AlarmFragment;
import com.taldavia.shield.client.locations.LocationConstants;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

public class AlarmJobsTest extends JobTest {

    /**
     * Entered twice with the same value in loggedIn and typed again to dismiss an alarm; any other
     * value, like the one tried in pinDismissesTheAlarmOnlyWhenRight, must be refused.
     */
    private static final String PIN = "1357";
    /**
     * Email of the user made by the current test's loggedIn; the device-deleting test looks that
     * user's devices up on the backend with it.
     */
    private String mEmail;
    /** Ann's token on her other phone, and her friend Bob's. */
    private String mOtherPhone, mFriend;

    /**
     * Tapping the SOS layer shows the cancel-alarm screen and asks the OS to start PFOService with
     * the countdown action, which service() then runs. After 2 s the text reads 8 seconds left, so
     * the countdown is 10 s in all, and the friend already sees the alarm before it ends. After 10
     * s more the alarm counts as sent.
     */
    @Test
    public void sosCountsDownThenSendsTheAlarmTheFriendSees() throws Exception {
        MainActivity activity = loggedIn(true);
        tap(view(activity, R.id.layerAlarmMain));
        assertTrue(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM).isVisible());
        service(AlarmFragment.ACTION_ALARM_START_ALARM_COUNT);
        later(2000);
        assertEquals("The alarm goes off in 8 seconds", notification());
        assertTrue(texts(activity).contains("The alarm goes off in 8 seconds"));
        assertTrue(friendSeesAlarm());
        later(10000);
        assertTrue(texts(activity).containsAll(Arrays.asList("Alarm sent", "Your location is shared with your friends")));
        assertTrue(notification().startsWith("Alarm sent"));
        // The repeating start of PFOService that uploads locations now runs at the alarm-time
        // interval.
        assertEquals(LocationConstants.INTERVAL_SEND_LOCATION_DATA_FG_ALARM, sendInterval());
    }

    /**
     * A wrong PIN only shows a toast, and the friend still sees the alarm. The right PIN returns
     * to the map, removes the cancel-alarm fragment, changes the notification text and clears the
     * alarm on the server.
     */
    @Test
    public void pinDismissesTheAlarmOnlyWhenRight() throws Exception {
        MainActivity activity = loggedIn(true);
        tap(view(activity, R.id.layerAlarmMain));
        pin(activity, "2468");
        assertEquals("Wrong PIN. Please try again.", toast());
        assertTrue(friendSeesAlarm());
        pin(activity, PIN);
        assertTrue(onMap(activity));
        assertNull(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM));
        assertEquals("Alarm dismissed", notification());
        assertFalse(friendSeesAlarm());
        // the map is no longer shown over the lock screen
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void alarmScreenDialsTheEmergencyNumber() throws Exception {
        MainActivity activity = loggedIn(true);
        tap(view(activity, R.id.layerAlarmMain));
        tap(view(activity, R.id.call_emergency));
        // The button opens the dialler with ACTION_DIAL rather than placing a call, so the next
        // started activity carries the number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
    }

    /**
     * With the pull-plug switch armed, a plug-in then pull-out broadcast makes the app start
     * MainActivity. The test hands that intent to the running activity through newIntent, after
     * which the alarm screen shows and the server has the alarm.
     */
    @Test
    public void pullingTheHeadsetPlugOpensTheAlarmWhenArmed() throws Exception {
        MainActivity activity = loggedIn(true);
        tap(view(activity, R.id.switchPullPlugMain));
        Robolectric.buildService(PFOService.class).create();
        // The broadcasts go from plugged in (1) to pulled out (0), the order a real unplugging
        // produces.
        headset(1);
        headset(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
        Host.settle();
        assertTrue(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM).isVisible());
        assertTrue(friendSeesAlarm());
    }

    @Test
    public void pullPlugSwitchShowsAndHidesTheSosBubble() throws Exception {
        loggedIn(true);
        tap(view(controller.get(), R.id.switchPullPlugMain));
        PFOService service = Robolectric.buildService(PFOService.class).create().get();
        View bubble = null;
        // Scans the views in the window manager for a TextView reading SOS; with several matches
        // the last one is kept, and with none bubble stays null and the next assertion fails.
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof TextView && "SOS".equals(((TextView) view).getText().toString())) {
                bubble = view;
            }
        }
        assertNotNull(bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The app opened again binds to the running service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFOService.class), service.onBind(null));
        // The new activity's switch reaches the same PFOService that added the bubble through the
        // binding set above, so toggling it hides and then shows that very view.
        MainActivity activity = launch();
        tap(view(activity, R.id.switchPullPlugMain));
        assertEquals(View.GONE, bubble.getVisibility());
        tap(view(activity, R.id.switchPullPlugMain));
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }

    /**
     * Each call leaves a request pending, creates the service and asserts the pending flag is
     * cleared afterwards. The friend's view shows that alarm type true triggers the alarm and
     * false cancels it.
     */
    @Test
    public void serviceResendsAnUnconfirmedAlarmRequest() throws Exception {
        loggedIn(true);
        resendAfterKilledProcess(true);
        assertTrue(friendSeesAlarm());
        resendAfterKilledProcess(false);
        assertFalse(friendSeesAlarm());
    }

    /**
     * The failure notification must be absent at 0, 5, … 40 s and present after the ninth 5 s
     * wait, at 45 s.
     */
    @Test
    public void failingAlarmIsRetriedNineTimesEveryFiveSecondsThenReported() throws Exception {
        MainActivity activity = loggedIn(true);
        // Ann removes this phone from her devices on her other phone: the server refuses its alarm
        for (JsonElement device : Host.backend().getUser(mEmail).getAsJsonArray("devices")) {
            // Deletes, through the second token, every device whose identifier lacks the prefix
            // loggedIn gave that token's device. This leaves this phone's device unregistered.
            if (!device.getAsJsonObject().get("device_identifier").getAsString().startsWith("ann-")) {
                api("DELETE", "device/" + device.getAsJsonObject().get("id").getAsString(), mOtherPhone, null);
            }
        }
        tap(view(activity, R.id.layerAlarmMain));
        for (int retry = 1; retry <= 9; retry++) {
            assertNotEquals("The alarm could not be sent", notification());
            later(5000);
        }
        assertEquals("The alarm could not be sent", notification());
        // the server said why, so no generic error is shown
        assertFalse(ShadowToast.showedToast("Something wrong, please try again."));
    }

    /**
     * If the first countdown kept running after the second start and the stop, it would keep
     * rewriting notification 1. So an unchanged text 3 s after the stop shows the second start
     * replaced the first and the stop ended it. Start ids 1, 2 and 3 differ, as the OS gives them.
     */
    @Test
    public void aSecondCountDownStartReplacesTheFirst() throws Exception {
        loggedIn(true);
        PFOService service = Robolectric.buildService(PFOService.class).create().get();
        service.onStartCommand(new Intent(AlarmFragment.ACTION_ALARM_START_ALARM_COUNT), 0, 1);
        later(3000);
        service.onStartCommand(new Intent(AlarmFragment.ACTION_ALARM_START_ALARM_COUNT), 0, 2);
        service.onStartCommand(new Intent(AlarmFragment.ACTION_ALARM_STOP_ALARM_COUNT), 0, 3);
        String stopped = notification();
        later(3000);
        assertEquals(stopped, notification());
    }

    @Test
    public void unauthorizedAlarmIsNotRetried() throws Exception {
        MainActivity activity = loggedIn(true);
        // Logging this phone's token out on the server makes its alarm request unauthorized.
        api("GET", "logout", SharedPreferencesHelper.getInstance(app).getToken(), null);
        tap(view(activity, R.id.layerAlarmMain));
        later(5000);
        // a retry would have marked a request pending again
        assertFalse(SharedPreferencesHelper.getInstance(app).isOngoingAlarmRequest());
    }

    /**
     * Without a friend the SOS tap opens a dialog instead of the alarm screen and leaves no
     * request pending; the dialog's positive button opens the friends screen.
     */
    @Test
    public void sosWithoutFriendsOffersFriendsAndSendsNothing() throws Exception {
        MainActivity activity = loggedIn(false);
        tap(view(activity, R.id.layerAlarmMain));
        assertNull(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM));
        assertFalse(SharedPreferencesHelper.getInstance(app).isOngoingAlarmRequest());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a friend who gets your alarms first. Add one now?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(fragment(activity, Constants.FRAGMENT_FRIENDS));
    }

    @Test
    public void sosWithAnAlarmAlreadyActiveOnlySaysSo() throws Exception {
        MainActivity activity = loggedIn(true);
        resendAfterKilledProcess(true);
        tap(view(activity, R.id.layerAlarmMain));
        assertEquals("An alarm is already active", toast());
        assertNull(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM));
    }

    /** Ann logged in on this phone, optionally with Bob as her friend, her alarm PIN set on the map. */
    private MainActivity loggedIn(boolean friend) throws Exception {
        mEmail = newEmail("ann");
        // The nanoTime suffix keeps device identifiers apart between calls; the "ann-" prefix is
        // what the device-deleting test uses to spare this device.
        mOtherPhone = otherUser(mEmail, "Ann", "ann-" + System.nanoTime());
        if (friend) {
            String friendEmail = newEmail("bob");
            mFriend = otherUser(friendEmail, "Bob", "bob-" + System.nanoTime());
            // The friend asks and the user accepts through the second token, so the friendship
            // exists before this phone logs in.
            askFriend(mFriend, mEmail);
            confirmFriend(mOtherPhone, friendEmail);
        }
        MainActivity activity = loginThroughApp(mEmail, PASSWORD);
        tap(view(activity, R.id.completeProfileButton));
        // The PIN is entered twice with the same value before the activity is handed back.
        pin(activity, PIN);
        pin(activity, PIN);
        return activity;
    }


    /** The service started with an alarm request left unconfirmed, as a killed process leaves it. */
    private void resendAfterKilledProcess(boolean trigger) {
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(app);
        // The pending flag and alarm type are set before create, the state a killed process leaves
        // in preferences. The final assertion checks that the new service sent the request and
        // cleared the flag once Host.settle returns.
        pref.setOngoingAlarmRequest(true);
        pref.setAlarmType(trigger);
        Robolectric.buildService(PFOService.class).create();
        Host.settle();
        assertFalse(pref.isOngoingAlarmRequest());
    }

    /** Runs PFOService as the OS does for the app's latest startService with this action. */
    private PFOService service(String action) {
        Intent intent;
        // Started-service intents are consumed in order until one has the wanted action; earlier
        // starts with other actions are dropped, and running out fails the test.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("not started: " + action, intent);
        } while (!action.equals(intent.getAction()));
        // The found intent goes to a newly built service through create and a start command with
        // id 1.
        return Robolectric.buildService(PFOService.class, intent).create().startCommand(0, 1).get();
    }

    /** The OS's broadcast of a wired headset plugged in (1) or pulled out (0). */
    private void headset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Host.settle();
    }

    /** Runs the main looper while the clock advances. */

    private static List<String> texts(MainActivity activity) {
        // Reads only the activity's decor view, so texts in dialogs, which have their own windows,
        // are not included.
        return Host.visibleTexts(activity.getWindow().getDecorView());
    }

    private String notification() {
        // Every notification assertion here reads id 1. When none is posted the result is null; a
        // notification without text gives the string "null" through String.valueOf.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The interval of the repeating start of PFOService that uploads the fixes. */
    private long sendInterval() {
        // Reads only the next scheduled alarm, so the upload alarm must be the one the shadow
        // holds next.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getIntervalMs();
    }

    private boolean friendSeesAlarm() throws Exception {
        // Walks the friend's own user record over every friend and each of their devices,
        // returning true on the first alarm object with triggered true. A device without an alarm
        // object counts as no alarm.
        for (JsonElement friend : api("GET", "user", mFriend, null).getAsJsonObject().getAsJsonObject("user").getAsJsonArray("friends")) {
            for (JsonElement device : friend.getAsJsonObject().getAsJsonArray("friend_devices")) {
                JsonObject alarm = device.getAsJsonObject().getAsJsonObject("alarm");
                if (alarm != null && alarm.get("triggered").getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}

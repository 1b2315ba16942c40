/*
 * Robolectric tests of PFOService's background work: tracking mode and upload alarm as visibility
 * and alarm state change, uploading stored locations when the send alarm fires, starting on boot
 * and on service end, and the location-off warning. The tests play the OS by firing the shadow
 * AlarmManager's next alarm. They then build PFOService from the started-service intent that
 * startedService picks out, so sendAlarmGoesOff needs the alarm's PendingIntent to have reached
 * startService. Positions enter through Host.fix or the application's onLocationChanged, and
 * server state is read back through Host.backend.
 */
package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.google.gson.JsonObject;
import com.taldavia.shield.client.receivers.AutoStartReceiver;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class BackgroundJobsTest extends JobTest {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The last start of the service class the app or a receiver asked the OS for. */
    static Intent startedService(Class<?> service) {
        // Drains every pending started-service intent and keeps the last one naming the class.
        // Earlier intents are consumed and gone for later calls, and intents without a component
        // are skipped.
        Intent found = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        assertNotNull("not started: " + service.getSimpleName(), found);
        return found;
    }

    /** The send alarm goes off: the OS starts PFOService through its PendingIntent. */
    private void sendAlarmFires() {
        sendAlarmGoesOff();
        // Unlike sendAlarmGoesOff, this settles afterwards, so the upload and its reply are
        // handled before the caller's assertions.
        Host.settle(1000);
    }

    private void sendAlarmGoesOff() {
        // Fires whatever alarm is next, taken to be the send alarm; the service start its
        // PendingIntent asked for is then run by hand.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Robolectric.buildService(PFOService.class, startedService(PFOService.class)).create().startCommand(0, 1);
    }

    /** The JSON of this phone's device on the server. */
    private static JsonObject myDevice(String email) {
        // Takes the first entry of the device list, so this phone must hold the first device.
        return Host.backend().getUser(email).getAsJsonArray("devices").get(0).getAsJsonObject();
    }

    @Test
    public void trackingModeFollowsVisibilityAndAlarm() throws Exception {
        registerThroughApp(newEmail("tom"), "Tom");
        // the app opened again from a notification: its old screen stops after the new one shows
        ActivityController<?> old = controller;
        PFOService service = Robolectric.buildService(PFOService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PFOService.class), service.onBind(null));
        launch();
        old.pause().stop();
        Host.settle();
        // A 60000 ms (1 min) interval after the old screen stops shows that stopping a replaced
        // activity does not switch tracking to background while the new one is visible.
        assertEquals("still visible", 60000L, alarms().peekNextScheduledAlarm().interval);
        // visible, alarm on: GPS used, fix interval, smallest displacement, send interval, wake lock held
        Object[][] modes = {
                {true, false, true, 15000L, 10f, 60000L, false},
                {false, false, false, 600000L, 100f, 300000L, false},
                {true, true, true, 15000L, 10f, 15000L, false},
                {false, true, true, 15000L, 10f, 15000L, true},
                {true, true, true, 15000L, 10f, 15000L, false},
                {false, true, true, 15000L, 10f, 15000L, true},
        };
        // Row 0 uses the state the launch left. Later rows set the alarm flag first, so it is
        // already set when the lifecycle callbacks run, then restart and resume a visible screen
        // or pause and stop a hidden one. Row 1, hidden with no alarm, expects 600000 ms (10 min)
        // between positions, 100 m displacement and uploads every 300000 ms (5 min). With the
        // alarm on, both visible and hidden use 15 s and 10 m with uploads every 15 s, and a wake
        // lock only while hidden. The last two rows repeat the alarm rows to show the settings
        // come back.
        for (int i = 0; i < modes.length; i++) {
            Object[] mode = modes[i];
            SharedPreferencesHelper.getInstance(app).setAlarmActive((Boolean) mode[1]);
            if (i > 0 && (Boolean) mode[0]) {
                controller.restart().resume();
            } else if (i > 0) {
                controller.pause().stop();
            }
            Host.settle();
            String row = "mode " + i;
            assertEquals(row, mode[2], !locationManager().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            List<LocationRequest> requests = locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER);
            // Exactly one network request must remain, so each mode change replaces the earlier
            // request rather than adding one.
            assertEquals(row, 1, requests.size());
            assertEquals(row, mode[3], requests.get(0).getIntervalMillis());
            assertEquals(row, (Float) mode[4], requests.get(0).getMinUpdateDistanceMeters(), 0.01);
            ShadowAlarmManager.ScheduledAlarm send = alarms().peekNextScheduledAlarm();
            assertEquals(row, (long) (Long) mode[5], send.interval);
            // Wakeup type in every mode, so uploads wake the device from sleep.
            assertEquals(row, AlarmManager.ELAPSED_REALTIME_WAKEUP, send.type);
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            // A wake lock never created counts as not held.
            assertEquals(row, mode[6], wakeLock != null && wakeLock.isHeld());
        }
    }

    @Test
    public void keptFixesAreUploadedWhenTheSendAlarmGoesOff() throws Exception {
        // A position taken while visible is kept in the locations file. Going to the background
        // schedules the first send; when it fires, the point becomes the device's last seen
        // location and the file is deleted.
        String email = newEmail("una");
        registerThroughApp(email, "Una");
        // a phone on a CDMA network
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
        Host.fix(59.3300, 18.0700);
        Host.settle();
        assertTrue(app.getFileStreamPath(Constants.SER_LOCATIONS_FILE).exists());
        long switched = SystemClock.elapsedRealtime();
        controller.pause().stop();
        Host.settle();
        long first = alarms().peekNextScheduledAlarm().triggerAtTime;
        // The bounds allow for time spent settling: with switched at 100000 and now at 100300, the
        // trigger must lie between 102000 and 102300.
        assertTrue("first send 2 s after the switch: " + first, first >= switched + 2000
                && first <= SystemClock.elapsedRealtime() + 2000);

        sendAlarmFires();
        JsonObject loc = myDevice(email).getAsJsonObject("last_seen_loc");
        assertEquals(59.3300, loc.get("lat").getAsDouble(), 1e-6);
        assertEquals(18.0700, loc.get("lng").getAsDouble(), 1e-6);
        assertFalse(app.getFileStreamPath(Constants.SER_LOCATIONS_FILE).exists());
    }

    @Test
    public void aFixArrivingDuringASendIsKeptForTheNext() throws Exception {
        String email = newEmail("ulf");
        registerThroughApp(email, "Ulf");
        Host.fix(59.3300, 18.0700);
        Host.settle();
        String deviceId = myDevice(email).get("id").getAsString();
        // The history size before the first upload is the baseline; the test then expects it to
        // grow by one for each send.
        int before = Host.backend().getHistory(deviceId).size();

        sendAlarmGoesOff();
        // Polls every 10 ms, up to 500 times or about 5 s, until the server history grows; if it
        // never does the loop just ends and the next count assertion fails.
        for (int i = 0; i < 500 && Host.backend().getHistory(deviceId).size() == before; i++) {
            Thread.sleep(10);
        }
        // the server has the points, its answer is not handled yet
        Location late = new Location(LocationManager.GPS_PROVIDER);
        late.setLatitude(59.3400);
        late.setLongitude(18.0800);
        // A time 1 s ahead makes this position newer than the first one.
        late.setTime(System.currentTimeMillis() + 1000);
        app.onLocationChanged(late);
        Host.settle();
        // Only one new point after the first send shows the late position was not part of it but
        // kept for the next send.
        assertEquals(before + 1, Host.backend().getHistory(deviceId).size());

        sendAlarmFires();
        assertEquals(before + 2, Host.backend().getHistory(deviceId).size());
        assertEquals(59.3400, myDevice(email).getAsJsonObject("last_seen_loc").get("lat").getAsDouble(), 1e-6);
    }

    @Test
    public void bootAndServiceEndStartTheService() throws Exception {
        // Boot starts PFOService with the start marker. Destroying the service after one command
        // leads to another start carrying the restart marker.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        Intent boot = startedService(PFOService.class);
        assertEquals(AutoStartReceiver.ACTION_START, boot.getStringExtra(AutoStartReceiver.EXTRA_SERVICE));

        Robolectric.buildService(PFOService.class, boot).create().startCommand(0, 1).destroy();
        Host.settle();
        Intent restart = startedService(PFOService.class);
        assertEquals(AutoStartReceiver.ACTION_RESTART, restart.getStringExtra(AutoStartReceiver.EXTRA_SERVICE));
    }

    @Test
    public void locationOffWarnsUntilItIsOnAgain() throws Exception {
        registerThroughApp(newEmail("lou"), "Lou");
        // Both providers must be off for warning notification 2. Its content intent opens location
        // settings, and turning GPS alone back on removes it.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification warning = shadowOf(nm).getNotification(2);
        assertNotNull(warning);
        assertEquals(app.getString(R.string.location_notification), shadowOf(warning).getContentText().toString());
        warning.contentIntent.send();
        Host.settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());

        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.settle();
        assertNull(shadowOf(nm).getNotification(2));
    }
}

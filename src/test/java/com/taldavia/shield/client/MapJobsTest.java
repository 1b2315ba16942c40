/*
 * Tests for the map jobs, each building its cast over HTTP before logging in through the app.
 * friend() creates me on its first call and then a confirmed friend, phone() adds devices to the
 * latest friend, and place() posts a timestamped fix for a token. The fields mMe, mMyToken and
 * mFriend carry that state between the helpers within one test, so friend() has to run before
 * phone() and before loginOnMap(). Assertions read the map as drawn. assertCamera fetches the
 * GoogleMap through getMapAsync and checks its camera. tapMap projects a LatLng to screen pixels
 * and sends a down/up pair just above it.
 */
package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.taldavia.shield.client.utils.Constants;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The map jobs: me and my friends' devices on the map, refreshed; zooming to a friend, a device or
 * a marker; finding a friend from the details screen; a device's history. Friends are other phones
 * reporting their fixes to the backend. The map is read as the user sees it: its camera, its
 * drawing, and what a tap on a place hits (a tapped marker centres the camera on itself).
 */
public class MapJobsTest extends JobTest {

    /**
     * ME is the same fix that loginOnMap feeds as my GPS position, so the map's first camera
     * target is expected there.
     */
    private static final LatLng ME = new LatLng(Host.LAT, Host.LNG);
    /**
     * NE and NW share a latitude and sit 0.004 east and west of ME, so their midpoint is
     * (NE.latitude, ME.longitude), which the friend-row zoom check expects as the camera target.
     */
    private static final LatLng NE = new LatLng(Host.LAT + 0.003, Host.LNG + 0.004);
    private static final LatLng NW = new LatLng(Host.LAT + 0.003, Host.LNG - 0.004);
    private static final LatLng SW = new LatLng(Host.LAT - 0.003, Host.LNG - 0.004);
    /**
     * ARGB colour that pixel() must read at ME's screen point for my own location dot to count as
     * drawn.
     */
    private static final int MY_DOT = 0xff4285f4;

    /**
     * My email; it stays null until the first friend() call, and that null is how friend() knows
     * to create me only once.
     */
    private String mMe;
    /**
     * My token from the other-phone login, used to confirm each friend's request.
     */
    private String mMyToken;
    /**
     * Email of the most recent friend; phone() logs new devices in as this user, so each phone()
     * belongs to the last friend() before it.
     */
    private String mFriend;

    @Test
    public void myDotAndFriendsMarkerFollowTheirFixes() throws Exception {
        String bob = friend("bob");
        place(bob, NE, 5);
        MainActivity activity = loginOnMap();
        MapView mapView = (MapView) view(activity, R.id.mapView);
        assertCamera(mapView, ME, 15);
        // Reads the drawn colour at ME's projected point, so this fails if my dot is not painted
        // at my fix.
        assertEquals(MY_DOT, pixel(mapView, ME));
        // A marker tap centres the camera on the marker, so a camera now at NE with zoom 15 proves
        // Bob's marker stands on his 5-minute-old fix.
        tapMap(mapView, NE);
        assertCamera(mapView, NE, 15);

        // A fix 0 minutes old is newer than the 5-minute one at NE, so the refreshed marker should
        // move to NW.
        place(bob, NW, 0);
        // Twenty seconds of main-looper time lets the app's delayed refresh fire; settle then lets
        // the backend's answer arrive before the taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.settle();
        tapMap(mapView, NW);
        assertCamera(mapView, NW, 15);
        // Tapping Bob's old place must leave the camera at NW, proving that no marker remains at
        // NE after the refresh.
        tapMap(mapView, NE);
        assertCamera(mapView, NW, 15);
    }

    @Test
    public void markerFriendAndDeviceTapsZoomToThem() throws Exception {
        place(friend("bob"), NE, 5);
        // A second device of Bob, placed at NW; the first stays at NE.
        place(phone(2), NW, 5);
        MainActivity activity = loginOnMap();
        MapView mapView = (MapView) view(activity, R.id.mapView);

        // Tapping the device marker at NW both centres on it and anchors the sliding panel.
        tapMap(mapView, NW);
        // The panel's state is read only after frames() has let its animation run.
        frames(activity);
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED,
                ((SlidingUpPanelLayout) view(activity, R.id.slidingPanelMain)).getPanelState());
        assertCamera(mapView, NW, 15);

        // The first friend row frames all of that friend's devices. The target is the NE/NW
        // midpoint and the zoom is whatever the app chose, so the zoom is taken from the map
        // itself, and the visible bounds must hold both places.
        tap(row(activity, R.id.bottomFriendListMain, 0));
        GoogleMap map = map(mapView);
        assertCamera(mapView, new LatLng(NE.latitude, ME.longitude), map.getCameraPosition().zoom);
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.contains(NE) && shown.contains(NW));

        // The first device row zooms to that single device's fix at the fixed zoom of 15.
        tap(row(activity, R.id.bottomDeviceListMain, 0));
        assertCamera(mapView, NE, 15);
    }

    /** On a friend's third device, with one friend, the device list is refreshed too. */
    @Test
    public void refreshUpdatesDeviceListWhateverDeviceIsSelected() throws Exception {
        friend("bob");
        phone(2);
        // Bob gets three devices; the third one's token is kept for renaming it below.
        String third = phone(3);
        MainActivity activity = loginOnMap();
        // Selects the third device (index 2), the case where the list has to refresh even though a
        // later device is selected.
        tap(row(activity, R.id.bottomDeviceListMain, 2));

        JsonObject properties = new JsonObject();
        properties.addProperty("device_name", "bob's watch");
        JsonObject body = new JsonObject();
        body.add("device_properties", properties);
        // Renames the friend's device at index 2 on the backend, authenticated as that same
        // device.
        api("PUT", "device/" + Host.backend().getUser(mFriend).getAsJsonArray("devices").get(2)
                .getAsJsonObject().get("id").getAsString(), third, body);
        // The looper time lets the periodic refresh fire, settle delivers its reply, and frames
        // redraws the list before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.settle();
        frames(activity);
        assertEquals("bob's watch", ((TextView) row(activity, R.id.bottomDeviceListMain, 2)
                .findViewById(R.id.textMainDevice)).getText().toString());
    }

    /** Dragging the panel up a little leaves its background clear. */
    @Test
    public void panelBackgroundStaysClearWhileDraggedBelowHalf() throws Exception {
        friend("bob");
        MainActivity activity = loginOnMap();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) view(activity, R.id.slidingPanelMain);
        int[] panelAt = new int[2];
        int[] listAt = new int[2];
        panel.getLocationOnScreen(panelAt);
        view(activity, R.id.bottomFriendListMain).getLocationOnScreen(listAt);
        // Vertical start of the drag in panel coordinates: 20 px below the top of the friend list,
        // so the touch lands on the panel's content.
        float y = listAt[1] - panelAt[1] + 20;
        long now = SystemClock.uptimeMillis();
        // One down, then eight moves 10 px up and 20 ms apart, an 80 px drag that stays in
        // DRAGGING without settling at a state.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, y, 0));
        for (int i = 1; i <= 8; i++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 160, y - i * 10, 0));
        }
        assertEquals(SlidingUpPanelLayout.PanelState.DRAGGING, panel.getPanelState());
        assertEquals(0f, view(activity, R.id.bottomBackgroundMain).getAlpha(), 0f);
    }

    /** The selected friend and the one before remove me; the panel goes back to the first. */
    @Test
    public void panelShowsFirstFriendsDevicesWhenTheSelectedOneRemovedMe() throws Exception {
        friend("bob");
        String cid = friend("cid");
        String dan = friend("dan");
        MainActivity activity = loginOnMap();
        // The third friend row (dan) becomes the selected friend.
        tap(row(activity, R.id.bottomFriendListMain, 2));

        // cid and dan each remove me with their own token, so both the selected friend and the one
        // before it leave my list.
        api("DELETE", "friend/" + id(mMe), cid, null);
        api("DELETE", "friend/" + id(mMe), dan, null);
        later(20000);
        frames(activity);
        // Only Bob remains, so the device list must now show the first friend's devices.
        assertEquals("bob's phone", ((TextView) row(activity, R.id.bottomDeviceListMain, 0)
                .findViewById(R.id.textMainDevice)).getText().toString());
    }

    /** Going to a friend's other device and back, my markers are drawn as before. */
    @Test
    public void myMarkersStayOneEachWhileMovingBetweenDevices() throws Exception {
        place(friend("bob"), NE, 5);
        place(phone(2), NW, 5);
        MainActivity activity = loginOnMap();
        MapView mapView = (MapView) view(activity, R.id.mapView);
        // Selecting the friend draws all of his device markers; that drawing is the reference.
        tap(row(activity, R.id.bottomFriendListMain, 0));
        Bitmap shown = drawing(mapView);

        // Selecting device row 1 and then the friend again must yield a drawing identical pixel
        // for pixel to the reference, so no marker is added or lost on the round trip.
        tap(row(activity, R.id.bottomDeviceListMain, 1));
        tap(row(activity, R.id.bottomFriendListMain, 0));
        assertTrue(shown.sameAs(drawing(mapView)));
    }

    @Test
    public void findOnMapMovesToFriendsNewestPlaceOrSaysThereIsNone() throws Exception {
        // Bob's first phone is at NW, 30 minutes old, and his second is at NE, 5 minutes old; cid
        // reports no fix.
        place(friend("bob"), NW, 30);
        place(phone(2), NE, 5);
        friend("cid");
        MainActivity activity = loginOnMap();
        MapView mapView = (MapView) view(activity, R.id.mapView);
        tap(row(activity, R.id.bottomFriendListMain, 2));

        // The friend in row 2 has no fix, so Find shows the no_last_seen_loc toast and the details
        // fragment stays open.
        tap(row(activity, R.id.friends, 2));
        tap(view(activity, R.id.buttonFindFriendDetails));
        assertEquals(activity.getString(R.string.no_last_seen_loc), toast());
        assertNotNull(fragment(activity, Constants.FRAGMENT_FRIEND_DETAILS));

        activity.onBackPressed();
        Host.settle();
        // The friend in row 1 has fixes, so Find returns to the map centred at zoom 15 on NE, the
        // newer of the two.
        tap(row(activity, R.id.friends, 1));
        tap(view(activity, R.id.buttonFindFriendDetails));
        assertTrue(onMap(activity));
        assertCamera(mapView, NE, 15);
    }

    @Test
    public void historyTabsDrawOnlyPointsOfTheirInterval() throws Exception {
        String bob = friend("bob");
        // Four fixes at 300, 180, 30 and 1 minutes ago; the history map opens centred on the
        // newest one, at ME.
        place(bob, SW, 300);
        place(bob, NE, 180);
        place(bob, NW, 30);
        place(bob, ME, 1);
        MainActivity activity = loginOnMap();
        tap(row(activity, R.id.bottomFriendListMain, 0));
        tap(view(activity, R.id.buttonHistoryUserPage));
        MapView mapView = (MapView) view(activity, R.id.mapViewHistory);
        assertCamera(mapView, ME, 15);
        // The 180-minute fix at NE has no marker in the first tab, so the camera stays at ME; the
        // 30-minute fix at NW has one.
        tapMap(mapView, NE);
        assertCamera(mapView, ME, 15);
        tapMap(mapView, NW);
        assertCamera(mapView, NW, 15);

        TabLayout tabs = (TabLayout) view(activity, R.id.tabLayoutHistory);
        // The tab strip's first child holds the tab views; selecting tab 1 and idling one second
        // redraws the points, after which NE becomes tappable.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapMap(mapView, NE);
        assertCamera(mapView, NE, 15);
    }

    /** Logs me in through the app, on the map centred at my first GPS fix. */
    private MainActivity loginOnMap() throws Exception {
        MainActivity activity = loginThroughApp(mMe, PASSWORD);
        // The GPS fix arrives only after login, so the map's first centring uses ME.
        Host.fix(ME.latitude, ME.longitude);
        Host.settle();
        return activity;
    }

    /**
     * A friend's phone: registers me (from my other phone) the first time, then the friend asks me
     * through search and I confirm. Returns the friend's token.
     */
    private String friend(String name) throws Exception {
        if (mMe == null) {
            mMe = newEmail("ann");
            mMyToken = otherUser(mMe, "Ann", "imei-" + mMe);
        }
        // mFriend is set before the friendship exists, so later phone() calls log in as this
        // friend.
        mFriend = newEmail(name);
        String token = otherUser(mFriend, name, "imei-" + mFriend);
        askFriend(token, mMe);
        confirmFriend(mMyToken, mFriend);
        return token;
    }

    /** Another phone of the last friend, logged in over HTTP; returns its token. */
    private String phone(int number) throws Exception {
        JsonObject device = new JsonObject();
        device.addProperty("device_type", 2);
        // The identifier joins the number with the friend's email, so phone(2) and phone(3) are
        // distinct devices of the same user.
        device.addProperty("device_identifier", "imei-" + number + mFriend);
        JsonObject login = new JsonObject();
        login.addProperty("username", mFriend);
        login.addProperty("password", PASSWORD);
        login.add("device", device);
        // The login answer nests the bearer string under token.access_token.
        return api("POST", "authenticate", null, login).getAsJsonObject()
                .getAsJsonObject("token").get("access_token").getAsString();
    }

    /** The phone with this token reports a fix at the place, minutesAgo old. */
    private static void place(String token, LatLng place, int minutesAgo) throws Exception {
        // ISO-8601 in UTC with a literal Z, the form the location body carries.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.latitude);
        location.addProperty("lng", place.longitude);
        JsonObject data = new JsonObject();
        data.add("location", location);
        // For example, minutesAgo 5 gives a timestamp 300000 ms before now; the long literal keeps
        // the product in long arithmetic.
        data.addProperty("timestamp", format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        JsonArray list = new JsonArray();
        list.add(data);
        JsonObject body = new JsonObject();
        body.add("data", list);
        // The body wraps a single fix in a data array: {data:[{location:{lat,lng},timestamp}]}.
        api("PUT", "location", token, body);
    }

    /** Half a second of the display: the clock runs and the window lays out and draws, so animations run. */
    private static void frames(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty steps of 16 ms each, about 480 ms, with a draw into a scratch bitmap after every
        // step so that layout and draw-driven animation advance.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(bitmap));
        }
    }

    private static View row(MainActivity activity, int list, int position) {
        // getChildAt counts the views currently laid out, not adapter positions, and returns null
        // for an index past the attached rows.
        return ((RecyclerView) view(activity, list)).getChildAt(position);
    }

    private static GoogleMap map(MapView view) {
        // A one-element array lets the callback hand the map out of the anonymous class; idling
        // the main looper runs the callback, and map[0] stays null if it never ran.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void assertCamera(MapView view, LatLng target, float zoom) {
        GoogleMap map = map(view);
        // Targets must match to 1e-6 degrees and the zoom to 0.01.
        assertEquals(target.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(target.longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
    }

    /** What the map shows. */
    private static Bitmap drawing(MapView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour the map shows at the place. */
    private static int pixel(MapView view, LatLng place) {
        Point point = map(view).getProjection().toScreenLocation(place);
        // The screen point comes from the live projection and the colour from a fresh drawing of
        // the map.
        return drawing(view).getPixel(point.x, point.y);
    }

    /** A finger tap on the map just above the place, where a marker standing on it is drawn. */
    private static void tapMap(MapView view, LatLng place) {
        Point point = map(view).getProjection().toScreenLocation(place);
        long now = SystemClock.uptimeMillis();
        // The tap lands 5 px above the place, on a marker standing there, with down and up 50 ms
        // apart at the same point; settle lets any resulting requests finish.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 5, 0));
        Host.settle();
    }
}

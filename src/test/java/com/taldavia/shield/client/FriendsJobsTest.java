/*
 * End-to-end tests of the friends screen, driven the way a user would drive it. Each test first
 * logs in through the app with loggedIn. It then builds other users and friendships over HTTP with
 * user, askFriend and befriend, opens the screen through the drawer, and taps rows, dialogs and
 * popup entries. Assertions read the list through rows and read the server through friends or
 * Host.backend. loggedIn must run before token, befriend or friends, because token finds the
 * current user through mMe and mToken and finds every other user in mTokens.
 */
package com.taldavia.shield.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.fragments.dialogs.AddFriendDialogFragment;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The friends screen: the list, adding, confirming, declining, removing, a friend's details. */
@Config(qualifiers = "h1200dp")
public class FriendsJobsTest extends JobTest {

    /**
     * Email of the user logged in through the app in this test, set by loggedIn; JUnit makes a new
     * instance per test, so it starts as null each time.
     */
    private String mMe;
    /**
     * Read from the app's preferences right after registration, so it is the same token the app
     * itself sends.
     */
    private String mToken;
    /**
     * Other users' email to access token, filled by user from otherUser's login answer.
     */
    private final Map<String, String> mTokens = new HashMap<>();

    @Test
    public void friendsListShowsRequestsFriendsAndPendingAndRefreshes() throws Exception {
        MainActivity activity = loggedIn();
        // The argument runs first, so Abe is registered before his phone sends the request to me.
        askFriend(token(user("Abe")), mMe);
        befriend("Bea");
        String cyd = user("Cyd");
        askFriend(token(mMe), cyd);

        drawer(activity, R.id.drawer_friends);
        // Email addresses are absent because rows drops every text containing "@".
        assertEquals(asList("Friend requests", "Abe", "Decline", "Confirm", "Friends", "Bea", "Options",
                "Waiting for an answer", "Cyd", "Cancel"), rows(activity));

        // Cyd confirms from his own phone with the same call confirmFriend makes; the app sees
        // this only after the refresh below.
        api("PUT", "friend/" + id(mMe), token(cyd), new JsonObject());
        swipe(view(activity, R.id.swipeRefreshFriends));
        // After the refresh, Cyd has moved from the waiting section to Friends with an Options
        // button, and the waiting section is gone.
        assertEquals(asList("Friend requests", "Abe", "Decline", "Confirm", "Friends", "Bea", "Options",
                "Cyd", "Options"), rows(activity));
    }

    /** A row that shows another friend by the time a picture arrives keeps that friend's photo. */
    @Test
    public void aPictureThatArrivesLateStaysOffARowNowShowingAnotherFriend() throws Exception {
        MainActivity activity = loggedIn();
        String abe = befriend("Abe");
        // An 8 by 8 red PNG, sent base64-encoded as Abe's picture, so a late load shows up as a
        // red pixel.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        api("PUT", "user", token(abe), json("{'picture':'" + Base64.getEncoder().encodeToString(png.toByteArray()) + "'}"));
        // With the loader paused, the request for Abe's picture is held while the row still shows
        // Abe.
        ImageLoader.getInstance().pause(); // a slow network: Abe's picture is still on its way
        drawer(activity, R.id.drawer_friends);
        // Abe removes me from his phone, and Bea becomes a friend, so after the refresh the same
        // row position shows Bea.
        api("DELETE", "friend/" + id(mMe), token(abe), null);
        befriend("Bea");
        swipe(view(activity, R.id.swipeRefreshFriends));
        // Resuming lets Abe's held picture load finish; later then runs the clock on so any
        // delivery to the row has happened.
        ImageLoader.getInstance().resume();
        later(1000);

        assertEquals(asList("Friends", "Bea", "Options"), rows(activity));
        // Child 0 is the "Friends" header, so child 1 is the row now showing Bea.
        ImageView picture = (ImageView) ((RecyclerView) view(activity, R.id.friends)).getChildAt(1).findViewById(R.id.friendPicture);
        int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(4, 4);
        // The centre pixel counts as Abe's red when red is above 200 and green and blue are both
        // below 60.
        assertFalse("Abe's red picture", Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void addFriendAsksForThePinFirstThenSendsTheRequestByEmail() throws Exception {
        MainActivity activity = loggedIn();
        String bob = user("Bob");
        drawer(activity, R.id.drawer_friends);

        // The add button first shows a plain dialog asking for an alarm PIN, not the add friend
        // fragment.
        tap(view(activity, R.id.fabAddFriends));
        assertNull(fragment(activity, AddFriendDialogFragment.TAG));
        assertTrue(Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.friends_need_alarm_pin)));
        setPinFromTheDialog(activity);
        // Bob's address goes into the field through its editable text, as typeKeys does.
        typeKeys(addFriendField(activity), bob);
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(ShadowToast.showedToast("Friend request sent to Bob"));
        assertEquals(asList("Waiting for an answer", "Bob", "Cancel"), rows(activity));
        // Bob's server shows exactly one invitation, so the request really reached the backend.
        assertEquals(1, friends(bob, "invitations").size());
    }

    /** When the server finds no user by the address, the toast names the address typed. */
    @Test
    public void addFriendByAnUnknownEmailNamesTheEmail() throws Exception {
        // The address is fresh and no user ever registered it, so the server knows no one by it.
        MainActivity activity = loggedIn();
        drawer(activity, R.id.drawer_friends);
        tap(view(activity, R.id.fabAddFriends));
        setPinFromTheDialog(activity);
        String nobody = newEmail("nobody");
        typeKeys(addFriendField(activity), nobody);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("Friend request sent to " + nobody));
        assertNull(fragment(activity, AddFriendDialogFragment.TAG));
        // Nothing is added to the waiting section for an address the server does not know.
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void confirmMovesTheRequestToFriends() throws Exception {
        MainActivity activity = loggedIn();
        String abe = user("Abe");
        askFriend(token(abe), mMe);
        drawer(activity, R.id.drawer_friends);

        tap(row(activity, "Confirm"));
        assertEquals(asList("Friends", "Abe", "Options"), rows(activity));
        // Checked from Abe's side: the server lists me among his friends.
        assertEquals(1, friends(abe, "friends").size());
    }

    @Test
    public void declineAndCancelAskThenRemoveTheRequests() throws Exception {
        MainActivity activity = loggedIn();
        String abe = user("Abe");
        askFriend(token(abe), mMe);
        String cyd = user("Cyd");
        askFriend(token(mMe), cyd);
        drawer(activity, R.id.drawer_friends);

        // The negative button dismisses the question, and Abe's request stays pending on his side.
        tap(row(activity, "Decline"));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, friends(abe, "pending").size());
        tap(row(activity, "Decline"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Waiting for an answer", "Cyd", "Cancel"), rows(activity));
        assertEquals(0, friends(abe, "pending").size());

        // Cancel is the button on my own request to Cyd; after it, Cyd's invitations are empty as
        // well.
        tap(row(activity, "Cancel"));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(activity).isEmpty());
        assertEquals(0, friends(cyd, "invitations").size());
    }

    @Test
    public void removeAFriendFromTheListMenuAndFromTheirDetails() throws Exception {
        MainActivity activity = loggedIn();
        String bea = befriend("Bea");
        String dan = befriend("Dan");
        drawer(activity, R.id.drawer_friends);

        // row returns the first Options in tree order, which the assertion shows was Bea's.
        tap(row(activity, "Options"));
        popupItem(activity, "Remove friend", true);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Friends", "Dan", "Options"), rows(activity));
        assertEquals(0, friends(bea, "friends").size());

        tap(row(activity, "Dan"));
        // The menu click does not go through tap, so the looper is settled by hand before the
        // confirm dialog is answered.
        shadowOf(activity).clickMenuItem(R.id.action_friend_details);
        Host.settle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming from the details screen also closes that screen and returns to an empty list.
        assertNull(fragment(activity, Constants.FRAGMENT_FRIEND_DETAILS));
        assertTrue(rows(activity).isEmpty());
        assertEquals(0, friends(dan, "friends").size());
    }

    @Test
    public void theSwitchesOfAFriendReachTheServerAndTheShieldBannerFollows() throws Exception {
        MainActivity activity = loggedIn();
        befriend("Bea");
        drawer(activity, R.id.drawer_friends);
        tap(row(activity, "Bea"));
        TextView banner = (TextView) view(activity, R.id.textShieldinessFriendDetails);
        assertEquals("Bea gets your alarms", banner.getText().toString());

        // Turning the shield switch off rewrites the banner at once.
        tap(view(activity, R.id.switchShieldFriendDetails));
        assertEquals("Bea does not get your alarms", banner.getText().toString());
        tap(view(activity, R.id.switchLocateFriendDetails));
        // Bea is my only friend, so entry 0 of my friends holds the flags for our friendship in
        // its pivot object.
        JsonObject pivot = Host.backend().getUser(mMe).getAsJsonArray("friends").get(0)
                .getAsJsonObject().getAsJsonObject("pivot");
        assertFalse(pivot.get("isshield").getAsBoolean());
        assertFalse(pivot.get("locate").getAsBoolean());
    }

    @Test
    public void callAFriendDialsTheirNumberOrSaysThereIsNone() throws Exception {
        MainActivity activity = loggedIn();
        String bea = befriend("Bea");
        // The number is stored without a plus sign; the dial intent below shows it with one, as
        // "tel:+46701234567".
        api("PUT", "user", token(bea), json("{'msisdn':'46701234567'}"));
        befriend("Dan");
        drawer(activity, R.id.drawer_friends);

        tap(row(activity, "Bea"));
        tap(view(activity, R.id.buttonCallFriendDetails));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+46701234567", dial.getDataString());

        activity.onBackPressed();
        // Lets the back navigation finish before the list row is tapped again.
        later(1000);
        tap(row(activity, "Dan"));
        tap(view(activity, R.id.buttonCallFriendDetails));
        // Dan has no number, so no activity starts and only a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.friend_has_no_phone), toast());
    }

    // ---- helpers ----

    private MainActivity loggedIn() throws Exception {
        // A fresh address on every call; registration through the app ends logged in on the map.
        mMe = newEmail("meg");
        MainActivity activity = registerThroughApp(mMe, "Meg");
        // Must follow registration, since the app stores the token only on login.
        mToken = SharedPreferencesHelper.getInstance(app).getToken();
        return activity;
    }

    /** Another user, on their own phone; returns their email. */
    private String user(String name) throws Exception {
        // The email is also passed as the device identifier, so each other user gets a phone of
        // its own.
        String email = newEmail(name.toLowerCase());
        mTokens.put(email, otherUser(email, name, email));
        return email;
    }

    private String token(String email) {
        // An email that belongs to no one gives null, and api then sends the request without an
        // Authorization header.
        return email.equals(mMe) ? mToken : mTokens.get(email);
    }

    /** The friends entries of a section (friends, pending, invitations) as that user's server sees them. */
    private JsonArray friends(String email, String section) throws Exception {
        // The same GET answer carries the friends, pending and invitations arrays; section picks
        // one of them.
        return api("GET", "friend", token(email), null).getAsJsonObject().getAsJsonArray(section);
    }

    /** Another user who is already my friend. */
    private String befriend(String name) throws Exception {
        String email = user(name);
        askFriend(token(email), mMe);
        confirmFriend(mToken, email);
        return email;
    }




    /** The headers, names and buttons on the friends list, top to bottom. */
    private static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Emails contain a timestamp and a counter, so dropping texts with "@" keeps the expected
        // lists fixed.
        for (String text : Host.visibleTexts(view(activity, R.id.friends))) {
            if (!text.contains("@")) rows.add(text);
        }
        return rows;
    }

    /** The view a tap on this text on the friends list lands on. */
    private static View row(MainActivity activity, String text) {
        // withText returns null when nothing matches, and tap then fails on its not-null
        // assertion.
        return clickable(withText(view(activity, R.id.friends), text));
    }

    /** Taps a drawer entry; the drawer slides end at once, as Robolectric draws no frames. */
    static void drawer(MainActivity activity, int itemId) {
        DrawerLayout drawer = (DrawerLayout) view(activity, R.id.drawer_layout);
        // Opening and closing without animation, followed by settling, stands in for frames
        // Robolectric never draws.
        drawer.openDrawer(Gravity.LEFT, false);
        Host.settle();
        NavigationView nav = activity.getNavigationView();
        // The entry is found by its menu title, and the tap goes to the nearest clickable ancestor
        // of that text.
        tap(clickable(withText(nav, nav.getMenu().findItem(itemId).getTitle().toString())));
        drawer.closeDrawer(Gravity.LEFT, false);
        // Runs delayed posts, such as the fragment change the entry starts.
        later(1000);
    }

    /** OK on the dialog asking for a PIN, the PIN twice on the keypad; the add friend dialog follows. */
    private static void setPinFromTheDialog(MainActivity activity) {
        // Positive answers the PIN question; eight taps on 7 enter a four-digit PIN and then
        // confirm it.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 8; i++) {
            tap(view(activity, R.id.dig_7));
        }
        later(1000);
    }

    private static TextView addFriendField(MainActivity activity) {
        // The field lives in the fragment's dialog window, not in the activity's views.
        AddFriendDialogFragment dialog = (AddFriendDialogFragment) fragment(activity, AddFriendDialogFragment.TAG);
        return (TextView) dialog.getDialog().findViewById(R.id.searchAddFriend);
    }

    /** Types as the keyboard does, into the field's own text, which a token field watches. */
    static void typeKeys(View field, String keys) {
        ((TextView) field).getEditableText().append(keys);
    }

    /** Pulls the list down: the refresh layout calls the listener it was given, and a second passes. */
    static void swipe(View refreshLayout) throws Exception {
        // The listener sits in a private field; reading it with reflection lets the test call
        // onRefresh without a drag gesture. If the field is missing, getDeclaredField throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        later(1000);
    }


    /** The view a tap on this one lands on: itself or the nearest clickable parent. */
    static View clickable(View view) {
        // Climbs parent by parent until it reaches a view that takes clicks; a null start returns
        // null.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first and in child order: the first shown TextView whose trimmed text equals the given
     * text wins; null if there is none.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entry of the popup menu on screen with this text, tapped if asked; null if none. */
    static View popupItem(Context context, String text, boolean tap) {
        // A popup menu lives in a window of its own, so every root view held by the window manager
        // shadow is searched, not only the activity's.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            View item = withText(root, text);
            // Climbs to the view directly under the AdapterView, which is the list entry
            // performItemClick expects.
            while (item != null && !(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            if (item != null && tap) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                // The position comes from the list itself; the id passed is 0.
                list.performItemClick(item, list.getPositionForView(item), 0);
                Host.settle();
            }
            // A root whose text has no AdapterView above it leaves item null, so the search goes
            // on to the next root.
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    static void dialogButton(int which) {
        // Answers the latest dialog shown, so this must follow the tap that opened it; tap then
        // settles the looper.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }
}

package com.taldavia.shield.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavia.shield.client.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the job tests: the app installed as a phone has it (Host), the backend replacement
 * running, and the steps a user takes on the screen. Other users are other phones: they reach the
 * backend over HTTP as their own app would. Graphics are native, as on a phone: the map's alarm
 * markers are drawn from RGB_565 bitmaps, which only the native canvas draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {

    public static final String PASSWORD = "secret123";
    /**
     * With nanoTime, keeps addresses unique even for two calls in the same nanosecond. The backend
     * lives for the whole JVM, so an address must never repeat across tests.
     */
    private static final AtomicInteger sCounter = new AtomicInteger();

    /** PFOService takes over the process-wide crash handler; the test run keeps its own. */
    private final Thread.UncaughtExceptionHandler mCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    protected MainApplication app;
    protected ActivityController<Activity> controller;

    @Before
    public void installApp() throws Exception {
        // Runs before each test, so each test starts from a fresh install.
        app = Host.install();
    }

    @After
    public void keepCrashHandler() {
        // Restores the handler taken when the test instance was built.
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
    }

    /** A fresh email address for this run. */
    protected static String newEmail(String name) {
        return name + "." + System.nanoTime() + "." + sCounter.incrementAndGet() + "@example.com";
    }

    /** The app started from the home screen. */
    protected MainActivity launch() throws Exception {
        controller = Host.launch(null);
        return (MainActivity) controller.get();
    }

    /** The app started by an intent (a link, a notification, the pull-plug receiver). */
    protected MainActivity launch(Intent intent) throws Exception {
        controller = Host.launch(intent);
        return (MainActivity) controller.get();
    }

    /** Taps a view as a user does, then lets the app and its requests finish. */
    protected static void tap(View view) {
        assertNotNull(view);
        // A user can't tap what isn't on screen, and this assertion catches taps on hidden views.
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        Host.settle();
    }

    protected static void type(View editText, String text) {
        ((EditText) editText).setText(text);
    }

    protected static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    protected static Fragment fragment(Activity activity, String tag) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers through the intro's Sign up and the terms, which logs in; ends on the map. */
    protected MainActivity registerThroughApp(String email, String firstName) throws Exception {
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonRegisterIntro));
        type(view(activity, R.id.editEmailRegister), email);
        type(view(activity, R.id.editPasswordRegister), PASSWORD);
        type(view(activity, R.id.editFirstnameRegister), firstName);
        tap(view(activity, R.id.buttonSignupRegister));
        tap(view(activity, R.id.buttonAcceptTerms));
        // Waits for a second of quiet, not the default 400 ms, before taking the map as reached.
        Host.settle(1000);
        return activity;
    }

    /** Logs in through the intro's Log in form; ends on the map. */
    protected MainActivity loginThroughApp(String email, String password) throws Exception {
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        type(view(activity, R.id.editEmailLogin), email);
        type(view(activity, R.id.editPasswordLogin), password);
        tap(view(activity, R.id.buttonLogin));
        Host.settle(1000);
        return activity;
    }

    /** The map screen, if it is the one on top. */
    protected static boolean onMap(Activity activity) {
        Fragment main = fragment(activity, Constants.FRAGMENT_MAIN);
        return main != null && main.isVisible();
    }

    /** Runs the main looper's clock on by this much (delayed posts, animations), then settles. */
    protected static void later(long millis) {
        // idleFor moves the looper's clock on and runs what falls due. settle then catches work
        // posted from other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** Types a PIN on the alarm screen's keypad. */
    protected static void pin(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // The key's id is found by name. A char with no dig_ id gives 0, findViewById finds
            // nothing, and tap fails.
            tap(view(activity, activity.getResources().getIdentifier("dig_" + digit, "id", activity.getPackageName())));
        }
    }

    /** JSON written with single quotes. */
    protected static JsonElement json(String text) {
        // Every single quote becomes a double one, so values here can't hold an apostrophe.
        // otherUser builds its JSON with JsonObject for texts like "Bea's phone".
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    /** The backend's id of the user with this email. */
    protected static String id(String email) {
        // Reads the backend's data directly, not over HTTP.
        return Host.backend().getUser(email).get("id").getAsString();
    }

    /** From the phone of this token, a friend request to the user with this email. */
    protected static void askFriend(String token, String email) throws Exception {
        // The request names its contacts by email, in a list.
        api("POST", "friend", token, json("{'contacts':[{'email':'" + email + "'}],'autoadd':'true'}"));
    }

    /** From the phone of this token, the request of the user with this email confirmed. */
    protected static void confirmFriend(String token, String email) throws Exception {
        api("PUT", "friend/" + id(email), token, new JsonObject());
    }

    /** Another user's phone: registers and logs in over HTTP, returns its access token. */
    protected static String otherUser(String email, String firstName, String imei) throws Exception {
        JsonObject register = new JsonObject();
        register.addProperty("email", email);
        register.addProperty("password", PASSWORD);
        register.addProperty("first_name", firstName);
        api("POST", "register", null, register);
        JsonObject device = new JsonObject();
        // device_identifier takes the imei argument, and the push token is made from it, so both
        // are distinct per phone.
        device.addProperty("device_type", 2);
        device.addProperty("device_identifier", imei);
        device.addProperty("device_token", "push-" + imei);
        JsonObject properties = new JsonObject();
        properties.addProperty("device_name", firstName + "'s phone");
        device.add("device_properties", properties);
        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", PASSWORD);
        login.add("device", device);
        // The access token sits inside the "token" object of the authenticate answer.
        return api("POST", "authenticate", null, login).getAsJsonObject()
                .getAsJsonObject("token").get("access_token").getAsString();
    }

    /** A request to the backend as another phone's app sends it; fails on an error status. */
    protected static JsonElement api(String method, String path, String token, JsonElement body) throws Exception {
        // The path is appended as given, with no slash added.
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.backend().getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            // A null token is for the calls made before login: register and authenticate.
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        // Error statuses answer on the error stream, since getInputStream throws for them.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        if (code >= 400) {
            // Throws an AssertionError, so the test fails showing the status and the server's
            // body.
            throw new AssertionError(method + " " + path + " -> " + code + " " + bytes);
        }
        return JsonParser.parseString(bytes.toString("UTF-8"));
    }
}

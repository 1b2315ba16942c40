package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

/**
 * The account jobs: first start, register, log in (email, Facebook, Google), reset a password, the
 * email link, log out, and the server's refusals the forms rest on.
 */
public class AccountJobsTest extends JobTest {

    @Test
    public void firstStartShowsIntroWithLogInAndSignUp() throws Exception {
        MainActivity activity = launch();
        assertTrue(view(activity, R.id.buttonLoginIntro).isShown());
        assertTrue(view(activity, R.id.buttonRegisterIntro).isShown());
        assertFalse(onMap(activity));
    }

    @Test
    public void registerWithEmailEndsLoggedInOnTheMap() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        assertTrue(onMap(activity));
        assertEquals("Ann", Host.backend().getUser(email).get("first_name").getAsString());
    }

    @Test
    public void loginWithEmailEndsOnTheMapWithThisDeviceKnown() throws Exception {
        String email = newEmail("bob");
        otherUser(email, "Bob", "imei-bob");
        MainActivity activity = loginThroughApp(email, PASSWORD);
        assertTrue(onMap(activity));
        // the app's token is a live session of this user, and this phone is now one of the devices
        assertEquals(email, api("GET", "user", token(), null).getAsJsonObject()
                .getAsJsonObject("user").get("email").getAsString());
        assertEquals(2, Host.backend().getUser(email).getAsJsonArray("devices").size());
    }

    @Test
    public void loginFormChecksFieldsThenShowsTheServersRefusal() throws Exception {
        String email = newEmail("cid");
        otherUser(email, "Cid", "imei-cid");
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        EditText emailField = (EditText) view(activity, R.id.editEmailLogin);
        EditText passwordField = (EditText) view(activity, R.id.editPasswordLogin);

        // bad fields: an error on the field and nothing sent (a sent request would toast a 401)
        String[][] tries = {{"", PASSWORD}, {"cid.example.com", PASSWORD}, {email, "short"}};
        int[] errors = {R.string.no_email, R.string.email_invalid, R.string.password_8_char};
        for (int i = 0; i < tries.length; i++) {
            emailField.setError(null);
            passwordField.setError(null);
            type(emailField, tries[i][0]);
            type(passwordField, tries[i][1]);
            tap(view(activity, R.id.buttonLogin));
            EditText wrong = i < 2 ? emailField : passwordField;
            assertEquals(activity.getString(errors[i]), String.valueOf(wrong.getError()));
            assertNull(toast());
        }

        type(passwordField, "wrong-password");
        tap(view(activity, R.id.buttonLogin));
        assertEquals("The email or password is incorrect.", toast());
        assertTrue(view(activity, R.id.buttonLogin).isShown());
        assertFalse(onMap(activity));
    }

    @Test
    public void loginWithFacebookLogsInWithItsToken() throws Exception {
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        tap(view(activity, R.id.buttonFBLogin));

        // Facebook's login activity was started for a result; it answers as it does on success
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        Object request = started.getParcelableExtra("request");
        String fbToken = "fb" + System.nanoTime();
        AccessToken token = new AccessToken(fbToken, FacebookSdk.getApplicationId(), "fb-user-1",
                Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, new Date());
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) create.invoke(null, request, token));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        Host.settle(1000);

        assertTrue(onMap(activity));
        assertNotNull(Host.backend().getUser(fbToken + "@facebook.invalid"));
        assertTrue(SharedPreferencesHelper.getInstance(activity).getUserLoggedinWithFB());
    }

    @Test
    public void loginWithGoogleUsesTheAccountOnTheDevice() throws Exception {
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        tap(view(activity, R.id.buttonGLogin));
        Host.settle(1000);

        assertTrue(onMap(activity));
        assertEquals(Host.GOOGLE_ACCOUNT, api("GET", "user", token(), null).getAsJsonObject()
                .getAsJsonObject("user").get("email").getAsString());
        assertTrue(SharedPreferencesHelper.getInstance(activity).getUserLoggedinWithGPlus());
    }

    @Test
    public void resetPasswordConfirmsThenToastsTheServersMessage() throws Exception {
        String email = newEmail("dee");
        otherUser(email, "Dee", "imei-dee");
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        type(view(activity, R.id.editEmailLogin), email);
        tap(view(activity, R.id.forgotPassword));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A password reset was requested for " + email + ".", toast());
    }

    @Test
    public void emailLinkOpensLoginWithTheEmailFilledIn() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pfoshield://email=eve@example.com"));
        // the OS finds the activity through the manifest's filter
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        MainActivity activity = launch(link);
        tap(view(activity, R.id.buttonLoginIntro));
        assertEquals("eve@example.com", ((EditText) view(activity, R.id.editEmailLogin)).getText().toString());
    }

    @Test
    public void logoutFromProfileShowsIntroAndDropsTheToken() throws Exception {
        MainActivity activity = registerThroughApp(newEmail("fay"), "Fay");
        String token = token();
        // home and back: the app reminds of the incomplete profile
        controller.pause().stop();
        controller.restart().resume();
        Host.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        NavigationView drawer = (NavigationView) view(activity, R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        Host.settle();
        TabLayout tabs = (TabLayout) view(activity, R.id.tabLayoutSettings);
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
        tap(view(activity, R.id.textLogoutProfileSettings));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(view(activity, R.id.buttonLoginIntro).isShown());
        assertEquals(401, status("GET", "user", token));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void tokenRefusedByTheServerForcesLogout() throws Exception {
        String email = newEmail("gus");
        otherUser(email, "Gus", "imei-gus");
        MainActivity activity = loginThroughApp(email, PASSWORD);
        assertTrue(onMap(activity));
        api("GET", "logout", token(), null);

        // the map's next refresh is refused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Host.settle(1000);
        assertEquals(activity.getString(R.string.token_expired), toast());
        assertTrue(view(activity, R.id.buttonLoginIntro).isShown());
    }

    @Test
    public void unknownResetEmailAndTakenEmailToastTheServersMessage() throws Exception {
        MainActivity activity = launch();
        tap(view(activity, R.id.buttonLoginIntro));
        type(view(activity, R.id.editEmailLogin), newEmail("nobody"));
        tap(view(activity, R.id.forgotPassword));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("There is no account with this email address.", toast());

        String email = newEmail("hal");
        otherUser(email, "Hal", "imei-hal");
        tap(view(activity, R.id.buttonCancelLogin));
        tap(view(activity, R.id.buttonRegisterIntro));
        type(view(activity, R.id.editEmailRegister), email);
        type(view(activity, R.id.editPasswordRegister), PASSWORD);
        type(view(activity, R.id.editFirstnameRegister), "Hal");
        tap(view(activity, R.id.buttonSignupRegister));
        tap(view(activity, R.id.buttonAcceptTerms));
        assertEquals("The email has already been taken.", toast());
        assertFalse(onMap(activity));
    }

    /** Taps a button of the dialog on top, then lets the requests it sends finish. */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.getButton(button));
        Host.settle(1000);
    }

    /** The access token the app holds. */
    private String token() {
        return SharedPreferencesHelper.getInstance(app).getToken();
    }

    /** The status the backend answers a request with. */
    private static int status(String method, String path, String token) throws Exception {
        try {
            api(method, path, token, null);
            return 200;
        } catch (AssertionError e) {
            return Integer.parseInt(e.getMessage().replaceAll(".* -> (\\d+) .*", "$1"));
        }
    }
}

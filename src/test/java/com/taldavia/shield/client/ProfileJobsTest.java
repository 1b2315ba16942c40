/*
 * Tests of the profile and alarm-settings jobs, driven through the UI of a user registered or
 * logged in with JobTest helpers. Results are checked on the backend replacement, in preferences,
 * and in toasts and dialogs. Every UI step (drawer item, settings tab, Save, Back, country) is
 * followed by wait(), which advances main-looper time in 250 ms slices and settles the backend
 * between them, so delayed requests and their answers land before the next assertion. dialogTexts
 * asserts that a dialog is showing, so it is used only where one is expected; promptShown checks
 * this without asserting.
 */
package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taldavia.shield.client.fragments.ProfileSettingsFragment;
import com.taldavia.shield.client.fragments.dialogs.ChangePasswordDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.SetAlarmVolumeDialog;
import com.taldavia.shield.client.models.CountryDetails;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The profile and alarm settings jobs: editing and saving the profile, its picture and password,
 * the alarm PIN, the alarm settings tab, support and the Huawei protected-apps prompt.
 */
public class ProfileJobsTest extends JobTest {

    @Test
    public void profileSavedReachesServerAndShowsAfterReload() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        type(view(activity, R.id.editFirstNameHeader), "Bob");
        type(view(activity, R.id.editLastNameHeader), "Builder");
        // Sweden's entry, whose calling code 46 is joined to the typed number when the profile is
        // saved.
        selectCountry(activity, "SE");
        type(view(activity, R.id.editMobileHeader), "701234567");
        save(activity);

        JsonObject user = Host.backend().getUser(email);
        assertEquals("Bob", user.get("first_name").getAsString());
        assertEquals("Builder", user.get("last_name").getAsString());
        // The stored msisdn is the country code followed by the typed digits: 46 plus 701234567.
        assertEquals("46701234567", user.get("msisdn").getAsString());

        back(activity);
        // Save has been done, so Back closes Settings at once; the message names the failure where
        // the screen stays open.
        assertNull("left without asking", fragment(activity, Constants.FRAGMENT_SETTINGS));
        openSettings(activity, 0);
        assertEquals("Bob", text(activity, R.id.editFirstNameHeader));
        // After reopening, the country code shows in its own field, apart from the local number.
        assertEquals("46", text(activity, R.id.textCountryCodeHeader));
        assertEquals("701234567", text(activity, R.id.editMobileHeader));
    }

    /** Save sends nothing without a first name or with a mobile number that is not one. */
    @Test
    public void saveRefusesEmptyFirstNameAndInvalidNumber() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        type(view(activity, R.id.editFirstNameHeader), "");
        save(activity);
        // An empty first name blocks Save with a dialog that carries profile_first_name_message.
        assertTrue(dialogTexts().contains(activity.getString(R.string.profile_first_name_message)));

        type(view(activity, R.id.editFirstNameHeader), "Bob");
        // The '#' makes the number invalid, so Save shows the invalid_mobile_number toast instead
        // of sending.
        type(view(activity, R.id.editMobileHeader), "70#123");
        save(activity);
        assertTrue(toast().startsWith(activity.getString(R.string.invalid_mobile_number)));
        JsonObject user = Host.backend().getUser(email);
        // The backend still holds the registration name and no msisdn, so neither refused Save
        // sent anything.
        assertEquals("Ann", user.get("first_name").getAsString());
        assertNull(user.get("msisdn"));
    }

    /** The first name saved counts as added, so the map stops reopening Settings. */
    @Test
    public void savedFirstNameStopsTheMapReopeningSettings() throws Exception {
        String email = newEmail("nameless");
        // The user is created from another phone with an empty first name, which makes the app
        // open Settings after login.
        otherUser(email, "", "imei-" + email);
        MainActivity activity = loginThroughApp(email, PASSWORD);
        wait(2);
        assertNotNull("Settings opened for the first name", fragment(activity, Constants.FRAGMENT_SETTINGS));
        type(view(activity, R.id.editFirstNameHeader), "Nora");
        save(activity);
        back(activity);
        assertNull(fragment(activity, Constants.FRAGMENT_SETTINGS));

        // Pausing and resuming gives the map its chance to reopen Settings again, which must not
        // happen now that a name is saved.
        controller.pause().resume();
        Host.settle();
        assertNull(fragment(activity, Constants.FRAGMENT_SETTINGS));
        // no mobile number was entered, and none is shown
        openSettings(activity, 0);
        assertEquals("", text(activity, R.id.editMobileHeader));
    }

    @Test
    public void pickedAndCroppedPictureIsPreviewedThenUploadedAndServedBack() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        tap(view(activity, R.id.imageHeader));
        // Tapping the picture starts a gallery pick for a result with request code 1.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);

        // The gallery hands back a file of a red photo
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(app.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivers the gallery's answer: RESULT_OK with the file's URI as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        wait(1);
        tap(view(activity, R.id.buttonSaveCropper));
        wait(2);
        assertNull(fragment(activity, Constants.FRAGMENT_IMAGE_CROPPER));
        // Samples pixel (5,5) of the header preview and allows some colour tolerance after the
        // crop.
        int pixel = ((BitmapDrawable) ((ImageView) view(activity, R.id.imageHeader)).getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue("red preview", Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

        save(activity);
        String url = Host.backend().getUser(email).get("picture").getAsString();
        // The bytes served at the picture URL must equal the photo.png the app wrote to its cache
        // directory.
        assertArrayEquals(Files.readAllBytes(new File(app.getCacheDir(), "photo.png").toPath()),
                new URL(url).openStream().readAllBytes());
    }

    /** Too short a password is not sent; a wrong current one keeps the dialog; the right one changes it. */
    @Test
    public void changePasswordNeedsTheCurrentOneAndEightCharacters() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        tap(view(activity, R.id.textChangePassword));
        // The dialog is reached through the fragment registered under the dialog's TAG; its
        // positive button submits.
        Dialog dialog = ((DialogFragment) fragment(activity, ChangePasswordDialogFragment.TAG)).getDialog();
        Button change = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        type(dialog.findViewById(R.id.editTextCurrentPassword), PASSWORD);
        // "short" has 5 characters, fewer than 8, so the error is set on the new-password layout
        // before any request.
        type(dialog.findViewById(R.id.editTextNewPassword), "short");
        tap(change);
        assertEquals(activity.getString(R.string.password_8_char),
                ((TextInputLayout) dialog.findViewById(R.id.layoutNewPassword)).getError().toString());

        // The server's wrong-password message comes back as a toast while the dialog stays open
        // for another try.
        type(dialog.findViewById(R.id.editTextCurrentPassword), "wrongpass1");
        type(dialog.findViewById(R.id.editTextNewPassword), "newpass12");
        tap(change);
        assertEquals("The current password is incorrect.", toast());
        assertTrue(dialog.isShowing());

        // The new password typed before is kept; only the current one is corrected.
        type(dialog.findViewById(R.id.editTextCurrentPassword), PASSWORD);
        tap(change);
        assertEquals(activity.getString(R.string.change_password_successful), toast());
        assertFalse(dialog.isShowing());
        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", "newpass12");
        api("POST", "authenticate", null, login);
    }

    /** A mismatched repeat is refused; the repeated PIN is kept for this user and arms the map. */
    @Test
    public void alarmPinTypedTwiceIsStoredAndShowsTheAlarmButtons() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        // Before a PIN exists, the main button layer is shown.
        assertEquals(View.VISIBLE, view(activity, R.id.layerMainButton).getVisibility());
        tap(view(activity, R.id.completeProfileButton));
        pin(activity, "1234");
        pin(activity, "5678");
        // After the mismatch a single further "1234" completes the change, so the first entry
        // survives a failed repeat.
        assertEquals(activity.getString(R.string.alarm_pin_not_matched), toast());
        pin(activity, "1234");

        assertEquals(activity.getString(R.string.alarm_pin_changed), toast());
        // The PIN is stored under this user's email.
        assertEquals("1234", Utils.getAlarmPinForThisUser(email, app));
        assertNull(fragment(activity, Constants.FRAGMENT_CANCEL_ALARM));
        assertEquals(View.GONE, view(activity, R.id.layerMainButton).getVisibility());
        assertTrue(view(activity, R.id.layerPullPlugMain).isShown());
        assertTrue(view(activity, R.id.layerAlarmMain).isShown());
    }

    @Test
    public void alarmSwitchesChooseTheMapButtonsAndVolumeIsPlayedAndSaved() throws Exception {
        MainActivity activity = registerThroughApp(newEmail("ann"), "Ann");
        tap(view(activity, R.id.completeProfileButton));
        pin(activity, "1234");
        pin(activity, "1234");
        openSettings(activity, 1);

        // The pull-plug switch hides its button layer on the map while the alarm layer stays
        // visible.
        tap(view(activity, R.id.switchPullPlugAlarmSettings));
        assertEquals(View.GONE, view(activity, R.id.layerPullPlugMain).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.layerAlarmMain).getVisibility());
        // The ICE switch hides layerMain.
        tap(view(activity, R.id.switchIceButtonAlarmSettings));
        assertEquals(View.GONE, view(activity, R.id.layerMain).getVisibility());

        tap(view(activity, R.id.textAlarmVolumeAlarmSettings));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment(activity, SetAlarmVolumeDialog.TAG)).getDialog();
        // MainApplication keeps the alarm sound in a static field that is read by reflection;
        // opening the volume dialog starts playing it.
        MediaPlayer sound = ReflectionHelpers.getStaticField(MainApplication.class, "mPlayer");
        assertTrue("the alarm sound plays", sound.isPlaying());
        ((SeekBar) dialog.findViewById(R.id.seekBarVolume)).setProgress(10);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // OK stores the seek bar's 10 as the alarm volume and clears the static player.
        assertEquals(10, SharedPreferencesHelper.getInstance(app).getAlarmVolume(app));
        assertNull(ReflectionHelpers.getStaticField(MainApplication.class, "mPlayer"));
    }

    @Test
    public void supportDialogOpensTheMailApp() throws Exception {
        MainActivity activity = registerThroughApp(newEmail("ann"), "Ann");
        // A mail activity with a SENDTO mailto filter is registered so that the support intent
        // resolves to something.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        drawer(activity, R.id.drawer_support);
        String address = activity.getString(R.string.support_email);
        // The dialog's message is support_message formatted with the support address.
        assertTrue(dialogTexts().contains(activity.getString(R.string.support_message, address)));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The scheme-specific part of the mailto URI is the address itself.
        assertEquals(address, sent.getData().getSchemeSpecificPart());
    }

    @Test
    public void protectedAppsPromptOnlyOnHuaweiUntilDeclinedForGood() throws Exception {
        // The protected-apps activity has to exist on the device for the prompt to be possible at
        // all.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        String title = app.getString(R.string.huawei_protected_apps_title);
        // With another manufacturer the prompt stays away even though the activity exists.
        ShadowBuild.setManufacturer("samsung");
        launch();
        assertFalse(promptShown(title));

        ShadowBuild.setManufacturer("HUAWEI");
        launch();
        assertTrue(promptShown(title));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the first view in the dialog's custom area, then the negative button, which
        // together decline for good.
        tap(((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0));
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Clears the latest dialog so the next promptShown cannot see the one just dismissed.
        ShadowDialog.reset();
        launch();
        assertFalse(promptShown(title));
    }

    // --- steps ---


    /** Lets time pass on the main looper (delayed requests, frames) and the answers arrive. */
    private static void wait(int seconds) {
        // Each second is 4 slices of 250 ms, each followed by settle(50), with a final settle;
        // wait(2) runs 8 slices.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Host.settle(50);
        }
        Host.settle();
    }

    private static void drawer(MainActivity activity, int item) {
        ((NavigationView) view(activity, R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        wait(2);
    }

    private static void openSettings(MainActivity activity, int tab) {
        drawer(activity, R.id.drawer_settings);
        TabLayout tabs = (TabLayout) view(activity, R.id.tabLayoutSettings);
        // The tab strip's first child holds the tab views, so the index picks a tab: 0 is profile,
        // 1 is alarm settings.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(tab));
        wait(1);
    }

    /** The toolbar's Save. */
    private static void save(MainActivity activity) {
        tap(view(activity, R.id.action_settings_save));
        wait(1);
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        wait(1);
    }

    /** Picks a country from the mobile number's country list, as a tap on its row does. */
    private void selectCountry(MainActivity activity, String code) throws Exception {
        // Parses the raw country_details list and asks ProfileSettingsFragment.getCountryIndex for
        // the code's position, then selects that spinner position.
        List<CountryDetails> countries = new Gson().fromJson(new InputStreamReader(
                app.getResources().openRawResource(R.raw.country_details), "UTF-8"),
                new TypeToken<List<CountryDetails>>() { }.getType());
        ((Spinner) view(activity, R.id.spinnerMobileHeader)).setSelection(ProfileSettingsFragment.getCountryIndex(countries, code));
        wait(1);
    }


    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static boolean promptShown(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike dialogTexts, this returns false instead of failing when no dialog is showing.
        return dialog != null && dialog.isShowing() && dialogTexts().contains(title);
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        // Fails the test when no dialog shows; otherwise it returns the texts visible in its
        // window.
        return Host.visibleTexts(dialog.getWindow().getDecorView());
    }
}

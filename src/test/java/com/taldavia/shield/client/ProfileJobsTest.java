package com.taldavia.shield.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taldavia.shield.client.fragments.ProfileSettingsFragment;
import com.taldavia.shield.client.models.CountryDetails;
import com.taldavia.shield.client.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;

/**
 * The profile and alarm settings jobs: editing and saving the profile, its picture and password,
 * the alarm PIN, the alarm settings tab, support and the Huawei protected-apps prompt.
 */
public class ProfileJobsTest extends JobTest {

    /**
     * Robolectric's spinner fires onItemSelected at once on setSelection, even on an empty adapter;
     * the platform selects at layout, once the country list has filled it.
     */
    @Before
    public void realSpinner() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void profileSavedReachesServerAndShowsAfterReload() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        type(view(activity, R.id.editFirstNameHeader), "Bob");
        type(view(activity, R.id.editLastNameHeader), "Builder");
        selectCountry(activity, "SE");
        type(view(activity, R.id.editMobileHeader), "701234567");
        save(activity);

        JsonObject user = Host.backend().getUser(email);
        assertEquals("Bob", user.get("first_name").getAsString());
        assertEquals("Builder", user.get("last_name").getAsString());
        assertEquals("46701234567", user.get("msisdn").getAsString());

        back(activity);
        assertNull("left without asking", fragment(activity, Constants.FRAGMENT_SETTINGS));
        openSettings(activity, 0);
        assertEquals("Bob", text(activity, R.id.editFirstNameHeader));
        assertEquals("46", text(activity, R.id.textCountryCodeHeader));
        assertEquals("701234567", text(activity, R.id.editMobileHeader));
    }

    @Test
    public void emptyFirstNameAsksForItAndSendsNothing() throws Exception {
        String email = newEmail("ann");
        MainActivity activity = registerThroughApp(email, "Ann");
        openSettings(activity, 0);
        type(view(activity, R.id.editFirstNameHeader), "");
        save(activity);
        assertTrue(dialogTexts().contains(activity.getString(R.string.profile_first_name_message)));
        assertEquals("Ann", Host.backend().getUser(email).get("first_name").getAsString());
    }

    /** Issue 10 #3: the first name saved counts as added, so the map stops reopening Settings. */
    @Test
    public void savedFirstNameStopsTheMapReopeningSettings() throws Exception {
        String email = newEmail("nameless");
        otherUser(email, "", "imei-" + email);
        MainActivity activity = loginThroughApp(email, PASSWORD);
        wait(2);
        assertNotNull("Settings opened for the first name", fragment(activity, Constants.FRAGMENT_SETTINGS));
        type(view(activity, R.id.editFirstNameHeader), "Nora");
        save(activity);
        back(activity);
        assertNull(fragment(activity, Constants.FRAGMENT_SETTINGS));

        controller.pause().resume();
        Host.settle();
        assertNull(fragment(activity, Constants.FRAGMENT_SETTINGS));
    }

    // --- steps ---

    /** Lets time pass on the main looper (delayed requests, frames) and the answers arrive. */
    private static void wait(int seconds) {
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
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(tab));
        wait(1);
    }

    private static void save(MainActivity activity) {
        View save = view(activity, R.id.action_settings_save);
        if (save != null) {
            tap(save);
        } else {
            activity.getToolbar().getMenu().performIdentifierAction(R.id.action_settings_save, 0);
        }
        wait(1);
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        wait(1);
    }

    /** Picks a country from the mobile number's country list, as a tap on its row does. */
    private void selectCountry(MainActivity activity, String code) throws Exception {
        List<CountryDetails> countries = new Gson().fromJson(new InputStreamReader(
                app.getResources().openRawResource(R.raw.country_details), "UTF-8"),
                new TypeToken<List<CountryDetails>>() { }.getType());
        ((Spinner) view(activity, R.id.spinnerMobileHeader)).setSelection(ProfileSettingsFragment.getCountryIndex(countries, code));
        wait(1);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return Host.visibleTexts(dialog.getWindow().getDecorView());
    }
}

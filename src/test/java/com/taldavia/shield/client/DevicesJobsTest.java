/*
 * Robolectric tests of the device list in Settings, each run as a freshly registered user whose
 * token is kept for adding devices straight through the API. names and options read only the
 * RecyclerView's attached child rows, and the h1200dp qualifier gives a tall screen, so every row
 * these tests create is laid out. Server state is checked through Host.backend.
 */
package com.taldavia.shield.client;

import static com.taldavia.shield.client.FriendsJobsTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The device list in Settings: showing, adding, editing and deleting devices. */
@Config(qualifiers = "h1200dp")
public class DevicesJobsTest extends JobTest {

    /**
     * Email and token of the user loggedIn registers; every test calls loggedIn first, and devices
     * and addDevice depend on these.
     */
    private String mMe;
    private String mToken;

    @Test
    public void deviceListShowsMyPhoneAndMyOtherDevicesAndRefreshes() throws Exception {
        // The device added through the API after registering shows once the list opens, below the
        // phone itself, which comes first and is marked as this device.
        MainActivity activity = loggedIn();
        addDevice(mToken, "111111111111111", "Tracker");
        drawer(activity, R.id.drawer_devices);
        assertEquals(asList("Robolectric (this device)", "Tracker"), names(activity));
        List<String> texts = Host.visibleTexts(view(activity, R.id.recyclerListDevices));
        assertTrue(texts.contains("Phone ID: " + Host.IMEI));
        assertTrue(texts.contains("Device ID: 111111111111111"));

        // A device added while the list is open appears only after a swipe refresh, and the newer
        // Button row lands above Tracker.
        addDevice(mToken, "222222222222222", "Button");
        swipe(view(activity, R.id.swipeContainerDevices));
        assertEquals(asList("Robolectric (this device)", "Button", "Tracker"), names(activity));
    }

    /**
     * Saving without a name sets an error on the name field and sends nothing, so the server still
     * holds only the phone. With a name and the swatch at child index 3, the stored properties
     * hold the name, IMEI, colour BLUE and device_color_num 3.
     */
    @Test
    public void addADeviceByNameImeiAndColour() throws Exception {
        MainActivity activity = loggedIn();
        drawer(activity, R.id.drawer_devices);
        tap(view(activity, R.id.fabDevices));
        type(view(activity, R.id.editImeiAddDevice), "333333333333333");
        tap(view(activity, R.id.buttonSaveAddDevice));
        assertEquals(app.getString(R.string.add_device_no_name), String.valueOf(((TextView) view(activity, R.id.editNameAddDevice)).getError()));
        assertEquals(1, devices().size());

        type(view(activity, R.id.editNameAddDevice), "Tracker");
        tap(((ViewGroup) view(activity, R.id.linearColorsAddDevice)).getChildAt(3)); // the blue swatch
        tap(view(activity, R.id.buttonSaveAddDevice));
        // A successful save closes the add form and the list shows the new row.
        assertNull(fragment(activity, Constants.FRAGMENT_DEVICES));
        assertEquals(asList("Robolectric (this device)", "Tracker"), names(activity));
        JsonObject properties = devices().get(1).getAsJsonObject().getAsJsonObject("device_properties");
        assertEquals(json("{'device_name':'Tracker','device_imei':'333333333333333','device_color':'BLUE',"
                + "'device_color_num':3}"), properties);
    }

    /** A device added meanwhile is not on the screen's list, so the server's 208 must tell. */
    @Test
    public void aDeviceAlreadyAdded208OrOwnedByAnotherUser409IsRefusedAndTheFormStays() throws Exception {
        MainActivity activity = loggedIn();
        drawer(activity, R.id.drawer_devices);
        addDevice(mToken, "444444444444444", "Tracker");
        // This IMEI belongs to a newly registered other user, which the server answers with a
        // message that the app shows as the toast.
        addDevice(otherUser(newEmail("ola"), "Ola", "ola"), "555555555555555", "Ola tracker");
        tap(view(activity, R.id.fabDevices));
        type(view(activity, R.id.editNameAddDevice), "Tracker");

        type(view(activity, R.id.editImeiAddDevice), "444444444444444");
        tap(view(activity, R.id.buttonSaveAddDevice));
        assertEquals(app.getString(R.string.settings_device_alaready_added), toast());
        assertNotNull(fragment(activity, Constants.FRAGMENT_DEVICES));

        type(view(activity, R.id.editImeiAddDevice), "555555555555555");
        later(1000);
        tap(view(activity, R.id.buttonSaveAddDevice));
        assertEquals("This device is already registered to another user.", toast());
        assertNotNull(fragment(activity, Constants.FRAGMENT_DEVICES));
        // Neither refused save reached the server: only the phone and the device added through the
        // API remain.
        assertEquals(2, devices().size());
    }

    @Test
    public void editADeviceRenamesItAndKeepsItsImei() throws Exception {
        // Row 1 is the added device. Edit opens the same form filled in with its IMEI disabled,
        // and saving changes the name on the server while the IMEI stays.
        MainActivity activity = loggedIn();
        addDevice(mToken, "666666666666666", "Tracker");
        drawer(activity, R.id.drawer_devices);
        tap(options(activity, 1));
        popupItem(activity, "Edit", true);
        TextView imei = (TextView) view(activity, R.id.editImeiAddDevice);
        assertEquals("666666666666666", imei.getText().toString());
        assertFalse(imei.isEnabled());

        type(view(activity, R.id.editNameAddDevice), "Bike");
        tap(view(activity, R.id.buttonSaveAddDevice));
        assertNull(fragment(activity, Constants.FRAGMENT_DEVICES));
        assertEquals(asList("Robolectric (this device)", "Bike"), names(activity));
        JsonObject properties = devices().get(1).getAsJsonObject().getAsJsonObject("device_properties");
        assertEquals("Bike", properties.get("device_name").getAsString());
        assertEquals("666666666666666", properties.get("device_imei").getAsString());
    }

    @Test
    public void deleteADeviceAfterYesButNotMyPhone() throws Exception {
        // Deleting row 1 takes effect only after the confirmation dialog's positive button. Row 0,
        // the phone itself, offers Edit but no Delete.
        MainActivity activity = loggedIn();
        addDevice(mToken, "777777777777777", "Tracker");
        drawer(activity, R.id.drawer_devices);

        tap(options(activity, 1));
        popupItem(activity, "Delete", true);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("Robolectric (this device)"), names(activity));
        assertEquals(1, devices().size());

        tap(options(activity, 0));
        assertNotNull(popupItem(activity, "Edit", false));
        assertNull(popupItem(activity, "Delete", false));
    }

    // ---- helpers ----

    private MainActivity loggedIn() throws Exception {
        mMe = newEmail("meg");
        MainActivity activity = registerThroughApp(mMe, "Meg");
        mToken = SharedPreferencesHelper.getInstance(app).getToken();
        return activity;
    }

    /** A device added as an app sends it. */
    private static void addDevice(String token, String imei, String name) throws Exception {
        // Only the name is sent among the properties, unlike the app's form, which also sends the
        // colour; values go into the JSON unescaped, so they must not contain a single quote.
        api("POST", "device", token, json("{'imei':'" + imei + "','device_properties':{'device_name':'" + name + "'}}"));
    }

    /** My devices as the server holds them. */
    private JsonArray devices() {
        // Reads the server's copy, independent of what the list shows.
        return Host.backend().getUser(mMe).getAsJsonArray("devices");
    }

    /** The names on the device list, top to bottom. */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) view(activity, R.id.recyclerListDevices);
        // Only attached child views count, so rows scrolled off the screen would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textDeviceName)).getText().toString());
        }
        return names;
    }

    /** The Options button of a row of the device list. */
    private static View options(MainActivity activity, int row) {
        RecyclerView list = (RecyclerView) view(activity, R.id.recyclerListDevices);
        // The row index counts attached children, so it matches the list position only while the
        // list is at its top.
        return list.getChildAt(row).findViewById(R.id.buttonEditDevice);
    }
}

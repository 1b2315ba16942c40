/*
 * Opens the system dialer or a messaging app for a phone number, with "+" put before it in the
 * URI. Each method shows a short toast and starts nothing when the number is null or empty. It
 * shows a long toast when no app can handle the intent.
 */
package com.taldavia.shield.client.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.taldavia.shield.client.R;

public class TelephonyHelper {

    public static void openDialer(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            Toast.makeText(context, context.getString(R.string.friend_has_no_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // For example, "12345" becomes "tel:+12345". ACTION_DIAL only fills in the dialer, so
            // no call is placed and no call permission is needed.
            callIntent.setData(Uri.parse("tel:+" + phoneNumber));
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
            Toast.makeText(context, R.string.no_dialer, Toast.LENGTH_LONG).show();
        }

    }

    public static void openSmsComposer(Context context, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            Toast.makeText(context, context.getString(R.string.friend_has_no_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // An sms: URI with ACTION_VIEW opens a messaging app addressed to the number, with no
            // message text.
            sendIntent.setData(Uri.parse("sms:+" + phoneNumber));
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_sms, Toast.LENGTH_LONG).show();
        }

    }
}

/*
 * Shows the support address in a dialog built by BaseFragment.getAlertDialog. Its write button
 * opens a mail app on a mailto intent with a preset subject; when no app can take the intent, a
 * long toast says so instead.
 */
package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.valdador.android.GMBaseActivity;

/**
 * Support dialog of the drawer: names the support address and opens the mail app to write to it.
 */
public class SupportDialogFragment extends android.support.v4.app.DialogFragment {

    public static final String TAG = SupportDialogFragment.class.getSimpleName();

    public static SupportDialogFragment newInstance() {
        return new SupportDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click listener, which runs after this method returns, can use the activity.
        final Context context = getActivity();
        final String supportEmail = getString(R.string.support_email);

        // The support_message string gets the address as its format argument; create() turns the
        // helper's result into the Dialog this method must return.
        return BaseFragment.getAlertDialog(
                context,
                getString(R.string.support_title),
                getString(R.string.support_message, supportEmail),
                true,
                R.string.support_write_email,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_subject));
                        // resolveActivity gives null when no installed activity handles the
                        // intent; starting it anyway would throw ActivityNotFoundException.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            GMBaseActivity.showToast(context, context.getString(R.string.support_no_email_app), Toast.LENGTH_LONG, true);
                        }
                    }
                },
                R.string.cancel,
                null,
                null).create();
    }
}

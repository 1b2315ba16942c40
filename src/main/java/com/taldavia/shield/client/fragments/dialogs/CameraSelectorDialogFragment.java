package com.taldavia.shield.client.fragments.dialogs;

/**
 * Camera chooser of the barcode scanner. Nothing shows it yet; MainActivity only looks it up by
 * TAG to dismiss it when an alarm comes in.
 */
public class CameraSelectorDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Derived from the class name, so renaming the class changes the tag MainActivity looks up.
     */
    public static final String TAG = CameraSelectorDialogFragment.class.getSimpleName();
}

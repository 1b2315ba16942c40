package com.taldavia.shield.client.fragments;

import android.support.v4.app.Fragment;

/**
 * Barcode scanner screen. Nothing opens it yet (device IMEIs are typed on AddDeviceFragment);
 * MainActivity only pops its back stack entry, found by TAG.
 */
public class BarcodeCaptureFragment extends Fragment {

    /**
     * Simple class name; renaming the class changes the tag MainActivity looks for.
     */
    public static final String TAG = BarcodeCaptureFragment.class.getSimpleName();
}

package com.taldavia.shield.client.fragments;

import android.support.v4.app.Fragment;

/**
 * Support screen. Nothing opens it yet (the drawer's Support item shows SupportDialogFragment);
 * MainActivity only pops its back stack entry, found by TAG.
 */
public class SupportFragment extends Fragment {

    public static final String TAG = SupportFragment.class.getSimpleName();
}

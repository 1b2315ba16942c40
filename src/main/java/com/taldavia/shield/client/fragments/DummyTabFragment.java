/*
 * Shows a one-line placeholder page whose text names the tab number given to newInstance; the
 * number travels in the fragment arguments and is read back once the view exists.
 */
package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavia.shield.client.R;

/**
 * Placeholder page for the settings tabs that have no screen yet; it names its tab.
 */
public class DummyTabFragment extends BaseFragment {

    public static final String TAG = DummyTabFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the tab number and onViewCreated reads it.
     */
    private static final String ARG_TAB_NUMBER = "tab_number";

    /**
     * @param tabNumber one-based number of the tab
     */
    public static DummyTabFragment newInstance(int tabNumber) {
        DummyTabFragment fragment = new DummyTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_NUMBER, tabNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dummy_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments the tab number falls back to 0, so the text still formats;
        // newInstance(3), for example, shows the string with 3 filled in.
        int tabNumber = getArguments() != null ? getArguments().getInt(ARG_TAB_NUMBER) : 0;
        TextView textView = (TextView) view.findViewById(R.id.textDummyTab);
        textView.setText(getString(R.string.dummy_tab_text, tabNumber));
    }

    /**
     * The placeholder sets no toolbar or drawer state when it comes to the top.
     */
    @Override
    protected void onFragmentVisible() {
    }

    /**
     * Needed because BaseFragment is a click listener; no view of this page registers it.
     */
    @Override
    public void onClick(View view) {
    }
}

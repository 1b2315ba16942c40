/*
 * A debug screen that lets the user pick one of four location-tracking presets and then start or
 * stop a test session with it. Each preset button writes eight interval and displacement values,
 * then the preset's id, through mPref. The start/stop button flips mPref's debug-in-progress flag,
 * enables or disables the preset buttons, and calls LocationsManager.trackLocations. Because the
 * flag and the selected id live in mPref rather than in the fragment, onViewCreated reads them
 * back to rebuild the screen. A preset must be chosen before a start is accepted.
 */
package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.locations.LocationsManager;

/**
 * Uses mPref, mActivity, mApplication and mToolbar, none of which are declared here, so they come
 * from BaseFragment.
 */
public class DebugLocationsFragment extends BaseFragment {

    /**
     * The four presets (BEST, DECENT, BALANCED, POWER) each define an interval in milliseconds and
     * a smallest displacement in meters for four cases: FG or BG, each with ALARM or NO_ALARM. No
     * value decreases from BEST to POWER. For example, the FG_NO_ALARM interval goes 60,000 →
     * 300,000 → 600,000 → 1,800,000 ms, and its displacement goes 10 → 100 → 500 → 1000 m.
     */
    public static final int BEST_INTERVAL_SEND_LOCATION_DATA_FG_ALARM = 10 * 1000; // 10 seconds
    public static final float BEST_SMALLEST_DISPLACEMENT_METERS_FG_ALARM = 5;

    //Interval for no alarm state
    public static final int BEST_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM = 60 * 1000; // 1 minute
    /**
     * The long literal 10L widens to the float 10.0f, so it behaves like the plain 10 literals
     * used elsewhere.
     */
    public static final float BEST_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM = 10L;

    //Interval for no alarm state in background
    public static final int BEST_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM = 120 * 1000; // 2 minutes
    public static final float BEST_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM = 100L;

    public static final int BEST_INTERVAL_SEND_LOCATION_DATA_BG_ALARM = 10 * 1000; // 10 seconds
    public static final float BEST_SMALLEST_DISPLACEMENT_METERS_BG_ALARM = 5;

    public static final int DECENT_INTERVAL_SEND_LOCATION_DATA_FG_ALARM = 15 * 1000; // 15 seconds
    public static final float DECENT_SMALLEST_DISPLACEMENT_METERS_FG_ALARM = 10;

    //Interval for no alarm state
    public static final int DECENT_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM = 5 * 60 * 1000; // 5 minutes
    public static final float DECENT_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM = 100;

    //Interval for no alarm state in background
    public static final int DECENT_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM = 5 * 60 * 1000; // 5 minutes
    public static final float DECENT_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM = 500;

    public static final int DECENT_INTERVAL_SEND_LOCATION_DATA_BG_ALARM = 15 * 1000; // 15 seconds
    public static final float DECENT_SMALLEST_DISPLACEMENT_METERS_BG_ALARM = 10;

    /**
     * Tag used by the Log.d calls in the start/stop listener.
     */
    private static final String TAG = DebugLocationsFragment.class.getSimpleName();

    public static final int BALANCED_INTERVAL_SEND_LOCATION_DATA_FG_ALARM = 20*1000; // 20 seconds
    public static final float BALANCED_SMALLEST_DISPLACEMENT_METERS_FG_ALARM = 15;

    //Interval for no alarm state
    public static final int BALANCED_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM = 10 * 60 * 1000; // 10 minutes
    public static final float BALANCED_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM = 500;

    //Interval for no alarm state in background
    public static final int BALANCED_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM = 15 * 60 * 1000; // 15 minutes
    public static final float BALANCED_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM = 1000;

    public static final int BALANCED_INTERVAL_SEND_LOCATION_DATA_BG_ALARM = 20 * 1000; // 20 seconds
    public static final float BALANCED_SMALLEST_DISPLACEMENT_METERS_BG_ALARM = 15;

    public static final int POWER_INTERVAL_SEND_LOCATION_DATA_FG_ALARM = 30*1000; // 30 seconds
    public static final float POWER_SMALLEST_DISPLACEMENT_METERS_FG_ALARM = 20;

    //Interval for no alarm state
    public static final int POWER_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM = 30 * 60 * 1000; // 30 minutes
    public static final float POWER_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM = 1000;

    //Interval for no alarm state in background
    public static final int POWER_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM = 30 * 60 * 1000; // 30 minutes
    public static final float POWER_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM = 2000;

    public static final int POWER_INTERVAL_SEND_LOCATION_DATA_BG_ALARM = 30 * 1000; // 30 seconds
    public static final float POWER_SMALLEST_DISPLACEMENT_METERS_BG_ALARM = 20;

    /**
     * View references are null until onViewCreated assigns them from the inflated layout.
     */
    Button config1_best;
    Button config2_decent;

    Button config3_balanced;
    Button config4_power_saver;

    Button start_test;
    TextView detailsTV;
    TextView testInProgress;

    private CONFIGURATION_SELECTED selected_config;

    /**
     * What mPref stores and compares is the explicit id from getValue, not the enum ordinal.
     * Changing an id would stop a previously stored value from matching its preset, and 0
     * (NO_CONFIG) means no preset is chosen.
     */
    private enum CONFIGURATION_SELECTED {
        NO_CONFIG(0),
        BEST_USER_EXPERIENCE(1),
        DECENT(2),
        BALANCED(3),
        POWER_SAVER(4);

        private final int id;

        CONFIGURATION_SELECTED(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    public DebugLocationsFragment() {
    }

    /**
     * Static factory. Like the empty constructor, it passes no arguments, so the fragment needs no
     * Bundle.
     */
    public static DebugLocationsFragment newInstance() {
        return new DebugLocationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_debug_location, container, false);
    }

    // This event is triggered soon after onCreateView().
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        BaseActivity.hideKeyboard(mActivity, false);

        // The preset buttons are looked up by the layout ids as they stand: rightButton is the
        // BEST preset and leftButton is DECENT. A missing id returns null, which would fail at the
        // setEnabled or setOnClickListener calls below.
        config1_best = (Button) view.findViewById(R.id.rightButton);
        config2_decent = (Button) view.findViewById(R.id.leftButton);

        config3_balanced = (Button) view.findViewById(R.id.button3);
        config4_power_saver = (Button) view.findViewById(R.id.button4);

        start_test = (Button) view.findViewById(R.id.start_test);
        detailsTV = (TextView) view.findViewById(R.id.details);
        testInProgress = (TextView) view.findViewById(R.id.test_in_progress);

        // When no session is running, the stored id is reset to NO_CONFIG, so a preset clicked
        // earlier but never started is not carried over. During a session, the stored preset is
        // kept so the screen can show it again.
        if (!mPref.isDebugInProgress()) {
            mPref.setConfigSelected(CONFIGURATION_SELECTED.NO_CONFIG.getValue());
            testInProgress.setVisibility(View.GONE);
        } else {
            testInProgress.setVisibility(View.VISIBLE);
        }

        // Restores the details text from the stored id. An id outside 0–4 matches no branch and
        // leaves whatever text the layout set.
        if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.NO_CONFIG.getValue()) {
            detailsTV.setText(getResources().getString(R.string.select_config));
        } else if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.BEST_USER_EXPERIENCE.getValue()) {
            detailsTV.setText(getResources().getString(R.string.best_user_exp_config));
        } else if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.DECENT.getValue()) {
            detailsTV.setText(getResources().getString(R.string.decent_config));
        } else if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.BALANCED.getValue()) {
            detailsTV.setText(getResources().getString(R.string.balanced_config));
        } else if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.POWER_SAVER.getValue()) {
            detailsTV.setText(getResources().getString(R.string.power_saver_config));
        }

        // if test is in progress, disable config selection buttons until test is stopped
        if (mPref.isDebugInProgress() && mPref.getConfigSelected() != CONFIGURATION_SELECTED.NO_CONFIG.getValue()) {
            config1_best.setEnabled(false);
            config2_decent.setEnabled(false);
            config3_balanced.setEnabled(false);
            config4_power_saver.setEnabled(false);
        }

        // Each preset listener overwrites all eight mPref values and then the id, so repeated
        // clicks or switching presets just replace the earlier choice. While a session runs, these
        // buttons are disabled, so the values cannot change mid-test.
        config1_best.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsTV.setText(getResources().getString(R.string.best_user_exp_config));
                selected_config = CONFIGURATION_SELECTED.BEST_USER_EXPERIENCE;

                // For BEST, setFGAInterval receives 10,000 ms and setFGADisplacement receives 5.0
                // m.
                mPref.setFGAInterval(BEST_INTERVAL_SEND_LOCATION_DATA_FG_ALARM);
                mPref.setFGADisplacement(BEST_SMALLEST_DISPLACEMENT_METERS_FG_ALARM);
                mPref.setFGNAInterval(BEST_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM);
                mPref.setFGNADisplacement(BEST_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM);
                mPref.setBGAInterval(BEST_INTERVAL_SEND_LOCATION_DATA_BG_ALARM);
                mPref.setBGADisplacement(BEST_SMALLEST_DISPLACEMENT_METERS_BG_ALARM);
                mPref.setBGNAInterval(BEST_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM);
                mPref.setBGNADisplacement(BEST_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM);

                // The id is written last. The start button checks only this id, so a preset counts
                // as chosen once its id is stored here.
                mPref.setConfigSelected(CONFIGURATION_SELECTED.BEST_USER_EXPERIENCE.getValue());
            }
        });

        // Same sequence as the BEST listener, using the DECENT constants (for example, 300,000 ms
        // and 500 m for the BG_NO_ALARM case).
        config2_decent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsTV.setText(getResources().getString(R.string.decent_config));
                selected_config = CONFIGURATION_SELECTED.DECENT;
                mPref.setFGAInterval(DECENT_INTERVAL_SEND_LOCATION_DATA_FG_ALARM);
                mPref.setFGADisplacement(DECENT_SMALLEST_DISPLACEMENT_METERS_FG_ALARM);
                mPref.setFGNAInterval(DECENT_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM);
                mPref.setFGNADisplacement(DECENT_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM);
                mPref.setBGAInterval(DECENT_INTERVAL_SEND_LOCATION_DATA_BG_ALARM);
                mPref.setBGADisplacement(DECENT_SMALLEST_DISPLACEMENT_METERS_BG_ALARM);
                mPref.setBGNAInterval(DECENT_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM);
                mPref.setBGNADisplacement(DECENT_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM);

                mPref.setConfigSelected(CONFIGURATION_SELECTED.DECENT.getValue());
            }
        });

        // Same sequence using the BALANCED constants (for example, 900,000 ms and 1000 m for
        // BG_NO_ALARM).
        config3_balanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsTV.setText(getResources().getString(R.string.balanced_config));
                selected_config = CONFIGURATION_SELECTED.BALANCED;
                mPref.setFGAInterval(BALANCED_INTERVAL_SEND_LOCATION_DATA_FG_ALARM);
                mPref.setFGADisplacement(BALANCED_SMALLEST_DISPLACEMENT_METERS_FG_ALARM);
                mPref.setFGNAInterval(BALANCED_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM);
                mPref.setFGNADisplacement(BALANCED_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM);
                mPref.setBGAInterval(BALANCED_INTERVAL_SEND_LOCATION_DATA_BG_ALARM);
                mPref.setBGADisplacement(BALANCED_SMALLEST_DISPLACEMENT_METERS_BG_ALARM);
                mPref.setBGNAInterval(BALANCED_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM);
                mPref.setBGNADisplacement(BALANCED_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM);

                mPref.setConfigSelected(CONFIGURATION_SELECTED.BALANCED.getValue());
            }
        });

        // Same sequence using the POWER constants, the largest of the four presets (for example,
        // 1,800,000 ms and 2000 m for BG_NO_ALARM).
        config4_power_saver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detailsTV.setText(getResources().getString(R.string.power_saver_config));
                selected_config = CONFIGURATION_SELECTED.POWER_SAVER;
                mPref.setFGAInterval(POWER_INTERVAL_SEND_LOCATION_DATA_FG_ALARM);
                mPref.setFGADisplacement(POWER_SMALLEST_DISPLACEMENT_METERS_FG_ALARM);
                mPref.setFGNAInterval(POWER_INTERVAL_SEND_LOCATION_DATA_FG_NO_ALARM);
                mPref.setFGNADisplacement(POWER_SMALLEST_DISPLACEMENT_METERS_FG_NO_ALARM);
                mPref.setBGAInterval(POWER_INTERVAL_SEND_LOCATION_DATA_BG_ALARM);
                mPref.setBGADisplacement(POWER_SMALLEST_DISPLACEMENT_METERS_BG_ALARM);
                mPref.setBGNAInterval(POWER_INTERVAL_SEND_LOCATION_DATA_BG_NO_ALARM);
                mPref.setBGNADisplacement(POWER_SMALLEST_DISPLACEMENT_METERS_BG_NO_ALARM);

                mPref.setConfigSelected(CONFIGURATION_SELECTED.POWER_SAVER.getValue());
            }
        });

        // The label follows the stored flag, so reopening the screen during a session shows the
        // stop text.
        if (mPref.isDebugInProgress()) {
            start_test.setText(getResources().getString(R.string.stop_test));
        } else {
            start_test.setText(getResources().getString(R.string.start_test));
        }
        // One button toggles the session. If a session is running it stops it; if none is running
        // and no preset is chosen it refuses; otherwise it starts a session.
        start_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG, "Start clicked...isDebugInProgress : "+mPref.isDebugInProgress() +
                        "  Config Selected : "+mPref.getConfigSelected());

                // The stop branch clears both the flag and the preset id, so the user must pick a
                // preset again before the next start.
                if (mPref.isDebugInProgress()) {
                    Log.d(TAG, "Stop Test");

                    // reset test state
                    mPref.setDebugInProgress(false);
                    mPref.setConfigSelected(CONFIGURATION_SELECTED.NO_CONFIG.getValue());

                    start_test.setText(getResources().getString(R.string.start_test));

                    // Re-enables preset selection, undoing the disabling done at start or in
                    // onViewCreated.
                    config1_best.setEnabled(true);
                    config2_decent.setEnabled(true);
                    config3_balanced.setEnabled(true);
                    config4_power_saver.setEnabled(true);

                    detailsTV.setText(getResources().getString(R.string.select_config));
                    testInProgress.setVisibility(View.GONE);

                    GMBaseActivity.showToast(mApplication, "Test session stopped!!", Toast.LENGTH_LONG, false);
                } else if (mPref.getConfigSelected() == CONFIGURATION_SELECTED.NO_CONFIG.getValue()) {
                    // Test is not in progress , but user hasnt chosen any configuration yet
                    Log.d(TAG, "No config selected..");
                    // The return skips the trackLocations call below, so a rejected start leaves
                    // the location tracking untouched.
                    GMBaseActivity.showToast(mApplication, "Choose configuration!!", Toast.LENGTH_LONG, false);
                    return;
                }
                else {
                    Log.d(TAG, "Start Test");

                    // The flag is written before the trackLocations call at the end of this
                    // listener, so that call runs after the state has changed.
                    mPref.setDebugInProgress(true);

                    start_test.setText(getResources().getString(R.string.stop_test));
                    GMBaseActivity.showToast(mApplication, "Test session started!!", Toast.LENGTH_LONG, false);

                    testInProgress.setVisibility(View.VISIBLE);

                    // Locks the preset buttons so the values in mPref stay fixed until the session
                    // is stopped.
                    config1_best.setEnabled(false);
                    config2_decent.setEnabled(false);
                    config3_balanced.setEnabled(false);
                    config4_power_saver.setEnabled(false);

                }
                // Reached after both the stop and the start branch, but not after a rejected
                // start. How the changed flag is used is decided inside LocationsManager.
                LocationsManager.getInstance(mApplication).trackLocations();
            }
        });
    }

    /**
     * Empty; this screen does nothing extra when it becomes visible.
     */
    @Override
    public void onFragmentVisible() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // The toolbar is hidden and the drawer locked while this screen is shown. onStop reverses
        // both, so the two methods must stay paired.
        if (mToolbar != null) mToolbar.setVisibility(View.INVISIBLE);
        //Hide toolbar
        hideToolbar(false);
        // lock the drawer
        mActivity.lockDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the toolbar and drawer state changed in onStart. The toolbar is null-checked
        // here just as it is there.
        if (mToolbar != null) mToolbar.setVisibility(View.VISIBLE);
        mActivity.unlockDrawer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Empty; each button registers its own anonymous listener in onViewCreated, so clicks do not
     * arrive here.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}

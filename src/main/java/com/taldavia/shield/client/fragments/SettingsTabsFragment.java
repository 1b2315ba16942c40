/*
 * Shows the settings screen as tabs in a ViewPager, whose profile, alarm and devices child
 * fragments are created by SettingsTabsAdapter and looked up through it. When the view is created,
 * it registers a broadcast receiver and loads the user response from MainActivity on a background
 * task. It pushes that response into the profile and devices tabs through handleSettingsResponse,
 * the same path that server replies to get and update requests take; errors go through
 * handleSettingsResponseFailure. The Save action checks the profile tab's user and sends it, with
 * an optional Base64 picture, through SendUpdateTask. The Home action runs checkUnsavedChanges,
 * which may ask before leaving. mSaveItem is disabled while an update is in flight and enabled
 * again when a non-null response or a failure arrives.
 */
package com.taldavia.shield.client.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.Converter;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.SettingsTabsAdapter;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.ErrorResponse;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;

public class SettingsTabsFragment extends BaseFragment {

    public static final String TAG = SettingsTabsFragment.class.getSimpleName();
    /**
     * Argument key holding the requested tab; onCreate ignores negative values, so the screen then
     * opens on tab 0.
     */
    private static String ARG_TAB_POSITION_TO_SET = "tab_to_set";

    private ViewPager mViewPager = null;
    private TabLayout mTabLayout = null;
    private SettingsTabsAdapter mAdapter = null;
    private BroadcastReceiver mUserResponseReceiver = null;
    private MenuItem mSaveItem = null;
    private UserResponse mUserResponse = null;
    /**
     * Page selected when the view is built; it stays 0 unless the arguments hold a non-negative
     * position.
     */
    private int mInitialTabPosition = 0;

    /**
     * Set by checkUnsavedChanges and read later by the Save button of the warning dialog, so they
     * hold the result of the last check when the dialog is answered.
     */
    boolean mProfileSettingsChanged = false;
    boolean mAlarmSettingsChanged = false;


    public SettingsTabsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param tab Position of the tab to display
     * @return A new instance of fragment SettingsTabsFragment.
     */
    public static SettingsTabsFragment newInstance(int tab) {
        SettingsTabsFragment fragment = new SettingsTabsFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so the position survives the fragment being recreated;
        // onCreate reads it once.
        args.putInt(ARG_TAB_POSITION_TO_SET, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, so a missing argument also gives tab 0, and a
            // value such as -1 leaves the default 0 in place.
            if (getArguments().getInt(ARG_TAB_POSITION_TO_SET) >= 0) {
                mInitialTabPosition = getArguments().getInt(ARG_TAB_POSITION_TO_SET);
            }
        }
        // Without this, onCreateOptionsMenu is never called and mSaveItem stays null.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated..");
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPagerSettings);
        // Tab fragments go in the child fragment manager, so this fragment owns them rather than
        // the activity.
        mAdapter = new SettingsTabsAdapter(getChildFragmentManager(), getActivity().getApplicationContext());
        mViewPager.setAdapter(mAdapter);
        // The current item is set before the tab strip is linked below, so the tab strip starts on
        // the same page.
        mViewPager.setCurrentItem(mInitialTabPosition, true);

        // Give the TabLayout the ViewPager
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayoutSettings);
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Keeps every other tab page alive next to the visible one; with three tabs, for example,
        // the limit is two, so swiping never destroys a tab page's view.
        mViewPager.setOffscreenPageLimit(SettingsTabsAdapter.TAB_COUNT - 1);

        // Records the starting tab in preferences; the tab listener below updates it on each later
        // selection.
        mPref.storeSettingsTabPosition(mViewPager.getCurrentItem());

        // On selection, the listener hides any keyboard left open by a text field on the previous
        // tab, moves the pager and stores the new position.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                GMBaseActivity.hideKeyboard(mActivity, false);
                mViewPager.setCurrentItem(tab.getPosition(), true);
                mPref.storeSettingsTabPosition(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "unselected tab : " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayoutSettings);
        // Fixed mode gives each tab an equal share of the width, with no scrolling.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Register for response to refresh the View
        registerUserResponseReceiver();
        // Initialise the user response
        getUserResponse();

        // If First Name not set, Display a message for that
        if (!mPref.getFirstNameComplete()) {
            // Prompts for the first name until the preferences mark it complete.
            GMBaseActivity.showToast(mActivity, getString(R.string.settings_add_first_name), Toast.LENGTH_LONG, true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver added in onViewCreated is removed here, so broadcasts that arrive while the
        // fragment is stopped are not handled.
        unRegisterUserResponseReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_settings, menu);
        // Kept so SendUpdateTask and the response handlers can disable and enable Save.
        mSaveItem = menu.findItem(R.id.action_settings_save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_settings_save:

                // While the add-device fragment is found by its tag, Save does nothing and the
                // method returns false.
                AddDeviceFragment addDevFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                if(addDevFragment == null) {
                    // Hide keyboard
                    BaseActivity.hideKeyboard(mActivity, true);
                    saveProfileSettings();
                    saveAlarmSettings();
                }
                break;

            case android.R.id.home:
                /** Hide the displayed keyboard if any **/
                addDevFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                if(addDevFragment == null) {
                    // Hide keyboard
                    BaseActivity.hideKeyboard(mActivity, true);
                    // Home is consumed (true) only when handled here; checkUnsavedChanges decides
                    // whether to warn, prompt or leave.
                    checkUnsavedChanges(true);
                    result = true;
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Handle the deserialised user response
     * @param userResponse
     */
    public void handleUserResponseDeserialised(UserResponse userResponse) {
        // A deserialised response is handled as a GET_USER reply, with the deserialised flag set
        // for the profile tab.
        handleSettingsResponse(userResponse, Constants.REQUEST_TYPE.GET_USER, true);
    }

    /**
     * Register the receiver that is notified when the deserialised user is ready
     */
    private void registerUserResponseReceiver() {
        // The null check keeps this to one registered receiver, even if it is called again before
        // onStop.
        if (mUserResponseReceiver == null) {
            mUserResponseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive..User is ready..get.");
                    // Only forwards the event to the host's interaction listener with the settings
                    // fragment tag; the listener decides what to do.
                    mListener.onFragmentInteraction(8, Constants.FRAGMENT_SETTINGS);
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("pfo.intent.action.ACTION_DESERIALIZED_USER");

            mActivity.registerReceiver(mUserResponseReceiver, filter);
        }
    }

    /**
     * Unregister the receiver that listens for the deserialised user
     */
    private void unRegisterUserResponseReceiver() {
        if (mUserResponseReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the field is cleared either way, so the next registration creates a
                // new one.
                mActivity.unregisterReceiver(mUserResponseReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered..");
            }
            mUserResponseReceiver = null;
        }
    }

    @Override
    public void onFragmentVisible() {
        // Forwards visibility to each tab fragment the adapter currently holds, skipping any that
        // are null.
        setToolbar();
        ProfileSettingsFragment profileSettingsFragment = getProfileFragment();
        if(profileSettingsFragment != null) {
            profileSettingsFragment.onFragmentVisible();
        }

        AlarmSettingsFragment alarmSettingsFragment = getAlarmSettingsFragment();
        if(alarmSettingsFragment != null) {
            alarmSettingsFragment.onFragmentVisible();
        }

        DevicesFragment devicesFragment = getDevicesFragment();
        if(devicesFragment != null) {
            devicesFragment.onFragmentVisible();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setToolbar();
    }

    private void setToolbar() {
        setToolbarColor(false, getString(R.string.action_bar_title_settings),
                ContextCompat.getColor(mActivity, R.color.PFO_CYAN),
                ContextCompat.getColor(mActivity, R.color.white));
        // Locks the navigation drawer while settings are shown.
        mActivity.lockDrawer();
    }

    private void saveProfileSettings() {
        User user = null;
        Uri uri = null;

        // Get data from the ProfileSettings
        ProfileSettingsFragment fragment = getProfileFragment();
        if(fragment != null) {
            // The user built from the profile tab's current input; it stays null when that tab is
            // not available.
            user = fragment.getUserCurrentState();
        }

        if(fragment != null) {
            fragment.getUserPreviousState();
        }

        if(fragment != null) {
            // A null uri means no new picture, and SendUpdateTask then sets the picture to null.
            uri = fragment.getChangedProfilePicture();
        }

        // Without the profile page there is nothing to save.
        if(user == null) {
            return;
        }

        // Checks run in order: an empty first name brings the alert, a non-null number must pass
        // isGlobalPhoneNumber, and the network must be up; only then is the update sent. For
        // example, a first name "" shows the dialog and nothing is sent, while a null number
        // passes straight to the network check.
        if(user != null && (user.getFirstName() == null || (user.getFirstName() != null && user.getFirstName().length() < 1))) {
            showFirstNameAlertDialog(mActivity, getString(R.string.profile_first_name_message));

        } else if(user.getMsisdn() != null &&(user.getMsisdn() == null || !PhoneNumberUtils.isGlobalPhoneNumber(user.getMsisdn()))) {
            // Phone number is invalid
            GMBaseActivity.showToast(mActivity, getString(R.string.invalid_mobile_number)
                    + ": " + user.getMsisdn(), Toast.LENGTH_LONG, true);

        } else if(!Utils.isNetworkAvailable(getActivity().getApplicationContext())) {
            GMBaseActivity.showToast(mActivity, getString(R.string.no_network_available),
                    Toast.LENGTH_LONG, true);

        } else {
            // isExit is false, so the screen stays open after the request is sent.
            new SendUpdateTask(mActivity, user, uri, false).execute();
        }
    }

    /**
     * Send Profile Update request to the server
     */
    private class SendUpdateTask extends AsyncTask<Void, Void, String> {

        /**
         * Used to read the picture, to send the request and, when exiting, to pop the back stack;
         * that last step casts it to MainActivity.
         */
        private Activity mActivity;
        private User mUser;
        private Uri mUri;
        private boolean mIsExit;

        public SendUpdateTask(Activity activity, User user, Uri uri, boolean isExit) {
            mActivity = activity;
            mUser = user;
            mUri = uri;
            mIsExit = isExit;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Reads the whole picture off the main thread; NO_WRAP gives one Base64 string without
            // line breaks, and null when no picture changed.
            return (mUri != null)
                    ? Base64.encodeToString(Converter.getUriByteArray(mActivity, mUri), Base64.NO_WRAP)
                    : null;
        }

        @Override
        protected void onPostExecute(String picture) {
            super.onPostExecute(picture);
            // Runs on the main thread. It sets the picture and clears email, id, devices and
            // friends on the User object the profile tab returned, before that object is sent.
            mUser.setPicture(picture);
            mUser.setEmail(null);
            mUser.setId(null);
            mUser.setDevices(null);
            mUser.setFriends(null);

            // Disable Save Item until the request completes
            mSaveItem.setEnabled(false);
            // Save stays disabled until handleSettingsResponse or handleSettingsResponseFailure
            // enables it again.
            ServerRequests.updateUser(mActivity, mUser, Constants.FRAGMENT_SETTINGS);
            if(getProfileFragment() != null) {
                // Shows the profile tab's refresh indicator while the update is pending.
                getProfileFragment().setRefreshing(true);
            }

            // When saving on the way out, this leaves the screen at once, without waiting for the
            // server reply.
            if(mIsExit) {
                ((MainActivity) mActivity).getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void saveAlarmSettings() {

    }

    /**
     * Check the pull plug box in the alarm settings
     */
    public void enablePullCheckBox() {
        // Reads mAdapter without a null check, so this and the two methods below may only be
        // called after onViewCreated.
        AlarmSettingsFragment alarmSettingsFragment = (AlarmSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM);
        if(alarmSettingsFragment !=null) {
            alarmSettingsFragment.checkPullPlug(true);
        }
    }

    /**
     * Check the ICE button box in the alarm settings
     */
    public void enableSosCheckBox() {
        AlarmSettingsFragment alarmSettingsFragment = (AlarmSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM);
        if(alarmSettingsFragment !=null) {
            alarmSettingsFragment.checkIceButton(true);
        }
    }

    /**
     * Update the set alarm code text in the alarm settings
     */
    public void changeSetAlarmCodeText() {
        AlarmSettingsFragment alarmSettingsFragment = (AlarmSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM);
        if(alarmSettingsFragment !=null) {
            alarmSettingsFragment.changeSetAlarmCodeText();
        }
    }

    @Override
    public void onClick(View view) {

    }

    public void setCurrentTab(int position) {
        // Needs mViewPager, so it may only be called once the view exists.
        mViewPager.setCurrentItem(position, true);
    }

    public void setCroppedImage(Uri uri) {
        if(getProfileFragment() != null) {
            // Passes the cropped image to the profile tab, if that tab exists.
            getProfileFragment().setCroppedImage(uri);
        }
    }

    public ProfileSettingsFragment getProfileFragment() {
        // Returns null before the adapter exists or when the adapter has no fragment for the tab;
        // getFragment is called twice, once to test and once to return.
        return (mAdapter != null && mAdapter.getFragment(SettingsTabsAdapter.TAB_PROFILE) != null)
                ? (ProfileSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_PROFILE)
                : null;
    }

    public AlarmSettingsFragment getAlarmSettingsFragment() {
        return (mAdapter != null && mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM) != null)
                ? (AlarmSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM)
                : null;
    }

    public DevicesFragment getDevicesFragment() {
        return (mAdapter != null && mAdapter.getFragment(SettingsTabsAdapter.TAB_DEVICES) != null)
                ? (DevicesFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_DEVICES)
                : null;
    }

    private void getUserResponse() {
        new AsyncTask<Void, Void, UserResponse>() {
            @Override
            protected UserResponse doInBackground(Void... voids) {
                // Fetches the user response from the host off the main thread; the cast requires
                // the host to be MainActivity.
                return ((MainActivity) getActivity()).getUserResponse();
            }

            @Override
            protected void onPostExecute(UserResponse userResponse) {
                super.onPostExecute(userResponse);
                mUserResponse = userResponse;
                Log.d(TAG, "Received UserResponse from MainActivity : " + String.valueOf(mUserResponse));
                // A null result enables Save again but leaves the tabs untouched.
                handleSettingsResponse(mUserResponse, Constants.REQUEST_TYPE.GET_USER, true);
            }
        }.execute();
    }

    public void handleSettingsResponse(UserResponse response, Constants.REQUEST_TYPE request,
                                       boolean isDeserializedUserResponse) {
        // Every response enables Save, GET_USER replies included, so a load reply finishing after
        // an update also enables it.
        if(mSaveItem != null) mSaveItem.setEnabled(true);

        Log.d(TAG, "handleSettingsResponse.");
        if(response != null) {
            ProfileSettingsFragment profileSettingsFragment = (ProfileSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_PROFILE);
            if(profileSettingsFragment != null) {
                // The profile tab handles only GET_USER, by filling in the fields, and
                // UPDATE_USER, as a success; other request types pass it by.
                if(Constants.REQUEST_TYPE.GET_USER == request) {
                    profileSettingsFragment.handleGetUserResponse(response.getUser(), isDeserializedUserResponse);
                } else if(Constants.REQUEST_TYPE.UPDATE_USER == request){
                    profileSettingsFragment.handleProfileUpdateSuccess(response);
                }
            }

            DevicesFragment devicesFragment = (DevicesFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_DEVICES);
            if(devicesFragment != null) {
                // Devices are refreshed for every request except UPDATE_USER; a response with no
                // user gives them null.
                if(Constants.REQUEST_TYPE.UPDATE_USER != request) {
                    devicesFragment.handleDevicesResponse((response.getUser() != null)
                            ? response.getUser().getDevices() : null);
                }
            }
        }
    }

    public void handleSettingsResponseFailure(ErrorResponse errorResponse, Constants.REQUEST_TYPE request) {
        // Unlike handleSettingsResponse, this does not check mSaveItem for null, so the options
        // menu must already be created.
        mSaveItem.setEnabled(true);

        ProfileSettingsFragment profileSettingsFragment = (ProfileSettingsFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_PROFILE);
        if(profileSettingsFragment != null) {
            // On failure, both tabs are given null, and the profile tab is told the data is not
            // deserialised.
            profileSettingsFragment.handleGetUserResponse(null, false);
        }

        DevicesFragment devicesFragment = (DevicesFragment) mAdapter.getFragment(SettingsTabsAdapter.TAB_DEVICES);
        if(devicesFragment != null) {
            devicesFragment.handleDevicesResponse(null);
        }
    }

    /**
     *
     * @param isExit true if the user intends to exit the settings
     */
    public void checkUnsavedChanges(boolean isExit) {
        // Checks run in order: an empty first name brings one alert, a first name added for the
        // first time brings another, and otherwise the unsaved-change flags are computed. Changes
        // bring the save warning; no changes with isExit leave the screen.
        ProfileSettingsFragment profileSettingsFragment = (ProfileSettingsFragment)
                mAdapter.getFragment(SettingsTabsAdapter.TAB_PROFILE);

        AlarmSettingsFragment alarmSettingsFragment = (AlarmSettingsFragment)
                mAdapter.getFragment(SettingsTabsAdapter.TAB_ALARM);

        User user = null;

        if(profileSettingsFragment != null) {
            user = profileSettingsFragment.getUserCurrentState();
        }

        if(user != null && (user.getFirstName() == null ||
                (user.getFirstName() != null && user.getFirstName().length() < 1))) {
            showFirstNameAlertDialog(mActivity, getString(R.string.profile_first_name_message));

        } else if(profileSettingsFragment != null &&
                profileSettingsFragment.isFirstNameAddedFirstTime()) {
            showFirstNameAlertDialog(mActivity, getString(R.string.profile_save_first_name_message));

        }else {
            if(profileSettingsFragment != null) {
                // A flag changes only when its tab exists; otherwise it keeps its value from the
                // last check.
                mProfileSettingsChanged = profileSettingsFragment.checkUnsavedProfileSettings();
            }

            if(alarmSettingsFragment != null) {
                mAlarmSettingsChanged = alarmSettingsFragment.checkUnsavedAlarmSettings();
            }
            Log.d(TAG, "chackUnsavedProfileSettings. isChanged ? " + mProfileSettingsChanged);
            Log.d(TAG, "alarmSettingsChanged. isChanged ? " + mAlarmSettingsChanged);

            if(mProfileSettingsChanged || mAlarmSettingsChanged) {
                // Show dialog
                String message = null;
                String changedListStr = "";
                // Reset so that the user and picture reach the dialog only when the profile
                // changed.
                user = null;
                Uri picture = null;

                if(mProfileSettingsChanged) {
                    if(profileSettingsFragment != null) {
                        user = profileSettingsFragment.getUserCurrentState();
                    }
                    if(profileSettingsFragment != null) {
                        picture = profileSettingsFragment.getChangedProfilePicture();
                    }
                    changedListStr = getResources().getString(R.string.profile_settings);
                }

                if(mAlarmSettingsChanged) {
                    if(changedListStr.length() > 0) {
                        // With both flags set, the list reads "<profile settings> and <alarm
                        // settings>"; with only the alarm flag, it is the alarm string alone, and
                        // either is formatted into the unsaved-changes message.
                        changedListStr = changedListStr + " and "
                                + getResources().getString(R.string.alarm_settings);
                    } else {
                        changedListStr = getResources().getString(R.string.alarm_settings);
                    }
                }

                message = String.format(getResources().getString(R.string.unsaved_changes_message),
                        changedListStr);

                showSaveWarningDialog(mActivity, user, picture, isExit, message);

            } else {
                if(isExit) {
                    // No changes and exiting: onBackPressed runs first, and the back stack is
                    // popped only if handleBackPressed returns false.
                    onBackPressed();
                    if (!handleBackPressed(getFragmentManager())) {
                        getFragmentManager().popBackStack();
                    }
                }
            }
        }
    }

    private void showFirstNameAlertDialog(Context context, String message) {
        DialogFragment.newInstance(getString(R.string.profile_first_name_title),
                message, true, R.string.ok, 0)
                .setPositiveButtonListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK jumps to the profile tab and calls setCurrentName there;
                        // getProfileFragment is not checked for null, so the tab must exist.
                        mViewPager.setCurrentItem(SettingsTabsAdapter.TAB_PROFILE, true);

                        ProfileSettingsFragment profileSettingsFragment = getProfileFragment();
                        profileSettingsFragment.setCurrentName();
                    }
                }).show(mFragmentManager, DialogFragment.TAG);
    }

    private void showSaveWarningDialog(final MainActivity context, final User user, final Uri uri,
                                       final boolean isExit, String message) {

        DialogFragment.newInstance(getString(R.string.unsaved_changes_title),
                message, true, R.string.save, R.string.cancel)
                .setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save sends the profile with the isExit of the check that opened the
                        // dialog, so exiting pops the back stack once the request is sent; the
                        // alarm branch runs separately.
                        if(mProfileSettingsChanged) {
                            // Save settings
                            new SendUpdateTask(context, user, uri, isExit).execute();
                        }

                        if(mAlarmSettingsChanged) {
                            // Save settings
                            saveAlarmSettings();
                        }
                    }
                }).setNegativeButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel always pops the back stack, discarding the changes even when isExit was
                // false.
                mFragmentManager.popBackStack();
            }
        }).show(mFragmentManager, DialogFragment.TAG);
    }


    /**
     * Receive the result of the image capture/pick task
     * @param requestCode request code of the task
     * @param resultCode result code of the task
     * @param intent the activity intent involved in the task
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a picked-image result that carries a data Uri is handled; other results and empty
        // intents are ignored.
        if(requestCode == BaseActivity.REQUEST_CODE_LOAD_IMAGE && intent != null
                && intent.getData() != null) {

            Uri pictureUri = intent.getData();

            // Launch the ImageCropperFragment
            mFragmentManager.beginTransaction()
                    .add(R.id.container, ImageCropperFragment.newInstance(pictureUri.toString(),
                            requestCode), Constants.FRAGMENT_IMAGE_CROPPER)
                    .addToBackStack(Constants.FRAGMENT_IMAGE_CROPPER)
                    .commitAllowingStateLoss();
        }
    }
}

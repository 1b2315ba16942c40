/*
 * Runs the login screen: it builds a Device record for the handset, shows an embedded intro child
 * fragment, and reacts to server results for registration and login. onViewCreated creates
 * mDevice, which handleRegisterAndLoginResponse later reuses for the login request that follows a
 * successful registration. Activity results go to whichever of the embedded register or login
 * child fragments is present. A successful login replaces the whole screen with either an alarm
 * screen or the main screen, and a 401 result shows a failure dialog.
 */
package com.taldavia.shield.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.LoginResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.GCMHelper;
import com.taldavia.shield.client.utils.Utils;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import retrofit2.Response;

public class LoginFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the email and onCreate reads it back.
     */
    private static final String PARAMS_EMAIL = "email";
    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Stays null when the fragment was created without an email, because no arguments bundle is
     * set in that case.
     */
    private String mEmail;
    private ImageView mLogoImageView;
    private LinearLayout mLinearLogoLogin;
    /**
     * Built once per view in onViewCreated and sent with the login request after registration, so
     * it is null until the view exists.
     */
    private Device mDevice;
    private DeviceProperties mDeviceProperties;

    /**
     * A null email leaves the fragment without arguments, so onCreate skips the read and mEmail
     * remains null rather than empty.
     */
    public static LoginFragment newInstance(String email) {
        LoginFragment fragment = new LoginFragment();

        if(email != null) {
            Bundle paramsBundle = new Bundle();
            paramsBundle.putString(PARAMS_EMAIL, email);
            fragment.setArguments(paramsBundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The empty-string default applies only when arguments exist but lack the key.
            mEmail = bundle.getString(PARAMS_EMAIL, "");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mLogoImageView  = (ImageView)view.findViewById(R.id.imageLogoLogin);
        mLinearLogoLogin = (LinearLayout)view.findViewById(R.id.linearLogoLogin);

        // Only the device name is filled in here; the other four constructor values are passed as
        // nulls and zero.
        mDeviceProperties    = new DeviceProperties(Utils.getDeviceName(), null, null, null, 0);

        //create request for device
        if(Constants.IMEI == null || Constants.IMEI.isEmpty()) {
            // With no usable IMEI, the identifier argument is the push token behind a fixed
            // prefix, for example "Dummytoken_" followed by the token; otherwise the IMEI is used
            // directly.
            mDevice = new Device(Constants.DEVICE_TYPE, "Dummytoken_" + GCMHelper.getPushToken(mActivity),
                    mPref.getPushToken(), mDeviceProperties);
        }else {
            mDevice = new Device(Constants.DEVICE_TYPE, Constants.IMEI,
                    mPref.getPushToken(), mDeviceProperties);
        }

        // The child is handed the same device objects built above, so both fragments work from
        // this device record. commitAllowingStateLoss lets the replace go through even if the host
        // state was already saved, instead of throwing.
        EmbeddedIntroFragment fragment = EmbeddedIntroFragment.newInstance(mEmail);
        fragment.setDeviceProperties(mDeviceProperties);
        fragment.setDevice(mDevice);
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(0, R.anim.fade_out)
                .replace(R.id.expandable_container, fragment, Constants.FRAGMENT_EMBEDDED_INTRO)
                .commitAllowingStateLoss();

    }

    /**
     * Results are forwarded to at most one child: the register fragment wins when both tags are
     * present, and nothing is forwarded when neither is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EmbeddedRegisterFragment registerFragment = null;
        if (getChildFragmentManager() != null) {
            registerFragment = (EmbeddedRegisterFragment) getChildFragmentManager()
                    .findFragmentByTag(Constants.FRAGMENT_EMBEDDED_REGISTER);
        }
        EmbeddedLoginFragment embeddedLoginFragment = null;
        if (getChildFragmentManager() != null) {
            embeddedLoginFragment = (EmbeddedLoginFragment) getChildFragmentManager()
                    .findFragmentByTag(Constants.FRAGMENT_EMBEDDED_LOGIN);
        }

        if(registerFragment != null) {
            registerFragment.onActivityResult(requestCode, resultCode, data);
        }else if(embeddedLoginFragment != null) {
            embeddedLoginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The drawer stays locked while this screen is started; onStop unlocks it, so the two calls
     * must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        mActivity.lockDrawer();
        hideToolbar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFragmentVisible() {
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.unlockDrawer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Both logo helpers do nothing before onViewCreated has found the logo container.
     */
    public void resetLogoPosition() {
        if(mLinearLogoLogin != null)
            mLinearLogoLogin.setTranslationY(0.0f);
    }

    /**
     * Moves the logo container down by the dimension resource; resetLogoPosition moves it back to
     * zero.
     */
    public void setLogoPosition() {
        if(mLinearLogoLogin != null)
            mLinearLogoLogin.setTranslationY(getResources()
                    .getDimension(R.dimen.pfo_login_logo_translation_height));
    }
    @Override
    public void onClick(View view) {
    }

    /**
     * Only status 200 and 401 are acted on, and any other code falls through without feedback. For
     * 200, requestType picks the branch: REGISTER goes on to log in with the details just entered,
     * and LOGIN moves to the next screen.
     */
    public void handleRegisterAndLoginResponse(int errorCode
            , Response response, Constants.REQUEST_TYPE requestType, String message, boolean isAnAlarmExisting) {
        Log.d(TAG, "handleRegisterAndLoginResponse.");
        switch (errorCode) {
            case 200:
                switch (requestType) {
                    case REGISTER:
                        if(errorCode == 200) {
                            //start login
                            if(!Utils.isNetworkAvailable(mActivity)) {
                                Utils.showNoNetworkDialog(mActivity);
                            }else {
                                EmbeddedRegisterFragment registerFragment = (EmbeddedRegisterFragment) getChildFragmentManager()
                                        .findFragmentByTag(Constants.FRAGMENT_EMBEDDED_REGISTER);
                                if(registerFragment != null) {
                                    // The login is sent only if the register child exists and its
                                    // own check of the entered details passes.
                                    if(registerFragment.verifyLoginDetails()) {
                                        // Asks the host to show progress with the logging-in text
                                        // before the request starts.
                                        mListener.onFragmentInteraction(
                                                1,
                                                getResources().getString(R.string.progress_logging_in)
                                        );
                                        // The device token is reset to the current push token just
                                        // before the request, replacing the value set when mDevice
                                        // was built.
                                        mDevice.setDeviceToken(GCMHelper.getPushToken(mActivity));
                                        ServerRequests.login(
                                                mActivity,
                                                registerFragment.getEmail(),
                                                registerFragment.getPassword(),
                                                mDevice,
                                                Constants.FRAGMENT_LOGIN

                                        );
                                    }
                                }
                            }

                        }else {
                            GMBaseActivity.showToast(mActivity, message
                                    , Toast.LENGTH_SHORT, true);
                        }
                        break;
                    case LOGIN:
                        // A finished login clears the flag that is set through
                        // setGPlusThroughButton.
                        mPref.setGPlusThroughButton(false);
                        LoginResponse loginResponse = (LoginResponse)response.body();
                        // Without a fragment manager, no screen change happens and location
                        // tracking is not started.
                        if(mFragmentManager != null) {
                            // When the server reports an alarm already running, the alarm state is
                            // saved, a notification is shown and the cancel-alarm screen opens
                            // instead of the main screen.
                            if(isAnAlarmExisting) {
                                mPref.setAlarmActive(true);
                                String alarmWasSent = getString(R.string.alarm_was_sent) + " " + getString(R.string.cancel_active_alarm_text);
                                        InstantNotification.getInstance(mApplication)
                                        .showNotification(alarmWasSent, InstantNotification.Action.ACTION_ALARM,
                                                false, false, false, false);
                                AlarmFragment alarmFragment = AlarmFragment.newInstance(getActivity().getApplicationContext(), AlarmFragment.TYPE_ALARM, isAnAlarmExisting, false);

                                if(alarmFragment != null) {
                                    mFragmentManager.beginTransaction()
                                            .setCustomAnimations(
                                                    R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                                            .replace(R.id.container, alarmFragment, Constants.FRAGMENT_CANCEL_ALARM)
                                            .commitAllowingStateLoss();
                                }
                            }else {
                                mFragmentManager.beginTransaction()
                                        .setCustomAnimations(
                                                R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                                        .replace(R.id.container, MainFragment.newInstance(), Constants.FRAGMENT_MAIN)
                                        .commitAllowingStateLoss();
                            }

                            // Location tracking starts only if the stored preferences say the user
                            // is logged in.
                            if(mPref.isUserLoggedin()) {
                                LocationsManager.getInstance(mApplication)
                                        .trackLocations();
                            }
                        }
                        break;
                }
                break;
            case 401:
                showLoginFailedDialog();
                break;
        }
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * Shown on a 401 result; both buttons just close the dialog, since the positive handler only
     * calls the default behaviour.
     */
    private void showLoginFailedDialog() {
        Dialog.Builder mAlertDialogBuilder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }

        }.message(getResources().getString(R.string.message_register_login))
                .title(getResources().getString(R.string.title_login_failed))
                .positiveAction(getString(android.R.string.yes))
                .negativeAction(getString(android.R.string.no));

        DialogFragment fragment = DialogFragment.newInstance(mAlertDialogBuilder);

        // show it
        fragment.show(mFragmentManager, null);
    }

    /**
     * Returns the email passed to newInstance, or null when none was given.
     */
    public String getEmail() {
        return mEmail;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

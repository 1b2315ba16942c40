/*
 * Shows an email-and-password sign-in form and starts one of four flows from it: a server login,
 * Google sign-in, Facebook sign-in, or a password-reset request. The email field is pre-filled
 * from saved preferences or from the email passed to newInstance. onClick sends each button to its
 * handler. Every flow except cancel first checks that the network is available, and reports
 * progress or the Google choice through mListener. The host must call setDevice before an email
 * login, because login writes a push token into that Device. The Facebook flow needs this
 * fragment's onActivityResult to run after facebookLogin has created mCallbackManager.
 */
package com.taldavia.shield.client.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valdador.android.OnFragmentInteractionListener;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.GCMHelper;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import java.util.Arrays;

public class EmbeddedLoginFragment extends BaseFragment  {

    public static final String TAG = EmbeddedLoginFragment.class.getSimpleName();

    private DialogFragment mPasswordReminderDialog;

    /**
     * Serves both as the argument-bundle key and, in facebookLogin, as the single read permission
     * requested from Facebook.
     */
    private static final String PARAMS_EMAIL = "email";

    private String mEmail;

    private Device mDevice;
    private DeviceProperties mDeviceProperties;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private Button mButtonLogin;
    private Button mButtonCancel;
    private TextInputLayout mLayoutEmail;
    private TextInputLayout mLayoutPassword;
    private TextView mForgotPassword;
    private LinearLayout mButtonGConnect;
    private LinearLayout mButtonFBConnect;

    /**
     * Stays null until facebookLogin runs; onActivityResult forwards results through it, so it
     * must be set before any activity result arrives.
     */
    private CallbackManager mCallbackManager = null;

    /**
     * The email is stored in the fragment arguments rather than a field, so the framework can hand
     * it back to onCreate when it recreates the fragment.
     */
    public static EmbeddedLoginFragment newInstance(String email) {
        EmbeddedLoginFragment fragment = new EmbeddedLoginFragment();

        Bundle arguments = new Bundle();
        arguments.putString(PARAMS_EMAIL, email);

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives an empty string, which onViewCreated treats the same as no
            // email.
            mEmail = bundle.getString(PARAMS_EMAIL, "");
        }
    }

    @Override
    public void onFragmentVisible() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_embedded_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        mEditEmail = (EditText) view.findViewById(R.id.editEmailLogin);
        mEditPassword = (EditText) view.findViewById(R.id.editPasswordLogin);
        mButtonGConnect = (LinearLayout) view.findViewById(R.id.buttonGLogin);
        mButtonFBConnect = (LinearLayout) view.findViewById(R.id.buttonFBLogin);
        mForgotPassword = (TextView) view.findViewById(R.id.forgotPassword);
        mButtonLogin = (Button) view.findViewById(R.id.buttonLogin);
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancelLogin);

        mButtonLogin.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonGConnect.setOnClickListener(this);
        mButtonFBConnect.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);

        // The saved email is applied first, and a non-empty argument email below overwrites it, so
        // an email passed to newInstance takes priority.
        if (mPref.getEmailID() != null && mPref.getEmailID().length() > 0) {
            mEditEmail.setText(mPref.getEmailID());
        }

        if (mEmail != null && !mEmail.isEmpty()) {
            mEditEmail.setText(mEmail);
        }

        mEditEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // With long-click off, a long press on the password field does not open the text-selection
        // and copy menu.
        mEditPassword.setLongClickable(false);

        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // The keyboard's Done action on the password field submits the form just like the
                // login button; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        EmbeddedIntroFragment fragment = (EmbeddedIntroFragment) getFragmentManager().
                findFragmentByTag(Constants.FRAGMENT_EMBEDDED_INTRO);
    }

    @Override
    public void onStop() {
        super.onStop();
        EmbeddedIntroFragment fragment = (EmbeddedIntroFragment) getFragmentManager().
                findFragmentByTag(Constants.FRAGMENT_EMBEDDED_INTRO);
    }

    /**
     * Every check runs even after one fails, so the email and password errors can appear together,
     * and the result is false if any check failed. Only the password length is tested: "abc1234"
     * (7 characters) gets password_8_char, while "abcd1234" (8) passes.
     */
    public boolean verifyLoginDetails()
    {
        boolean returnValue = true;
        // check email format
        if( mEditEmail.getText().toString().length() <= 0 ){
            // show empty email error
            returnValue = false;
            mEditEmail.setError(getResources().getString(R.string.no_email));
        }
        else { // not empty, check validity of email
            if (Utils.isValidEmail(mEditEmail.getText().toString()) == false){
                returnValue = false;
                mEditEmail.setError(getResources().getString(R.string.email_invalid));
            }
        }

        //check password
        if (mEditPassword.getText().toString().length() <= 0 ){
            returnValue = false;
            mEditPassword.setError(getResources().getString(R.string.no_password));
        }
        else if( mEditPassword.getText().toString().length() < 8 ){
            returnValue = false;
            mEditPassword.setError(getResources().getString(R.string.password_8_char));
        }

        return returnValue;
    }

    public void setDevice(Device device) {
        this.mDevice = device;
    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        this.mDeviceProperties = deviceProperties;
    }

    public String getEmail() {
        return mEditEmail.getText().toString();
    }

    public String getPassword() {
        return mEditPassword.getText().toString();
    }

    @Override
    public void onClick(View view) {

        // The keyboard is hidden before any branch runs, using the password field's window token,
        // which serves for the whole window.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);

        switch (view.getId()) {
            case R.id.buttonLogin:
                login();
                break;
            case R.id.buttonGLogin:
                if (!Utils.isNetworkAvailable(mActivity)) {
                    Utils.showNoNetworkDialog(mActivity);
                } else {
                    // Google sign-in is not handled here; code 0 tells the listener to start it.
                    mListener.onFragmentInteraction(0);
                }
                break;
            case R.id.buttonFBLogin:
                if (!Utils.isNetworkAvailable(mActivity)) {
                    Utils.showNoNetworkDialog(mActivity);
                } else {
                    facebookLogin();
                }
                break;
            case R.id.forgotPassword:
                // The email format is checked before the network, so an invalid address shows a
                // field error even when offline, and the dialog only opens for a valid address.
                if (!Utils.isValidEmail(mEditEmail.getText().toString())) {
                    // email format is incorrect
                    mEditEmail.setError(getResources().getString(R.string.enter_valid_email));
                } else {
                    if (!Utils.isNetworkAvailable(mActivity)) {
                        Utils.showNoNetworkDialog(mActivity);
                    } else {
                        showPasswordReminderDialog(mListener);
                    }
                }
                break;
            case R.id.buttonCancelLogin:
                // The fragment manager is null once the fragment is detached, and the null check
                // lets cancel do nothing in that case.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    private void login() {
        if (verifyLoginDetails() == true) {

            if (!Utils.isNetworkAvailable(mActivity)) {
                Utils.showNoNetworkDialog(mActivity);
            } else {
                // network is available
                mListener.onFragmentInteraction(1,
                        getResources().getString(R.string.progress_logging_in));
                // Runs after verifyLoginDetails has passed and the network check, and after
                // progress code 1 has been sent to the listener. It needs mDevice set by
                // setDevice, and refreshes the device's push token before the credentials are
                // sent.
                mDevice.setDeviceToken(GCMHelper.getPushToken(mActivity));
                ServerRequests.login(mActivity,mEditEmail.getText().toString(),
                        mEditPassword.getText().toString(), mDevice,Constants.FRAGMENT_LOGIN);

            }
        }
    }

    /**
     * The dialog is kept in a field of this fragment instance; a later call replaces it.
     */
    public void showPasswordReminderDialog(final OnFragmentInteractionListener listener) {
        // The body is formatted with the email as it stands when the dialog opens, and the field
        // keeps the dialog, so calling this again replaces the earlier one.
        mPasswordReminderDialog = DialogFragment.newInstance(
                getString(R.string.forgot_password_title),
                String.format(getString(R.string.forgot_password_body), mEditEmail.getText().toString()),
                true,
                R.string.ok, 0
        )
                .setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // on ok
                        listener.onFragmentInteraction(1, getString(R.string.progress_reset_pw));
                        // The email is read from the field again when OK is tapped, not taken from
                        // the formatted body, and the listener's progress code 1 goes out before
                        // the reset request.
                        ServerRequests.resetPassword(mActivity, mEditEmail.getText().toString(), Constants.FRAGMENT_RESET_PASSWORD);
                    }
                });
        mPasswordReminderDialog.show(mFragmentManager, DialogFragment.TAG);
    }

    private void facebookLogin(){
        // Each call creates a new CallbackManager and registers a new callback on the shared
        // LoginManager instance, so the most recent call's callback is the one tied to
        // mCallbackManager.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "FB Login Successful.");
                if (loginResult != null && loginResult.getAccessToken() != null
                        && loginResult.getAccessToken().getToken() != null) {
                    // The Facebook access token is saved to preferences before the server
                    // exchange, and only when the result, its token object and the token string
                    // are all non-null.
                    SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getInstance(getActivity());
                    preferencesHelper.storeToken(loginResult.getAccessToken().getToken());
                    Device device = null;
                    // A parent fragment must be a LoginFragment or the cast throws; with no
                    // parent, the server call goes out with a null device.
                    if (getParentFragment() != null) {
                        device = ((LoginFragment) getParentFragment()).getDevice();
                    }
                    ServerRequests.loginWithFacebook(getActivity(), loginResult.getAccessToken().getToken(), device,Constants.FRAGMENT_LOGIN_FB);
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "FB Login cancelled..");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "FB Login failed. Exception : " + e.toString());
                // Errors are only logged unless the network is down, in which case the no-network
                // dialog is also shown.
                if(!Utils.isNetworkAvailable(mActivity))
                    Utils.showNoNetworkDialog(mActivity);
            }
        });

        // The login screen is launched from the parent fragment and asks only for the "email"
        // permission held in PARAMS_EMAIL.
        LoginManager.getInstance().logInWithReadPermissions(getParentFragment(), Arrays.asList(PARAMS_EMAIL));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the activity result to the Facebook callback manager, which dispatches it to the
        // callback registered in facebookLogin.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}

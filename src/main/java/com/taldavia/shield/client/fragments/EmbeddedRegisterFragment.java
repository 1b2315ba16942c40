/*
 * Shows a sign-up form for email, password and first name and checks all three fields locally. A
 * valid form with network access does not contact the server here. Instead it opens a
 * terms-and-conditions screen on top and passes it the entered values. The Google and Facebook
 * buttons run the same network-checked flows as the embedded login form: Google goes to the
 * listener as code 0, and Facebook runs through the SDK's LoginManager with results forwarded in
 * onActivityResult. The cancel button pops the back stack.
 */
package com.taldavia.shield.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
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
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import java.util.Arrays;
import java.util.regex.Pattern;

public class EmbeddedRegisterFragment extends BaseFragment {

    public static final String TAG = EmbeddedRegisterFragment.class.getSimpleName();
    /**
     * Accepts one or more ASCII letters, digits or spaces and nothing else. "Ann Lee" matches,
     * while "Anne-Marie" and "José" fail because of the hyphen and the accented letter.
     */
    private static final String USER_REGEX = "^[a-zA-Z0-9 ]+$";

    private Device mDevice;
    private DeviceProperties mDeviceProperties;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditFirstname;
    private Button mButtonRegister;
    private Button mButtonCancel;
    private TextInputLayout mLayoutEmail;
    private TextInputLayout mLayoutPassword;
    private TextInputLayout mLayoutFirstname;
    private LinearLayout mButtonGConnect;
    private LinearLayout mButtonFBConnect;

    /**
     * Null until facebookLogin creates it; onActivityResult depends on it having been created
     * first.
     */
    private CallbackManager mCallbackManager = null;

    /**
     * Takes no arguments, so nothing is restored from a bundle in onCreate.
     */
    public static EmbeddedRegisterFragment newInstance() {
        return new EmbeddedRegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentVisible() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_embedded_register, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        mEditEmail = (EditText) view.findViewById(R.id.editEmailRegister);
        mEditPassword = (EditText) view.findViewById(R.id.editPasswordRegister);
        mEditFirstname = (EditText) view.findViewById(R.id.editFirstnameRegister);
        mButtonGConnect = (LinearLayout) view.findViewById(R.id.buttonGRegister);
        mButtonFBConnect = (LinearLayout) view.findViewById(R.id.buttonFBRegister);
        mButtonRegister = (Button) view.findViewById(R.id.buttonSignupRegister);
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancelRegister);

        mButtonRegister.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonGConnect.setOnClickListener(this);
        mButtonFBConnect.setOnClickListener(this);

        // Turns off long-press text selection on the password field, so its copy menu cannot be
        // opened that way.
        mEditPassword.setLongClickable(false);

        // First name is the field that submits on the keyboard's Done action, in the same way as
        // the sign-up button.
        mEditFirstname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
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
     * Checks email, password and first name one after another without stopping early, so each
     * invalid field shows its own error in a single pass, and any failure makes the result false.
     */
    public boolean verifyLoginDetails()
    {
        boolean returnValue = true;
        // The pattern is compiled again on every validation call.
        Pattern namePattern = Pattern.compile(USER_REGEX);

        // check email format
        if( mEditEmail.getText().toString().length() <= 0 ){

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

        //check firstname
        if( mEditFirstname.getText().toString().length() <= 0 ){
            // show empty error
            returnValue = false;
            mEditFirstname.setError(getResources().getString(R.string.no_firstname));
        } else if (!namePattern.matcher(mEditFirstname.getText().toString()).matches()) {
            // Only entered text is checked for its format, so an empty name keeps its own error.
            returnValue = false;
            mEditFirstname.setError(getString(R.string.firstname_format_error));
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

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard before dispatching, using the password field's window token for the
        // shared window.
        imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);

        switch (view.getId()) {

            case R.id.buttonGRegister:
                if (!Utils.isNetworkAvailable(mActivity)) {
                    Utils.showNoNetworkDialog(mActivity);
                } else {
                    // Code 0 leaves Google sign-up to the listener, the same code the embedded
                    // login form sends.
                    mListener.onFragmentInteraction(0);
                }
                break;
            case R.id.buttonFBRegister:
                if (!Utils.isNetworkAvailable(mActivity)) {
                    Utils.showNoNetworkDialog(mActivity);
                } else {
                    facebookLogin();
                }
                break;
            case R.id.buttonSignupRegister:
                register();
                break;
            case R.id.buttonCancelRegister:
                // Removes the top back-stack entry, which returns to the screen shown before this
                // form.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Follows the same sequence as the embedded login form: initialize the SDK, create a new
     * callback manager, register the callback, then start the login from the parent fragment.
     */
    private void facebookLogin(){
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "FB Login Successful.");
                if (loginResult != null && loginResult.getAccessToken() != null
                        && loginResult.getAccessToken().getToken() != null) {
                    // The token is kept in preferences only when the result, its access token and
                    // the token string are all present, and is then sent to the server as a
                    // Facebook login.
                    SharedPreferencesHelper preferencesHelper = SharedPreferencesHelper.getInstance(getActivity());
                    preferencesHelper.storeToken(loginResult.getAccessToken().getToken());
                    Device device = null;
                    if (getParentFragment() != null) {
                        // The parent fragment, when present, is cast to LoginFragment to supply
                        // the device; otherwise a null device is sent.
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
                if(!Utils.isNetworkAvailable(mActivity))
                    Utils.showNoNetworkDialog(mActivity);
            }
        });

        // Requests only the "email" read permission and launches from the parent fragment.
        LoginManager.getInstance().logInWithReadPermissions(getParentFragment(), Arrays.asList("email"));

    }
    /**
     * Validation runs first, then the network check. Passing both hides the keyboard and shows the
     * terms screen. No account is created in this method.
     */
    private void register() {
        if (verifyLoginDetails() == true) {

            if (!Utils.isNetworkAvailable(mActivity)) {
                Utils.showNoNetworkDialog(mActivity);
            } else {
                BaseActivity.hideKeyboard(mActivity, true);
                // The email, password and first name are copied out of the fields now, so later
                // edits to this form do not reach the terms screen.
                TermsAndConditionsFragment termsAndCondition = TermsAndConditionsFragment.newInstance(
                        mEditEmail.getText().toString(), mEditPassword.getText().toString(),
                        mEditFirstname.getText().toString());
                        // The terms fragment is added over this one on R.id.container, not swapped
                        // in for it, so popping the FRAGMENT_TERMS entry brings this form back. Of
                        // the four animation slots, only enter (slide_in_up) and popExit
                        // (slide_out_down) are set. commitAllowingStateLoss lets the commit go
                        // through even after the activity's state has been saved.
                        mFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                            .add(R.id.container, termsAndCondition, Constants.FRAGMENT_TERMS)
                            .addToBackStack(Constants.FRAGMENT_TERMS)
                            .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes Facebook activity results to the callback manager, which runs the callback
        // registered in facebookLogin.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Shows the bundled terms page and, on accept, sends the registration built from the email,
 * password and first name given to newInstance. The three values travel in the fragment arguments
 * and are read in onCreate. Accept and decline both empty the web view and pop the screen off the
 * back stack; only accept sends the request, after asking the activity for a progress message
 * through its listener.
 */
package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;

/**
 * Shows the terms and conditions shipped with the app. Accepting them registers the account with
 * the details typed on the register form; MainActivity then hands the reply to LoginFragment,
 * which logs the new user in.
 */
public class TermsAndConditionsFragment extends BaseFragment {

    public static final String TAG = TermsAndConditionsFragment.class.getSimpleName();

    /**
     * Argument keys for the three register form values stored by newInstance and read in onCreate.
     */
    private static final String PARAMS_EMAIL = "email";
    private static final String PARAMS_PASSWORD = "password";
    private static final String PARAMS_FIRST_NAME = "first_name";

    /**
     * Page packaged in the app's assets folder, so it shows without a network connection.
     */
    private static final String TERMS_URL = "file:///android_asset/terms_and_conditions.html";

    private String mEmail;
    private String mPassword;
    private String mFirstName;

    private WebView mWebView;
    private Button mButtonAccept;
    private Button mButtonDecline;

    public static TermsAndConditionsFragment newInstance(String email, String password, String firstName) {
        TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_EMAIL, email);
        args.putString(PARAMS_PASSWORD, password);
        args.putString(PARAMS_FIRST_NAME, firstName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the three fields stay null.
        if (args != null) {
            mEmail = args.getString(PARAMS_EMAIL);
            mPassword = args.getString(PARAMS_PASSWORD);
            mFirstName = args.getString(PARAMS_FIRST_NAME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.webViewTerms);
        mButtonAccept = (Button) view.findViewById(R.id.buttonAcceptTerms);
        mButtonDecline = (Button) view.findViewById(R.id.buttonDeclineTerms);

        mButtonAccept.setOnClickListener(this);
        mButtonDecline.setOnClickListener(this);

        mWebView.loadUrl(TERMS_URL);
    }

    /**
     * Nothing is set when the screen returns to the top; the toolbar and drawer keep the state
     * they had.
     */
    @Override
    protected void onFragmentVisible() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAcceptTerms:
                register();
                break;
            // Declining sends nothing; the page is emptied and the screen popped.
            case R.id.buttonDeclineTerms:
                clearWebView();
                mFragmentManager.popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the registration under the register tag and goes back to the register form, whose
     * fields LoginFragment reads to log in once the reply arrives.
     */
    private void register() {
        // Without a network the dialog is shown and the screen stays, so the user can accept again
        // later.
        if (!Utils.isNetworkAvailable(mActivity)) {
            Utils.showNoNetworkDialog(mActivity);
        } else {
            // Interaction code 1 with the registering text; the progress is asked for before the
            // request starts.
            mListener.onFragmentInteraction(1, getString(R.string.progress_registering));
            // The request is sent before the pop, and its reply comes back later under the
            // register tag, after this screen is gone.
            ServerRequests.register(mActivity, mEmail, mPassword, mFirstName, Constants.FRAGMENT_REGISTER);
            clearWebView();
            mFragmentManager.popBackStack();
        }
    }

    /**
     * Stops the page and empties the web view before the screen is closed.
     */
    public void clearWebView() {
        // Halts any load still running, drops the back list and replaces the page with a blank
        // one, so the terms content is not kept in the web view after the screen closes.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.loadUrl("about:blank");
        }
    }
}

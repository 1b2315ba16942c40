/*
 * Shows login and register buttons over the login screen and swaps in an embedded login or
 * register fragment when one is tapped. It forwards the Device and DeviceProperties given through
 * the setters, plus the email to the login one. While started it locks the drawer, hides the
 * toolbar and asks the LoginFragment, found by tag, to move its logo; onStop undoes the drawer
 * lock and the logo move. It also serves as a ViewPager page transformer, fading each page's
 * header image layer and header text by scroll offset, while its page-change callbacks do nothing.
 */
package com.taldavia.shield.client.fragments;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.utils.Constants;

/**
 * Embedded {@link BaseFragment} shown over the {@link LoginFragment}
 * to ask the user whether to log in or register.
 * <p>
 * Also acts as page transformer for the intro carousel, fading the
 * header images and texts.
 */
public class EmbeddedIntroFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    /**
     * Constants
     */
    public static final int DELAY = 5000;
    /**
     * Bundle key under which newInstance stores the email and onCreate reads it back.
     */
    private static final String PARAMS_EMAIL = "email";

    /**
     * Tag/Logging
     */
    private static final String TAG = EmbeddedIntroFragment.class.getSimpleName();

    /**
     * Views
     */
    private FrameLayout mFrameHeader;
    private FrameLayout mFrameRoot;
    private Button mButtonLogin;
    private Button mButtonRegister;

    /**
     * Member variables
     */
    private String mEmail;
    private Handler mTimerHandler;
    private String[] mHeaders;
    private int mCurrentPosition = 0;
    private Device mDevice;
    private DeviceProperties mDeviceProperties;

    /**
     * Instantiate a new instance of {@link EmbeddedIntroFragment}
     * with arguments
     *
     * @param email Email passed on to the login screen
     * @return New {@link EmbeddedIntroFragment} instance
     */
    public static EmbeddedIntroFragment newInstance(final String email) {
        EmbeddedIntroFragment introFragment = new EmbeddedIntroFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle, which the fragment framework restores when the fragment is
        // recreated.
        args.putString(PARAMS_EMAIL, email);
        introFragment.setArguments(args);
        return introFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load arguments
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives "" instead of null; without any arguments mEmail stays null.
            mEmail = args.getString(PARAMS_EMAIL, "");
        }

        /**
         * Initialize the Handler and Headers for timer
         */
        mTimerHandler = new Handler();
        mHeaders = getResources().getStringArray(R.array.intro_headers);
    }

    @Override
    public void onFragmentVisible() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_embedded_intro,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mFrameHeader = (FrameLayout) view.findViewById(R.id.frameIntro);
        mFrameRoot = (FrameLayout) view.findViewById(R.id.frameRootIntro);

        // Setup login/register buttons
        mButtonLogin = (Button) view.findViewById(R.id.buttonLoginIntro);
        mButtonRegister = (Button) view.findViewById(R.id.buttonRegisterIntro);

        // Both buttons route to onClick below, which picks the target fragment by view id.
        mButtonLogin.setOnClickListener(this);
        mButtonRegister.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unlockDrawer in onStop, so the drawer stays locked only while this screen is
        // started.
        mActivity.lockDrawer();
        hideToolbar(true);

        // Setup login fragment elements shared
        LoginFragment loginFragment = (LoginFragment)
                mFragmentManager.findFragmentByTag(Constants.FRAGMENT_LOGIN);

        if (loginFragment != null) {
            // The lookup returns null when no LoginFragment is registered under that tag, in which
            // case the logo is left as is.
            loginFragment.setLogoPosition();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.unlockDrawer();

        // Reset login fragment elements shared
        LoginFragment loginFragment = (LoginFragment)
                mFragmentManager.findFragmentByTag(Constants.FRAGMENT_LOGIN);

        if (loginFragment != null) {
            loginFragment.resetLogoPosition();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;

            case R.id.buttonLoginIntro:
                // Only the login screen receives the email; register is created without arguments.
                // Device and properties are whatever the setters stored, null if never set.
                EmbeddedLoginFragment embeddedLoginFragment = EmbeddedLoginFragment.newInstance(mEmail);
                embeddedLoginFragment.setDeviceProperties(mDeviceProperties);
                embeddedLoginFragment.setDevice(mDevice);

                // Replaces the content of expandable_container and records it on the back stack,
                // so Back brings this intro back.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.expandable_container, embeddedLoginFragment, Constants.FRAGMENT_EMBEDDED_LOGIN)
                        .addToBackStack(Constants.FRAGMENT_EMBEDDED_LOGIN)
                        .commitAllowingStateLoss();
                break;

            case R.id.buttonRegisterIntro:
                EmbeddedRegisterFragment embeddedRegisterFragment = EmbeddedRegisterFragment.newInstance();
                embeddedRegisterFragment.setDeviceProperties(mDeviceProperties);
                embeddedRegisterFragment.setDevice(mDevice);

                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.expandable_container, embeddedRegisterFragment, Constants.FRAGMENT_EMBEDDED_REGISTER)
                        .addToBackStack(Constants.FRAGMENT_EMBEDDED_REGISTER)
                        .commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void transformPage(View page, float position) {
        try {
            // Each page's tag must hold its Integer index, which selects both the background layer
            // and the header child at the same index; a null tag or null header raises a
            // NullPointerException, which the catch prints and ignores.
            int pageIndex = (int) page.getTag();
            LayerDrawable layerDrawable = (LayerDrawable) mFrameHeader.getBackground();
            Drawable currentDraw =
                    layerDrawable.getDrawable(pageIndex);
            TextView currentTextHeader =
                    (TextView) mFrameHeader.getChildAt(pageIndex);

            // Set Alpha
            int imageAlpha = 1;
            float textAlpha = 1.0f;
            // Image alpha uses the 0–255 drawable scale and text alpha the 0–1 view scale; every
            // branch overwrites the starting values.
            if (position < -1) {    // [-Infinity,-1)
                // This page is way off-screen to the left.
                imageAlpha = 0;
                textAlpha = 0.0f;
            } else if (position > 1) { // (1, +Infinity]
                // This page is way off-screen to the right.
                imageAlpha = 0;
                textAlpha = 0.0f;
            } else if (position == 0) { // [0]
                imageAlpha = 255;
                textAlpha = 1.0f;
            } else { // [-1,1]
                // Fade out in proportion to the page offset
                imageAlpha = (int) (255 - Math.abs(position * 255f));
                // Example: position 0.25 gives (int)(255 - 63.75) = 191 and text 0.75; position
                // -0.5 gives (int)127.5 = 127 and text 0.5; exactly ±1 gives 0 for both.
                textAlpha = 1 - Math.abs(position);
            }
            if (currentDraw != null) currentDraw.setAlpha(imageAlpha);
            if (currentTextHeader != null) currentTextHeader.setAlpha(textAlpha);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setDevice(Device device) {
        // Stored until a button tap, when it is forwarded to the login or register fragment.
        mDevice = device;
    }

    public void setDeviceProperties(DeviceProperties deviceProperties) {
        // Like setDevice, only read when a button tap builds the next fragment.
        mDeviceProperties = deviceProperties;
    }
}

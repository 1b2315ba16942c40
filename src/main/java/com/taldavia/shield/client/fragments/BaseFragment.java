package com.taldavia.shield.client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldavia.shield.client.MainActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.valdador.android.OnFragmentInteractionListener;

import java.util.List;

/**
 * Base of every screen of the app. It holds the activity, the application, the preferences, the
 * activity's fragment manager, a handler, the interaction listener and the activity's toolbar, all
 * set on attach, and offers the toolbar and dialog helpers the screens share.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Length of the toolbar fade in milliseconds.
     */
    private static final long TOOLBAR_ANIMATION_DURATION = 200;

    protected MainActivity mActivity;
    protected MainApplication mApplication;
    protected SharedPreferencesHelper mPref;
    /**
     * The activity's fragment manager, not this fragment's own one: screens add each other to the
     * activity's container, where MainActivity finds them by tag.
     */
    protected FragmentManager mFragmentManager;
    protected Handler mHandler;
    protected OnFragmentInteractionListener mListener;
    protected Toolbar mToolbar;
    /**
     * True between onResume and onPause.
     */
    protected boolean mIsOnTop = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not MainActivity.
        mActivity = (MainActivity) context;
        mApplication = (MainApplication) context.getApplicationContext();
        mPref = SharedPreferencesHelper.getInstance(context);
        mFragmentManager = mActivity.getSupportFragmentManager();
        // The handler is bound to the thread that runs onAttach, which is the main thread.
        mHandler = new Handler();
        // mListener stays null when the activity is not a listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
        mToolbar = mActivity.getToolbar();

        // The activity's toolbar becomes its action bar on the first attach, so the drawer toggle
        // and the screens' option menus have a bar to show in.
        if (mToolbar != null && mActivity.getSupportActionBar() == null) {
            // setSupportActionBar makes getSupportActionBar non-null on the next line.
            mActivity.setSupportActionBar(mToolbar);
            mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsOnTop = true;

        // MainActivity tells a screen it is visible when the back stack changes. A screen of the
        // activity shown without a back stack entry (the map, the login) is told here.
        if (getParentFragment() == null && mFragmentManager != null
                && mFragmentManager.getBackStackEntryCount() == 0) {
            onFragmentVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsOnTop = false;
    }

    public boolean isOnTop() {
        return mIsOnTop;
    }

    /**
     * Called when the screen comes to the top again: it sets its toolbar, drawer lock and buttons
     * back.
     */
    protected abstract void onFragmentVisible();

    /**
     * Hides the activity's toolbar, fading it out when animated.
     */
    public void hideToolbar(boolean isAnimated) {
        if (mToolbar == null) {
            return;
        }
        // A final copy is needed because the end action runs later. The running animation is
        // cancelled first, so a fade-in still running cannot undo the hide.
        final Toolbar toolbar = mToolbar;
        toolbar.animate().cancel();
        if (isAnimated) {
            toolbar.animate().alpha(0f).setDuration(TOOLBAR_ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    toolbar.setVisibility(View.GONE);
                    // Alpha is reset after hiding, so a plain setVisibility(VISIBLE) later shows
                    // the toolbar opaque.
                    toolbar.setAlpha(1f);
                }
            });
        } else {
            toolbar.setVisibility(View.GONE);
            toolbar.setAlpha(1f);
        }
    }

    /**
     * Shows the activity's toolbar, fading it in when animated.
     */
    public void showToolbar(boolean isAnimated) {
        if (mToolbar == null) {
            return;
        }
        // Cancelling skips the end action of a running fade-out; otherwise that action would set
        // the toolbar GONE after it is shown.
        mToolbar.animate().cancel();
        mToolbar.setVisibility(View.VISIBLE);
        if (isAnimated) {
            mToolbar.setAlpha(0f);
            mToolbar.animate().alpha(1f).setDuration(TOOLBAR_ANIMATION_DURATION);
        } else {
            mToolbar.setAlpha(1f);
        }
    }

    /**
     * Colours the toolbar and sets its title. The home screen (isHome) shows the app logo beside
     * the drawer button; the other screens show their title beside the up button.
     */
    public void setToolbarColor(boolean isHome, String title, int backgroundColor, int textColor) {
        if (mToolbar == null) {
            return;
        }
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setBackgroundColor(backgroundColor);
        mToolbar.setTitleTextColor(textColor);
        mToolbar.setTitle(title);
        if (isHome) {
            mToolbar.setLogo(R.mipmap.ic_launcher);
        } else {
            mToolbar.setLogo(null);
        }
    }

    /**
     * Run when the user leaves the screen with back or up: the keyboard is closed.
     */
    public void onBackPressed() {
        View view = getView();
        if (view != null) {
            // Without a view there is no window to close the keyboard for.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Gives a back press to the screens inside the visible fragments of the given manager: the
     * first whose own back stack holds an entry pops it.
     *
     * @return true if a back stack was popped, false if the caller should close its own screen
     */
    public boolean handleBackPressed(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return false;
        }
        // The list may be null or hold null entries, so both are checked.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Only the first match pops, so one back press removes one entry.
                if (fragment != null && fragment.isVisible()
                        && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    fragment.getChildFragmentManager().popBackStack();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds an alert. The title and message may be null; a button whose text resource is 0 is
     * left out.
     */
    public static AlertDialog.Builder getAlertDialog(Context context, String title, String message, boolean isCancelable,
                                                     int positiveTextRes, DialogInterface.OnClickListener positiveListener,
                                                     int negativeTextRes, DialogInterface.OnClickListener negativeListener,
                                                     DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setCancelable(isCancelable);
        // 0 is never a valid resource id, so it means no button.
        if (positiveTextRes != 0) {
            builder.setPositiveButton(positiveTextRes, positiveListener);
        }
        if (negativeTextRes != 0) {
            builder.setNegativeButton(negativeTextRes, negativeListener);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        return builder;
    }

    /**
     * Shows a progress dialog and returns it; the caller dismisses it.
     *
     * @param indeterminate true for a spinner, false for a bar up to max
     */
    public static MaterialDialog getProgressDialog(Context context, String title, String content, boolean indeterminate, int max) {
        // show() both builds the dialog and displays it.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .progress(indeterminate, max)
                .show();
    }
}

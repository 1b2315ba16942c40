package com.valdador.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * A base extended AppCompatActivity. It keeps the support fragment manager and a main-thread
 * handler for its subclasses, records the screen width, and offers the toast and soft keyboard
 * helpers the screens share. Fragments talk back to it through OnFragmentInteractionListener.
 */
public abstract class GMBaseActivity extends AppCompatActivity implements OnFragmentInteractionListener {
    public static final String TAG = GMBaseActivity.class.getSimpleName();

    /**
     * Screen width in pixels, written on every onCreate, so it holds the width seen by whichever
     * activity was created last.
     */
    public static int sWidth;

    protected FragmentManager mFragmentManager;
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    protected Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before a subclass's onCreate goes on, which opens its first fragment right away.
        mFragmentManager = getSupportFragmentManager();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sWidth = metrics.widthPixels;
    }

    /**
     * Height kept for the status bar above the content. The window here does not draw under the
     * status bar, so nothing is kept; an activity that does returns the bar's height.
     */
    public int getStatusBarHeight() {
        return 0;
    }

    /**
     * Shows a toast from any context, application contexts included.
     *
     * @param isUserMessage true for a message meant for the user, which is always shown; false for
     *                      a developer message (test results, the entered pin), which is shown only
     *                      when the app is debuggable and is only logged otherwise
     */
    public static void showToast(Context context, String message, int duration, boolean isUserMessage) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isUserMessage || debuggable) {
            Toast.makeText(context, message, duration).show();
        } else {
            Log.d(TAG, "showToast: " + message);
        }
    }

    /**
     * Hides the soft keyboard of the activity's window.
     *
     * @param clearFocus true after a user action, so the focused field also lets go of the focus
     *                   and does not bring the keyboard back; false when a screen is only set up
     */
    public static void hideKeyboard(Activity activity, boolean clearFocus) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (clearFocus && activity.getCurrentFocus() != null) {
            activity.getCurrentFocus().clearFocus();
        }
    }

    /**
     * Hides the soft keyboard opened for this view, which may sit in a dialog's window.
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard for the field that has the focus, also when that field is in a
     * dialog. A keyboard already shown stays up.
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}

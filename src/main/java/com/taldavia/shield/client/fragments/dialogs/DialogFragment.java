/*
 * Builds a configurable AlertDialog: a plain message dialog, a dialog with a custom view, or a
 * list of choices that can sit as a small popup at the top end of the screen. newInstance puts the
 * title, message, cancelability, button text resources, choices and location into the arguments
 * Bundle, and onCreate reads them back. onCreateDialog then picks one of three layouts from them.
 * Button listeners and the custom view are held in fields only, so they have to be set on the same
 * instance before it is shown.
 */
package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;

/**
 * Use the {@link DialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {

    public static final String TAG = DialogFragment.class.getSimpleName();

    /**
     * Keys for the arguments Bundle; newInstance writes and onCreate reads under exactly these
     * names.
     */
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_IS_CANCELLABLE = "isCancellable";
    private static final String PARAM_POSITIVE_BUTTON_TEXT_RES = "positiveButtonTextRes";
    private static final String PARAM_NEGATIVE_BUTTON_TEXT_RES = "negativeButtonTextRes";
    private static final String PARAM_CHOICE_LIST = "choiceList";
    private static final String PARAM_LOCATION = "location";

    private String mTitle;
    private String mMessage;
    private boolean mIsCancelable;
    private int mPositiveButtonTextRes;
    private int mNegativeButtonTextRes;
    private String[] mChoiceList;
    private int[] mLocation;

    private DialogInterface.OnClickListener mPositiveButtonListener = null;
    private DialogInterface.OnClickListener mNegativeButtonListener = null;

    private View mCustomView = null;

    public DialogFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment, and pass parameters
     *
     * @return A new instance of fragment DialogFragment.
     */
    public static DialogFragment newInstance(
            String title, String message, boolean isCancelable,
            int positiveButtonTextRes, int negativeButtonTextRes) {
        // Passes null for the choices and the location, so onCreateDialog builds a plain dialog
        // unless a custom view is set.
        return newInstance(
                title, message, isCancelable, positiveButtonTextRes, negativeButtonTextRes, null, null);
    }

    public static DialogFragment newInstance(
            String title, String message, boolean isCancelable,
            int positiveButtonTextRes, int negativeButtonTextRes,
            String[] choiceList, int[] location) {
        DialogFragment fragment = new DialogFragment();
        Bundle args = new Bundle();

        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);
        args.putBoolean(PARAM_IS_CANCELLABLE, isCancelable);
        args.putInt(PARAM_POSITIVE_BUTTON_TEXT_RES, positiveButtonTextRes);
        args.putInt(PARAM_NEGATIVE_BUTTON_TEXT_RES, negativeButtonTextRes);
        args.putStringArray(PARAM_CHOICE_LIST, choiceList);
        args.putIntArray(PARAM_LOCATION, location);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without a Bundle, the dialog falls back to empty texts, zero resource ids and
        // cancelable; with a Bundle, a value that was stored as null reads back as null.
        mTitle = (bundle != null ? bundle.getString(PARAM_TITLE) : "");
        mMessage = (bundle != null ? bundle.getString(PARAM_MESSAGE) : "");
        mIsCancelable = bundle == null || bundle.getBoolean(PARAM_IS_CANCELLABLE);
        mPositiveButtonTextRes = (bundle != null ? bundle.getInt(PARAM_POSITIVE_BUTTON_TEXT_RES) : 0);
        mNegativeButtonTextRes = (bundle != null ? bundle.getInt(PARAM_NEGATIVE_BUTTON_TEXT_RES) : 0);
        mChoiceList = (bundle != null ? bundle.getStringArray(PARAM_CHOICE_LIST) : null);
        mLocation = (bundle != null ? bundle.getIntArray(PARAM_LOCATION) : null);
        // The fragment hands its own flag to the dialog, so it has to match the builder's.
        setCancelable(mIsCancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = BaseFragment.getAlertDialog(
                getContext(),
                mTitle,
                mMessage,
                mIsCancelable,
                mPositiveButtonTextRes,
                mPositiveButtonListener,
                mNegativeButtonTextRes,
                mNegativeButtonListener, null);

        AlertDialog dialog;

        // A custom view takes precedence over a choice list; the list only appears when no view
        // was set.
        if (mCustomView != null) {
            dialog = builder.setView(mCustomView).create();
        } else if (mChoiceList == null) {
            dialog = builder.create();
        } else {
            // Choice clicks go to the positive listener, whose second argument is then the index
            // of the tapped item.
            builder.setItems(mChoiceList, mPositiveButtonListener);
            dialog = builder.create();

            // The location is only read when a choice list exists, and only mLocation[1] is used,
            // as the offset from the top, so the array needs at least two entries. With {0, 240},
            // the list appears at the top end of the screen 240 px down, without a title or
            // dimming.
            if (mLocation != null) {
                // The title feature is removed before show(), since window features must be
                // requested before the dialog's content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.show();

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = (int) getResources().getDimension(R.dimen.popup_window_item_width);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.END | Gravity.TOP;
                lp.y = mLocation[1];

                dialog.getWindow().setAttributes(lp);
            }
        }
        return dialog;
    }

    /**
     * Returns this so the listener setters can be chained after newInstance.
     */
    public DialogFragment setPositiveButtonListener(DialogInterface.OnClickListener onClickListener
    ) {
        mPositiveButtonListener = onClickListener;
        return this;
    }

    public DialogFragment setNegativeButtonListener(DialogInterface.OnClickListener onClickListener
    ) {
        mNegativeButtonListener = onClickListener;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Unlike the listener setters, this does not return the fragment; it has to be called before
     * onCreateDialog runs for the view to be used.
     */
    public void setView(View view) {
        mCustomView = view;
    }
}

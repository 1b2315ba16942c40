/*
 * Shows a single-button message dialog and, when OK is pressed, hands a result string back to a
 * registered listener. newInstance stores the title, message and result in the arguments, and
 * onCreate reads them. onCreateDialog then wires the OK button to
 * MessageDialogListener.onDialogPositiveClick.
 */
package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;

/**
 * A simple dialog fragment showing a message.
 * Use the {@link MessageDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessageDialogFragment extends android.support.v4.app.DialogFragment {
    public static final String TAG = MessageDialogFragment.class.getSimpleName();

    private static final String PARAM_TITLE = "title";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_RESULT = "result";

    private MessageDialogListener mListener;

    private String mTitle;
    private String mMessage;
    private String mResult;

    public MessageDialogFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MessageDialogFragment.
     */
    public static MessageDialogFragment newInstance(String title, String message, String result) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);
        args.putString(PARAM_RESULT, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Retaining the instance keeps mListener, which is not in the arguments, across
        // configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing or null values become empty strings; without a Bundle, all three stay null.
            mTitle = bundle.getString(PARAM_TITLE, "");
            mMessage = bundle.getString(PARAM_MESSAGE, "");
            mResult = bundle.getString(PARAM_RESULT, "");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return BaseFragment.getAlertDialog(
                getActivity(),
                mTitle,
                mMessage,
                true,
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no listener registered, pressing OK reports nothing.
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(MessageDialogFragment.this, mResult);
                        }
                    }
                },
                0,
                null, null)
                .create();
    }

    public void setMessageDialogListener(MessageDialogListener messageDialogListener) {
        mListener = messageDialogListener;
    }

    public interface MessageDialogListener {
        /**
         * Receives the fragment that was clicked and the result string given to newInstance, or an
         * empty string if none was given.
         */
        void onDialogPositiveClick(android.support.v4.app.DialogFragment messageDialogFragment, String result);
    }
}

/*
 * Shows a dialog that collects the current and a new password, checks both locally and asks the
 * server to change the password. onCreateDialog builds the AlertDialog, sizes it and wires the
 * fields. onStart then replaces the Save button's click handling, so validation runs without
 * closing the dialog. A valid Save sends both strings and the stored token through
 * ServerRequests.changePassword, and the dialog stays open until handleChangePWResponse is called
 * with true. The listeners read fields that onCreateDialog sets, so onStart's handler relies on
 * that method having run first.
 */
package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.valdador.android.utils.SerializeHelper;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

public class ChangePasswordDialogFragment extends android.support.v4.app.DialogFragment {

    public static final String TAG = ChangePasswordDialogFragment.class.getSimpleName();

    private TextInputLayout mLayoutCurrentPW;
    private TextInputLayout mLayoutNewPW;

    protected SharedPreferencesHelper mPref;

    private EditText mEditTextCurrentPW = null;
    private EditText mEditTextNewPW = null;

    private CheckBox mCheckShowPassword = null;

    private UserResponse mUserDetails = null;

    public static ChangePasswordDialogFragment newInstance() {
        return new ChangePasswordDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPref = SharedPreferencesHelper.getInstance(getActivity());

        // Deserializes the UserResponse stored under the saved user ID on a separate thread, so
        // building the dialog does not wait on that read.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUserDetails =
                        SerializeHelper.deserialize(getActivity(), UserResponse.class, mPref.getUserID());
            }
        });
        thread.start();

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_change_pw_dialog_layout, null);

        AlertDialog.Builder builder = BaseFragment.getAlertDialog(
                getActivity(),
                getString(R.string.title_change_password),
                null,
                true,
                R.string.save,
                new DialogInterface.OnClickListener() {
                    // A listener here would run inside the AlertDialog's own button handling,
                    // which dismisses the dialog after the click, so validation is attached in
                    // onStart instead.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // override listener in Dialog.onStart.
                    }
                },
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Hides the keyboard for whichever field has focus before Cancel closes
                        // the dialog; if neither field has focus, nothing is hidden.
                        if (mEditTextCurrentPW.hasFocus()) {
                            BaseActivity.hideKeyboard(getActivity(), mEditTextCurrentPW);
                        } else if (mEditTextNewPW.hasFocus()) {
                            BaseActivity.hideKeyboard(getActivity(), mEditTextNewPW);
                        }
                    }
                }, null);

        builder.setView(view);
        final AlertDialog dialog = builder.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Width is four fifths of BaseActivity.sWidth, and the multiplication comes before the
        // integer division so less is lost: with sWidth 1080 this gives 4320 / 5 = 864.
        lp.width = BaseActivity.sWidth * 4 / 5;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        mEditTextCurrentPW = (EditText) view.findViewById(R.id.editTextCurrentPassword);
        mEditTextCurrentPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears an error set by Save once the field reaches 8 characters; shorter text
                // never sets an error here, only the Save check does. The layout field is assigned
                // further down, before the dialog is returned and any typing can happen.
                if (s.length() >= 8) {
                    mLayoutCurrentPW.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        mEditTextCurrentPW.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    BaseActivity.showKeyboard(getActivity());
                }
            }
        });

        mEditTextNewPW = (EditText) view.findViewById(R.id.editTextNewPassword);
        mEditTextNewPW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 8) {
                    mLayoutNewPW.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The show-password box toggles only the new-password field: a null transformation shows
        // the characters as typed, and a new PasswordTransformationMethod masks them again.
        mCheckShowPassword = (CheckBox) view.findViewById(R.id.checkPlugFooter);

        mLayoutCurrentPW = (TextInputLayout) view.findViewById(R.id.layoutCurrentPW);
        mLayoutNewPW = (TextInputLayout) view.findViewById(R.id.layoutNewPassword);

        mCheckShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mEditTextNewPW.setTransformationMethod(null);
                } else {
                    mEditTextNewPW.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog() returns null when the fragment shows no dialog, and then no Save handler is
        // installed.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the button's own View listener replaces the AlertDialog's handler, so
            // pressing Save no longer dismisses the dialog by itself.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isAlright = true;
                    // When both fields are empty, both shake and nothing else happens; isAlright
                    // stays true, but the request branch sits inside the else, so no request is
                    // sent.
                    if (mEditTextCurrentPW.getText().length() == 0 && mEditTextNewPW.getText().length() == 0) {
                        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        mEditTextCurrentPW.startAnimation(shake);
                        mEditTextNewPW.startAnimation(shake);
                    } else {
                        // Each field is checked on its own so every problem shows at once: an
                        // empty field shakes, and one shorter than 8 characters gets the
                        // password_8_char error. With current 'abc123' (6 characters) and new
                        // empty, the current layout shows the error, the new field shakes and
                        // nothing is sent.
                        if (mEditTextCurrentPW.getText().length() == 0) {
                            isAlright = false;
                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            mEditTextCurrentPW.startAnimation(shake);
                        } else {
                            if (mEditTextCurrentPW.getText().toString().length() < 8) {
                                isAlright = false;
                                mLayoutCurrentPW.setError(getResources().getString(R.string.password_8_char));
                            }
                        }
                        if (mEditTextNewPW.getText().length() == 0) {
                            isAlright = false;
                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            mEditTextNewPW.startAnimation(shake);
                        } else {
                            if (mEditTextNewPW.getText().toString().length() < 8) {
                                isAlright = false;
                                mLayoutNewPW.setError(getResources().getString(R.string.password_8_char));
                            }
                        }

                        if (isAlright) {
                            // With no network available, the click ends here without any message
                            // from this code.
                            if (Utils.isNetworkAvailable(getActivity())) {
                                if (mEditTextNewPW.hasFocus()) {
                                    BaseActivity.hideKeyboard(getActivity(), mEditTextNewPW);
                                } else if (mEditTextCurrentPW.hasFocus()) {
                                    BaseActivity.hideKeyboard(getActivity(), mEditTextCurrentPW);
                                }

                                // The raw text of both fields and the stored token are passed,
                                // together with TAG.
                                ServerRequests.changePassword(
                                        getActivity(),
                                        TAG,
                                        mEditTextCurrentPW.getText().toString(),
                                        mEditTextNewPW.getText().toString(),
                                        mPref.getToken());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses only on success; on failure the entered text stays in place, so the user can
     * correct it and press Save again.
     */
    public void handleChangePWResponse(boolean isSuccessful) {
        if (isSuccessful) {
            getDialog().dismiss();
        }
    }

    /**
     * Only delegates to the support DialogFragment; this override and the two below add no
     * behaviour.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Shows a full-screen PIN pad that either cancels a pending or active alarm (TYPE_ALARM) or lets
 * the user choose a new alarm PIN by entering it twice (TYPE_SET_PINCODE). In alarm mode, onCreate
 * asks PFOService to start a count down, a local broadcast receiver turns its ticks into status
 * text, and once the count reaches zero or a server response arrives, showAlertMessage redraws the
 * screen from the alarm flags held in mPref. Each digit tap appends to mEnteredPin and ticks one
 * of four check boxes; checkIfInputDone acts once the required number of digits is reached. The
 * receiver is built in onCreate, registered in onStart and unregistered in onDestroy, so it has to
 * exist before onStart runs.
 */
package com.taldavia.shield.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.SerializeHelper;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;

/**
 * This fragment is used to cancel the alarm or to set the alarm pin.
 * It informs the user that the alarm is sent after a count down,
 * and if the user doesn't want to send the alarm, the user can cancel it by entering the alarm pin.
 * <p>
 */
public class AlarmFragment extends BaseFragment {

    // To differentiate the other screens
    public static final int TYPE_ALARM = 0;
    /**
     * The mode picks the branch in checkIfInputDone: compare against the stored PIN, or run the
     * two-step enter-and-repeat flow. Only TYPE_ALARM shows the emergency button, starts the count
     * down and sends alarm requests.
     */
    public static final int TYPE_SET_PINCODE = 1;
    private static final String ARG_TYPE = "type";
    /**
     * Read in onCreate; when absent, pin_code stays null and the first complete entry in
     * PIN-setting mode becomes the proposed PIN.
     */
    private static final String ARG_PIN_CODE = "pin_code";
    public final int MAX_TIME_TO_ENTER_PIN = 10;
    private static final String ARG_FROM_FRIEND_FRAGMENT = "from_friend_fragment";
    private static final String ARG_FROM_LOGIN_RESPONSE = "from_login_response";
    private TextView mTextAlarmStatus, mCancelWithPin, mAlarmAlert, mLocationOn;
    private CheckBox mCheckBox1, mCheckBox2, mCheckBox3, mCheckBox4;
    private Button dig_0, dig_1, dig_2, dig_3, dig_4;
    private Button dig_5, dig_6, dig_7, dig_8, dig_9, del_digit;
    /**
     * In PIN-setting mode, null means the first entry is still expected; otherwise it holds the
     * first entry so the second entry can be compared with it.
     */
    private String pin_code;
    private ProgressBar mProgressbar;
    /** Read from the arguments, so each instance keeps the value it was created with. */
    private boolean isFromLoginResponse = false;

    /**
     * Intent actions sent to PFOService by startCountDownTimer and cancelCountDownTimer; the
     * service answers with PFOService.ACTION_ALARM_COUNT_DOWN broadcasts.
     */
    public static final String ACTION_ALARM_START_ALARM_COUNT = "com.taldavia.shield.actions.alarm.ACTION_ALARM_START_ALARM_COUNT";
    public static final String ACTION_ALARM_STOP_ALARM_COUNT = "com.taldavia.shield.actions.alarm.ACTION_ALARM_STOP_ALARM_COUNT";

    private static final String TAG = AlarmFragment.class.getSimpleName();

    /**
     * Set from the arguments in onCreate; defaults to 0, which equals TYPE_ALARM, when no
     * arguments are given.
     */
    public int mType;

    //entered pin digits
    StringBuilder mEnteredPin = new StringBuilder();
    /**
     * False while the count down runs, true otherwise. showAlertMessage and handleAlarmResponse
     * read it so that count down text is not replaced by server state until the count has finished
     * or the alarm is dismissed.
     */
    public boolean mCountCompleted = true;

    // True once triggering the alarm has failed.
    public boolean mAlarmTriggerFailed = false;

    // True if this screen comes from friend screen, otherwise it comes from alarm.
    public boolean mFromFriendScreen = false;

    public AlarmFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type              TYPE_ALARM or TYPE_SET_PINCODE.
     * @param fromLoginResponse True if the alarm state comes from the login response.
     * @param isFromFriend      True if the screen is opened from the friend screen.
     * @return A new instance of fragment AlarmFragment.
     */
    public static AlarmFragment newInstance(Context context,
                                            int type, boolean fromLoginResponse, boolean isFromFriend) {
        // The type and both flags go into the arguments rather than fields, so onCreate reads them
        // back even when the system recreates the fragment.
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_FROM_FRIEND_FRAGMENT, isFromFriend);
        args.putBoolean(ARG_FROM_LOGIN_RESPONSE, fromLoginResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlarmTriggerFailed = false;
        // These window flags let the alarm screen appear over the lock screen and wake the
        // display; onDestroy clears the same three flags.
        Window window = mActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE);
            mFromFriendScreen = getArguments().getBoolean(ARG_FROM_FRIEND_FRAGMENT);
            isFromLoginResponse = getArguments().getBoolean(ARG_FROM_LOGIN_RESPONSE);
            pin_code = getArguments().getString(ARG_PIN_CODE);
        }
        // The count down starts only for a fresh alarm. If an alarm is already active or a request
        // is pending, the screen opens straight into that state and mCountCompleted keeps its
        // default of true.
        if (mType == TYPE_ALARM && !mPref.isAlarmActive() && !mPref.isOngoingAlarmRequest()) {
            // The count down is only used before sending the alarm
            startCountDownTimer();
            mCountCompleted = false;
        }

        // Only builds the receiver object; onStart performs the registration, so this call must
        // come before the first onStart.
        registerCountReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_cancel_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        BaseActivity.hideKeyboard(mActivity, false);

        //initialize unique pin ui elements
        dig_0 = (Button) view.findViewById(R.id.dig_0);
        dig_1 = (Button) view.findViewById(R.id.dig_1);
        dig_2 = (Button) view.findViewById(R.id.dig_2);
        dig_3 = (Button) view.findViewById(R.id.dig_3);
        dig_4 = (Button) view.findViewById(R.id.dig_4);
        dig_5 = (Button) view.findViewById(R.id.dig_5);
        dig_6 = (Button) view.findViewById(R.id.dig_6);
        dig_7 = (Button) view.findViewById(R.id.dig_7);
        dig_8 = (Button) view.findViewById(R.id.dig_8);
        dig_9 = (Button) view.findViewById(R.id.dig_9);
        del_digit = (Button) view.findViewById(R.id.delete);

        //assign click listener for unique pin
        dig_0.setOnClickListener(this);
        dig_1.setOnClickListener(this);
        dig_2.setOnClickListener(this);
        dig_3.setOnClickListener(this);
        dig_4.setOnClickListener(this);
        dig_5.setOnClickListener(this);
        dig_6.setOnClickListener(this);
        dig_7.setOnClickListener(this);
        dig_8.setOnClickListener(this);
        dig_9.setOnClickListener(this);
        del_digit.setOnClickListener(this);


        //initialize check box for pin
        mCheckBox1 = (CheckBox) view.findViewById(R.id.checkbox_1);
        mCheckBox2 = (CheckBox) view.findViewById(R.id.checkbox_2);
        mCheckBox3 = (CheckBox) view.findViewById(R.id.checkbox_3);
        mCheckBox4 = (CheckBox) view.findViewById(R.id.checkbox_4);

        //initialize text alert for alarm
        mAlarmAlert = (TextView) view.findViewById(R.id.alarm_sent);
        mAlarmAlert.setVisibility(View.GONE);

        mLocationOn = (TextView) view.findViewById(R.id.location_on);
        mLocationOn.setVisibility(View.GONE);
        mTextAlarmStatus = (TextView) view.findViewById(R.id.textAlarmStaus);
        //initialize cancel alarm text
        mCancelWithPin = (TextView) view.findViewById(R.id.cancelWithPin);
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
        // emergency call button
        view.findViewById(R.id.call_emergency).setOnClickListener(this);
        // The emergency dial button belongs to alarm mode only.
        if (mType == TYPE_ALARM) {
            view.findViewById(R.id.call_emergency).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.call_emergency).setVisibility(View.GONE);
        }
        // Three cases pick the server call. A new alarm-mode screen with nothing active, pending
        // or marked as a trigger sends an alarm request. A pending request marked as a trigger
        // sends the alarm request again. A pending request not marked as a trigger is a dismissal,
        // so the delete request is sent. In every other case, such as an alarm already active with
        // nothing pending, no request is made.
        if (mType == TYPE_ALARM && !mPref.isAlarmActive() && !mPref.isOngoingAlarmRequest() && !mPref.isAlarmTypeTrigger()) {
            ServerRequests.alarm(mActivity, mApplication, Constants.FRAGMENT_CANCEL_ALARM);
        } else if (mPref.isOngoingAlarmRequest() && mPref.isAlarmTypeTrigger()) {
            ServerRequests.alarm(mActivity, mApplication, Constants.FRAGMENT_CANCEL_ALARM);

        } else if (mPref.isOngoingAlarmRequest() && !mPref.isAlarmTypeTrigger()) {
            ServerRequests.deleteAlarm(getActivity(), mApplication, Constants.FRAGMENT_CANCEL_ALARM);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A count down deadline more than one second away means the count is still running after
        // the screen returns. Example: a deadline 5000 ms ahead gives 5000 > 1000, so the flag
        // becomes false; with 800 ms left it keeps its current value and the receiver's last tick
        // finishes the count.
        if (mPref.getAlarmCountFutureMillis() - System.currentTimeMillis() > 1000) {
            mCountCompleted = false;
        }

        // This receiver is unregistered in onDestroy, so count ticks keep flowing while the
        // fragment is stopped but still alive; onStart can run several times, so a registration
        // left from an earlier start is dropped first and each tick is handled once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter(PFOService.ACTION_ALARM_COUNT_DOWN));

        // The toolbar is hidden again each time the fragment starts; onStop shows it.
        hideToolbar();

        // In PIN-setting mode the cancel hint is hidden and the prompt asks for the first PIN
        // entry; checkIfInputDone later changes it to the repeat prompt.
        if (mType != TYPE_ALARM) {
            mCancelWithPin.setVisibility(View.GONE);
            mTextAlarmStatus.setText(getString(R.string.choose_alarm_pin));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mType == TYPE_ALARM) {
            // Alarm mode redraws from the current flags on every resume, so state changes that
            // arrived while the screen was hidden become visible.
            showAlertMessage();
        }
    }

    /**
     * Hides the toolbar and locks the navigation drawer so the PIN pad fills the screen;
     * onFragmentVisible calls this too.
     */
    public void hideToolbar() {
        if (mToolbar != null)
            mToolbar.setVisibility(View.INVISIBLE);
        hideToolbar(false);
        mActivity.lockDrawer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The drawer is unlocked here only in alarm mode, even though hideToolbar locks it in both
        // modes.
        mToolbar.setVisibility(View.VISIBLE);
        if (mType == TYPE_ALARM) {
            mActivity.unlockDrawer();
        }
        // Leaving the screen while the count is still running posts a notification with the cancel
        // text, so the user can come back and enter the PIN.
        if (mType == TYPE_ALARM && !mCountCompleted) {
            String message = getString(R.string.alarm_sent) + " " + getString(R.string.cancel_active_alarm_text);
            InstantNotification.getInstance(getActivity()).showNotification(message,
                    InstantNotification.Action.ACTION_ALARM, false, false, false, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onStop keeps count down ticks arriving while the
        // screen is stopped but still alive.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        // The lock screen flags added in onCreate hold only while this screen exists.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each digit button appends its character and calls checkIfInputDone, which vibrates, ticks
     * the next check box and acts once enough digits have been entered.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dig_1:
                mEnteredPin.append('1');
                checkIfInputDone();
                break;

            case R.id.dig_2:
                mEnteredPin.append('2');
                checkIfInputDone();
                break;

            case R.id.dig_3:
                mEnteredPin.append('3');
                checkIfInputDone();
                break;

            case R.id.dig_4:
                mEnteredPin.append('4');
                checkIfInputDone();
                break;

            case R.id.dig_5:
                mEnteredPin.append('5');
                checkIfInputDone();
                break;

            case R.id.dig_6:
                mEnteredPin.append('6');
                checkIfInputDone();
                break;

            case R.id.dig_7:
                mEnteredPin.append('7');
                checkIfInputDone();
                break;

            case R.id.dig_8:
                mEnteredPin.append('8');
                checkIfInputDone();
                break;

            case R.id.dig_9:
                mEnteredPin.append('9');
                checkIfInputDone();
                break;

            case R.id.dig_0:
                mEnteredPin.append('0');
                checkIfInputDone();
                break;

            case R.id.call_emergency:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:112"));
                startActivity(intent);
                break;
            case R.id.delete:
                // Delete does nothing on an empty entry. Otherwise it unticks the last ticked box
                // and removes the last digit, so the boxes and mEnteredPin stay the same length.
                if (mEnteredPin.length() >= 1) {
                    uncheckCheckBox(false);
                    mEnteredPin.deleteCharAt(mEnteredPin.length() - 1);
                }
                break;
        }

    }

    // Asks PFOService to start the alarm count down.
    private void startCountDownTimer() {
        // The service owns the timer, so the count survives this fragment being stopped; the
        // fragment learns its progress only through the broadcast receiver.
        Intent intent = new Intent(getActivity().getApplicationContext(), PFOService.class);
        intent.setAction(ACTION_ALARM_START_ALARM_COUNT);
        getActivity().startService(intent);
    }

    // Asks PFOService to stop the alarm count down.
    private void cancelCountDownTimer() {
        Intent intent = new Intent(getActivity().getApplicationContext(), PFOService.class);
        intent.setAction(ACTION_ALARM_STOP_ALARM_COUNT);
        getActivity().startService(intent);
    }

    // Receives the count down ticks from PFOService.
    private BroadcastReceiver mReceiver = null;

    /**
     * The null check makes repeated calls reuse one receiver instance, so onStart and onDestroy
     * always unregister the same object they registered.
     */
    private void registerCountReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast marks the count as running, so a tick that arrives after a
                    // restart takes the screen back into the count down state.
                    mCountCompleted = false;

                    // The tick value comes from an extra and defaults to 0 when missing, which the
                    // check below treats as the end of the count.
                    if (intent != null && PFOService.ACTION_ALARM_COUNT_DOWN.equals(intent.getAction())) {
                        int countDown = intent.getIntExtra(PFOService.EXTRA_PFO_ALARM_COUNT, 0);
                        String status = String.format(getResources().getString(R.string.alarm_triggers_in_secs), countDown);
                        mTextAlarmStatus.setText(status);

                        // At zero the final status text stays visible for 800 ms before the
                        // completed state is drawn. The Handler is created on the thread running
                        // onReceive, so the delayed Runnable touches the views on that same
                        // thread.
                        if (countDown == 0) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mCountCompleted = true;
                                    showAlertMessage();
                                }
                            }, 800);
                        }
                    }
                }
            };
        }
    }

    /**
     * Runs after every digit. Once the length reaches Constants.CANCEL_ALARM_DIGITS_FOUR, the
     * entry is checked and then cleared, together with the boxes, whatever the result.
     */
    private void checkIfInputDone() {
        //vibrate when button tapped
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The 20 ms pulse is tap feedback and is skipped on devices without a vibrator.
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(20);
        }

        //mark the next digit as entered
        checkCheckBox();
        //check if pin inputed matches
        if (mEnteredPin != null && mEnteredPin.length() == Constants.CANCEL_ALARM_DIGITS_FOUR) {
            //dismiss the alarm
            if (mType == TYPE_ALARM) {
                // A null stored PIN never matches, so with no PIN stored every entry is treated as
                // wrong.
                String storedPin = mPref.getAlarmPin();
                if (storedPin != null && (mEnteredPin.toString()).equals(storedPin)) {
                    dismissAlarm();
                } else {
                    GMBaseActivity.showToast(getActivity(), getString(R.string.wrong_pin_try_again), Toast.LENGTH_SHORT, true);
                    mEnteredPin.delete(0, mEnteredPin.length());
                }
                //set alarm pin
            } else if (mType == TYPE_SET_PINCODE) {
                // The first full entry becomes the candidate PIN and the prompt changes to ask for
                // it again; nothing is stored yet.
                if (pin_code == null) {
                    pin_code = mEnteredPin.toString();
                    mEnteredPin.delete(0, mEnteredPin.length());
                    mTextAlarmStatus.setText(getString(R.string.repeat_alarm_pin));
                    GMBaseActivity.showToast(mActivity, pin_code, Toast.LENGTH_SHORT, false);

                } else if (pin_code.equals(mEnteredPin.toString())) {
                    // Both entries match. The PIN is saved in preferences and, when the user
                    // record can be read from storage, also under the user's email.
                    mPref.storeAlarmPin(pin_code);
                    // Also store the alarm pin for this user.
                    UserResponse userResponse =
                            SerializeHelper.deserialize(mApplication, UserResponse.class, mPref.getUserID());
                    // If the user record cannot be deserialized, or it has no user, the per-user
                    // copy is skipped while the preference copy is kept.
                    if (userResponse != null && userResponse.getUser() != null) {
                        String email = userResponse.getUser().getEmail();
                        Utils.storeAlarmPinForThisUser(email, pin_code, getActivity());
                    }
                    // The profile is marked complete and the pending notification is cancelled
                    // only after the stored PIN reads back as non-empty.
                    if (mPref.getAlarmPin() != null && mPref.getAlarmPin().length() > 0) {
                        Log.d(TAG, "Alarm is set and profile complete...");
                        mPref.setProfileComplete(true);
                        InstantNotification.getInstance(mApplication).cancel();
                    }

                    // The fragment removes itself with a slide-down animation and pops the back
                    // stack; commitAllowingStateLoss keeps the commit from throwing if state has
                    // already been saved.
                    mFragmentManager.beginTransaction().setCustomAnimations(0, R.anim.slide_out_down).remove(this).commitAllowingStateLoss();
                    mFragmentManager.popBackStack();
                    GMBaseActivity.showToast(mActivity, getString(R.string.alarm_pin_changed) + " " + pin_code, Toast.LENGTH_SHORT, false);
                    GMBaseActivity.showToast(mActivity, getString(R.string.alarm_pin_changed), Toast.LENGTH_SHORT, true);
                    // pin_code is reset so that a new enter-and-repeat cycle begins if this
                    // instance receives further input.
                    pin_code = null;
                    // After the PIN is set, the preferences also mark the two buttons named here
                    // as visible.
                    mPref.storeIceButtonVisibility(true);
                    mPref.storePullPlugVisibility(true);

                    // Let the activity refresh the screens that depend on the alarm pin.
                    mListener.onFragmentInteraction(4);
                    mListener.onFragmentInteraction(5);
                    mListener.onFragmentInteraction(3);
                    mListener.onFragmentInteraction(6);
                    mListener.onFragmentInteraction(7, mFromFriendScreen);

                } else {
                    // On a mismatch only the second entry is cleared; pin_code keeps the first
                    // entry, so the next four digits are again compared with it rather than
                    // starting over.
                    GMBaseActivity.showToast(mActivity, getString(R.string.alarm_pin_not_matched) + " " + pin_code + " != " + mEnteredPin.toString(), Toast.LENGTH_SHORT, false);
                    GMBaseActivity.showToast(mActivity, getString(R.string.alarm_pin_not_matched), Toast.LENGTH_LONG, true);
                    mEnteredPin.delete(0, mEnteredPin.length());
                }
            }
            //clear the entered pin and the check boxes
            uncheckCheckBox(true);
        }
    }

    /**
     * Called only after the entered PIN matches the stored one.
     */
    private void dismissAlarm() {
        Log.d(TAG, "dismissAlarm.");
        // Without a network nothing is cancelled: the count keeps running and only the no-network
        // dialog appears. Either way the entry is cleared at the end.
        if (Utils.isNetworkAvailable(getActivity())) {
            // The count down is stopped and the completed state is drawn before the delete request
            // goes out, so the screen does not keep counting while the dismissal is pending.
            cancelCountDownTimer();
            mCountCompleted = true;
            showAlertMessage();
            ServerRequests.deleteAlarm(getActivity(), mApplication, Constants.FRAGMENT_CANCEL_ALARM);
        } else {
            Utils.showNoNetworkDialog(mActivity);
        }

        //reset ui
        uncheckCheckBox(true);
    }

    /**
     * The branches are checked in priority order: count still running, request pending, alarm
     * active, then nothing to cancel. Each later branch is reached only when all earlier
     * conditions are false.
     */
    public void showAlertMessage() {
        // Updates the screen and the notification to the current alarm state.
        if (!mCountCompleted) {
            // While counting, only the red count down text is shown; the receiver supplies its
            // content.
            mProgressbar.setVisibility(View.GONE);
            mAlarmAlert.setVisibility(View.GONE);
            mLocationOn.setVisibility(View.GONE);
            mTextAlarmStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            // setTextSize takes sp, so multiplying by density scales it again: on a density 2.0
            // screen, 8 becomes 16 sp.
            mTextAlarmStatus.setTextSize(8 * getResources().getDisplayMetrics().density);
        } else if (mPref.isOngoingAlarmRequest()) {
            // A pending request shows the spinner; the trigger flag tells a sending request apart
            // from a dismissing one.
            mProgressbar.setVisibility(View.VISIBLE);
            mAlarmAlert.setVisibility(View.GONE);
            mLocationOn.setVisibility(View.GONE);
            mTextAlarmStatus.setVisibility(View.VISIBLE);
            // While the alarm is being triggered, the PIN pad stays in whatever state it is in,
            // and the notification shows the same text as the screen.
            if (mPref.isAlarmTypeTrigger()) {
                mTextAlarmStatus.setText(getString(R.string.triggering_alarm));
                InstantNotification.getInstance(getActivity()).showNotification(mApplication.getResources().getString(R.string.triggering_alarm),
                        InstantNotification.Action.ACTION_ALARM, true, true, false, false);
            } else {
                mCancelWithPin.setVisibility(View.GONE);
                mTextAlarmStatus.setText(getString(R.string.dismissing_alarm));
                InstantNotification.getInstance(mApplication).showNotification(mApplication.getResources().getString(R.string.dismissing_alarm),
                        InstantNotification.Action.ACTION_ALARM, true, true, false, false);
                // While a dismissal is pending, the cancel hint is hidden and the keypad is
                // disabled so the PIN cannot be entered twice.
                disablePinInput();
            }
            mTextAlarmStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            mTextAlarmStatus.setTextSize(8 * getResources().getDisplayMetrics().density);
        } else if (mPref.isAlarmActive()) {
            // With an active alarm and nothing pending, the keypad is enabled so the alarm can be
            // cancelled with the PIN.
            mProgressbar.setVisibility(View.GONE);
            enablePinInput();

            // An alarm state that came from the login response gets the past-tense text, and no
            // new notification or checkbox reset happens.
            if (isFromLoginResponse) {
                mAlarmAlert.setText(getString(R.string.alarm_was_sent));
            } else {
                uncheckCheckBox(true);
                mAlarmAlert.setText(getString(R.string.alarm_sent));
                String message = getString(R.string.alarm_sent) + " " + getString(R.string.cancel_active_alarm_text);
                InstantNotification.getInstance(mApplication).showNotification(message,
                        InstantNotification.Action.ACTION_ALARM, false, false, false, false);
            }
            mTextAlarmStatus.setVisibility(View.GONE);
            mAlarmAlert.setTextSize(12 * getResources().getDisplayMetrics().density);
            mAlarmAlert.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            mAlarmAlert.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            mAlarmAlert.setVisibility(View.VISIBLE);
            mLocationOn.setText(getString(R.string.location_sharing));
            mLocationOn.setTextSize(7 * getResources().getDisplayMetrics().density);
            mLocationOn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            mLocationOn.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            mLocationOn.setVisibility(View.VISIBLE);
            mTextAlarmStatus.setText(getString(R.string.cancel_active_alarm_text));
        } else {
            // There is nothing to cancel.
            mProgressbar.setVisibility(View.GONE);
            mCancelWithPin.setVisibility(View.GONE);

            // Nothing is active or pending but the trigger flag is set, so the trigger request
            // ended without an active alarm. The flag is cleared and mAlarmTriggerFailed records
            // the failure.
            if (mPref.isAlarmTypeTrigger()) {
                mTextAlarmStatus.setText(getString(R.string.alarm_trigger_failed));
                // Clearing the trigger flag here means a later redraw reaches the
                // no-alarm-to-dismiss path instead of reporting the failure again.
                mPref.setAlarmType(false);
                mAlarmTriggerFailed = true;
                InstantNotification.getInstance(mApplication).showNotification(
                        getString(R.string.alarm_trigger_failed), InstantNotification.Action.ACTION_ALARM, false, false, true, false);
            } else {
                Log.d(TAG, "dismiss alarm case..");
                // This path is reached only when isAlarmActive was false, so the screen reports
                // that there is nothing to dismiss and closes.
                if (!mPref.isAlarmActive()) {
                    mTextAlarmStatus.setText(getString(R.string.no_alarm_to_dismiss));
                    InstantNotification.getInstance(mApplication).showNotification(getString(R.string.no_alarm_to_dismiss),
                            InstantNotification.Action.ACTION_OPEN, false, false, true, true);
                    // If the main screen is already in the manager, this fragment removes itself
                    // and pops back to it; otherwise a new main screen replaces the container.
                    MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
                    if (mainFragment != null) {
                        mFragmentManager.beginTransaction().setCustomAnimations(0, R.anim.slide_out_down).remove(this).commitAllowingStateLoss();
                        mFragmentManager.popBackStack();
                    } else {
                        mFragmentManager.beginTransaction().replace(R.id.container, MainFragment.newInstance(), Constants.FRAGMENT_MAIN).commitAllowingStateLoss();
                    }
                    GMBaseActivity.showToast(getActivity(), getString(R.string.no_alarm_to_dismiss), Toast.LENGTH_SHORT, true);
                }
            }
            mTextAlarmStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
            mTextAlarmStatus.setTextSize(10 * getResources().getDisplayMetrics().density);

            // The pending flag is cleared and input disabled on this branch, so later
            // onViewCreated calls send no further request for this state.
            mPref.setOngoingAlarmRequest(false);
            disablePinInput();
        }

    }

    /**
     * Server callbacks without a status use 0; the status value does not change the outcome.
     */
    public void handleAlarmResponse() {
        handleAlarmResponse(0);
    }

    public void handleAlarmResponse(int statusCode) {
        // A response that arrives during the count down is ignored, so the count down display
        // stays until the count finishes and the state is drawn then.
        if (mCountCompleted) {
            showAlertMessage();
        }
    }

    //switch first unused check box to checked once pin is entered
    private void checkCheckBox() {
        // Ticks the first unticked box; once all four are ticked, further calls change nothing.
        if (!mCheckBox1.isChecked()) {
            mCheckBox1.setChecked(true);
        } else if (!mCheckBox2.isChecked()) {
            mCheckBox2.setChecked(true);
        } else if (!mCheckBox3.isChecked()) {
            mCheckBox3.setChecked(true);
        } else if (!mCheckBox4.isChecked()) {
            mCheckBox4.setChecked(true);
        }
    }

    //unchecked check boxes / if param is false, unchek the last checkbox in this row
    private void uncheckCheckBox(boolean all) {
        // Passing true also empties mEnteredPin, so every full reset clears the entry and the
        // boxes together. Passing false leaves mEnteredPin alone, and the caller must remove the
        // digit itself.
        if (all) {
            mCheckBox1.setChecked(false);
            mCheckBox2.setChecked(false);
            mCheckBox3.setChecked(false);
            mCheckBox4.setChecked(false);
            mEnteredPin.setLength(0);
        } else {
            // Unticks from the end backwards, matching checkCheckBox, which ticks from the front.
            if (mCheckBox4.isChecked()) {
                mCheckBox4.setChecked(false);
            } else if (mCheckBox3.isChecked()) {
                mCheckBox3.setChecked(false);
            } else if (mCheckBox2.isChecked()) {
                mCheckBox2.setChecked(false);
            } else if (mCheckBox1.isChecked()) {
                mCheckBox1.setChecked(false);
            }
        }
    }

    /**
     * disable pin input
     */
    private void disablePinInput() {
        enableInput(false);
    }

    /**
     * enable pin input
     */
    private void enablePinInput() {
        enableInput(true);
    }

    /**
     * enables or disables pin input
     */
    private void enableInput(boolean enable) {
        // The digit buttons are disabled outright. The delete button instead loses its click
        // listener and changes text color, and enabling it again reattaches this fragment as the
        // listener.
        dig_0.setEnabled(enable);
        dig_1.setEnabled(enable);
        dig_2.setEnabled(enable);
        dig_3.setEnabled(enable);
        dig_4.setEnabled(enable);
        dig_5.setEnabled(enable);
        dig_6.setEnabled(enable);
        dig_7.setEnabled(enable);
        dig_8.setEnabled(enable);
        dig_9.setEnabled(enable);
        int color;
        if (enable) {
            color = ContextCompat.getColor(getActivity(), R.color.white);
            del_digit.setOnClickListener(this);
        } else {
            color = ContextCompat.getColor(getActivity(), R.color.PFO_BLACK);
            del_digit.setOnClickListener(null);
        }
        del_digit.setTextColor(color);

        // Enabling and disabling both untick all four boxes; mEnteredPin is not changed here.
        mCheckBox1.setChecked(false);
        mCheckBox2.setChecked(false);
        mCheckBox3.setChecked(false);
        mCheckBox4.setChecked(false);

        mCheckBox1.setEnabled(enable);
        mCheckBox2.setEnabled(enable);
        mCheckBox3.setEnabled(enable);
        mCheckBox4.setEnabled(enable);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFragmentVisible() {
        // Called when this fragment becomes visible again, so the toolbar and drawer return to
        // their hidden and locked state.
        hideToolbar();
    }
}

package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.dialogs.SetAlarmVolumeDialog;
import com.taldavia.shield.client.utils.Constants;

/**
 * Alarm tab of the settings: shows or hides the pull-plug switch and the SOS button of the map,
 * sets or changes the alarm PIN, and opens the alarm volume dialog. The switches are stored as
 * soon as they change.
 */
public class AlarmSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = AlarmSettingsFragment.class.getSimpleName();

    private SwitchCompat mSwitchPullPlug;
    private SwitchCompat mSwitchIceButton;
    private TextView mTextAlarmCode;
    private TextView mTextAlarmVolume;

    public static AlarmSettingsFragment newInstance() {
        return new AlarmSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwitchPullPlug = (SwitchCompat) view.findViewById(R.id.switchPullPlugAlarmSettings);
        mSwitchIceButton = (SwitchCompat) view.findViewById(R.id.switchIceButtonAlarmSettings);
        mTextAlarmCode = (TextView) view.findViewById(R.id.textAlarmCodeAlarmSettings);
        mTextAlarmVolume = (TextView) view.findViewById(R.id.textAlarmVolumeAlarmSettings);

        // The stored values are shown before the listener is set, so showing them stores nothing.
        updateViews();

        mSwitchPullPlug.setOnCheckedChangeListener(this);
        mSwitchIceButton.setOnCheckedChangeListener(this);
        mTextAlarmCode.setOnClickListener(this);
        mTextAlarmVolume.setOnClickListener(this);
    }

    @Override
    protected void onFragmentVisible() {
        updateViews();
    }

    /**
     * Does nothing until onViewCreated has found the views; the views are set together, so one
     * check covers all of them. Once the listeners are set, a switch whose shown state differs
     * from the stored one fires onCheckedChanged, which stores the same value again and notifies
     * the map.
     */
    private void updateViews() {
        if (mSwitchPullPlug != null) {
            mSwitchPullPlug.setChecked(mPref.getPullPlugVisibility());
            mSwitchIceButton.setChecked(mPref.getIceButtonVisibility());
            changeSetAlarmCodeText();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchPullPlugAlarmSettings:
                mPref.storePullPlugVisibility(isChecked);
                // A hidden pull-plug switch cannot be turned off on the map, so hiding it disarms it.
                if (!isChecked) {
                    mPref.storePullPlugState(false);
                    mActivity.setBubbleIconVisibility(false);
                }
                break;
            case R.id.switchIceButtonAlarmSettings:
                mPref.storeIceButtonVisibility(isChecked);
                break;
            // Any other button returns before the map is notified.
            default:
                return;
        }
        // Let the map show or hide its alarm buttons
        mListener.onFragmentInteraction(3);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textAlarmCodeAlarmSettings:
                // The PIN screen is added over this screen, not put in its place, so popping its
                // back stack entry brings this screen back.
                AlarmFragment alarmFragment = AlarmFragment.newInstance(getActivity().getApplicationContext(),
                        AlarmFragment.TYPE_SET_PINCODE, false, false);
                // The transaction is committed even after the activity's state is saved; in that
                // case it may be lost if the activity is recreated.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, alarmFragment, Constants.FRAGMENT_CANCEL_ALARM)
                        .addToBackStack(Constants.FRAGMENT_CANCEL_ALARM)
                        .commitAllowingStateLoss();
                break;
            case R.id.textAlarmVolumeAlarmSettings:
                SetAlarmVolumeDialog.newInstance().show(mFragmentManager, SetAlarmVolumeDialog.TAG);
                break;
            default:
                break;
        }
    }

    /**
     * Ticks or clears the pull-plug switch and stores it.
     */
    public void checkPullPlug(boolean isChecked) {
        // The visibility is stored first. Disarming the pull-plug and notifying the map happen
        // only through onCheckedChanged, so they run only when the switch exists and its state
        // actually changes.
        mPref.storePullPlugVisibility(isChecked);
        if (mSwitchPullPlug != null) {
            mSwitchPullPlug.setChecked(isChecked);
        }
    }

    /**
     * Ticks or clears the SOS button switch and stores it.
     */
    public void checkIceButton(boolean isChecked) {
        mPref.storeIceButtonVisibility(isChecked);
        if (mSwitchIceButton != null) {
            mSwitchIceButton.setChecked(isChecked);
        }
    }

    /**
     * The alarm code entry reads "set" until a PIN is stored and "change" afterwards.
     */
    public void changeSetAlarmCodeText() {
        if (mTextAlarmCode != null) {
            // A null PIN and an empty PIN both count as no PIN.
            boolean hasPin = mPref.getAlarmPin() != null && !mPref.getAlarmPin().isEmpty();
            mTextAlarmCode.setText(hasPin ? R.string.alarm_settings_change_code : R.string.alarm_settings_set_code);
        }
    }

    /**
     * @return false: every alarm setting is stored as it changes, so none waits for Save
     */
    public boolean checkUnsavedAlarmSettings() {
        return false;
    }
}

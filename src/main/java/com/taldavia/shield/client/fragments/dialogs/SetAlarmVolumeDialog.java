/*
 * Lets the user pick the alarm volume by ear: the alert sound plays on the music stream while a
 * seek bar changes that stream's level. On creation, the current music volume is saved through
 * setDefaultStreamVolume, the music stream is set to the stored alarm volume and playback starts.
 * Save stops playback and stores the chosen value with setAlarmVolume; Cancel and onStop only stop
 * playback.
 */
package com.taldavia.shield.client.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

public class SetAlarmVolumeDialog extends android.support.v4.app.DialogFragment {

    public static final String TAG = SetAlarmVolumeDialog.class.getSimpleName();

    /**
     * Chosen volume in music stream steps, from 0 up to the stream maximum; it starts as the
     * stored alarm volume and then follows the seek bar.
     */
    private int mCurrentStreamVolume;

    private SharedPreferencesHelper mPref;

    public static SetAlarmVolumeDialog newInstance() {
        return new SetAlarmVolumeDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPref = SharedPreferencesHelper.getInstance(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_set_alarm_volume_dialog, null);

        final AppCompatSeekBar seekVolume = (AppCompatSeekBar) view.findViewById(R.id.seekBarVolume);
        final TextView textVolume = (TextView) view.findViewById(R.id.textProgressVolume);

        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        final int MAX_STREAM_VOLUME = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Save default stream volume
        final int DEFAULT_STREAM_VOLUME = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Set stream music volume to user's preference (to simulate alarm volume)
        mCurrentStreamVolume = mPref.getAlarmVolume(getActivity());
        // The existing music volume is written to preferences before the next line overwrites it.
        mPref.setDefaultStreamVolume(DEFAULT_STREAM_VOLUME);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentStreamVolume, 0);

        // Show current alarm volume on the seek bar
        seekVolume.setMax(MAX_STREAM_VOLUME);
        // The posted Runnable runs after setMax, so the progress is limited to the stream's range,
        // for example 0 to 15. By the time it runs, the listener below is attached, so
        // onProgressChanged fires and applies the same volume again.
        seekVolume.post(new Runnable() {
            @Override
            public void run() {
                seekVolume.setProgress(mCurrentStreamVolume);
            }
        });
        textVolume.setText(String.valueOf(mCurrentStreamVolume));

        // Start alert sound at current volume
        MainApplication.onStartAlertMediaPlayer(getActivity(), true);

        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move, whether by the user or by code, sets the music stream at once, so
                // the playing sound reflects the new level; flag 0 shows no system volume UI.
                mCurrentStreamVolume = progress;
                textVolume.setText(String.valueOf(mCurrentStreamVolume));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentStreamVolume, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final AlertDialog.Builder builder = BaseFragment.getAlertDialog(
                getActivity(),
                getString(R.string.set_alarm_volume),
                null,
                true,
                R.string.save,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stop alert sound
                        MainApplication.onStopAlertMediaPlayer(getActivity());

                        // Save new alarm volume
                        mPref.setAlarmVolume(mCurrentStreamVolume);
                    }
                },
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stop alert sound
                        MainApplication.onStopAlertMediaPlayer(getActivity());
                    }
                }, null);

        builder.setView(view);

        // Not cancelable, so a back press or an outside touch cannot close the dialog; it ends
        // through Save, Cancel, or the fragment stopping.
        setCancelable(false);

        final AlertDialog dialog = builder.create();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Four fifths of BaseActivity.sWidth, e.g. 1080 gives 864 px, applied to the created
        // dialog's window before it is returned.
        lp.width = BaseActivity.sWidth * 4 / 5;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }

    @Override
    public void onStop() {
        // Runs on every stop, including after Save or Cancel have already stopped playback, so the
        // sound also ends when the dialog is left without a button press.
        super.onStop();

        // Stop alert sound
        MainApplication.onStopAlertMediaPlayer(getActivity());
    }
}

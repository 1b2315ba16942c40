/*
 * Runs a long-lived background service that draws a draggable "SOS" overlay bubble, runs an alarm
 * countdown, and starts location tracking and device-data sending on every start command. onCreate
 * installs a process-wide crash handler, registers a headset-plug receiver, adds the bubble and
 * shows it according to the stored pull-plug state, resumes any countdown whose end time was saved
 * in preferences, and resends an unfinished alarm trigger or dismissal request. The countdown's
 * absolute end time is stored so that a recreated service can continue it. Each tick is broadcast
 * locally and shown as a notification. When the task is removed, or the process crashes while a
 * user is logged in, the service schedules a one-shot start of itself through AlarmManager.
 */
package com.taldavia.shield.client.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdador.android.utils.Converter;
import android.util.TypedValue;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.AlarmFragment;
import com.taldavia.shield.client.locations.DataSender;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.receivers.AutoStartReceiver;
import com.taldavia.shield.client.receivers.PullPlugReceiver;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import java.util.Calendar;

public class PFOService extends Service {
    private static final String TAG = PFOService.class.getSimpleName();
    public static final int START_FROM_BOOT = 0;
    public static final String KEY_TYPE = "key_type";
    /**
     * Local broadcast action sent on each countdown tick, with the remaining count in
     * EXTRA_PFO_ALARM_COUNT.
     */
    public static final String ACTION_ALARM_COUNT_DOWN = "com.taldavia.shield.action.alarm.ACTION_ALARM_COUNT_DOWN";
    public static final String EXTRA_PFO_ALARM_COUNT = "com.taldavia.shield.alarm.extra.EXTRA_PFO_ALARM_COUNT";
    public static final String ACTION_STOP_SERVICE = "com.taldavia.shield.action.STOP_PFO_SERVICE";

    /**
     * Static and assigned in onCreate, so every preference read here, including those in the touch
     * listener, assumes onCreate has already run.
     */
    private static SharedPreferencesHelper mPref = null;

    private PullPlugReceiver mPullPlugReceiver = null;
    private TextView mFloatingImage;
    private LocalBroadcastManager mLocalBroadcastManager = null;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Length of the next countdown. checkCountDownProgress shortens it to a saved remainder, and
     * it returns to 11 s when a count reaches zero or is stopped.
     */
    private long mAlarmCountDownMillis = 11 * 1000;
    private String mServiceStartedFrom;
    private WindowManager mWindowManager;
    private final IBinder mBinder = new PFOBinder();
    private Thread.UncaughtExceptionHandler defaultUEH;


    @Override
    public void onCreate() {
        super.onCreate();
        mPref = SharedPreferencesHelper.getInstance(this);
        Log.d(TAG, "Service created");
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default handler, so an uncaught exception on any thread
        // reaches the restart logic in uncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        mPullPlugReceiver = new PullPlugReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The receiver stays registered for the life of the service and is unregistered in
        // onDestroy.
        registerReceiver(mPullPlugReceiver, filter);
        setupFloatingButton();
        setFloatingButtonVisibility(mPref.getPullPlugState());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A count whose saved end time is still more than a second away is resumed here.
        checkCountDownProgress();

        Log.d(TAG,"Was there an ongoing alarm request? : " +mPref.isOngoingAlarmRequest());
        // A request left unfinished by an earlier run is sent again: a trigger when the stored
        // type says so, otherwise a dismissal.
        if(mPref.isOngoingAlarmRequest()) {
            if(mPref.isAlarmTypeTrigger()) {
                // attempt to resend on service start
                ServerRequests.alarm(getApplicationContext(), (MainApplication) getApplication(), Constants.FRAGMENT_CANCEL_ALARM);
            } else {
                ServerRequests.deleteAlarm(getApplicationContext(), (MainApplication) getApplication(), Constants.FRAGMENT_CANCEL_ALARM);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start and restart actions from AutoStartReceiver only record the origin extra, while the
        // alarm start and stop actions drive the countdown. A null intent or any other action
        // skips these branches, and the tracking and sending below still run on every start
        // command.
        if (intent != null && (AutoStartReceiver.ACTION_RESTART.equals(intent.getAction()) || AutoStartReceiver.ACTION_START.equals(intent.getAction()))) {
            Bundle args = intent.getExtras();
            if (args != null) {
                mServiceStartedFrom = args.getString(AutoStartReceiver.EXTRA_SERVICE);
            }
        } else if (intent != null && AlarmFragment.ACTION_ALARM_START_ALARM_COUNT.equals(intent.getAction())) {
            startAlarmCountDownTimer();
        } else if (intent != null && AlarmFragment.ACTION_ALARM_STOP_ALARM_COUNT.equals(intent.getAction())) {
            stopCountDownTimer();
            // A stopped count is not resumed, and the next one runs its full length.
            mPref.storeAlarmCountFutureMillis(0);
            mAlarmCountDownMillis = 11 * 1000;
        }

        //start periodic location updates
        LocationsManager.getInstance(getApplicationContext()).trackLocations();

        //start sending data
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each start command spawns its own thread for this send, which keeps it off the
                // main thread that delivers onStartCommand.
                DataSender.sendDeviceData(getApplicationContext());
            }
        }).start();

        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the checks above allow for.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a PFOBinder, whose getService returns this instance so they can call
        // public methods such as setFloatingButtonVisibility.
        return mBinder;
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden bubble takes no layout space. Does nothing
     * before the bubble has been created.
     */
    public void setFloatingButtonVisibility(boolean isVisible) {
        if (mFloatingImage != null) {
            mFloatingImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void startAlarmCountDownTimer() {
        // A count already running is replaced, not left ticking.
        stopCountDownTimer();
        // Stores the absolute end time so that a recreated service can resume the count. For
        // example, 11,000 ms started at time T stores T + 11,000.
        mPref.storeAlarmCountFutureMillis(System.currentTimeMillis() + mAlarmCountDownMillis);
        // Ticks once a second. onFinish is empty, so all end-of-count work happens on the tick
        // that yields 0.
        mCountDownTimer = new CountDownTimer(mAlarmCountDownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Resources res = getResources();
                // Shows one less than the whole seconds left. For example, 10,400 ms left gives 10
                // - 1 = 9, and a tick with 1,000 to 1,999 ms left gives 0.
                int count = ((int) millisUntilFinished / 1000) - 1;
                updateAlarmCount(count);
                String text = String.format(res.getString(R.string.alarm_triggers_in_secs), count);
                InstantNotification.getInstance(getApplicationContext()).showNotification(text, InstantNotification.Action.ACTION_ALARM, false, true, false, false);

                if (count == 0) {
                    mAlarmCountDownMillis = 11 * 1000; // reset
                    // At zero, an active alarm gets a notice that it was sent. Otherwise an
                    // unfinished request gets a triggering or dismissing notice, chosen by its
                    // stored type. With neither, only the tick notification remains.
                    if (mPref.isAlarmActive()) {
                        String message = getString(R.string.alarm_sent) + " " + getString(R.string.cancel_active_alarm_text);
                        InstantNotification.getInstance(getApplicationContext()).showNotification(message, InstantNotification.Action.ACTION_ALARM, false, false, false, false);
                    } else if (mPref.isOngoingAlarmRequest()) {
                        if (mPref.isAlarmTypeTrigger()) {
                            InstantNotification.getInstance(getApplicationContext()).showNotification(getResources().getString(R.string.triggering_alarm), InstantNotification.Action.ACTION_ALARM, true, false, false, false);
                        } else {
                            InstantNotification.getInstance(getApplicationContext()).showNotification(getResources().getString(R.string.dismissing_alarm), InstantNotification.Action.ACTION_ALARM, true, false, false, false);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    private void stopCountDownTimer() {
        // Does nothing when no timer exists. Nulling the field afterwards lets a later call tell
        // that none is running.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Delivers the count only inside this app's process. It needs mLocalBroadcastManager, which
     * onCreate sets.
     */
    public void updateAlarmCount(int count) {
        Intent intent = new Intent(ACTION_ALARM_COUNT_DOWN);
        intent.putExtra(EXTRA_PFO_ALARM_COUNT, count);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void checkCountDownProgress() {
        // Example: a saved end 5,300 ms ahead makes the next count run 5,300 ms. A remainder of
        // 1,000 ms or less, a past time, or the stored 0 after a stop starts nothing.
        long millisToCount = mPref.getAlarmCountFutureMillis() - System.currentTimeMillis();
        if (millisToCount > 1000) {
            mAlarmCountDownMillis = millisToCount;
            startAlarmCountDownTimer();
        }
    }

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d(TAG, "Uncaught exception start!");
            ex.printStackTrace();
            // A restart is scheduled only for a logged-in user: app visibility is stored as false,
            // then a one-shot PendingIntent for this service is set with AlarmManager.
            if(SharedPreferencesHelper.getInstance(getApplicationContext()).isUserLoggedin()) {
                Log.d(TAG, "Restart service..");
                PendingIntent intent = PendingIntent.getService(getApplicationContext(),
                        192837, new Intent(getApplicationContext(), PFOService.class),
                        PendingIntent.FLAG_ONE_SHOT);
                SharedPreferencesHelper.getInstance(getApplicationContext()).storeAppVisibility(false);
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, intent);
            }
            // Ends the process with status 2 whether or not a restart was scheduled.
            System.exit(2);
        }
    };

    /**
     * Runs in onCreate, so the bubble exists before the pull-plug state sets its visibility.
     * TYPE_PHONE needs overlay permission to add the view.
     */
    public void setupFloatingButton() {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mFloatingImage = new TextView(this);
        mFloatingImage.setText("SOS");
        mFloatingImage.setBackgroundResource(R.drawable.circle_shape_drawable);
        mFloatingImage.setSingleLine(true);
        mFloatingImage.setGravity(Gravity.CENTER);
        // The text size is set in pixels, converted from 10 sp.
        mFloatingImage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Converter.convertSpToPixels(this, 10));

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, and the
        // drag code below changes them in place.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        mWindowManager.addView(mFloatingImage, params);

        mFloatingImage.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // A press released within 200 ms of going down opens the app even if it moved; a
            // longer press only drags.
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the window position and the raw screen touch point at press
                        // time, so that each move is applied as a delta from these.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            // MainActivity is started by class name from the application context,
                            // which needs FLAG_ACTIVITY_NEW_TASK. The extras carry background 0
                            // when stored app visibility is false and 1 when it is true, plus
                            // notification set to true.
                            Intent i = new Intent();
                            i.setClassName("com.taldavia.shield.client", "com.taldavia.shield.client.MainActivity");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                            if (!mPref.getAppVisibility()) {
                                i.putExtra("background", 0);
                            } else {
                                i.putExtra("background", 1);
                            }
                            i.putExtra("notification", true);
                            getApplicationContext().startActivity(i);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: pressed at raw x 300 with params.x 0, then moved to raw x 350,
                        // gives params.x 50. Raw screen coordinates keep this stable while the
                        // view itself moves.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mFloatingImage, params);
                        break;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Binder for service
     */
    public class PFOBinder extends Binder {
        public PFOService getService() {
            return PFOService.this;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "TASK REMOVED");

        // Uses the same request code and one-shot flag as the crash handler, so both schedule a
        // start of this service through AlarmManager.
        PendingIntent service = PendingIntent.getService(getApplicationContext(), 192837,
                new Intent(getApplicationContext(), PFOService.class),
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, service);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        unregisterReceiver(mPullPlugReceiver);
        // After the receiver from onCreate is released, a broadcast with AutoStartReceiver's
        // restart action is sent before the overlay and any running count are removed.
        Intent broadcastIntent = new Intent(AutoStartReceiver.ACTION_RESTART);
        sendBroadcast(broadcastIntent);
        if (mFloatingImage != null) {
            // The bubble was added to the window manager in setupFloatingButton and must be
            // removed through it.
            mWindowManager.removeView(mFloatingImage);
        }
        stopCountDownTimer();
        super.onDestroy();
    }
}

/*
 * Hosts the client's screens in one container and acts as the ResponseCallback for server
 * requests. It swaps fragments by tag and routes the back key by the name of the top back-stack
 * entry. onSuccess and onError dispatch on the request's fragment tag to update preferences, the
 * cached UserResponse and FriendsResponse, and whichever fragment holds that tag. Those caches are
 * restored from disk by AsyncTasks on start, replaced by fresh server responses (which cancel the
 * restore), and written back on background threads. Notification intents reach onCreate,
 * onNewIntent or a receiver registered only while resumed; they set flags that the two launcher
 * methods turn into screens. Login stores token, profile, alarm and push state, and logout or a
 * 401 clears it.
 */
package com.taldavia.shield.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.SerializeHelper;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taldavia.shield.client.fragments.AddDeviceFragment;
import com.taldavia.shield.client.fragments.AddGeoZoneFragment;
import com.taldavia.shield.client.fragments.AlarmFragment;
import com.taldavia.shield.client.fragments.BarcodeCaptureFragment;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.fragments.DebugLocationsFragment;
import com.taldavia.shield.client.fragments.FriendsFragment;
import com.taldavia.shield.client.fragments.GeozonesFragment;
import com.taldavia.shield.client.fragments.HistoryFragment;
import com.taldavia.shield.client.fragments.ImageCropperFragment;
import com.taldavia.shield.client.fragments.LoginFragment;
import com.taldavia.shield.client.fragments.MainFragment;
import com.taldavia.shield.client.fragments.ReportsFragment;
import com.taldavia.shield.client.fragments.SettingsTabsFragment;
import com.taldavia.shield.client.fragments.SupportFragment;
import com.taldavia.shield.client.fragments.TermsAndConditionsFragment;
import com.taldavia.shield.client.fragments.dialogs.AddFriendDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.CameraSelectorDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.ChangePasswordDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.fragments.dialogs.MessageDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.SetAlarmVolumeDialog;
import com.taldavia.shield.client.fragments.dialogs.SupportDialogFragment;
import com.taldavia.shield.client.interfaces.ResponseCallback;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.DeviceHistory;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.LastSeenLoc;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.models.push.PushBase;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodyUpdateCurrentDevice;
import com.taldavia.shield.client.retrofit.responsebodies.ErrorArrayResponse;
import com.taldavia.shield.client.retrofit.responsebodies.ErrorResponse;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.retrofit.responsebodies.GeozoneResponse;
import com.taldavia.shield.client.retrofit.responsebodies.LoginResponse;
import com.taldavia.shield.client.retrofit.responsebodies.ResetPasswordResponse;
import com.taldavia.shield.client.retrofit.responsebodies.SearchFriendsResponse;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.services.GCMRegistrationIntentService;
import com.taldavia.shield.client.services.PFOService;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Constants.REQUEST_TYPE;
import com.taldavia.shield.client.utils.GCMHelper;
import com.taldavia.shield.client.utils.HuaweiHelper;
import com.taldavia.shield.client.utils.ImageHelper;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;
import com.pkmmte.view.CircularImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;

public class MainActivity extends BaseActivity implements ResponseCallback {

    /**
     * Used as the log tag and also as the label string handed to MainFragment.moveCamera.
     */
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate and nulled in cleanUpActivity; background threads and
     * AsyncTask callbacks read it, so it holds the activity itself.
     */
    private Context mContext = null;

    /**
     * Only one progress dialog exists at a time: showProgressDialog builds it only while this is
     * null, and dismissProgressDialog nulls it so the next request builds a fresh one.
     */
    private MaterialDialog mProgressDialog = null;
    /**
     * Holds the friend-alarm dialog built by showAlarmDialog, so that a later alarm-dismiss push
     * can close it; it is set back to null after each dismiss.
     */
    private DialogFragment mDialogFragment = null;

    /**
     * Stays null until onServiceConnected delivers the binder, so callers must check it as well as
     * mIsBound.
     */
    private PFOService mPFOService = null;

    /**
     * Taken from the authority of a deep-link URI with every "email=" substring removed; it is
     * passed to the login screen to prefill it.
     */
    private String mEmail;

    // Variables to control Thread for deserializing object
    private AsyncTask<Void, Void, Void> mDeserializeUserTask = null;
    /**
     * Both restore tasks are kept so that server responses can cancel them, getUserResponse can
     * wait on the user one, and stopResponseAsyncTasks can cancel and drop them.
     */
    private AsyncTask<Void, Void, Void> mDeserializeFriendsTask = null;

    protected AtomicInteger msgId = new AtomicInteger();

    // Object for storing objects saved
    private UserResponse mUserResponse = null;
    /**
     * The latest friends data, from the server or from disk. It is null until either arrives and
     * again after logout.
     */
    private FriendsResponse mFriendsResponse = null;

    private DrawerLayout mDrawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;

    /**
     * Read from preferences only in onCreateLauncher; onStartLauncher logs this value but checks
     * the preference directly for its decisions.
     */
    private boolean isLoggedin;
    private boolean isAlarmActive;
    /**
     * Each of these flags comes from a notification action. The code that acts on a flag resets it
     * to false first, so a later onStart does not open the same screen again.
     */
    private boolean isInstantAlarm = false;
    /**
     * Unlike the other flags, this one is not reset by its consumers; only zoomFriendAlarm clears
     * it, when no matching friend device is found. updateUI and onStartLauncher read it
     * afterwards.
     */
    private boolean isFriendAlarm = false;
    private boolean isFromExternalUrl;
    /**
     * True when the launch intent carries the boolean extra "notification". onStartLauncher and
     * onNewIntent treat it as a request for the alarm screen and reset it.
     */
    private boolean isFromPullPlug = false;
    private boolean isSettings = false;
    private boolean isFriends = false;
    /**
     * A debounce flag: onNavigationItemSelected sets it and a delayed runnable clears it 1000 ms
     * later.
     */
    private boolean isNavigationItemClicked = false;

    private boolean mIsOnCreateCalled = false;

    /**
     * Set to true as soon as bindService is called, not when the connection arrives. It lets
     * doUnbindService skip a second unbind.
     */
    private boolean mIsBound;
    private Geocoder mGeocoder;
    /**
     * The last friend-alarm push, parsed from the JSON extra. It outlives the callback that parsed
     * it so that posted runnables, onStartLauncher and updateUI can use it.
     */
    private PushBase mPushExtra;


    /**
     * Counts back presses while the alarm screen is on top. It is reset to 0 only when it reaches
     * 2 and the activity finishes.
     */
    private int mBackPressCount = 0;
    /**
     * Starts at 1 and goes up each time the user accepts the Google-account-required dialog. At 1
     * a cancelled sign-in shows the dialog; at 2 a cancelled sign-in only sets mIntentInProgress.
     */
    private int mGoogleAccountDialogCancelledCount = 1;

    /**
     * The number of seconds getUserResponse blocks while waiting for the user restore task.
     */
    static final int MAX_WAIT_TIME_DESERIALIZE = 3;

    /**
     * One shared Gson, used to parse friend-alarm push payloads from intent extras.
     */
    private Gson mGson = new Gson();

    /**
     * Built in onCreate with five notification actions and registered in onResume.
     */
    private IntentFilter mIntentFilter = null;
    /**
     * True only between onResume and onPause. onNewIntent uses it to choose between rebroadcasting
     * a friend-alarm intent and posting the zoom directly.
     */
    private boolean mIsReceiverRegistered = false;
    /**
     * Built only in onActivityResult, to describe this handset in a Google login request.
     */
    private Device mDevice;
    private DeviceProperties mDeviceProperties;

    /**
     * Receives notification actions while the activity is resumed. The actions are distinct
     * values, so each broadcast sets at most one flag, and that flag is consumed at once. Whatever
     * the action, the receiver then sends ACTION_CLOSE_SYSTEM_DIALOGS to close the notification
     * shade.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Broadcast "+intent.getAction());
            isSettings = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_SETTINGS.value);
            isInstantAlarm = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_ALARM.value);

            isFriends = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_FRIEND.value);
            isFriendAlarm = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_FRIEND_ALARM.value);

            // The flag is reset before the screen opens so that onStartLauncher does not open it a
            // second time.
            if (isSettings) {
                isSettings = false;
                // Tab 1 is the tab the drawer's settings item uses when the profile is incomplete.
                openSettingsFragment(1);
            }
            if (isInstantAlarm) {
                isInstantAlarm = false;
                openAlarmFragment();
            }
            if (isFriends) {
                isFriends = false;
                openFriendsFragment();
            }
            // isFriendAlarm is left set here, so onStartLauncher and updateUI still treat the
            // session as a friend alarm until zoomFriendAlarm clears it.
            if (isFriendAlarm) {
                // Without extras, mPushExtra keeps the previous push, and that older push's type
                // decides what happens below.
                if(intent.getExtras()!= null) {
                    String alarmExtra = intent.getExtras().getString(InstantNotification.Action.ACTION_FRIEND_ALARM.value);
                    mPushExtra = mGson.fromJson(alarmExtra, PushBase.class);
                }
                // A trigger push shows the alarm dialog and moves the map to the friend. A dismiss
                // push closes any open alarm dialog. Any other type does nothing.
                if (mPushExtra != null && InstantNotification.TYPE_ALARM_TRIGGER.equalsIgnoreCase(mPushExtra.getType())) {
                    showAlarmDialog(mPushExtra);
                    zoomFriendAlarm(mPushExtra);
                } else if (mPushExtra != null && InstantNotification.TYPE_ALARM_DISMISS.equalsIgnoreCase(mPushExtra.getType())){
                    if(mDialogFragment != null){
                        mDialogFragment.dismiss();
                        mDialogFragment = null;
                    }
                }
            }
            // Sent for every action, including ACTION_OPEN, which has no branch of its own above.
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(it);
        }
    };

    /**
     * Casts the binder to PFOService.PFOBinder to reach the service. On disconnect the reference
     * is dropped, but mIsBound keeps its value.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPFOService = ((PFOService.PFOBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mPFOService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        mContext = this;
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The boolean extra "notification" marks a launch from an alarm notification;
        // onStartLauncher opens the alarm screen when it is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isFromPullPlug = extras.getBoolean("notification");
        }

        // If url link was clicked
        Uri data = getIntent().getData();
        // A deep link counts only when its scheme matches the app's custom scheme. For a URI whose
        // authority is "email=name@host", mEmail becomes "name@host". Without a URI, mEmail is ""
        // and stays empty.
        isFromExternalUrl = data != null ? data.getScheme().equals("pfoshield") : false;
        mEmail = data != null ? data.getAuthority() : "";
        if (mEmail != null) mEmail = mEmail.replace("email=", "");

        // These five actions are the only broadcasts mActionReceiver gets. ACTION_OPEN is included
        // but only causes the shade-closing broadcast.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(InstantNotification.Action.ACTION_SETTINGS.value);
        mIntentFilter.addAction(InstantNotification.Action.ACTION_FRIEND.value);
        mIntentFilter.addAction(InstantNotification.Action.ACTION_ALARM.value);
        mIntentFilter.addAction(InstantNotification.Action.ACTION_FRIEND_ALARM.value);
        mIntentFilter.addAction(InstantNotification.Action.ACTION_OPEN.value);

        // Used only in updateUI, to reverse-geocode the last known location.
        mGeocoder = new Geocoder(this);

        mIsOnCreateCalled = true;

        // If from instant notification
        if(getIntent().getAction() != null){
            isSettings = getIntent().getAction().equals(InstantNotification.Action.ACTION_SETTINGS.value);
            isInstantAlarm = getIntent().getAction().equals(InstantNotification.Action.ACTION_ALARM.value);
            isFriends = getIntent().getAction().equals(InstantNotification.Action.ACTION_FRIEND.value);
            isFriendAlarm = getIntent().getAction().equals(InstantNotification.Action.ACTION_FRIEND_ALARM.value);

            // The push JSON is parsed only for friend-alarm actions, from the extra keyed by that
            // action's value.
            if(extras != null && isFriendAlarm) {
                String alarmExtra = extras.getString(InstantNotification.Action.ACTION_FRIEND_ALARM.value);
                mPushExtra = mGson.fromJson(alarmExtra, PushBase.class);
            }
        } else {

            isSettings = false;
        }

        /**
         * Setting NavigationDrawer
         */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Initializing NavigationView
        mNavigationView = (NavigationView) findViewById(R.id.navigationView);
        // Remove navigation items that are not in use
        if(mNavigationView != null) {
            // With these three items removed from the drawer, their cases in
            // onNavigationItemSelected cannot be reached from the menu.
            mNavigationView.getMenu().removeItem(R.id.drawer_reports);
            mNavigationView.getMenu().removeItem(R.id.drawer_debug);
            mNavigationView.getMenu().removeItem(R.id.drawer_geo_zones);
        }
        // Creating a ActionBarDrawerToggle for indicator animation and mapping with Drawer Layout
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };

        //setting indicator animates toggle toolbar between drawer icon and return
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
        });

        // Setting DrawerToggle on DrawerLayout
        mDrawerLayout.addDrawerListener(mDrawerToggle);


        // Statusbar set up
        mStatusbarView = findViewById(R.id.viewStatusbar);
        // Colours the status bar view found above; setStatusbarColor is inherited.
        setupStatusbar();

        // Bind to the service when logged in
        if (mPref.isUserLoggedin()) {
            doBindService();
        }


        // Run when a NavigationView submenu item is clicked
        mNavigationView.setNavigationItemSelectedListener(this);


        // A deep link marks the user as logged out and opens the login screen prefilled with
        // mEmail. onCreateLauncher is skipped, but onStart still runs onStartLauncher afterwards.
        if (isFromExternalUrl) {
            mPref.setUserLoggedin(false);
            openLoginFragment(mEmail);
        } else {


            onCreateLauncher();
        }

        // After every back-stack change, the listener tells the fragment now on top that it is
        // visible.
        getSupportFragmentManager().addOnBackStackChangedListener(getBackStackChangedListener());

        HuaweiHelper.ifHuaweiAlert(this);
    }


    /** --------------------------------------------------------------------------
     * Launchers
     -------------------------------------------------------------------------- */
    /**
     * onCreate Launcher
      */
    private void onCreateLauncher(){
        // Runs once from onCreate. A logged-in user first gets MainFragment as the base screen. At
        // most one overlay is then chosen, in the order settings, friends, alarm. Overlays are
        // posted so their transactions are queued after the MainFragment replace. Because the
        // flags are reset here, onStartLauncher does not open the same screen again.
        isLoggedin = mPref.isUserLoggedin();
        isAlarmActive = mPref.isAlarmActive();

        Log.e(TAG, "logged in: " + isLoggedin + "\n" +
                ", alarm active: " + isAlarmActive + "\n" +
                ", instant alarm: " + isInstantAlarm + "\n" +
                ", friend alarm: " + isFriendAlarm + "\n" +
                ", Profile Complete : " + mPref.isProfileComplete());
        /*
         * Open Fragment MainFragment if logged in
         * Open Fragment LoginFragment if account not present
         */
        if (isLoggedin) {

            // The replace puts MainFragment in the container and drops whatever was there before.
            openMainFragment();

            // Open Settings Fragment when notification clicked,
            // Open Friends Fragment when Friends notification clicked,
            // Open Alarm Fragment when Alarm notification clicked,
            // otherwise Main Fragment open only
            if (isSettings) {
                isSettings = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openSettingsFragment(1);
                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        // Closes the notification shade after the settings screen opens from a
                        // notification.
                        sendBroadcast(it);
                    }
                });
            } else if (isFriends) {
                isFriends = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openFriendsFragment();
                    }
                });
            } else if (isInstantAlarm) {
                // The alarm screen can still be opened again by onStartLauncher when the
                // preference says the alarm is active. openAlarmFragment adds nothing if a
                // fragment with that tag already exists.
                isInstantAlarm = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openAlarmFragment();
                    }
                });
            }
        } else {
            // A null email leaves the login form empty.
            openLoginFragment(null);
        }
    }


    /**
     * Service Calls
     */
    public void setBubbleIconVisibility(boolean isEnabled) {
        if (mIsBound && mPFOService != null) {
            mPFOService.setFloatingButtonVisibility(isEnabled);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set at once, before
     * the connection callback arrives.
     */
    private void doBindService() {
        bindService(new Intent(this, PFOService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }


    /**
     * The guard stops a second unbindService call, which the platform rejects, when onLogout has
     * already unbound and onDestroy runs.
     */
    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /** --------------------------------------------------------------------------
     * Cleaning up methods
     -------------------------------------------------------------------------- */
    /**
     * Clean up for Maps
     */
    private void cleanUpMainFragment(){
        // Looks the map screen up by its tag and lets it release its own resources, if it is still
        // attached.
        MainFragment mainFragment = (MainFragment)getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_MAIN);
        if(mainFragment != null ) {
            mainFragment.cleanUpMainFragment();
        }
    }

    /**
     * Drops the activity's references, including the receiver and the service connection. It must
     * run after doUnbindService, which still needs mConnection, and it also cancels the restore
     * tasks.
     */
    private void cleanUpActivity(){
        mUserResponse = null;
        mFriendsResponse = null;
        mDevice = null;
        mDeviceProperties = null;
        toolbar = null;
        mDialogFragment = null;
        mProgressDialog = null;
        mDrawerLayout = null;
        mDrawerToggle = null;
        mNavigationView = null;
        mStatusbarView = null;
        mContext = null;
        mGeocoder = null;
        mGson = null;
        mActionReceiver = null;
        mConnection = null;
        mPFOService = null;
        mGcm = null;
        mIntentFilter = null;
        stopResponseAsyncTasks();
    }

    /**
     * Clears the application's pointer to this activity before dropping the inherited mApplication
     * reference, so it has to run last.
     */
    private void cleanUpApplication(){
        mApplication.setActivityContext(null);
        mApplication= null;
    }

    /** --------------------------------------------------------------------------
     * Main Activity Methods
     -------------------------------------------------------------------------- */

    @Override
    public void onNewIntent(Intent intent) {
        // Delivers notification intents to an activity that already exists. A pull-plug extra
        // opens the alarm screen at once. A friend alarm is rebroadcast to the receiver while it
        // is registered, which shows the dialog and zooms; otherwise only the zoom is posted.
        // Friends, settings and alarm actions are then handled in that priority.
        Log.d(TAG, "onNewIntent : " + intent);

        super.onNewIntent(intent);

        // Keeps the drawer indicator in step after the new intent arrives.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // From notification
        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
                isFromPullPlug = extras.getBoolean("notification");
                // The flag is reset before the screen opens, so onStartLauncher does not open the
                // alarm screen again for this intent.
                if (isFromPullPlug) {
                    isFromPullPlug = false;
                    openAlarmFragment();
                }

                // isFriendAlarm is recomputed only when the intent has extras; otherwise it keeps
                // its previous value.
                isFriendAlarm = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_FRIEND_ALARM.value);

                if (isFriendAlarm) {
                    String alarmExtra = extras.getString(InstantNotification.Action.ACTION_FRIEND_ALARM.value);
                    mPushExtra = mGson.fromJson(alarmExtra, PushBase.class);

                    // The same intent carries the friend-alarm action, which is in mIntentFilter,
                    // so mActionReceiver will parse it again and act on it.
                    if(mIsReceiverRegistered) {
                        sendBroadcast(intent);
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                zoomFriendAlarm(mPushExtra);
                            }
                        });
                    }
                }
            }

            // These flags are computed for every new intent, even when it has no extras, and only
            // the first match below is acted on.
            isFriends = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_FRIEND.toString());
            isInstantAlarm = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_ALARM.toString());
            isSettings = intent.getAction() != null && intent.getAction().equals(InstantNotification.Action.ACTION_SETTINGS.toString());

            if (isFriends) {
                isFriends = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openFriendsFragment();
                    }
                });
            } else if (isSettings) {
                isSettings = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openSettingsFragment(1);
                    }
                });
            } else if (isInstantAlarm) {
                isInstantAlarm = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openAlarmFragment();
                    }
                });
            }

        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // Switch to Main Fragment
    public void openMainFragment() {
        // replace removes every fragment in the container and installs MainFragment under its tag.
        // commitAllowingStateLoss lets this run even after the activity state has been saved, for
        // example from a server callback.
        mFragmentManager.beginTransaction().replace(R.id.container,
                MainFragment.newInstance(),
                Constants.FRAGMENT_MAIN)
                .commitAllowingStateLoss();
    }


    /**----------------------
     * Fragment Launches
     * ----------------------
     */
    public void openLoginFragment(String email) {
        // Pops only the top back-stack entry before the login screen replaces the container
        // contents.
        try {
            mFragmentManager.popBackStack();
        } catch (IllegalStateException e) {
            // We may get java.lang.IllegalStateException: Activity has been destroyed
        }
        // The login screen is not put on the back stack, so onBackPressed reaches it through its
        // empty-stack branch.
        mFragmentManager.beginTransaction().replace(R.id.container,
                LoginFragment.newInstance(email),
                Constants.FRAGMENT_LOGIN)
                .commitAllowingStateLoss();
    }

    // Settings
    private void openSettingsFragment(int profileTabPosition) {

        // If the settings screen is already visible, only its tab changes; otherwise a new one is
        // added on top. The back-stack entry is named with the settings tag, which onBackPressed
        // and the back-stack listener both match on.
        SettingsTabsFragment fragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
        if (fragment != null && fragment.isVisible()) {
            fragment.setCurrentTab(profileTabPosition);
        } else {
            // The four animation arguments are enter, exit, pop-enter and pop-exit. The screen
            // slides up when added and slides down when popped.
            mFragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                    .add(R.id.container, SettingsTabsFragment.newInstance(profileTabPosition),
                            Constants.FRAGMENT_SETTINGS)
                    .addToBackStack(Constants.FRAGMENT_SETTINGS)
                    .commitAllowingStateLoss();
        }
    }

    // Alarm
    public void openAlarmFragment() {
        // The tag check keeps at most one alarm screen in the manager. Repeated requests from
        // notifications, the launchers and onNewIntent are ignored while one exists.
        AlarmFragment alarmFragment = (AlarmFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);
        if (alarmFragment == null) {
            AlarmFragment fragment = AlarmFragment.newInstance(getApplicationContext(), 0, false, false);

            if (fragment != null) {
                mFragmentManager.beginTransaction().add(R.id.container, fragment, Constants.FRAGMENT_CANCEL_ALARM)
                        .addToBackStack(Constants.FRAGMENT_CANCEL_ALARM)
                        .commitAllowingStateLoss();
            }
        }
    }

    // Friends
    public void openFriendsFragment() {
        // Friends cannot be opened while an alarm is active. Otherwise a new instance is added
        // whenever no visible friends screen exists.
        if (!mPref.isAlarmActive()) {
            FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);
            if (friendsFragment == null || (friendsFragment != null && !friendsFragment.isVisible())) {
                FriendsFragment fragment = FriendsFragment.newInstance();
                if (fragment != null) {
                    mFragmentManager.beginTransaction().add(R.id.container, fragment, Constants.FRAGMENT_FRIENDS)
                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
                            .addToBackStack(Constants.FRAGMENT_FRIENDS)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**--------------------------------------------------------------------------
     * Other Methods
     ------------------------------------------------------------------------*/

    public void zoomFriendAlarm(PushBase pushAlarmTrigger) {

        // Scans every device of every friend in the cached user for the device id in the push. On
        // a match with a last-seen location, it moves the map to that spot at zoom 20. The loop
        // does not stop early, so the last matching device wins. With no cached user, no map
        // screen or no match, isFriendAlarm is cleared.
        boolean isFoundFriendAlarm = false;

        if (mUserResponse != null) {
            // Expects a non-null friends list once the user response is cached, and a push whose
            // data is non-null.
            List<Friend> friends = mUserResponse.getUser().getFriends();
            for (Friend friend : friends) {
                if (friend.getDevices() != null) {
                    for (Devices devices : friend.getDevices()) {
                        if (devices.getId().equals(pushAlarmTrigger.getData().getDeviceId())) {

                            MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_MAIN);
                            if (mainFragment != null) {
                                LastSeenLoc lastSeenLoc = devices.getLastSeenLoc();
                                if (lastSeenLoc != null) {
                                    mainFragment.setCameraLocation(lastSeenLoc.getLat(), lastSeenLoc.getLng(), 20);
                                    // The label includes a stack-trace entry: index 0 is
                                    // getStackTrace itself, index 1 is this method, so index 2
                                    // names its caller.
                                    mainFragment.moveCamera(TAG + " zoomFriendAlarm() "
                                            + "line: " + Thread.currentThread().getStackTrace()[2].getLineNumber()
                                            + " loc " + lastSeenLoc.getLat() + ", " + lastSeenLoc.getLng());
                                    isFoundFriendAlarm = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!isFoundFriendAlarm) {
            isFriendAlarm = false;
        }
    }

    /**
     * On Start
     */
    @Override
    public void onStart() {
        // Stops any alert sound and registers this activity with the application. For a logged-in
        // user it asks the server for friends and starts the disk restores; both write the same
        // cached field, and onSuccessFriends cancels the friends restore when the server answers
        // first. onStartLauncher then runs on every start.
        super.onStart();

        MainApplication.onStopAlertMediaPlayer(this);

        mApplication.setActivityContext(this);

        if (mPref.isUserLoggedin()) {
            ServerRequests.getFriends(mContext, Constants.FRAGMENT_FRIENDS_GET);
            deserializeResponses();
        }

        /** On Start Launcher */
        onStartLauncher();
    }

    /**
     * On Start Launcher:
     * Do onCreate Launcher first then onStart Launcher
     */
    private void onStartLauncher(){

        // Runs on every onStart, after onCreateLauncher when the activity is new. The alarm screen
        // takes priority: it opens when the stored alarm is active, an alarm request is ongoing,
        // or the instant-alarm or pull-plug flag is set. Otherwise a pending settings or friends
        // request opens. A pending friend alarm is handled afterwards in every case.
        isAlarmActive = mPref.isAlarmActive();

        Log.e(TAG, "logged in: " + isLoggedin + "\n" +
                ", ongoing request : " + mPref.isOngoingAlarmRequest() + "\n" +
                ", alarm active: " + isAlarmActive + "\n" +
                ", instant alarm: " + isInstantAlarm + "\n" +
                ", friend alarm: " + isFriendAlarm + "\n" +
                ", Profile Complete : " + mPref.isProfileComplete() + "\n" +
                ", isFriends: " + isFriends + "\n" +
                ", is settings: " + isSettings);

                /*
                 * Instant Notification
                 */
        if (!mPref.isProfileComplete() && (mPref.isUserLoggedin() || mPref.getUserLoggedinWithFB())) {
            InstantNotification.getInstance(mContext).showNotification(getResources().getString(R.string.complete_profile), InstantNotification.Action.ACTION_SETTINGS, false, false, true, false);
        } else {
            InstantNotification.getInstance(mContext).cancel();
        }

                /*
                 * Launchers order when alarm is active or not
                 */
        if (isAlarmActive || mPref.isOngoingAlarmRequest() || isInstantAlarm || isFromPullPlug) {
            isFromPullPlug = false;
            openAlarmFragment();
        } else if (isSettings) {
            isSettings = false;
            openSettingsFragment(1);
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(it);
        } else if (isFriends) {
            isFriends = false;
            openFriendsFragment();
        }

        /** Friend Alarm */
        if (isFriendAlarm) {
            // A trigger push is zoomed after the current callback, once the map screen can be
            // found. A dismiss push closes the open alarm dialog and returns the camera to the
            // device's own location at zoom 15.
            if(mPushExtra != null && InstantNotification.TYPE_ALARM_TRIGGER.equalsIgnoreCase(mPushExtra.getType())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        zoomFriendAlarm(mPushExtra);
                    }
                });
            } else if(mPushExtra != null && InstantNotification.TYPE_ALARM_DISMISS.equalsIgnoreCase(mPushExtra.getType()) && mDialogFragment != null) {
                // dismiss instant dialog
                mDialogFragment.dismiss();
                mDialogFragment = null;
                // move camera back to the current location
                MainFragment mainFragment = (MainFragment)getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_MAIN);
                if(mainFragment != null) {
                    // Expects the application to hold a current location; zoom 15 is the level
                    // updateUI uses for the user's own position.
                    mainFragment.setCameraLocation(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude(), 15);
                    mainFragment.moveCamera(TAG);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The receiver is registered before super.onResume and removed in onPause, so broadcasts
        // reach it only while the activity is in the foreground; at other times notifications
        // arrive through onCreate or onNewIntent.
        registerReceiver(mActionReceiver, mIntentFilter);
        mIsReceiverRegistered = true;
        super.onResume();
        mApplication.setActivityContext(this);
    }

    @Override
    public void onPause() {
        // Once the flag is false, onNewIntent posts friend-alarm zooms itself instead of
        // rebroadcasting the intent.
        unregisterReceiver(mActionReceiver);
        mIsReceiverRegistered = false;
        super.onPause();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        // Detaches the activity from the application and shows the complete-profile notification
        // again if still needed. It cancels the disk restores, so a restore still running is
        // abandoned and the next onStart starts a new one.
        super.onStop();
        // ********* CLEAR CONTEXT IF ACTIVITY IS ON ONSTOP STATE *********//
        mApplication.setActivityContext(null);

        if (!mPref.isProfileComplete() && (mPref.isUserLoggedin() || mPref.getUserLoggedinWithFB())) {
            InstantNotification.getInstance(mContext).showNotification(getResources().getString(R.string.complete_profile), InstantNotification.Action.ACTION_SETTINGS, false, false, true, false);
        }

        stopResponseAsyncTasks();
    }

    @Override
    public void onDestroy() {
        // The order matters: unbind while mConnection is still set, then null the fields, let the
        // map clean up, and detach the application last because that nulls mApplication.
        // System.exit then ends the process this activity runs in.
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        doUnbindService();
        cleanUpActivity();
        cleanUpMainFragment();
        cleanUpApplication();
        System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer only while the indicator is enabled, which lockDrawer
        // turns off. Either way the item is still passed on to the superclass.
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            case android.R.id.home:
                if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                    // Handle the menu item
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
                handled = super.onOptionsItemSelected(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {

        // An open drawer only closes. Otherwise the name of the top back-stack entry decides the
        // action. Settings checks for unsaved changes before leaving, and plain overlays are
        // popped. The alarm screen needs two presses unless its trigger failed. The cropper,
        // reports and terms screens clean up first. Any entry name not listed is left as it is.
        FragmentManager childFragmentManager;

        if(!isFinishing()) {
            // Close the drawer first
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawers();
            } else {
                int index = mFragmentManager.getBackStackEntryCount() - 1;
                if (index > -1) {
                    String entryName = mFragmentManager.getBackStackEntryAt(index).getName();
                    if (entryName != null) {
                        if (entryName.equals(Constants.FRAGMENT_SETTINGS)) {
                            SettingsTabsFragment fragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);

                            if (fragment != null) {
                                // The settings fragment decides whether to pop after checking for
                                // unsaved edits; the activity pops directly only when the fragment
                                // cannot be found.
                                fragment.checkUnsavedChanges(true);
                            } else {
                                mFragmentManager.popBackStack();
                            }


                        } else if (entryName.equals(Constants.FRAGMENT_ALARM_CODE_SETTINGS) ||
                                entryName.equals(Constants.FRAGMENT_FRIENDS) ||
                                entryName.equals(Constants.FRAGMENT_FRIEND_DETAILS) ||
                                entryName.equals("debug_frag") ||
                                entryName.equals(Constants.FRAGMENT_DEVICES) ||
                                entryName.equals(Constants.FRAGMENT_HISTORY) ||
                                entryName.equals(Constants.FRAGMENT_ADD_GEO_ZONE) ||
                                entryName.equals(Constants.FRAGMENT_GEOZONE_SETTINGS) ||
                                entryName.equals(Constants.FRAGMENT_GEOZONES) ||
                                entryName.equals(BarcodeCaptureFragment.TAG) ||
                                entryName.equals(SupportFragment.TAG))
                         {
                            mFragmentManager.popBackStack();
                        } else if (entryName.equals(Constants.FRAGMENT_CANCEL_ALARM)) {
                            AlarmFragment fragment = (AlarmFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);
                            // Assumes an alarm fragment exists whenever its back-stack entry is on
                            // top. When its mType is 1, a single press leaves the screen.
                            if (fragment.mType == 1) {
                                mFragmentManager.popBackStack();
                            } else {
                                // With mType 0 and no failed trigger, the first press makes the
                                // count 1 and shows the press-again toast. The second press makes
                                // it 2, resets it to 0 and finishes the activity. Other mType
                                // values follow the same count without the toast.
                                mBackPressCount++;

                                if (mBackPressCount == 1 && fragment.mType == 0) {
                                    GMBaseActivity.showToast(this, getString(R.string.alarm_press_back_again_to_quit), Toast.LENGTH_SHORT, true);
                                }

                                // After a failed trigger the first press goes back to the main
                                // screen, but the count is not reset here.
                                if (fragment.mAlarmTriggerFailed) {
                                    // back to landing page even if press once.
                                    mFragmentManager.popBackStack();
                                } else if (mBackPressCount == 2) {
                                    mBackPressCount = 0;
                                    // Exit the app
                                    finish();
                                }
                            }
                        } else if (entryName.equals(Constants.FRAGMENT_IMAGE_CROPPER)) {
                            ImageCropperFragment cropperFragment = (ImageCropperFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_IMAGE_CROPPER);

                            // The cropper is removed with a slide-out exit before its back-stack
                            // entry is popped.
                            mFragmentManager.beginTransaction().remove(cropperFragment)
                                    .setCustomAnimations(0, R.anim.slide_out_down)
                                    .commitAllowingStateLoss();

                            mFragmentManager.popBackStack();


                        } else if (entryName.equals(Constants.FRAGMENT_REPORTS)) {
                            ReportsFragment reportsFragment = (ReportsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_REPORTS);
                            // The reports screen's layout listener is removed before the screen is
                            // popped.
                            reportsFragment.removeGlobalLayoutListener();
                            mFragmentManager.popBackStack();
                        } else if (entryName.equals(Constants.FRAGMENT_TERMS)) {
                            TermsAndConditionsFragment termsAndConditionsFragment = (TermsAndConditionsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_TERMS);
                            if (termsAndConditionsFragment != null) {
                                // The terms screen clears its web view first, if it is still
                                // attached.
                                termsAndConditionsFragment.clearWebView();
                            }
                            mFragmentManager.popBackStack();
                        }
                    }
                } else {
                    // With an empty back stack, a visible alarm screen sits directly in the
                    // container, so it is replaced by the main screen rather than popped.
                    AlarmFragment fragment = (AlarmFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);

                    if (fragment != null && fragment.isVisible()) {
                        openMainFragment();
                    } else {
                        LoginFragment loginFragment = (LoginFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_LOGIN);

                        if (loginFragment != null) {
                            childFragmentManager = loginFragment.getChildFragmentManager();

                            // Inside the login screen, an embedded login or register form on its
                            // child back stack is popped. Any other state finishes the activity.
                            int i = childFragmentManager.getBackStackEntryCount() - 1;

                            if (i > -1) {
                                String embeddedEntry = childFragmentManager.getBackStackEntryAt(i).getName();
                                if (embeddedEntry.equals(Constants.FRAGMENT_EMBEDDED_LOGIN) || embeddedEntry.equals(Constants.FRAGMENT_EMBEDDED_REGISTER)) {
                                    loginFragment.getChildFragmentManager().popBackStack();
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * After each change, the fragment whose tag names the new top entry gets onFragmentVisible;
     * the alarm screen instead hides the toolbar. When the stack empties, MainFragment is told it
     * is visible again. Other entry names get no call, and a fragment is assumed to exist for each
     * handled top name.
     */
    private FragmentManager.OnBackStackChangedListener getBackStackChangedListener() {

        return new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {

                if (mFragmentManager != null) {

                    if (mFragmentManager.getBackStackEntryCount() >= 1) {
                        String fragmentOnTop = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
                        if (Constants.FRAGMENT_SETTINGS.equals(fragmentOnTop)) {
                            SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
                            settingsTabsFragment.onFragmentVisible();
                        } else if (Constants.FRAGMENT_FRIENDS.equals(fragmentOnTop)) {
                            FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);
                            friendsFragment.onFragmentVisible();
                        } else if (Constants.FRAGMENT_DEVICES.equals(fragmentOnTop)) {
                            AddDeviceFragment addDeviceFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                            addDeviceFragment.onFragmentVisible();
                        } else if (Constants.FRAGMENT_REPORTS.equals(fragmentOnTop)) {
                            ReportsFragment reportsFragment = (ReportsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_REPORTS);
                            reportsFragment.onFragmentVisible();

                        } else if (Constants.FRAGMENT_CANCEL_ALARM.equals(fragmentOnTop)) {
                            AlarmFragment alarmFragment = (AlarmFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);
                            alarmFragment.hideToolbar();

                        } else if (Constants.FRAGMENT_HISTORY.equals(fragmentOnTop)) {
                            HistoryFragment historyFragment = (HistoryFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_HISTORY);
                            historyFragment.onFragmentVisible();

                        } else if (Constants.FRAGMENT_ADD_GEO_ZONE.equals(fragmentOnTop)) {
                            AddGeoZoneFragment addGeofenceFragment = (AddGeoZoneFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_ADD_GEO_ZONE);
                            addGeofenceFragment.onFragmentVisible();
                        } else if (Constants.FRAGMENT_GEOZONES.equals(fragmentOnTop)) {
                            GeozonesFragment geozonesFragment = (GeozonesFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_GEOZONES);
                            geozonesFragment.onFragmentVisible();
                        } else if (Constants.FRAGMENT_DEVICES.equals(fragmentOnTop)) {
                            AddDeviceFragment addDeviceFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                            addDeviceFragment.onFragmentVisible();
                        }

                    } else if (mFragmentManager.getBackStackEntryCount() == 0) {
                        MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
                        if (mainFragment != null) {
                            mainFragment.onFragmentVisible();
                        }
                    }
                }

            }
        };

    }


    /**
     * Sets the status bar to the app's cyan colour resource.
     */
    private void setupStatusbar() {
        setStatusbarColor(ContextCompat.getColor(this, R.color.PFO_CYAN));
    }

    /*------------------------------
     * Fragment Interaction Methods
     -------------------------------*/
    @Override
    public void onFragmentInteraction(int type, Object... params) {
        // Fragments call in with an integer code, and the shape of params depends on it. Code 0
        // starts Google sign-in from the button, unless a connection is already in progress. Code
        // 1 shows progress with params[0] as the title. Code 2 delivers a cropped image as request
        // code, Uri and file name. Codes 3 to 7 relay single calls to other screens. Codes 8 and 9
        // hand the cached user or friends to a screen, which may be null before the restore
        // finishes.
        if (type == 0) {

            mPref.setGPlusThroughButton(true);
            if (!mApplication.getGoogleApiClient().isConnecting()) {
                mApplication.mIntentInProgress = false;
                mApplication.getGoogleApiClient().connect();
            }
        } else if (type == 1) {
            String title = (String) params[0];
            showProgressDialog(title);
        } else if (type == 2) {

            int requestCode = (int) params[0];
            Uri imageUri = (Uri) params[1];
            String fileName = (String) params[2];

            // The request code comes back unchanged from the image picker through
            // ImageCropperFragment. It decides whether the settings screen or the add-device
            // screen receives the cropped image.
            if (requestCode == REQUEST_CODE_LOAD_IMAGE) {
                SettingsTabsFragment fragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
                if (fragment != null) {
                    GMBaseActivity.showToast(this,"Cropped image set", Toast.LENGTH_SHORT, false);
                    fragment.setCroppedImage(imageUri);
                }
            } else if (requestCode == 2) {
                AddDeviceFragment addDeviceFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                if (addDeviceFragment != null) {
                    GMBaseActivity.showToast(this,"Cropped image set", Toast.LENGTH_SHORT, false);
                    addDeviceFragment.setCroppedImage(imageUri);
                }
            }
        } else if (type == 3) {
            MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
            if (mainFragment != null) {
                mainFragment.setupLayer();
            }
        } else if (type == 5) {
            SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
            if (settingsTabsFragment != null)
                settingsTabsFragment.enableSosCheckBox();
        } else if (type == 4) {
            SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
            if (settingsTabsFragment != null)
                settingsTabsFragment.enablePullCheckBox();
        } else if (type == 6) {
            SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
            if (settingsTabsFragment != null)
                settingsTabsFragment.changeSetAlarmCodeText();
        } else if (type == 7) {
            // params[0] tells whether the request came from the friends screen; the add-friend
            // dialog opens only in that case and only if that screen exists.
            boolean isFromFriendScreen = (boolean) params[0];
            FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);

            if (friendsFragment != null && isFromFriendScreen)
                friendsFragment.showAddFriendDialog();
        } else if (type == 8) {
            String fragmentTag = (String) params[0];
            if (fragmentTag.equals(Constants.FRAGMENT_SETTINGS)) {
                SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
                if (settingsTabsFragment != null) {
                    if (mDeserializeUserTask != null &&
                            (mDeserializeUserTask.getStatus() == AsyncTask.Status.RUNNING || mDeserializeUserTask.getStatus() == AsyncTask.Status.PENDING)) {
                        // Both branches hand over whatever is cached now, which is null if the
                        // restore has not finished. The screen can catch up on the
                        // deserialized-user broadcast.
                        settingsTabsFragment.handleUserResponseDeserialised(mUserResponse);
                    } else {
                        settingsTabsFragment.handleUserResponseDeserialised(mUserResponse);
                    }
                }
            }
        } else if (type == 9) {
            String fragmentTag = (String) params[0];
            if (fragmentTag.equals(Constants.FRAGMENT_FRIENDS)) {
                FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);
                if (friendsFragment != null) {
                    if (mDeserializeFriendsTask != null &&
                            (mDeserializeFriendsTask.getStatus() == AsyncTask.Status.RUNNING || mDeserializeFriendsTask.getStatus() == AsyncTask.Status.PENDING)) {
                        friendsFragment.friendsResponseDeserialised(mFriendsResponse);
                    } else {
                        friendsFragment.friendsResponseDeserialised(mFriendsResponse);
                    }
                }
            }
        }
    }

    /*------------------------------
     * Server Interaction Methods
     -------------------------------*/
    @Override
    public void onSuccess(Response response, String fragmentTag, REQUEST_TYPE requestType, Object... params) {
        // Every response first dismisses the progress dialog, then the fragment tag selects the
        // handler. Tags with no branch are ignored. A login result sets the provider flags and the
        // logged-in flag. It then stores token, profile, first-name and alarm state, fetches
        // friends, starts the restores, stores id and email, tells the login screen, and sends or
        // requests the push token.
        Log.i(TAG, "onSuccess.  tag : " + fragmentTag);
        dismissProgressDialog();
        // Register or Login was successful
        if (fragmentTag != null && (fragmentTag.equals(Constants.FRAGMENT_LOGIN)
                || fragmentTag.equals(Constants.FRAGMENT_LOGIN_FB)
                || fragmentTag.equals(Constants.FRAGMENT_LOGIN_GPLUS))) {
            LoginResponse loginResponse = (LoginResponse) response.body();

            if (fragmentTag.equals(Constants.FRAGMENT_LOGIN_FB)) {
                mPref.setUserLoggedinWithFB(true);
            } else if (fragmentTag.equals(Constants.FRAGMENT_LOGIN_GPLUS)) {
                mPref.setUserLoggedinWithGPlus(true);
                mPref.setGPlusThroughButton(false);
            }

            mPref.setUserLoggedin(true);


            // The access token is stored before the friends request and the device update further
            // down are sent.
            checkTokenOnLogin(loginResponse);
            checkProfileOnLogin(loginResponse);
            checkFirstNameOnLogin((loginResponse != null) ? loginResponse.getUser() : null);
            checkAlarmOnLogin(loginResponse);
            /**
             * Get friends of this user.
             */
            getFriendsOnLogin();

            deserializeResponses();

            /**
             * store user_id
             */
            mPref.storeUserID(loginResponse.getUser().getId());

            if(mPref.getUserLoggedinWithGPlus() || mPref.getUserLoggedinWithFB()) {
                mPref.storeEmailId(null);
            } else {
                mPref.storeEmailId(loginResponse.getUser().getEmail());
            }

            LoginFragment fragment = (LoginFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_LOGIN);
            if (fragment != null) {
                // The login screen is told the result is HTTP 200 and whether an alarm is already
                // active, as just read from the login response.
                fragment.handleRegisterAndLoginResponse(HttpURLConnection.HTTP_OK, response, REQUEST_TYPE.LOGIN, "", mPref.isAlarmActive());
            }

            checkPushToken();

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_REGISTER)) {
            LoginFragment fragment = (LoginFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_LOGIN);
            if (fragment != null) {
                fragment.handleRegisterAndLoginResponse(HttpURLConnection.HTTP_OK, response, REQUEST_TYPE.REGISTER, "", false);
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.LOGOUT)) {
            onLogout();

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_MAIN)) {

            // A fresh user from the server replaces the cache and is written to disk on a
            // background thread under the stored user id. The map screen gets it only when it is
            // on top and not being removed.
            final UserResponse userResponse = (UserResponse) response.body();
            mUserResponse = userResponse;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SerializeHelper.serialize(getApplicationContext(), userResponse, mPref.getUserID());
                }
            }).start();


            MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
            if(mainFragment != null && mainFragment.isOnTop() && !mainFragment.isRemoving()) {
                mainFragment.setUser(userResponse);
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_CANCEL_ALARM)) {
            // Any successful alarm request refreshes the user through the main-screen tag. Then,
            // if the alarm screen is visible, a non-trigger alarm removes it with a slide-down and
            // pops its entry, while a trigger lets the screen handle HTTP 200.
            ServerRequests.getUser(this, Constants.FRAGMENT_MAIN);

            AlarmFragment alarmFragment = (AlarmFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);

            if (alarmFragment != null && alarmFragment.isVisible()) {

                if (!mPref.isAlarmTypeTrigger()) {
                    mFragmentManager.beginTransaction()
                            .setCustomAnimations(0, R.anim.slide_out_down)
                            .remove(alarmFragment)
                            .commitAllowingStateLoss();

                    if (!isFinishing()) {
                        mFragmentManager.popBackStack();
                    }
                } else {
                    alarmFragment.handleAlarmResponse(HttpURLConnection.HTTP_OK);
                }
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_SETTINGS)) {

            // The map screen gets the user for every settings request except UPDATE_USER.
            // onSuccessSettings then updates the cache and the settings screen.
            if (response != null && response.body() instanceof UserResponse) {
                final UserResponse userResponse = (UserResponse) response.body();
                final MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
                if (mainFragment != null && requestType != REQUEST_TYPE.UPDATE_USER) {
                    mainFragment.setUser(userResponse);
                }
            }
            onSuccessSettings(response, fragmentTag, requestType);

        } else if (fragmentTag != null && (fragmentTag.equals(Constants.FRAGMENT_FRIENDS_SEARCH) || fragmentTag.equals(Constants.FRAGMENT_FRIENDS_GET) || fragmentTag.equals(Constants.FRAGMENT_FRIENDS_CONFIRM) || fragmentTag.equals(Constants.FRAGMENT_FRIENDS_REMOVE))) {
            onSuccessFriends(response, fragmentTag, requestType, params);

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_FRIEND_DETAILS)) {
            // Removing a friend from the details screen also pops that screen.
            onSuccessFriends(response, fragmentTag, requestType, params);
            if (requestType == REQUEST_TYPE.REMOVE_FRIEND) {
                mFragmentManager.popBackStack();
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_RESET_PASSWORD)) {
            // The toast shows the server's message, or an empty string when the body is null.
            ResetPasswordResponse resetMessage = (ResetPasswordResponse) response.body();
            String message = "";
            if (resetMessage != null) {
                message = resetMessage.getMessage();
            }
            GMBaseActivity.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT, true);
        } else if (fragmentTag != null && fragmentTag.equals(ChangePasswordDialogFragment.TAG)) {

            // The dialog's handler is called with true whether or not the response was a 2xx.
            if (response != null && response.isSuccess()) {
                GMBaseActivity.showToast(getApplicationContext(), getString(R.string.change_password_successful), Toast.LENGTH_SHORT, true);
            }

            ChangePasswordDialogFragment changePasswordDialogFragment = (ChangePasswordDialogFragment) mFragmentManager.findFragmentByTag(ChangePasswordDialogFragment.TAG);
            if (changePasswordDialogFragment != null && changePasswordDialogFragment.getDialog().isShowing()) {
                changePasswordDialogFragment.handleChangePWResponse(true);
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_ADD_DEVICE)) {
            // 208 is itself in the 2xx range, so it must be checked before isSuccess; it means the
            // device is already registered and gets only a toast.
            if (response != null && response.code() == 208) {
                GMBaseActivity.showToast(getApplicationContext(), getString(R.string.settings_device_alaready_added), Toast.LENGTH_SHORT, true);
            } else if (response != null && response.isSuccess()) {

                onSuccessSettings(response, fragmentTag, requestType);
                if (requestType == REQUEST_TYPE.ADD_DEVICE) {
                    GMBaseActivity.showToast(getApplicationContext(), getString(R.string.devices_add_successful), Toast.LENGTH_SHORT, false);
                } else if (requestType == REQUEST_TYPE.UPDATE_DEVICE) {
                    GMBaseActivity.showToast(getApplicationContext(), getString(R.string.devices_update_successful), Toast.LENGTH_SHORT, false);
                }
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_HISTORY)) {
            // The history body is handed to the history screen, if one exists.
            DeviceHistory deviceHistory = (DeviceHistory) response.body();
            HistoryFragment historyFragment = (HistoryFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_HISTORY);

            if (historyFragment != null) {
                historyFragment.setHistory(deviceHistory);
            }

        } else if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_GEOZONES)) {
            GeozoneResponse geozoneResponse = (GeozoneResponse) response.body();
            GeozonesFragment geozonesFragment = (GeozonesFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_GEOZONES);
            if (geozonesFragment != null) {
                // Assumes a non-null body carrying the geozone list.
                geozonesFragment.setGeozones(geozoneResponse.getGeozones());
            }
        }
    }

    /**
     * For GET_USER and UPDATE_USER the server result wins: a pending disk restore is cancelled and
     * the cache replaced. Adding or updating a device notifies the devices screen and pops it.
     * Add, update and delete all refetch the user. In every case the cache is written to disk, a
     * visible settings screen refreshes, and an updated user rechecks first-name completeness.
     */
    private void onSuccessSettings(Response response, String fragmentTag, REQUEST_TYPE requestType) {
        SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);


        if (requestType == REQUEST_TYPE.GET_USER || requestType == REQUEST_TYPE.UPDATE_USER) {
            if (mDeserializeUserTask != null && (mDeserializeUserTask.getStatus() == AsyncTask.Status.RUNNING ||
                    mDeserializeUserTask.getStatus() == AsyncTask.Status.PENDING)) {
                // cancel(true) interrupts the restore; its doInBackground checks isCancelled
                // before writing, so the disk copy cannot overwrite this fresh response.
                mDeserializeUserTask.cancel(true);
            }
            mUserResponse = (UserResponse) response.body();
        } else if (requestType == REQUEST_TYPE.ADD_DEVICE || requestType == REQUEST_TYPE.UPDATE_DEVICE || requestType == REQUEST_TYPE.DELETE_DEVICE) {

            if (requestType == REQUEST_TYPE.ADD_DEVICE || requestType == REQUEST_TYPE.UPDATE_DEVICE) {
                AddDeviceFragment addDeviceFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                if (addDeviceFragment != null) {
                    addDeviceFragment.handleDeviceResponseSuccess();
                }

                // Pops the top entry, expected here to be the devices screen that sent the
                // request.
                mFragmentManager.popBackStack();
            }
            // The user refetch uses the settings tag, so its answer comes back through this method
            // and also reaches the map screen.
            updateFriendsAndDevices();
        }

        // To Serialize UserResponse
        new Thread(new Runnable() {
            @Override
            public void run() {
                SerializeHelper.serialize(mContext, mUserResponse, mPref.getUserID());
            }
        }).start();


        /* For the dialog to refresh device profile and
        profile icon when changes happen (ex. Change icon,
        activate sos button off
        */
        if (settingsTabsFragment != null && settingsTabsFragment.isVisible() && response != null &&
                response.body() != null) {
            settingsTabsFragment.handleSettingsResponse(mUserResponse, requestType, false);
        }

        // Update first name completeness after a user update
        if (requestType == REQUEST_TYPE.UPDATE_USER && response != null) {
            UserResponse updateUserResp = (UserResponse) response.body();
            if (updateUserResp != null) {
                checkFirstNameOnLogin(updateUserResp.getUser());
            }
        }
    }

    /**
     * Records whether any friends exist: a null or empty list gives false. Search results are
     * rewrapped as a FriendsResponse, and a toast names the first match or falls back to the first
     * extra argument. The fresh data then cancels the friends restore, replaces and persists the
     * cache, and refreshes a visible friends screen. Confirm, remove and the two friend-setting
     * updates also refetch the user.
     */
    private void onSuccessFriends(Response response, String fragmentTag, REQUEST_TYPE requestType, Object... params) {
        GMBaseActivity.showToast(this, "Add/Confirm/Cancel/Get Friends is successful!", Toast.LENGTH_SHORT, false);

        if (response != null && response.body() != null) {
            final int noOfFriends = (((FriendsResponse) response.body()).getFriends() != null) ? ((FriendsResponse) response.body()).getFriends().size() : 0;
            if (noOfFriends == 0) {
                mPref.setFriendsAvailability(false);
            } else {
                mPref.setFriendsAvailability(true);
            }
        }

        FriendsResponse friendsResponse = null;
        String toastMessage;

        if (requestType == REQUEST_TYPE.SEARCH_FRIEND) {

            SearchFriendsResponse searchFriendsResponse = (SearchFriendsResponse) response.body();
            if (searchFriendsResponse != null) {
                friendsResponse = new FriendsResponse(searchFriendsResponse.getFriends(),
                        searchFriendsResponse.getPendingRequests(),
                        searchFriendsResponse.getInvitations());
                // Reduces to a non-null, non-empty result list; the first entry's first name is
                // shown when it is non-empty, otherwise its email.
                if (searchFriendsResponse.getSearchedFriends() != null && (searchFriendsResponse.getSearchedFriends() == null || searchFriendsResponse.getSearchedFriends().size() != 0)) {
                    if (searchFriendsResponse.getSearchedFriends() != null &&
                            searchFriendsResponse.getSearchedFriends().get(0) != null &&
                            searchFriendsResponse.getSearchedFriends().get(0).getFirstName() != null &&
                            searchFriendsResponse.getSearchedFriends().get(0).getFirstName().length() > 0) {
                        toastMessage = searchFriendsResponse.getSearchedFriends().get(0).getFirstName();
                    } else {
                        toastMessage = searchFriendsResponse.getSearchedFriends().get(0).getEmail();
                    }
                } else {
                    // With no matching result, the toast uses the first extra argument the request
                    // was made with.
                    toastMessage = (String) params[0];
                }
            } else {
                toastMessage = (String) params[0];
            }

            // R.string.friend_request_sent is formatted with the chosen name or argument.
            Toast.makeText(getApplicationContext(), getString(R.string.friend_request_sent, toastMessage), Toast.LENGTH_SHORT).show();
        } else {
            // For every other request type the body is already a FriendsResponse and becomes the
            // new cache as it is.
            friendsResponse = (FriendsResponse) response.body();
        }

        Log.d(TAG, "Add/Confirm/Cancel/Get Friends is successful!");

        // Stop deserializing friends
        if (mDeserializeFriendsTask != null && (mDeserializeFriendsTask.getStatus() == AsyncTask.Status.RUNNING ||
                mDeserializeFriendsTask.getStatus() == AsyncTask.Status.PENDING)) {
            mDeserializeFriendsTask.cancel(true);
        }

        // A null body sets the cache to null, and storeFriends writes that null as well.
        mFriendsResponse = friendsResponse;
        storeFriends(friendsResponse);

        FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);
        if (friendsResponse != null) {
            if (friendsFragment != null && friendsFragment.isVisible()) {
                friendsFragment.handleFriendsResponse(friendsResponse, fragmentTag);
            }
        }

        if (requestType == REQUEST_TYPE.CONFIRM_FRIEND || requestType == REQUEST_TYPE.REMOVE_FRIEND || requestType == REQUEST_TYPE.UPDATE_FRIEND_SHIELDNESS || requestType == REQUEST_TYPE.UPDATE_LOCATE_FRIEND) {
            updateFriendsAndDevices();
        }
    }

    /**
     * Writes the given response to disk on a background thread, under the current user id.
     */
    private void storeFriends(final FriendsResponse friendsResponse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SerializeHelper.serialize(mContext, friendsResponse, mPref.getUserID());
            }
        }).start();
    }


    @Override
    public void onError(int statusCode, ErrorResponse errorResponse, String fragmentTag, final REQUEST_TYPE requestType, Object... params) {

        // Handles failures by status class. A 401 on login shows the server's messages; anywhere
        // else it means an expired token and logs the user out. 500 to 599, for example 503, shows
        // the server's lines or a generic error. The app's exception code shows a connection
        // error. 403 on password reset shows the server message. Non-401 errors then get
        // tag-specific handling.
        Log.i(TAG, "onError.  tag : " + fragmentTag + " errorResponse : " + errorResponse);

        dismissProgressDialog();

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_LOGIN)) {
                // The error is cast to ErrorArrayResponse; the toast appears only when it lists at
                // least one description.
                if (errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                    String errorMessage = getErrorMessage(errorResponse);
                    GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, true);
                }
            } else {
                // The back stack is cleared first so that only the login screen opened by onLogout
                // is left. A change-password dialog still waiting is released afterwards.
                removeAllFragments();
                onLogout();
                GMBaseActivity.showToast(getApplicationContext(), getString(R.string.token_expired), Toast.LENGTH_SHORT, true);

                ChangePasswordDialogFragment changePasswordDialogFragment = (ChangePasswordDialogFragment) mFragmentManager.findFragmentByTag(ChangePasswordDialogFragment.TAG);
                if (changePasswordDialogFragment != null && changePasswordDialogFragment.getDialog().isShowing()) {
                    changePasswordDialogFragment.handleChangePWResponse(true);
                }
            }
        } else if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && statusCode < 600) {

            if (errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                String errorMessage = getErrorMessage(errorResponse);
                GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, true);
            } else {
                GMBaseActivity.showToast(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT, true);
            }
        } else if (statusCode == Constants.PFO_RESPONSE_CODE_EXCEPTION) {

            // The toast is suppressed in two cases: while an alarm trigger or delete is being
            // retried, and when a delete fails after the alarm is no longer active.
            if (!((requestType == REQUEST_TYPE.ALARM_TRIGGER || requestType == REQUEST_TYPE.ALARM_DELETE) && mPref.isRetryingAlarm())) {
                if (!(requestType == REQUEST_TYPE.ALARM_DELETE && !mPref.isAlarmActive())) {
                    GMBaseActivity.showToast(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT, true);
                }
            }

            FriendsFragment friendsFragment = (FriendsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_FRIENDS);
            if (friendsFragment != null) {
                // A failed network call must not leave the friends list showing its refresh
                // spinner.
                friendsFragment.stopRefresh();
            }

        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            if (fragmentTag != null && fragmentTag.equals(Constants.FRAGMENT_RESET_PASSWORD)) {
                String errorMessage = getErrorMessage(errorResponse);
                GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG, true);
            }
        }

        // 401 is excluded because onLogout has already reset the screens; everything else gets its
        // tag's failure handling below.
        if (statusCode != HttpURLConnection.HTTP_UNAUTHORIZED && fragmentTag != null) {

            if (fragmentTag.equals(Constants.FRAGMENT_CANCEL_ALARM)) {
                AlarmFragment alarmFragment = (AlarmFragment) getSupportFragmentManager().findFragmentByTag(Constants.FRAGMENT_CANCEL_ALARM);

                if (alarmFragment != null && alarmFragment.isVisible()) {
                    // The alarm screen handles the failure only when it is visible.
                    alarmFragment.handleAlarmResponse();
                }

            } else if (fragmentTag.equals(Constants.FRAGMENT_SETTINGS)) {
                SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
                if (settingsTabsFragment != null && settingsTabsFragment.isVisible()) {
                    // A visible settings screen gets the error and the request type so it can undo
                    // or report that change.
                    settingsTabsFragment.handleSettingsResponseFailure(errorResponse, requestType);
                }
            } else if (fragmentTag.equals(ChangePasswordDialogFragment.TAG)) {

                if (errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                    String errorMessage = getErrorMessage(errorResponse);
                    GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT, true);
                } else {
                    GMBaseActivity.showToast(getApplicationContext(), getString(R.string.change_password_failed), Toast.LENGTH_SHORT, true);
                }


                ChangePasswordDialogFragment changePasswordDialogFragment = (ChangePasswordDialogFragment) mFragmentManager.findFragmentByTag(ChangePasswordDialogFragment.TAG);
                if (changePasswordDialogFragment != null && changePasswordDialogFragment.getDialog().isShowing()) {
                    changePasswordDialogFragment.handleChangePWResponse(false);
                }
            } else if (fragmentTag.equals(Constants.FRAGMENT_REGISTER) && statusCode == HttpURLConnection.HTTP_CONFLICT) {
                if (errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                    String errorMessage = getErrorMessage(errorResponse);
                    GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT, true);
                }
            } else if (fragmentTag.equals(Constants.FRAGMENT_ADD_DEVICE) && statusCode == HttpURLConnection.HTTP_CONFLICT) {
                if (errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                    String errorMessage = getErrorMessage(errorResponse);
                    GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT, true);
                }
            } else if (fragmentTag.equals(Constants.FRAGMENT_ADD_DEVICE)) {
                // Other add-device failures let the devices screen reset itself.
                AddDeviceFragment addDeviceFragment = (AddDeviceFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_DEVICES);
                if (addDeviceFragment != null) {
                    addDeviceFragment.handleDeviceResponseFailure();
                }

                if (statusCode == HttpURLConnection.HTTP_CONFLICT && errorResponse != null && ((ErrorArrayResponse) errorResponse).getErrorDescription().size() >= 1) {
                    String errorMessage = getErrorMessage(errorResponse);
                    GMBaseActivity.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT, true);
                }
            }
        }
    }

    /**
     * Joins the descriptions with newlines and no trailing one: ["A", "B"] gives "A\nB", ["A"]
     * gives "A", and an empty list gives "". It assumes the error is an ErrorArrayResponse.
     */
    private String getErrorMessage(ErrorResponse errorResponse) {
        int numOfErrors;
        String errorMessage = "";
        numOfErrors = ((ErrorArrayResponse) errorResponse).getErrorDescription().size();
        for (int i = 0; i < numOfErrors; i++) {
            if (errorMessage.length() > 0) {
                errorMessage += "\n";
            }
            errorMessage += ((ErrorArrayResponse) errorResponse).getErrorDescription().get(i);
        }
        return errorMessage;
    }


    /**
     * Friends and devices are refreshed by refetching the whole user with the settings tag, whose
     * answer is handled by onSuccessSettings.
     */
    private void updateFriendsAndDevices() {
        ServerRequests.getUser(this, Constants.FRAGMENT_SETTINGS);
    }


    /**
     * instanceof is false for null, so a missing login body is skipped rather than dereferenced.
     */
    private void checkTokenOnLogin(LoginResponse response) {
        // check if the token is existing.  save it into SharedPreference

        if (response instanceof LoginResponse) {
            mPref.storeToken(response.getToken().getAccessToken());
        }
    }


    /**
     * Restores an alarm PIN saved for this user's email, if one exists. The profile counts as
     * complete whenever a PIN is stored, and that also cancels the complete-profile notification.
     * Logout clears the PIN, so it cannot carry over to another account.
     */
    private void checkProfileOnLogin(LoginResponse response) {

        User user = response.getUser();

        String pin = Utils.getAlarmPinForThisUser(user.getEmail(), mContext);
        Log.d(TAG, "Available Alarm Pin of this user : " + pin);
        if (pin != null) { // pin already exists for this user
            mPref.storeAlarmPin(pin);
        }

        if (mPref.getAlarmPin() != null) {
            mPref.setProfileComplete(true);
            InstantNotification.getInstance(this).cancel();
        }
    }

    /**
     * Complete only for a user with a non-empty first name: null user, null name or "" give false,
     * and "Ann" gives true.
     */
    private void checkFirstNameOnLogin(User user) {
        String firstName = null;
        if (user != null) {
            firstName = (user.getFirstName() != null && user.getFirstName().length() >= 1) ? user.getFirstName() : null;
        }

        if (firstName != null && (firstName == null || firstName.length() != 0)) {
            mPref.setFirstNameComplete(true);
        } else {
            mPref.setFirstNameComplete(false);
        }
    }

    private void getFriendsOnLogin() {
        ServerRequests.getFriends(mContext, Constants.FRAGMENT_FRIENDS_GET);
    }

    /**
     * Both restores run as separate AsyncTasks; their broadcasts tell listeners when each cache is
     * ready.
     */
    private void deserializeResponses() {
        // Deserialize any previous user/friends response saved if of usage to the program
        deserializeUserResponse();
        deserializeFriendsResponse();
    }

    /**
     * Cancels both restores and drops them, so getUserResponse does not wait on a dead task and
     * the status checks elsewhere see null.
     */
    private void stopResponseAsyncTasks() {
        // Cancels any running user/friends deseriailizing task.
        if (mDeserializeFriendsTask != null) {
            mDeserializeFriendsTask.cancel(true);
            mDeserializeFriendsTask = null;
        }

        if (mDeserializeUserTask != null) {
            mDeserializeUserTask.cancel(true);
            mDeserializeUserTask = null;
        }
    }

    /**
     * A stored push token is sent to the server with the current device update. An empty or
     * missing one starts GCMRegistrationIntentService to obtain one instead.
     */
    private void checkPushToken() {
        Log.d(TAG, "checkPushToken on Login.");
        // check if push token has value
        // if it has value, do update_device request so the push token will be saved to server
        // if blank, do request for push token
        if (GCMHelper.getPushToken(this) != null && GCMHelper.getPushToken(this).length() > 0) {
            BodyUpdateCurrentDevice body = new BodyUpdateCurrentDevice(GCMHelper.getPushToken(this));
            ServerRequests.updateCurrentDevice(this, Constants.FRAGMENT_DEFAULT, body);
        } else {
            // Push token is blank so register for the push service
            if (GCMHelper.getPushToken(this) == null || (GCMHelper.getPushToken(this) != null && GCMHelper.getPushToken(this).length() == 0)) {
                Intent i = new Intent(getApplicationContext(), GCMRegistrationIntentService.class);
                startService(i);
            }
        }
    }


    /**
     * The stored alarm-active flag follows the login response: a triggered alarm on the device
     * sets it, and a missing alarm clears it. Assumes the response carries a device.
     */
    private boolean checkAlarmOnLogin(LoginResponse response) {

        boolean isExistingAlarm = (response.getDevice().getAlarm() != null) ? response.getDevice().getAlarm().isTriggered() : false;
        mPref.setAlarmActive(isExistingAlarm);
        return isExistingAlarm;
    }

    /**
     * popBackStack only queues the pop, so the count does not drop during the loop. One pop is
     * queued for each entry present when the loop starts.
     */
    private void removeAllFragments() {
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
            if (!isFinishing()) {
                mFragmentManager.popBackStack();
            }
        }
    }


    /**
     * Disconnects the login providers and clears the stored PIN, profile and user id before
     * showing the login screen. It then unbinds the service, stops location work and drops the
     * caches. Unregistering push and cancelling every notification come last.
     */
    private void onLogout() {

        disconnectUserOnLogout();

        cleanupOnLogout();

        openLoginFragment(null);

        doUnbindService();

        InstantNotification.getInstance(this).cancel();

        LocationsManager.getInstance(this).onLogout();

        nullifyGlobals();

        unregisterGCM();

        InstantNotification.getInstance(this).cancelAll();
    }

    /**
     * Facebook logout happens only for a user logged in that way. The Google client is
     * disconnected whether it is connected or still connecting, so a pending sign-in cannot
     * complete afterwards.
     */
    private void disconnectUserOnLogout() {
        if (mPref.isUserLoggedin() && mPref.getUserLoggedinWithFB()) {
            logoutFromFacebook();

            mPref.setUserLoggedinWithFB(false);
        }
        mPref.setUserLoggedin(false);
        LocationsManager.getInstance(this).stopLocationUpdates();
        if (mApplication.getGoogleApiClient().isConnected() || mApplication.getGoogleApiClient().isConnecting()) {
            mApplication.getGoogleApiClient().disconnect();
            mPref.setUserLoggedinWithGPlus(false);
            mPref.setGPlusThroughButton(false);
        }
    }

    private void logoutFromFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Clearing the user id also changes the key the restores and writes use, so the next account
     * does not read this account's cached files.
     */
    private void cleanupOnLogout() {
        mPref.storeAlarmPin(null);
        mPref.setProfileComplete(false);
        mPref.removeUserID();
    }

    private void nullifyGlobals() {
        mUserResponse = null;
        mFriendsResponse = null;
    }

    /**
     * Runs on its own thread because deleting the instance ID is a blocking network call. The
     * empty push token makes checkPushToken register again at the next login.
     */
    private void unregisterGCM() {
        Log.i(TAG, "unregisterGCM");
        // Unregister on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPref.storePushToken("");
                    InstanceID.getInstance(mApplication).deleteInstanceID();
                } catch (IOException e) {
                    Log.i(TAG, "IOException while unregisterGCM.");
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Skipped while finishing, when showing a dialog could fail.
     */
    public void showErrorDialog(String message) {
        if (!isFinishing()) {
            DialogFragment.newInstance(null, message, true, R.string.yes, 0)
                    .show(mFragmentManager, DialogFragment.TAG);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // A second tap within 1000 ms is ignored and reported as not handled, which keeps fast
        // double taps from adding two screens.
        if (isNavigationItemClicked) {
            return false;
        }

        isNavigationItemClicked = true;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isNavigationItemClicked = false;
            }
        }, 1000);

        switch (menuItem.getItemId()) {
            // Unlike openFriendsFragment, this adds a new friends screen on every tap without
            // checking for an existing one.
            case R.id.drawer_friends:
                /**
                 * Adding FriendsFragment on top of the main content
                 */
                FriendsFragment friendsFragment = FriendsFragment.newInstance();
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, friendsFragment, Constants.FRAGMENT_FRIENDS)
                        .addToBackStack(Constants.FRAGMENT_FRIENDS)
                        .commitAllowingStateLoss();

                // Closing drawer on item click
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                return true;

            case R.id.drawer_devices:
                // Devices are shown as tab 2 of the settings screen.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, SettingsTabsFragment.newInstance(2), Constants.FRAGMENT_SETTINGS)
                        .addToBackStack(Constants.FRAGMENT_SETTINGS)
                        .commitAllowingStateLoss();

                // Closing drawer on item click
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                return true;

            case R.id.drawer_geo_zones:
                /*
                 *  Geofence
                 */
                GeozonesFragment geozonesFragment = GeozonesFragment.newInstance();
                // The geozone request is sent before the screen is added, and the spinner is
                // turned on so it shows until onSuccess delivers the list.
                ServerRequests.getGeozones(this, Constants.FRAGMENT_GEOZONES);
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, geozonesFragment, Constants.FRAGMENT_GEOZONES)
                        .addToBackStack(Constants.FRAGMENT_GEOZONES)
                        .commitAllowingStateLoss();
                geozonesFragment.setRefreshing(true);

                // Closing drawer on item click
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                return true;

            case R.id.drawer_reports:
                /*
                 *  Reports
                 */
                Log.d(TAG, "drawer_reports");

                return true;

            case R.id.drawer_settings:
                /*
                 *  Settings
                 */
                int tabPosition = (mPref.isProfileComplete()) ? mPref.getSettingsTabPosition() : 1;
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, SettingsTabsFragment.newInstance(tabPosition), Constants.FRAGMENT_SETTINGS)
                        .addToBackStack(Constants.FRAGMENT_SETTINGS)
                        .commitAllowingStateLoss();

                // Closing drawer on item click
                mDrawerLayout.closeDrawer(Gravity.LEFT);

                return true;

            case R.id.drawer_debug:
                /*
                 *  Debug
                 */
                DebugLocationsFragment debugLocationsFragment = DebugLocationsFragment.newInstance();
                // The debug screen replaces the container contents instead of overlaying them;
                // popping its "debug_frag" entry restores them.
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, debugLocationsFragment, "debug_frag")
                        .addToBackStack("debug_frag")
                        .commitAllowingStateLoss();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;


            case R.id.drawer_support:
                /*
                 * Support dialog
                 */
                SupportDialogFragment supportDialog = SupportDialogFragment.newInstance();
                supportDialog.show(mFragmentManager, SupportDialogFragment.TAG);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;

        }
        return false;
    }

    /**
     * Locks the drawer closed and hides the indicator, so the home button in onOptionsItemSelected
     * will not open it either.
     */
    public void lockDrawer() {
        mDrawerLayout.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    public void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    public NavigationView getNavigationView() {
        return mNavigationView;
    }

    /**
     * A dialog that is showing is only retitled, and a null one is created. A dialog that exists
     * but is not showing is left alone.
     */
    public void showProgressDialog(String title) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setTitle(title);
        } else if (mProgressDialog == null) {
            mProgressDialog = BaseFragment.getProgressDialog(this, title, getString(R.string.progress_please_wait), true, 0);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    /**
     * Needs the map screen, its location listener, the Google client and either location
     * permission. The last fused location is passed to the map listener, and a geocoder lookup is
     * made for it. The camera then goes to the friend for a trigger push, otherwise to the device
     * at zoom 15.
     */
    public void updateUI() {
        if (mFragmentManager != null) {

            MainFragment fragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);

            if (fragment != null && fragment.getMapLocationListener() != null
                    && mApplication.getGoogleApiClient() != null) {

                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // getLastLocation can return null; in that case the map listener is skipped
                    // but the camera is still moved.
                    if (LocationServices.FusedLocationApi.getLastLocation(mApplication.getGoogleApiClient()) != null) {
                        Location location = LocationServices.FusedLocationApi.getLastLocation(mApplication.getGoogleApiClient());
                        fragment.getMapLocationListener().onLocationChanged(location);

                        try {
                            mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isFriendAlarm) {
                        if(mPushExtra != null && InstantNotification.TYPE_ALARM_TRIGGER.equalsIgnoreCase(mPushExtra.getType())) {
                            // zoomFriendAlarm clears isFriendAlarm when no matching device is
                            // found.
                            zoomFriendAlarm(mPushExtra);
                        } else {
                            fragment.setCameraLocation(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude(), 15);
                            fragment.moveCamera(TAG + " updateUI():1 "
                                    + "line: " + Thread.currentThread().getStackTrace()[2].getLineNumber()
                                    + " loc " + mApplication.getCurrentLocation().getLatitude() + ", "
                                    + mApplication.getCurrentLocation().getLongitude());
                        }
                    } else {
                        fragment.setCameraLocation(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude(), 15);
                        fragment.moveCamera(TAG + " updateUI():2 "
                                + "line: " + Thread.currentThread().getStackTrace()[2].getLineNumber()
                                + " loc " + mApplication.getCurrentLocation().getLatitude() + ", "
                                + mApplication.getCurrentLocation().getLongitude());
                    }
                }
            }
        }
    }

    /**
     * Returns this activity only while the stored app-visibility flag is true; callers get null
     * otherwise.
     */
    public MainActivity getMainActivityInstance() {
        return mPref.getAppVisibility() ? (MainActivity) mContext : null;
    }

    /**
     * Returns the cache if it is already filled. While the restore is running or pending, it
     * blocks the calling thread for up to three seconds and then returns whatever the cache holds,
     * which can still be null after a timeout. It returns null if no restore is under way.
     */
    public UserResponse getUserResponse() {
        if (mUserResponse != null) {
            return mUserResponse;
        } else if (mDeserializeUserTask != null && (mDeserializeUserTask.getStatus() == AsyncTask.Status.RUNNING ||
                mDeserializeUserTask.getStatus() == AsyncTask.Status.PENDING)) {
            // Wait briefly for the running deserialize task to finish.
            try {
                Log.d(TAG, "Wait " + MAX_WAIT_TIME_DESERIALIZE + "seconds for deserialize to be finished.");
                mDeserializeUserTask.get(MAX_WAIT_TIME_DESERIALIZE, TimeUnit.SECONDS);
                Log.d(TAG, "Done waiting.");
            } catch (InterruptedException | java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
                e.printStackTrace();
            } finally {
                return mUserResponse;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the user saved under the current user id on a background thread. It keeps the result
     * only when it is non-null and the task was not cancelled. When the task completes without
     * cancellation, onPostExecute sends ACTION_DESERIALIZED_USER so screens can fetch the cache
     * again.
     */
    private void deserializeUserResponse() {
        mDeserializeUserTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UserResponse userResponse = null;
                if (!isCancelled()) {
                    Log.d(TAG, "Before deserialize UserResponse.");
                    userResponse = SerializeHelper.deserialize(getApplicationContext(), UserResponse.class, mPref.getUserID());
                }
                Log.d(TAG, "After deserialize UserResponse -> " + mUserResponse);

                // A fresh server response cancels this task and must not be replaced by the cache.
                if (userResponse != null && !isCancelled()) {
                    mUserResponse = userResponse;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent("pfo.intent.action.ACTION_DESERIALIZED_USER");
                mContext.sendBroadcast(intent);
            }
        };
        mDeserializeUserTask.execute();
    }

    /**
     * Reads the friends saved under the current user id in the background, and only while the
     * application reference is still set. A non-null result becomes the cache. onPostExecute then
     * sends ACTION_DESERIALIZED_FRIEND.
     */
    private void deserializeFriendsResponse() {
        mDeserializeFriendsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FriendsResponse friendsResponse = null;
                if (!isCancelled()) {
                    Log.d(TAG, "Before Friends Deserial..");
                    if (mApplication != null) {
                        friendsResponse = SerializeHelper.deserialize(mApplication, FriendsResponse.class, mPref.getUserID());
                    }
                }
                Log.d(TAG, "FriendsResponse deserialized : " + friendsResponse);
                if (friendsResponse != null) {
                    mFriendsResponse = friendsResponse;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.d(TAG, "onPostExecute. Inform interested parties of FriendsResponse.");

                Intent intent = new Intent("pfo.intent.action.ACTION_DESERIALIZED_FRIEND");
                mContext.sendBroadcast(intent);
            }
        };
        mDeserializeFriendsTask.execute();
    }

    /**
     * Returns the cache without waiting for the restore, so it can be null shortly after start.
     */
    public FriendsResponse getFriendsResponse() {
        return mFriendsResponse;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        Log.i(TAG, "onActivityResult." + intent + " requestCode : " + requestCode + " responseCode" + responseCode);


        // Callback from web or mobile google signin
        if (intent != null && requestCode == 0 && responseCode == RESULT_OK) {
            Bundle extra = intent.getExtras();
            String accessToken = extra.getString(Constants.AUTH_TOKEN);

            if (!SharedPreferencesHelper.getInstance(getApplicationContext()).isUserLoggedin()) {
                mDeviceProperties = new DeviceProperties(Utils.getDeviceName(), null, null, null, 0);
                mDevice = new Device(Constants.DEVICE_TYPE, Constants.IMEI, Constants.DEVICE_UUID, mDeviceProperties);
                ServerRequests.loginWithGPlus(getMainActivityInstance(), accessToken, mDevice, Constants.FRAGMENT_LOGIN_GPLUS);
            }

            if (SharedPreferencesHelper.getInstance(getApplicationContext()).getGPlusThroughButton()) {
                getMainActivityInstance().showProgressDialog(getString(R.string.progress_logging_in));
            }
        } else if (requestCode == 0) {
            // A sign-in the button started clears mIntentInProgress when cancelled. A successful
            // sign-in without an intent sets it and reconnects.
            if (responseCode != RESULT_OK) {
                if (!mPref.getGPlusThroughButton()) {
                    if (mGoogleAccountDialogCancelledCount == 1) {
                        alertUserChoosingAccount();

                    } else if (mGoogleAccountDialogCancelledCount == 2) {
                        mApplication.mIntentInProgress = true;
                    }
                } else {
                    mApplication.mIntentInProgress = false;
                }
            } else {
                mApplication.mIntentInProgress = true;
                mApplication.getGoogleApiClient().connect();
            }
        }
        /*
         * Callback from the image picker
         */
        else if ((requestCode == 1 || requestCode == 2) && intent != null && intent.getData() != null) {
            // The cropper receives the image URI as text plus the request code, which it returns
            // through onFragmentInteraction code 2.
            mFragmentManager.beginTransaction()
                    .add(R.id.container, ImageCropperFragment.newInstance(intent.getData().toString(), requestCode), Constants.FRAGMENT_IMAGE_CROPPER)
                    .addToBackStack(Constants.FRAGMENT_IMAGE_CROPPER)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Yes increments the cancel count, so the next cancellation stops trying, and reconnects the
     * Google client. No sets mIntentInProgress. executePendingTransactions runs the show
     * transaction so getDialog is non-null before the dialog is made uncancellable.
     */
    private void alertUserChoosingAccount() {
        final DialogFragment dialogFragment = DialogFragment.newInstance(getString(R.string.google_account_required_title), getString(R.string.google_account_required_message), false, R.string.yes, R.string.no);
        dialogFragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mGoogleAccountDialogCancelledCount++;
                mApplication.mIntentInProgress = false;
                mApplication.getGoogleApiClient().connect();
                mFragmentManager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            }
        });
        dialogFragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mApplication.mIntentInProgress = true;
                mFragmentManager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), DialogFragment.TAG);
        mFragmentManager.executePendingTransactions();
        dialogFragment.getDialog().setCancelable(false);
        dialogFragment.getDialog().setCanceledOnTouchOutside(false);
    }

    /**
     * Shown only when the push names a user. The dialog cannot be cancelled. Show stops the alert
     * sound, closes the known dialogs, pops every back-stack entry not named as the main screen
     * and hides the keyboard. Dismiss only stops the sound. The friend's picture loads
     * asynchronously, or a monogram of their initials is drawn, and the text names them.
     */
    public void showAlarmDialog(final PushBase pushAlarm) {
        if (pushAlarm.getData() != null && pushAlarm.getData().getUserId() != null) {
            pushAlarm.getData().getUserId();

            mDialogFragment = DialogFragment.newInstance(getString(R.string.alarm), null, false, R.string.show, R.string.dismiss)
                    .setPositiveButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainApplication.onStopAlertMediaPlayer(MainActivity.this);
                            /**
                             * When show is pressed
                             *
                             * Dismiss each dialog available then close fragments
                             * down to the main screen
                             */
                            String[] tags = new String[]{AddFriendDialogFragment.TAG, CameraSelectorDialogFragment.TAG, ChangePasswordDialogFragment.TAG, DialogFragment.TAG, MessageDialogFragment.TAG, SetAlarmVolumeDialog.TAG, SupportDialogFragment.TAG};
                            for (String tag : tags) {
                                android.support.v4.app.Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                                if (fragment != null && fragment instanceof android.support.v4.app.DialogFragment) {
                                    ((android.support.v4.app.DialogFragment) fragment).dismiss();
                                }
                            }

                            // Walks from the top entry down; each popBackStack only queues a pop
                            // of the current top, so one pop is queued for each entry whose name
                            // is not the main screen's.
                            for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
                                FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i - 1);
                                String name = backStackEntry.getName();

                                if (!name.equals(Constants.FRAGMENT_MAIN)) {
                                    getSupportFragmentManager().popBackStack();
                                }
                            }

                            hideKeyboard(MainActivity.this, false);
                        }
                    }).setNegativeButtonListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainApplication.onStopAlertMediaPlayer(MainActivity.this);

                        }
                    });
            // With cancel off, only the two buttons close the dialog, so the alert sound is always
            // stopped through one of them.
            mDialogFragment.setCancelable(false);

            View view = LayoutInflater.from(this).inflate(R.layout.layout_alarm_dialog, null, false);
            final CircularImageView imageView = (CircularImageView) view.findViewById(R.id.imageAlarmDialog);
            TextView textView = (TextView) view.findViewById(R.id.textAlarmDialog);

            // A non-empty picture URL is loaded in the background into the circular view.
            // Otherwise a monogram from the first and last names is drawn at once.
            if (pushAlarm.getData().getPicture() != null && !pushAlarm.getData().getPicture().isEmpty()) {
                ImageLoader.getInstance().loadImage(pushAlarm.getData().getPicture(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                imageView.setImageBitmap(loadedImage);
                            }
                        });
            } else {
                Bitmap image = ImageHelper.drawMonogram(this, ContextCompat.getColor(this, R.color.PFO_GRAYISH_BLUE), pushAlarm.getData().getFirstName(), pushAlarm.getData().getLastName(), 20, false);
                imageView.setImageBitmap(image);
            }

            // A null or empty first name is formatted as "", so the message still reads without a
            // name.
            if (pushAlarm.getData().getFirstName() != null && pushAlarm.getData().getFirstName().length() > 0) {
                textView.setText(String.format(getString(R.string.friend_is_in_trouble), pushAlarm.getData().getFirstName()));
            } else {
                textView.setText(String.format(getString(R.string.friend_is_in_trouble), ""));
            }
            mDialogFragment.setView(view);

            // Shown under the shared dialog tag, which is also among the tags the Show button
            // closes.
            mDialogFragment.show(mFragmentManager, DialogFragment.TAG);
        }
    }

}

/*
 * Shows a map of the signed-in user's devices and their friends' devices as clustered picture
 * markers, with a sliding bottom panel of friends, devices and a device pager, and a top layer for
 * the alarm and pull-plug features. onViewCreated builds the views and lists from a cached user
 * response. onMapReady creates the cluster manager, and markers can only be added after that.
 * While started, the fragment posts itself to mHandler and asks the server for fresh user details
 * every 20000 ms; setUser clears and redraws every marker and refreshes the lists from each
 * response. The indices mSelectedUser and mSelectedDevice are shared by the friend list, device
 * list, pager and marker clicks, and each click handler updates them before it syncs the other
 * views.
 */
package com.taldavia.shield.client.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.Converter;
import com.valdador.android.utils.SerializeHelper;
import com.valdador.android.views.Line;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.MainDevicesAdapter;
import com.taldavia.shield.client.adapters.MainFriendsAdapter;
import com.taldavia.shield.client.adapters.PagerUserAdapter;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.models.DeviceHistory;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.LastSeenLoc;
import com.taldavia.shield.client.models.PFOMarker;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.receivers.LocationProviderChangedReceiver;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.CustomNonHierarchicalDistanceBasedAlgorithm;
import com.taldavia.shield.client.utils.ImageHelper;
import com.taldavia.shield.client.utils.PFOIconGenerator;
import com.taldavia.shield.client.utils.Utils;
import com.taldavia.shield.client.views.MultiDrawable;
import com.pkmmte.view.CircularImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

/**
 * The fragment is itself the listener for the map, the cluster manager, both list adapters, the
 * sliding panel and the pager, and it is also the Runnable that onStart posts to mHandler for
 * polling.
 */
public class MainFragment extends BaseFragment implements OnMapReadyCallback, LocationSource, GoogleMap.OnMarkerClickListener,
        Runnable, ClusterManager.OnClusterClickListener<PFOMarker>,
        ClusterManager.OnClusterInfoWindowClickListener<PFOMarker>, ClusterManager.OnClusterItemClickListener<PFOMarker>,
        ClusterManager.OnClusterItemInfoWindowClickListener<PFOMarker>, MainFriendsAdapter.OnClickListener, MainDevicesAdapter.OnClickListener,
        SlidingUpPanelLayout.PanelSlideListener, ViewPager.OnPageChangeListener {

    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Key of the nested bundle holding the MapView's own state; onSaveInstanceState writes it and
     * onViewCreated reads it back to pass to mMapView.onCreate.
     */
    private static final String BUNDLE_KEY_MAP_STATE = "mapData";

    public static final int DEFAULT_ZOOMLEVEL = 15;
    public static final int ALARM_ZOOMLEVEL = 20;

    /**
     * Fraction of the panel layout at which the sliding panel anchors. showFriendDevicesOnScreen
     * reuses it to estimate the pager's height, e.g. a 1920 px tall screen gives 960 px.
     */
    public static final float SLIDING_ANCHOR_POINT = 0.5f;

    private FloatingActionButton mLocationButton;
    private FloatingActionButton mFabReports;

    private GoogleMap mMap;
    /**
     * Camera target kept by setCameraLocation and onPageSelected and read by the one-argument
     * moveCamera; it is null until one of them runs.
     */
    private LatLng mCurrentCameraLocation;
    private int mCurrentZoomLevel;
    private MapView mMapView;
    private View mTransparentBackground;
    private View mShadowBelow;

    private Line mLine;
    private RecyclerView mFriendsList;
    private RecyclerView mDeviceList;
    private PersonRenderer mPersonRenderer;
    private MainFriendsAdapter mAdapter;
    private MainDevicesAdapter mDeviceAdapter;
    private PagerUserAdapter mPagerAdapter;
    private ViewPager mPager;
    private ClusterManager<PFOMarker> mClusterManager;
    /**
     * Last cluster tapped, stored by onClusterClick and read by ClusterInfoWindowAdapter when it
     * builds the info window text.
     */
    private Cluster<PFOMarker> mClickedCluster;
    /**
     * Last single marker tapped, stored by onClusterItemClick and read by MarkerInfoWindowAdapter.
     */
    private PFOMarker mClickedClusterItem;
    /**
     * Draws single-marker icons from mSingleImageView; PersonRenderer sets its content view, so it
     * must exist before onMapReady builds the renderer.
     */
    private PFOIconGenerator mIconGenerator = null;
    /**
     * Draws cluster icons from the multi_profile layout that PersonRenderer sets as its content
     * view.
     */
    private PFOIconGenerator mClusterIconGenerator = null;
    /**
     * Mirrors the items added to the cluster manager, keyed by PFOMarker.hashCode(), so moveCamera
     * can find and remove the user's own device markers (index -1) without clearing every marker.
     */
    private Map<Integer, PFOMarker> mClusterMarkers = new HashMap<>();

    private SlidingUpPanelLayout mSlidingPanel;

    private LinearLayout mLayer;
    private LinearLayout mLayerCompleteProfile;
    private LinearLayout mLayerPullPlug;
    private LinearLayout mLayerAlarm;
    private Button mButtonCompleteProfile;
    private SwitchCompat mSwitchPullPlug;
    private ImageView mImageAlarm;
    private UserResponse mUserResponse;

    /**
     * Ensures the location dialog and the provider check in onFragmentVisible run once per
     * fragment instance after login.
     */
    private boolean mNoLocationDialogShown = false;
    /**
     * Gate for the camera animation in moveCamera. The location button and onMapReady set it to
     * true, and setLocationChangeEnabler lets callers turn it off.
     */
    private boolean mLocationChangeEnabler = true;

    /**
     * Position of the selected friend in the friend adapter's list; marker clicks, friend taps and
     * setUser all change it.
     */
    private int mSelectedUser = 0;
    /**
     * Position of the selected device within the selected friend's devices, shared by the device
     * list and the pager pages.
     */
    private int mSelectedDevice = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes no arguments; all data arrives later from the cached response, setUser and the map
     * callback.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // View lookups come first, because setupLayer, the listeners and setupFriendsList below
        // all read these fields.
        Log.d(TAG, "onViewCreated..");

        super.onViewCreated(view, savedInstanceState);

        // Setting the layer
        mLayer = (LinearLayout) view.findViewById(R.id.layerMain);
        mLayerCompleteProfile = (LinearLayout) view.findViewById(R.id.layerMainButton);
        mLayerPullPlug = (LinearLayout) view.findViewById(R.id.layerPullPlugMain);
        mLayerAlarm = (LinearLayout) view.findViewById(R.id.layerAlarmMain);
        mSwitchPullPlug = (SwitchCompat) view.findViewById(R.id.switchPullPlugMain);
        mImageAlarm = (ImageView) view.findViewById(R.id.imageAlarmMain);
        mLine = (Line) view.findViewById(R.id.lineMain);
        mSlidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.slidingPanelMain);
        mLocationButton = (FloatingActionButton) view.findViewById(R.id.buttonCurrentLocationMain);
        mFabReports = (FloatingActionButton) view.findViewById(R.id.buttonReport);
        mFabReports.setVisibility(View.GONE);
        mButtonCompleteProfile = (Button) view.findViewById(R.id.completeProfileButton);
        mFriendsList = (RecyclerView) view.findViewById(R.id.bottomFriendListMain);
        mDeviceList = (RecyclerView) view.findViewById(R.id.bottomDeviceListMain);
        mShadowBelow = view.findViewById(R.id.shadowBelowMain);
        mTransparentBackground = view.findViewById(R.id.bottomBackgroundMain);
        // Called after mButtonCompleteProfile is found, since the blinking animation is started on
        // that button.
        animateProfileButton();
        mPager = (ViewPager) view.findViewById(R.id.pagerMain);

        // Runs before the switch listener is attached, so restoring the stored checked state
        // neither stores it again nor toggles the bubble icon.
        setupLayer();

        // Setup the event listener to detect changes on the switch
        mSwitchPullPlug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on while no friends are available opens a dialog whose
                // positive answer adds the friends screen. The switch is set back to unchecked,
                // which calls this listener again with false, so the else branch stores false and
                // hides the bubble icon.
                if (!mPref.getFriendsAvailability() && isChecked) {
                    AlertDialog.Builder builder = BaseFragment.getAlertDialog(getActivity(), getString(R.string.no_friends_for_alarm_title), getString(R.string.no_friends_to_enable_pull_plug_message), true, R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FriendsFragment friendsFragment = FriendsFragment.newInstance();

                            mFragmentManager.beginTransaction()
                                    .add(R.id.container, friendsFragment, Constants.FRAGMENT_FRIENDS)
                                    .addToBackStack(Constants.FRAGMENT_FRIENDS)
                                    .commitAllowingStateLoss();
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens
                        }
                    }, null);

                    // Revert state back to false
                    mSwitchPullPlug.setChecked(false);

                    builder.show();
                } else {
                    // When the switch is accepted, the stored pull-plug state and the activity's
                    // bubble icon both follow it.
                    mPref.storePullPlugState(isChecked);
                    mActivity.setBubbleIconVisibility(isChecked);
                }
            }
        });

        // Taps on the alarm layer reach this fragment's onClick under the layerAlarmMain case.
        mLayerAlarm.setOnClickListener(this);

        // Get the map view and set callback
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // mapState stays null on a first creation; after a recreation it holds the bundle that
        // onSaveInstanceState nested under BUNDLE_KEY_MAP_STATE.
        Bundle mapState = null;
        if (savedInstanceState != null) {
            mapState = savedInstanceState.getBundle(BUNDLE_KEY_MAP_STATE);
        }

        // MapView needs its lifecycle calls forwarded by hand. This one must come before
        // getMapAsync; onResume, onPause, onLowMemory, onSaveInstanceState and onDestroyView below
        // forward the rest.
        mMapView.onCreate(mapState);
        mMapView.getMapAsync(this);

        mFabReports.setOnClickListener(this);
        mButtonCompleteProfile.setOnClickListener(this);

        // Both icon generators are built here, before the asynchronous map callback, because
        // PersonRenderer's constructor calls setContentView on each of them.
        mIconGenerator = new PFOIconGenerator(getActivity().getApplicationContext());
        mClusterIconGenerator = new PFOIconGenerator(getActivity().getApplicationContext());

        // Seeds the lists and the pager from the user response cached under the stored user ID. If
        // this gives null, setupFriendsList returns null and the pager stays without an adapter
        // until setUser supplies a list.
        ArrayList<Friend> friendList = (ArrayList<Friend>) setupFriendsList(SerializeHelper.deserialize(mActivity, UserResponse.class, mPref.getUserID()));

        setupViewPager(friendList);

        setupSlidingPanel();
    }

    /**
     * Builds the pager for the friend at mSelectedUser. A null list leaves the pager without an
     * adapter, and setUser tests getAdapter() == null to try again.
     */
    private void setupViewPager(ArrayList<Friend> friendList) {
        if (friendList != null) {
            mPagerAdapter = new PagerUserAdapter(mActivity, getChildFragmentManager(), friendList.get(mSelectedUser));
            mPager.setAdapter(mPagerAdapter);
            mPager.addOnPageChangeListener(this);
        }
    }

    private void setupSlidingPanel() {

        // Dragging stays off until setupFriendsList finds at least one friend.
        mSlidingPanel.setTouchEnabled(false);
        mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        // The map view has no height before its first layout, so the panel geometry waits for a
        // global layout pass. The parallax offset is half the map height, e.g. 1200 px gives 600
        // px. The listener removes itself, so this runs only once.
        mMapView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        mSlidingPanel.setParallaxOffset(mMapView.getHeight() / 2);
                        mSlidingPanel.setAnchorPoint(SLIDING_ANCHOR_POINT);

                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Panel slides and state changes are handled by the onPanel* methods below, which move the
        // buttons and fade the background.
        mSlidingPanel.setPanelSlideListener(this);
    }

    @Override
    public void onFragmentVisible() {

        // Makes the alarm layer and the reports button clickable again, since onClick disables
        // them while another screen opens.
        if (mLayerAlarm != null) {
            mLayerAlarm.setClickable(true);
        }
        if (mFabReports != null) {
            mFabReports.setClickable(true);
        }

        // Set toolbar if alarm is not active
        if (!mPref.isAlarmActive()) {
            setToolbar();
        }

        // Only once per instance and only for a logged-in user: asks for location access and
        // checks the location provider.
        if (mPref.isUserLoggedin() && !mNoLocationDialogShown) {
            mNoLocationDialogShown = true;

            LocationsManager.showLocationDialog(mActivity);

            LocationProviderChangedReceiver.checkLocationEnabled(mActivity);
        }

        InstantNotification.getInstance(mApplication).cancelAlarmNotification();
    }

    /**
     * Shows a toolbar with an empty title and colours from the cyan and white resources, and
     * unlocks the navigation drawer.
     */
    private void setToolbar() {
        setToolbarColor(true,
                "",
                ContextCompat.getColor(getActivity(), R.color.PFO_CYAN),
                ContextCompat.getColor(getActivity(), R.color.white));

        // Unlocks the drawer
        mActivity.unlockDrawer();

        // Set the toolbar to be visible
        showToolbar(true);
    }

    /**
     * Picks one of three states. If the profile is incomplete, the complete-profile layer shows
     * with its button. If the profile is complete but both features are off, that layer shows
     * without the button and a notification points to settings. Otherwise the main layer shows
     * each row by its flag, with the divider only when both rows are visible.
     */
    public void setupLayer() {

        boolean isPullPlug = mPref.getPullPlugVisibility();
        boolean isIce = mPref.getIceButtonVisibility();
        boolean pullPlugState = mPref.getPullPlugState();

        // Set switch pull plug initial state
        mSwitchPullPlug.setChecked(pullPlugState);

        if ((!isPullPlug && !isIce) || !mPref.isProfileComplete()) {
            mLayer.setVisibility(View.GONE);
            mLayerCompleteProfile.setVisibility(View.VISIBLE);

            if (mPref.isProfileComplete()) {
                mButtonCompleteProfile.setVisibility(View.GONE);

                InstantNotification.getInstance(getActivity()).showNotification(
                        mApplication.getResources().getString(R.string.enable_alarms_notification),
                        InstantNotification.Action.ACTION_SETTINGS,
                        false, false, true, false);

            }

        } else {
            mLayerCompleteProfile.setVisibility(View.GONE);
            mLayer.setVisibility(View.VISIBLE);

            if (isPullPlug) {
                mLayerPullPlug.setVisibility(View.VISIBLE);
            } else {
                mLayerPullPlug.setVisibility(View.GONE);
            }

            if (isIce) {
                mLayerAlarm.setVisibility(View.VISIBLE);
            } else {
                mLayerAlarm.setVisibility(View.GONE);
            }

            if (isPullPlug && isIce) {
                mLine.setVisibility(View.VISIBLE);
            } else {
                mLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates and applies an alpha animation to the complete profile button
     */
    private void animateProfileButton() {
        Animation animation = new AlphaAnimation(1f, 0f); // Change alpha from fully visible to invisible
        animation.setDuration(2000); // duration - two seconds
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE);
        mButtonCompleteProfile.startAnimation(animation);
    }

    /**
     * Posting this runs the first poll at once; run() then reposts itself every 20000 ms until
     * onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        mActivity.unlockDrawer();

        mHandler.post(this);
        InstantNotification.getInstance(mApplication).cancelAlarmNotification();
    }

    @Override
    public void onResume() {
        // The map view is resumed before the rest of the fragment, following the forwarding
        // described in onViewCreated.
        mMapView.onResume();
        super.onResume();

        // checkFirstName is posted instead of called, so its fragment transaction runs after
        // onResume returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                checkFirstName();
            }
        });

    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes only this fragment's polling callback; the one-shot runnables posted in onResume
        // and for the reports button are separate objects and are not removed here.
        mHandler.removeCallbacks(this);
    }

    /**
     * Drops view, adapter and handler references. Afterwards anything that reaches mHandler,
     * mMapView or mClusterMarkers, such as onStart, onDestroyView or setUser, would throw.
     */
    public void cleanUpMainFragment() {
        mMap = null;
        mMapView = null;
        mSwitchPullPlug = null;
        mButtonCompleteProfile = null;
        mLayer = null;
        mLayerCompleteProfile = null;
        mSlidingPanel = null;
        mLayerAlarm = null;
        mLayerPullPlug = null;
        mImageAlarm = null;
        mLine = null;
        mLocationButton = null;
        mFabReports = null;
        mFriendsList = null;
        mDeviceList = null;
        mShadowBelow = null;
        mTransparentBackground = null;
        mPager = null;

        if (mPagerAdapter != null) {
            mPagerAdapter.clearFragments();
            mPagerAdapter = null;
        }

        mAdapter = null;
        mDeviceAdapter = null;
        mClickedCluster = null;
        mClickedClusterItem = null;
        mClusterIconGenerator = null;
        mClusterMarkers = null;
        mUserResponse = null;
        mCurrentCameraLocation = null;
        mMapLocationListener = null;
        mHandler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Forwards the destroy to the map view after the fragment's own view teardown.
        mMapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the cluster manager gone, addClusterBitmap and setMarkerLocation skip cluster work
        // instead of adding markers.
        mClusterManager = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Lets the map view release memory when the system is low on memory.
        mMapView.onLowMemory();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the registered buttons by view id; other ids fall through without action.
        switch (view.getId()) {
            case R.id.completeProfileButton:
                // The complete-profile button opens the alarm screen in its set-pincode mode and
                // then stops the blinking animation.
                AlarmFragment alarmFragment = AlarmFragment.newInstance(getActivity().getApplicationContext(), AlarmFragment.TYPE_SET_PINCODE, false, false);

                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, alarmFragment, Constants.FRAGMENT_CANCEL_ALARM)
                        .addToBackStack(Constants.FRAGMENT_CANCEL_ALARM)
                        .commitAllowingStateLoss();

                mButtonCompleteProfile.clearAnimation();
                break;

            case R.id.layerAlarmMain:
                // Without available friends, the alarm cannot be used, so the dialog offers to
                // open the friends screen instead.
                if (!mPref.getFriendsAvailability()) {
                    AlertDialog.Builder builder = BaseFragment.getAlertDialog(getActivity(), getString(R.string.no_friends_for_alarm_title), getString(R.string.no_friends_for_alarm_message), true, R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FriendsFragment friendsFragment = FriendsFragment.newInstance();

                            mFragmentManager.beginTransaction()
                                    .add(R.id.container, friendsFragment, Constants.FRAGMENT_FRIENDS)
                                    .addToBackStack(Constants.FRAGMENT_FRIENDS)
                                    .commitAllowingStateLoss();
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing happens
                        }
                    }, null);

                    builder.show();

                } else {
                    // The layer is disabled against repeated taps; onFragmentVisible makes it
                    // clickable again when this fragment is shown again.
                    mLayerAlarm.setClickable(false);

                    // A new alarm screen opens only when no alarm is active or pending, and only
                    // with a network connection; otherwise a toast or the no-network dialog is
                    // shown.
                    if (!mPref.isAlarmActive() && !mPref.isOngoingAlarmRequest()) {
                        AlarmFragment fragment = AlarmFragment.newInstance(getActivity().getApplicationContext(), AlarmFragment.TYPE_ALARM, false, false);

                        if (fragment != null) {

                            if (Utils.isNetworkAvailable(mActivity)) {

                                mFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_up, 0)
                                        .add(R.id.container, fragment, Constants.FRAGMENT_CANCEL_ALARM)
                                        .addToBackStack(Constants.FRAGMENT_CANCEL_ALARM)
                                        .commitAllowingStateLoss();

                            } else {
                                Utils.showNoNetworkDialog(mActivity);
                            }
                        }
                    } else {
                        GMBaseActivity.showToast(mActivity.getApplicationContext(), getString(R.string.alarm_exists_already), Toast.LENGTH_LONG, true);
                    }
                }
                break;

            case R.id.buttonCurrentLocationMain:

                // Without a known current location the button does nothing. Otherwise it stores
                // the target at DEFAULT_ZOOMLEVEL and animates straight to it, without going
                // through moveCamera, so markers are not redrawn.
                if (mApplication.getCurrentLocation() != null) {
                    mLocationChangeEnabler = true;

                    setCameraLocation(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude(), DEFAULT_ZOOMLEVEL);

                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentCameraLocation, mCurrentZoomLevel));
                }
                break;

            case R.id.buttonReport:
                // The reports button is disabled for 1000 ms to absorb double taps, independent of
                // which branch follows.
                mFabReports.setClickable(false);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFabReports.setClickable(true);
                    }
                }, 1000);

                // Without a network the dialog's action opens the system settings screen; with
                // one, the reports screen slides in.
                if (!Utils.isNetworkAvailable(getActivity())) {

                    // Construct no network dialog
                    Utils.showNoNetworkDialog(getActivity(),
                            getString(R.string.title_no_network),
                            getString(R.string.message_no_network),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }
                            });

                } else {

                    // Network available so proceed
                    ReportsFragment reportsFragment = ReportsFragment.newInstance();

                    // This will display the Reports Fragment
                    mFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                            .add(R.id.container, reportsFragment, Constants.FRAGMENT_REPORTS)
                            .addToBackStack(Constants.FRAGMENT_REPORTS)
                            .commitAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady.");
        // mMap is stored first, since the cluster manager and PersonRenderer built below read this
        // field.
        mMap = map;

        if (mMap != null) {
            mMap.getUiSettings()
                    .setMyLocationButtonEnabled(false);
            mMap.getUiSettings()
                    .setCompassEnabled(false);
            mMap.getUiSettings()
                    .setMapToolbarEnabled(false);
            mMap.getUiSettings()
                    .setZoomControlsEnabled(false);

            mMap.setOnMarkerClickListener(this);
        }

        // Initializes the maps library so that factories such as CameraUpdateFactory and
        // BitmapDescriptorFactory can be used.
        MapsInitializer.initialize(mActivity);

        // The fragment becomes the map's location source. The map hands its listener to activate,
        // and other code fetches it through getMapLocationListener to push location fixes to the
        // blue dot.
        mMap.setLocationSource(this);
        mMap.setMyLocationEnabled(true);

        mLocationButton.setOnClickListener(this);

        // PersonRenderer's constructor passes mMap and mClusterManager to its super constructor,
        // so it must be built after both are assigned.
        mClusterManager = new ClusterManager<>(mActivity, mMap);
        mClusterManager.setAlgorithm(new CustomNonHierarchicalDistanceBasedAlgorithm<PFOMarker>());
        // Info windows go through the cluster manager's marker manager, which hands them to the
        // per-collection adapters set below.
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mMap.setOnMarkerClickListener(mClusterManager);
        mPersonRenderer = new PersonRenderer();
        mClusterManager.setRenderer(mPersonRenderer);
        // Camera changes are passed to the cluster manager, which re-renders clusters as the view
        // moves.
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        // The cluster manager receives marker clicks and info window clicks and reports them to
        // this fragment's cluster callbacks.
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        mClusterManager.getClusterMarkerCollection()
                .setOnInfoWindowAdapter(new ClusterInfoWindowAdapter());
        mClusterManager.getMarkerCollection()
                .setOnInfoWindowAdapter(new MarkerInfoWindowAdapter());

        // A new map starts empty, so items and the hash map from an earlier map are cleared to
        // keep the two in step.
        mClusterManager.clearItems();
        mClusterMarkers.clear();

        if (mApplication.getCurrentLocation() != null) {

            mLocationChangeEnabler = true;

            setCameraLocation(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude(), DEFAULT_ZOOMLEVEL);

            // The string only labels the call site in moveCamera's log, using the caller's
            // position from the current stack trace.
            moveCamera(mCurrentCameraLocation, mCurrentZoomLevel, TAG + " onMapReady() line: " + Thread.currentThread()
                    .getStackTrace()[2].getLineNumber() + " loc "+mApplication.getCurrentLocation().getLatitude()+", "+mApplication.getCurrentLocation().getLongitude());
        }
    }

    /**
     * Listener handed over by the map while it uses this fragment as its location source; it is
     * null before activate and after deactivate.
     */
    private LocationSource.OnLocationChangedListener mMapLocationListener = null;

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

        mMapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mMapLocationListener = null;
    }

    /**
     * Moves to the target and zoom stored by setCameraLocation or onPageSelected; these must be
     * set first, because a null target would fail in the coordinate check.
     */
    public void moveCamera(String classAndLine) {
        moveCamera(mCurrentCameraLocation, mCurrentZoomLevel, classAndLine);
    }

    /**
     * Redraws the user's own device markers from mUserResponse and, if the gate allows it,
     * animates the camera. classAndLine is used only in the log.
     */
    public void moveCamera(LatLng location, int zoomLevel, String classAndLine) {

        Log.d(TAG, "Move camera by " + classAndLine);

        // Markers for the user's own devices are redrawn at the current position before the camera
        // moves. Their earlier markers (index -1) are removed first, so each device keeps one.
        if (mUserResponse != null) {
            for (PFOMarker marker : new ArrayList<>(mClusterMarkers.values())) {
                if (marker.getIndex() == -1) {
                    mClusterManager.removeItem(marker);
                    mClusterMarkers.remove(marker.hashCode());
                }
            }

            drawUserToMap(mUserResponse.getUser(), true);
        }

        if (mLocationChangeEnabler) {
            // Exactly (0, 0) is treated as having no fix and skipped, while a point such as (0.0,
            // 13.4) still animates.
            if (location.latitude != 0 || location.longitude != 0) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoomLevel);

                mMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Only stores the target; nothing moves until moveCamera or animateCamera reads these fields.
     */
    public void setCameraLocation(double latitude, double longitude, int zoomLevel) {
        mCurrentCameraLocation = new LatLng(latitude, longitude);
        mCurrentZoomLevel = zoomLevel;
    }

    /**
     * The map's listener for this location source, or null while the map has not activated it.
     */
    public LocationSource.OnLocationChangedListener getMapLocationListener() {
        return mMapLocationListener;
    }

    public boolean isLocationChangeEnable() {
        return mLocationChangeEnabler;
    }

    public void setLocationChangeEnabler(boolean enable) {
        mLocationChangeEnabler = enable;
    }

    /**
     * Null response, user or friend list make the draw calls return early, but cluster() still
     * runs so the map shows whatever items are present. Friends are drawn before the user.
     */
    public void setMarkerLocation(final UserResponse response) {

        User user = null;
        List<Friend> friends = null;
        if (response != null) {
            user = response.getUser();

            if (user != null) {
                friends = user.getFriends();
            }
        }

        drawFriendsToMap(friends, false);

        // The user's devices are drawn with isDefaultUser set to true and friends' devices with
        // false.
        drawUserToMap(user, true);

        Log.d(TAG, "Cluster invalidate " + mClusterMarkers.size());

        if (mClusterManager != null) {
            // New items only show after cluster() runs; without the cluster manager nothing was
            // added anyway.
            mClusterManager.cluster();
        }

    }

    /**
     * Draws every device of the given user at this phone's location, using the current location
     * and falling back to the last known one. Only when neither exists is each device's own
     * last-seen point used. Every marker gets index -1, which marks it as the user's own.
     */
    private void drawUserToMap(User user, boolean isDefaultUser) {

        if (user == null) {
            return;
        }

        List<Devices> devices = user.getDevices();
        LatLng loc = null;

        if (mApplication.getCurrentLocation() != null) {
            loc = new LatLng(mApplication.getCurrentLocation().getLatitude(), mApplication.getCurrentLocation().getLongitude());
        } else if (mApplication.getLastLocation() != null) {
            loc = new LatLng(mApplication.getLastLocation().getLatitude(), mApplication.getLastLocation().getLongitude());
        }

        if (devices != null) {

            for (int j = 0; j < devices.size(); j++) {
                Devices device = devices.get(j);
                LastSeenLoc l = device.getLastSeenLoc();

                if (loc != null) {
                    loadImagesToMap(device.getId(), user.getFirstName(), user.getLastName(), loc, device.getPicture(), isDefaultUser, device.getAlarm() != null && device.getAlarm()
                            .isTriggered(), -1);
                } else if (l != null && (l.getLat() != 0 && l.getLng() != 0)) {
                    loadImagesToMap(device.getId(), user.getFirstName(), user.getLastName(), new LatLng(l.getLat(), l.getLng()), device.getPicture(), isDefaultUser, device.getAlarm() != null && device.getAlarm()
                            .isTriggered(), -1);
                }
            }
        }
    }

    /**
     * Adds one marker per friend device with a usable last-seen point. The friend's list position
     * becomes the marker index, which onClusterItemClick copies into mSelectedUser.
     */
    private void drawFriendsToMap(List<Friend> friends, boolean isDefaultUser) {
        if (friends != null) {

            StringBuilder stb = new StringBuilder();

            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                List<Devices> devices = friend.getDevices();

                if (devices != null) {
                    for (int j = 0; j < devices.size(); j++) {
                        Devices device = devices.get(j);
                        LastSeenLoc l = device.getLastSeenLoc();
                        stb.append(friend.getFirstName())
                                .append(" ")
                                .append((l != null ? l.getLat() + " " + l.getLng() : "-1 -1"))
                                .append("\n");

                        // Do not add markers if no last location
                        if (l == null || l.getLat() == 0 || l.getLng() == 0) {
                            continue;
                        }

                        // The device's own picture is preferred, and the friend's picture is used
                        // when the device has none.
                        loadImagesToMap(device.getId(), friend.getFirstName(), friend.getLastName(), new LatLng(l.getLat(), l.getLng()), device.getPicture() != null ? device.getPicture() : friend.getPicture(), isDefaultUser, device.getAlarm() != null && device.getAlarm()
                                .isTriggered(), i);
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the map is ready. The marker is created with no image and gets one in
     * addClusterBitmap.
     */
    private void loadImagesToMap(String id, String firstName, String lastName, LatLng latLng, String picture, boolean isUser, boolean triggered, int index) {

        if (mMap != null) {

            Bitmap loadedImage = null;

            final PFOMarker pfoMarker = new PFOMarker(id, firstName, lastName, null, latLng, triggered, index);
            // Only a picture already in the memory cache is drawn, so the UI thread never waits for
            // the network. Another is loaded in the background, and the next refresh draws it.
            if (!TextUtils.isEmpty(picture)) {
                List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(picture, ImageLoader.getInstance().getMemoryCache());
                if (cached.isEmpty()) {
                    ImageLoader.getInstance().loadImage(picture, MainApplication.getDisplayImageLoaderOptions(mActivity), null);
                } else {
                    loadedImage = cached.get(0);
                }
            }

            if (loadedImage != null) {
                // Cached pictures are scaled to a 50 dp square, converted to pixels for this
                // screen, before they are set on the marker.
                loadedImage = Bitmap.createScaledBitmap(loadedImage, (int) Converter.convertDpToPixels(mActivity, 50), (int) Converter.convertDpToPixels(mActivity, 50), true);

                addClusterBitmap(pfoMarker, loadedImage, isUser);
            } else {
                // If there is no picture or it is not loaded yet, a monogram from the initials is
                // drawn instead.
                Bitmap bitmap = ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_GRAYISH_BLUE), firstName, lastName, 20, false);

                addClusterBitmap(pfoMarker, bitmap, isUser);
            }
        }
    }

    /**
     * The image is set on every marker, but the marker reaches the map and mClusterMarkers only
     * while the cluster manager exists.
     */
    private void addClusterBitmap(PFOMarker pfoMarker, Bitmap bitmap, boolean isUser) {
        pfoMarker.setImage(bitmap);

        if (mClusterManager != null) {
            mClusterManager.addItem(pfoMarker);
            mClusterMarkers.put(pfoMarker.hashCode(), pfoMarker);
        }
    }

    public void setDeviceHistory(DeviceHistory deviceHistory) {

    }

    /**
     * Main refresh entry. The response is stored first, so later moveCamera calls redraw the
     * user's devices from it. Then all markers are cleared and rebuilt, the lists and the pager
     * are refreshed, and alarm notifications are cancelled while this fragment is on top.
     */
    public void setUser(UserResponse userResponse) {

        mUserResponse = userResponse;

        if (userResponse != null) {
            setNavigationDrawerHeader(userResponse);
        }

        if (mClusterMarkers != null) {
            mClusterMarkers.clear();
        }

        if (mClusterManager != null) {
            mClusterManager.clearItems();
        }

        setMarkerLocation(userResponse);

        Log.d(TAG, "Friends location updated! is UserResponse null? " + (userResponse == null));

        ArrayList<Friend> friendList = (ArrayList<Friend>) setupFriendsList(userResponse);

        // friendList is null when the response or its friend list is null; the pager then stays
        // as it is.
        if (mPager.getAdapter() == null) {
            setupViewPager(friendList);
        } else if (friendList != null) {

            // Keeps the pager's friend index inside the list, e.g. 5 with 3 friends becomes 2.
            if (mSelectedUser > friendList.size() - 1) {
                mSelectedUser = friendList.size() - 1;
            }

            if (mSelectedUser < 0) {
                mSelectedUser = 0;
            }
            mPagerAdapter.setFriend(friendList.get(mSelectedUser));
        }

        if (mIsOnTop) {
            // Cancel alarm notifications
            InstantNotification.getInstance(mApplication).cancelAlarmNotification();
        }

    }

    private void setNavigationDrawerHeader(UserResponse userResponse) {
        // The drawer header shows the user's picture through the image loader, or a monogram from
        // the user's names when the picture is null or empty.
        ImageView navigationViewHeader = (ImageView) mActivity.getNavigationView().findViewById(R.id.imageHeaderDrawer);

        if (navigationViewHeader != null) {

            String picture = userResponse.getUser()
                    .getPicture();

            if (picture != null && !picture.isEmpty()) {
                ImageLoader.getInstance()
                        .displayImage(userResponse.getUser()
                                .getPicture(), navigationViewHeader);

            } else {
                String firstName = userResponse.getUser()
                        .getFirstName();
                String lastName = userResponse.getUser()
                        .getLastName();
                Bitmap monogram = ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_GRAYISH_BLUE), firstName, lastName, 20, false);
                navigationViewHeader.setImageBitmap(monogram);
            }

        }
    }

    /**
     * Returns the response user's friends and updates the panel and both lists as a side effect. A
     * null response returns null and changes nothing. An empty list locks the panel collapsed, and
     * a non-empty list lets it be dragged.
     */
    private List<Friend> setupFriendsList(UserResponse userResponse) {
        List<Friend> friends = null;

        if (userResponse != null) {

            friends = userResponse.getUser()
                    .getFriends();

            if (friends != null && friends.size() == 0) {
                mSlidingPanel.setTouchEnabled(false);
                mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else if (friends != null && friends.size() > 0) {
                mSlidingPanel.setTouchEnabled(true);
            }

            // The friend adapter is created on the first call and later only updated, so its
            // selection and scroll state survive refreshes.
            if (mFriendsList.getAdapter() == null) {
                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity);
                mLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                mFriendsList.setLayoutManager(mLinearLayoutManager);

                mAdapter = new MainFriendsAdapter(mActivity, friends, mSelectedUser, this);
                mFriendsList.setAdapter(mAdapter);

            } else {
                mAdapter.updateFriends(friends);
            }

            // The selected friend's devices are refreshed; a selection past the list's end goes
            // back to the first friend.
            if (friends != null) {

                // mSelectedUser is zero based, but friends.getSize() is not
                if (mSelectedUser < 0 || mSelectedUser >= friends.size()) {
                    mSelectedUser = 0;
                    mSlidingPanel.setPanelState(mSlidingPanel.getPanelState());
                    mAdapter.selectFriend(mSelectedUser);
                    mFriendsList.scrollToPosition(0);
                }

                // mSelectedUser is within friends here, which the adapter has ended with the
                // add-friend entry.
                Friend friend = friends.get(mSelectedUser);

                // The device adapter is first built with the whole friend list and both indices;
                // later refreshes pass only the selected friend.
                if (mDeviceList.getAdapter() == null) {
                    LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity);
                    mLinearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    mDeviceList.setLayoutManager(mLinearLayoutManager);

                    mDeviceAdapter = new MainDevicesAdapter(mActivity, friends, mSelectedUser, mSelectedDevice, this);
                    mDeviceList.setAdapter(mDeviceAdapter);

                } else {
                    mDeviceAdapter.updateDevices(friend);
                }
            }

            mFriendsList.setItemAnimator(new SlideInUpAnimator());
        }

        return friends;
    }

    /**
     * Anchors a collapsed panel and selects the friend whose id equals the marker's id. Returning
     * false lets the map run its default marker behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (mSlidingPanel != null && mSlidingPanel.getPanelState()
                .equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getFriends()
                    .size(); i++) {
                Friend friend = mAdapter.getFriends()
                        .get(i);
                if (friend.getId()
                        .equals(marker.getId())) {
                    mAdapter.selectFriend(i);
                }
            }
        }

        return false;
    }

    /**
     * Polling step: asks the server for the user's details, tagged with the main fragment
     * constant, and reposts itself to run again in 20000 ms, which is 20 seconds.
     */
    @Override
    public void run() {
        Log.d(TAG, "Fetching new user details...");

        // Get user details from the server
        ServerRequests.getUser(mActivity, Constants.FRAGMENT_MAIN);

        // Refresh values
        mHandler.postDelayed(this, 20000);
    }

    @Override
    public void onClick(MainFriendsAdapter.FriendViewHolder holder, int position) {

        // The selection is stored before anything else, since the device adapter and pager updates
        // below read mSelectedUser.
        mSelectedUser = position;

        List<Friend> friends = mAdapter.getFriends();

        // The panel anchors only when the tapped entry is not the last one and there is more than
        // one entry. With two friends plus the add-friend entry, position 1 anchors and position 2
        // does not.
        if (position < friends.size() - 1 && friends.size() > 1 && mSlidingPanel.getPanelState()
                .equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }

        mAdapter.selectFriend(position);

        Friend friend = null;

        try {
            friend = friends.get(position);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (friend != null) {
            // The placeholder entry opens the friends screen instead of selecting a person.
            if (friend.getId()
                    .equals(Friend.ADD_FRIEND_PLACEHOLDER)) {

                FriendsFragment friendsFragment = FriendsFragment.newInstance();

                mFragmentManager.beginTransaction()
                        .add(R.id.container, friendsFragment, Constants.FRAGMENT_FRIENDS)
                        .addToBackStack(Constants.FRAGMENT_FRIENDS)
                        .commitAllowingStateLoss();

            } else {

                // Shows the friend's devices with the first one selected, then fits the camera
                // around their positions.
                if (mDeviceAdapter != null) {
                    mDeviceAdapter.updateDevices(friend);
                    mDeviceAdapter.selectDevice(mSelectedUser, 0);

                    showFriendDevicesOnScreen(friend);
                }

                // A new pager adapter is built for the friend only when one already exists, and
                // the pager goes back to its first page.
                if (mPagerAdapter != null) {
                    mPagerAdapter = new PagerUserAdapter(mActivity, getChildFragmentManager(), friend);
                    mPager.setAdapter(mPagerAdapter);
                    mPager.setCurrentItem(0, true);
                }

            }
        }
    }

    /**
     * Keeps the device list, the pager and the camera on the tapped device. The camera moves only
     * when the device's last-seen point is not exactly (0, 0).
     */
    @Override
    public void onClick(MainDevicesAdapter.DeviceViewHolder holder, int friendsPosition, int position) {

        mSelectedDevice = position;

        // friendsPosition comes from the device adapter and indexes the friend adapter's list
        // below, so the two lists must stay in the same order.
        mDeviceAdapter.selectDevice(friendsPosition, position);

        Log.d(TAG, "PAGE SELECTED USER: " + friendsPosition + " DEVICE: " + position);

        if (mAdapter != null && mAdapter.getFriends() != null && mAdapter.getFriends()
                .size() > 0) {
            Friend friend = mAdapter.getFriends()
                    .get(friendsPosition);
            if (mPagerAdapter != null) {
                mPagerAdapter.setFriend(friend);
                mPagerAdapter.selectDevice(position);
                mPager.setCurrentItem(position, true);
            }

            // Move the camera
            if (position >= 0 && position < mDeviceAdapter.getDevices()
                    .size()) {
                Devices device = mDeviceAdapter.getDevices()
                        .get(position);

                if (mMap != null) {
                    if (device != null && device.getLastSeenLoc() != null && (device.getLastSeenLoc()
                            .getLng() != 0 || device.getLastSeenLoc()
                            .getLat() != 0)) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(device.getLastSeenLoc()
                                .getLat(), device.getLastSeenLoc()
                                .getLng()), DEFAULT_ZOOMLEVEL);
                        mMap.animateCamera(cameraUpdate);
                    }
                }
            }

        }
    }

    /**
     * Fits the camera around the friend's devices whose last-seen points have both coordinates
     * nonzero. Nothing moves when no device qualifies or the friend has no devices.
     */
    private void showFriendDevicesOnScreen(Friend friend) {

        if (friend.getDevices() == null || friend.getDevices()
                .size() == 0) {
            return;
        }

        boolean atLeastOnePoint = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        List<Devices> devices = friend.getDevices();

        for (int i = 0; i < devices.size(); i++) {

            if (devices.get(i)
                    .getLastSeenLoc() != null && (devices.get(i)
                    .getLastSeenLoc()
                    .getLat() != 0 && devices.get(i)
                    .getLastSeenLoc()
                    .getLng() != 0)) {

                builder.include(new LatLng(devices.get(i)
                        .getLastSeenLoc()
                        .getLat(), devices.get(i)
                        .getLastSeenLoc()
                        .getLng()));
                atLeastOnePoint = true;
            }
        }

        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // Calculate the height of ViewPager layout
        int viewPagerHeight = (int) (size.y * SLIDING_ANCHOR_POINT);

        // Height of the toolbar
        int toolbarHeight = (int) mApplication.getResources()
                .getDimension(R.dimen.toolbar_height);

        // The map area above the anchored panel, e.g. a 1920 px screen minus a 960 px pager and a
        // 168 px toolbar leaves 792 px.
        int adjustBottomMap = size.y - viewPagerHeight - toolbarHeight;

        int padding = (int) Converter.convertDpToPixels(getContext(), 100);

        // Perform camera update
        if (atLeastOnePoint) {
            LatLngBounds bounds = builder.build();
            try {
                // The bounds are fitted into the full screen width and the reduced height with 100
                // dp of padding, which keeps the markers clear of the anchored panel.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, size.x, adjustBottomMap, padding);
                if (mMap != null) {
                    mMap.animateCamera(cameraUpdate);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both buttons rise with the panel. At offset 0 they stay in place, and at 1 they move up by
     * the map height less 68 dp; for a 1600 px map at 3x density, offset 0.5 gives -(1600 - 204) /
     * 2 = -698 px.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {

        float translationY = -slideOffset * (mMapView.getHeight() - Converter.convertDpToPixels(mActivity, 68));

        mLocationButton.setTranslationY(translationY);
        mFabReports.setTranslationY(translationY);

        // Above halfway the background fades in and slides up together. At offset 0.75 the alpha
        // is 0.5 and the shift is half of 75 dp; at 1 it is fully opaque and not shifted.
        if (slideOffset > 0.5) {
            mTransparentBackground.setAlpha(slideOffset * 2 - 1);
            mTransparentBackground.setTranslationY((1 - slideOffset) * 2 * Converter.convertDpToPixels(mActivity, 75));

        } else {
            // Below halfway the background stays clear, as when collapsed or anchored.
            mTransparentBackground.setAlpha(0);
        }
    }

    @Override
    public void onPanelCollapsed(View panel) {
        // Same values as a slide offset of 0.5 or less, so the background looks the same whichever
        // way the panel reaches this state.
        mTransparentBackground.setAlpha(0);
        mTransparentBackground.setTranslationY(Converter.convertDpToPixels(mActivity, 75));
    }

    @Override
    public void onPanelExpanded(View panel) {
        // Matches the end of onPanelSlide at offset 1: fully opaque with no shift.
        mTransparentBackground.setAlpha(1);
        mTransparentBackground.setTranslationY(0);
    }

    @Override
    public void onPanelAnchored(View panel) {
        mTransparentBackground.setAlpha(0);
        mTransparentBackground.setTranslationY(Converter.convertDpToPixels(mActivity, 75));
    }

    @Override
    public void onPanelHidden(View panel) {
        mTransparentBackground.setAlpha(0);
        mTransparentBackground.setTranslationY(Converter.convertDpToPixels(mActivity, 75));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // A pager swipe updates the shared device index and then moves the device list, the pager
        // selection and the camera to match.
        mSelectedDevice = position;

        if (mPagerAdapter != null) {

            mDeviceAdapter.selectDevice(mSelectedUser, mSelectedDevice);
            mDeviceList.smoothScrollToPosition(mSelectedDevice);

            mPagerAdapter.selectDevice(mSelectedDevice);

            if (mDeviceAdapter.getDevices() != null && mDeviceAdapter.getDevices()
                    .size() > mSelectedDevice) {
                Devices device = mDeviceAdapter.getDevices()
                        .get(mSelectedDevice);
                if (device != null && device.getLastSeenLoc() != null) {
                    // Only the target changes; the zoom stays at the last stored value, and
                    // moveCamera also redraws the user's device markers before animating.
                    mCurrentCameraLocation = new LatLng(device.getLastSeenLoc()
                            .getLat(), device.getLastSeenLoc()
                            .getLng());
                    moveCamera("");
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map view writes its state into its own bundle, which is nested under
        // BUNDLE_KEY_MAP_STATE and read back in onViewCreated.
        Bundle mapState = new Bundle();

        mMapView.onSaveInstanceState(mapState);
        outState.putBundle(BUNDLE_KEY_MAP_STATE, mapState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Info window for a single marker. Returning null from getInfoWindow keeps the map's default
     * frame, and the contents show the first name of the last tapped item; with none tapped, null
     * leaves the default contents.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View view = null;

            if (mClickedClusterItem != null) {
                TextView textView = new TextView(mActivity);
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setText(mClickedClusterItem.getFirstName());

                view = textView;
            }

            return view;
        }
    }

    /**
     * Info window for a cluster: the distinct first names of its items joined with ", ". Names
     * collect in a HashSet, so Ana, Ben, Ana shows as Ana and Ben once each, in no fixed order.
     */
    class ClusterInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View view = null;

            if (mClickedCluster != null) {
                Set<String> people = new HashSet<>();
                List<PFOMarker> pfoMarkers = new ArrayList<>(mClickedCluster.getItems());

                for (PFOMarker pfoMarker : pfoMarkers) {
                    people.add(pfoMarker.getFirstName());
                }

                TextView textView = new TextView(mActivity);
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setText(TextUtils.join(", ", people));

                view = textView;
            }

            return view;
        }
    }

    /**
     * Draws every marker bitmap itself and stamps it through the two icon generators. It is
     * created in onMapReady after mMap and mClusterManager are set.
     */
    private class PersonRenderer extends DefaultClusterRenderer<PFOMarker> {

        private final FrameLayout mClusterLayout;
        private final ImageView mClusterImageView;

        private final CircularImageView mSingleImageView;

        private final int mWidth;
        private final int mHeight;
        private final int mMarkerSize;

        private final Paint mPaint;

        /**
         * The cluster layout and the circular image view are built once and reused; each render
         * only swaps the bitmap and asks the generator for a new icon.
         */
        public PersonRenderer() {
            super(mActivity.getApplicationContext(), mMap, mClusterManager);

            View multiProfileLayout = mActivity.getLayoutInflater()
                    .inflate(R.layout.multi_profile, null);
            mClusterIconGenerator.setContentView(multiProfileLayout);
            mClusterLayout = (FrameLayout) multiProfileLayout.findViewById(R.id.layoutMulti);
            mClusterImageView = (ImageView) multiProfileLayout.findViewById(R.id.imageMulti);

            mSingleImageView = new CircularImageView(MainFragment.this.getContext().getApplicationContext());
            mWidth = (int) mApplication.getResources()
                    .getDimension(R.dimen.custom_profile_image);
            mHeight = (int) mApplication.getResources()
                    .getDimension(R.dimen.custom_profile_image_height);
            mMarkerSize = (int) mApplication.getResources()
                    .getDimension(R.dimen.marker_width);

            mSingleImageView.setLayoutParams(new ViewGroup.LayoutParams(mMarkerSize, mMarkerSize));
            mSingleImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = (int) mApplication.getResources()
                    .getDimension(R.dimen.custom_profile_padding);
            mSingleImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mSingleImageView);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }

        /**
         * Layers each single marker onto one canvas: the alarm gradient or a transparent square,
         * then the black bubble of mWidth by mHeight, then the person's picture inset by the
         * padding. For example, mMarkerSize 60 and mWidth 40 give a horizontal offset of 10.
         */
        @Override
        protected void onBeforeClusterItemRendered(PFOMarker pfoMarker, MarkerOptions markerOptions) {

            //
            // Draw options . ex. marker
            //
            int padding = (int) mApplication.getResources()
                    .getDimension(R.dimen.custom_profile_padding);

            // Canvas is mMarkerSize square, so the alarm gradient shows around the bubble. The
            // offsets (mMarkerSize - mWidth) / 2 and (mMarkerSize - mHeight) / 2 centre the bubble.
            Bitmap baseBitmap = Bitmap.createBitmap(mMarkerSize, mMarkerSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(baseBitmap);

            Bitmap alarmBitmap = null;

            // The gradient is loaded synchronously from the assets on every alarm render and
            // scaled to fill the whole square.
            if (pfoMarker.isAlarm()) {
                alarmBitmap = Bitmap.createScaledBitmap(ImageLoader.getInstance()
                                .loadImageSync("assets://alarm_gradient.png", MainApplication.getDisplayImageLoaderOptions(mActivity)), mMarkerSize, mMarkerSize, true);
            } else {
                alarmBitmap = Bitmap.createBitmap(mMarkerSize, mMarkerSize, Bitmap.Config.ARGB_8888);
            }

            canvas.drawBitmap(alarmBitmap, 0, 0, mPaint);

            Bitmap bottomDrawable = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.ic_black_buble_drawable);
            bottomDrawable = Bitmap.createScaledBitmap(bottomDrawable, mWidth, mHeight, true);
            // Each offset centres the bubble on its own side.
            canvas.drawBitmap(bottomDrawable, (alarmBitmap.getWidth() - mWidth) / 2, (alarmBitmap.getHeight() - mHeight) / 2, mPaint);

            // The picture is cropped to a square of mWidth minus twice the padding on both sides,
            // e.g. 40 - 2 * 4 = 32 px, and drawn one padding in from the bubble's corner.
            Bitmap croppedBitmap = ImageHelper.getCroppedBitmap(pfoMarker.getImage(), mWidth - padding * 2, mWidth - padding * 2);

            canvas.drawBitmap(croppedBitmap, (alarmBitmap.getWidth() - mWidth) / 2 + padding, (alarmBitmap.getHeight() - mHeight) / 2 + padding, mPaint);

            mSingleImageView.setImageBitmap(baseBitmap);
            // makeIcon renders mSingleImageView, which now holds the composed bitmap, and the
            // marker's title is the person's first name.
            Bitmap icon = mIconGenerator.makeIcon();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .title(pfoMarker.getFirstName());

            Log.d(TAG, "Cluster single "+mClusterMarkers.size()+" "+pfoMarker.getFirstName() + " " + pfoMarker.getId() + " " + pfoMarker.getPosition());
        }

        /**
         * Same layering as a single marker, but with a square background and up to four pictures
         * combined by MultiDrawable. isAlarm covers only the items looked at before the loop stops
         * at four.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<PFOMarker> cluster, MarkerOptions markerOptions) {

            int padding = (int) mApplication.getResources()
                    .getDimension(R.dimen.custom_profile_padding);

            // Draw multiple people.
            List<Drawable> profilePhotos = new ArrayList<>(Math.min(4, cluster.getSize()));
            boolean isAlarm = false;
            int width = mWidth;
            int height = mHeight;

            for (PFOMarker p : cluster.getItems()) {
                // Draw 4 at most.
                if (profilePhotos.size() == 4) {
                    break;
                }
                // Each picture is bounded to the bubble size before MultiDrawable arranges them
                // into one square.
                Drawable drawable = new BitmapDrawable(mApplication.getResources(), p.getImage());
                drawable.setBounds(0, 0, width, height);
                profilePhotos.add(drawable);

                if (p.isAlarm()) {
                    isAlarm = true;
                }
            }

            Bitmap baseBitmap = Bitmap.createBitmap(mMarkerSize, mMarkerSize, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(baseBitmap);

            Bitmap alarmBitmap = null;

            if (isAlarm) {
                alarmBitmap = Bitmap.createScaledBitmap(ImageLoader.getInstance()
                                .loadImageSync("assets://alarm_gradient.png", MainApplication.getDisplayImageLoaderOptions(mActivity)), mMarkerSize,
                        mMarkerSize, true);
            } else {
                alarmBitmap = Bitmap.createBitmap(mMarkerSize, mMarkerSize, Bitmap.Config.ARGB_8888);
            }

            canvas.drawBitmap(alarmBitmap, 0, 0, mPaint);

            Bitmap bottomDrawable = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.ic_black_square_drawable);
            bottomDrawable = Bitmap.createScaledBitmap(bottomDrawable, mWidth, mHeight, true);
            canvas.drawBitmap(bottomDrawable, (alarmBitmap.getWidth() - mWidth) / 2, (alarmBitmap.getHeight() - mHeight) / 2, mPaint);

            MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
            multiDrawable.setBounds(0, 0, width - padding * 2, width - padding * 2);

            // The combined pictures are drawn into their own bitmap first, then placed one padding
            // in from the background's corner.
            Bitmap multiBitmap = Bitmap.createBitmap(width - padding * 2, width - padding * 2, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(multiBitmap);
            multiDrawable.draw(c);

            canvas.drawBitmap(multiBitmap, (alarmBitmap.getWidth() - width) / 2 + padding, (alarmBitmap.getHeight() - height) / 2 + padding, mPaint);

            mClusterImageView.setImageBitmap(baseBitmap);
            // The cluster icon carries the number of items as text, e.g. "7" for seven markers.
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }

    /**
     * Stores the cluster for the info window; returning false lets the default behaviour show that
     * window.
     */
    @Override
    public boolean onClusterClick(Cluster<PFOMarker> cluster) {
        mClickedCluster = cluster;
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<PFOMarker> cluster) {

    }

    /**
     * Own-device markers carry index -1 and leave the friend selection alone; friend markers set
     * mSelectedUser to their friend's position. The loop then matches the marker id against every
     * friend's device ids and selects and scrolls to the matching friend and device. break leaves
     * only the device loop, so later friends are still checked.
     */
    @Override
    public boolean onClusterItemClick(PFOMarker pfoMarker) {
        mClickedClusterItem = pfoMarker;

        if (pfoMarker.getIndex() != -1) {
            mSelectedUser = pfoMarker.getIndex();
        }

        if (mSlidingPanel != null && mSlidingPanel.getPanelState()
                .equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }

        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getFriends()
                    .size(); i++) {
                Friend friend = mAdapter.getFriends()
                        .get(i);
                if (friend.getDevices() != null) {
                    for (int j = 0; j < friend.getDevices()
                            .size(); j++) {
                        Devices device = friend.getDevices()
                                .get(j);
                        Log.d(TAG, "Clicked friend " + i + " " + friend.getFirstName() + " " + device.getId() + " " + pfoMarker.getId());
                        if (device.getId()
                                .equals(pfoMarker.getId())) {

                            Log.d(TAG, "Clicked MATCH device " + i + " " + j);

                            mAdapter.selectFriend(i); // Select by index instead of ID

                            if (mFriendsList != null) {
                                mFriendsList.smoothScrollToPosition(i);
                            }

                            if (mDeviceAdapter != null) {

                                mDeviceAdapter.updateDevices(friend);
                                mDeviceAdapter.selectDevice(i, j);
                            }

                            if (mDeviceList != null) {
                                mDeviceList.smoothScrollToPosition(j);
                            }

                            break;
                        }
                    }
                }
            }

        }

        // Returning false keeps the default behaviour, which shows the info window built from
        // mClickedClusterItem.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(PFOMarker pfoMarker) {

    }

    /**
     * While the first name is incomplete, opens the settings screen on its first tab. The tag
     * lookup avoids stacking a second settings screen on each resume.
     */
    private void checkFirstName() {
        Log.d(TAG, "checkFirstName..");

        if (!mPref.getFirstNameComplete()) {
            SettingsTabsFragment settingsTabsFragment = (SettingsTabsFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_SETTINGS);
            if (settingsTabsFragment == null) {
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, SettingsTabsFragment.newInstance(0), Constants.FRAGMENT_SETTINGS)
                        .addToBackStack(Constants.FRAGMENT_SETTINGS)
                        .commitAllowingStateLoss();
            }
        }
    }
}

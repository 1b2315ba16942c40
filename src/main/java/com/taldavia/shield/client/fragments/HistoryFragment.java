/*
 * Shows one device's location history on a Google map, with tabs that choose how far back to look.
 * The path is drawn as dots joined by line segments, and a picture pin marks the latest point.
 * setHistory keeps the full history and filters it to the current tab's interval. A tab change
 * refilters at once and redraws 600 ms later through mHandler. Drawing needs both the history and
 * the map, so whichever of setHistory and onMapReady comes second does the drawing. addMarker
 * clears the map and draws the path, then drawAvatars adds the pin and moves the camera. The
 * refresh button only sends a history request to the server; it draws nothing itself.
 */
package com.taldavia.shield.client.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valdador.android.utils.Converter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.DeviceData;
import com.taldavia.shield.client.models.DeviceHistory;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.DateHelper;
import com.taldavia.shield.client.utils.ImageHelper;
import com.pkmmte.view.CircularImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, OnMapReadyCallback, LocationSource, GoogleMap.OnMarkerClickListener {
    public static final String TAG = HistoryFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate; both values may be null if
     * no arguments were set.
     */
    public static final String PARAMS_FRIEND = "friend";
    public static final String PARAMS_DEVICE_ID = "device_id";

    /**
     * TABS and INTERVALS are parallel: the tab at index i filters with INTERVALS[i], so the two
     * arrays must keep the same length and order.
     */
    private static final int[] TABS = {R.string.hour_1, R.string.hour_6, R.string.hour_12, R.string.hour_24};
    /**
     * Window lengths in milliseconds, e.g. 60 * 60 * 1000 = 3,600,000 ms (1 h) up to 1440 * 60 *
     * 1000 = 86,400,000 ms (24 h), which still fits in an int.
     */
    private static final int[] INTERVALS = {60 * 60 * 1000, 360 * 60 * 1000, 720 * 60 * 1000, 1440 * 60 * 1000};

    private int mSelectedTab = 0;
    /**
     * Starts as the first tab's window and is changed only in onTabSelected, which setHistory then
     * reuses for later filtering.
     */
    private int mCurrentInterval = INTERVALS[mSelectedTab];

    private MapView mMapView;
    private GoogleMap mMap;
    private FloatingActionButton mFAButton;
    private TabLayout mTabLayout;
    /**
     * Two generators: one renders the dot icon once, the other renders mImagePin each time a pin
     * is drawn.
     */
    private IconGenerator mNodeIconGenerator;
    private IconGenerator mPinIconGenerator;
    private Bitmap mNodeIcon;
    /**
     * Off-screen view whose bitmap mPinIconGenerator turns into the pin icon, so the pin is drawn
     * by setting its bitmap and then calling makeIcon.
     */
    private CircularImageView mImagePin;

    private SlidingUpPanelLayout mSlidingPanel;

    private LocationSource.OnLocationChangedListener mMapLocationListener = null;

    /**
     * Null until setHistory runs; onMapReady and the tab runnable test mMap before drawing it, and
     * onMapReady also tests this field for null.
     */
    private List<DeviceHistory.Device> mFilteredHistory;
    private DeviceHistory mHistory;
    /**
     * Both maps are keyed by the segment start's time in milliseconds as a string, so two points
     * with the same millisecond share one entry and the later overwrites.
     */
    private Map<String, Polyline> mLines = new HashMap<>();
    private Map<String, Marker> mDots = new HashMap<>();

    private Friend mFriend;
    private String mDeviceId;
    private DeviceHistory.Device mDevice;

    public HistoryFragment() {
    }

    public static HistoryFragment newInstance(Friend friend, String deviceId) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_DEVICE_ID, deviceId);
        args.putParcelable(PARAMS_FRIEND, friend);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFriend = args.getParcelable(PARAMS_FRIEND);
            mDeviceId = args.getString(PARAMS_DEVICE_ID);
        }
        // Needed for onOptionsItemSelected to receive the toolbar's home button.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayoutHistory);
        mMapView = (MapView) view.findViewById(R.id.mapViewHistory);
        mFAButton = (FloatingActionButton) view.findViewById(R.id.buttonRefreshHistory);
        mSlidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.slidingPanelHistory);
        // A zero panel height keeps the sliding panel fully hidden when collapsed.
        mSlidingPanel.setPanelHeight(0);
        for (int i = 0; i < TABS.length; i++) {
            int tabStringId = TABS[i];
            // Only the tab matching mSelectedTab (the first, at creation) is added as selected.
            mTabLayout.addTab(mTabLayout.newTab().setText(tabStringId), i == mSelectedTab);
        }
        mTabLayout.setOnTabSelectedListener(this);
        mFAButton.setOnClickListener(this);

        // MapView needs its lifecycle calls forwarded. onCreate must run before getMapAsync, and
        // onResume, onPause, onDestroyView and onLowMemory are relayed below.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        // The dot icon comes from layout_node_history with no background and is rendered once
        // here, then reused for every dot in addMarker.
        mNodeIconGenerator = new IconGenerator(mActivity.getApplicationContext());
        mPinIconGenerator = new IconGenerator(mActivity.getApplicationContext());

        View viewNode = LayoutInflater.from(mActivity).inflate(R.layout.layout_node_history, null);
        mImagePin = new CircularImageView(getContext().getApplicationContext());

        mNodeIconGenerator.setBackground(null);
        mNodeIconGenerator.setContentView(viewNode);
        mNodeIcon = mNodeIconGenerator.makeIcon();

        // The pin view is sized to a square of custom_profile_image_height, the same side as the
        // marker bitmap built in drawAvatars.
        int customProfileImageSize = (int) getResources().getDimension(R.dimen.custom_profile_image_height);
        mImagePin.setLayoutParams(new ViewGroup.LayoutParams(customProfileImageSize, customProfileImageSize));
        mPinIconGenerator.setBackground(null);
        mPinIconGenerator.setContentView(mImagePin);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locks the drawer while this screen is shown; setToolbar locks it again whenever the
        // fragment becomes visible.
        mActivity.lockDrawer();
        mActivity.setSupportActionBar(mToolbar);
    }

    @Override
    public void onResume() {
        // MapView must be resumed and paused together with the fragment; onPause mirrors this.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A tab's redraw still waiting would draw on the map ended here
        mHandler.removeCallbacksAndMessages(null);
        mMapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Stores the full history and refilters it with the current interval. When the map is not
     * ready yet, onMapReady draws it.
     */
    public void setHistory(DeviceHistory history) {
        mHistory = history;
        // Filtering is redone here so history that arrives after a tab change uses the newly
        // chosen interval.
        mFilteredHistory = DeviceHistory.getFilteredList(mHistory, mCurrentInterval);
        if (mMap != null) {
            addMarker(mFilteredHistory);
        }
    }

    /**
     * Draws the path: each consecutive pair (i, i+1) gets a 3 dp cyan segment from i to i+1 and a
     * centred dot at i. A pair is skipped if either point lacks data or location, or if point i's
     * timestamp parses in neither format. For example, 4 entries give at most 3 segments and 3
     * dots, and the last point gets the pin from drawAvatars instead. A one-entry list draws no
     * segment, only the pin.
     */
    private void addMarker(List<DeviceHistory.Device> history) {
        Log.d(TAG, "Add marker started");
        // Clearing removes every overlay, including the previous pin, so redraws after a tab
        // change or image load don't stack; mLines is emptied along with it.
        mMap.clear();
        mLines.clear();
        if (history != null && history.size() > 0) {
            BitmapDescriptor nodeIconDescriptor = BitmapDescriptorFactory.fromBitmap(mNodeIcon);
            for (int i = 0; i < history.size() - 1; i++) {
                DeviceHistory.Device deviceLocation = history.get(i);
                DeviceHistory.Device deviceLocation2 = history.get(i + 1);
                DeviceData deviceData = deviceLocation.getData();
                DeviceData deviceData2 = deviceLocation2.getData();

                if (deviceData != null && deviceData2 != null) {
                    Date date = null;
                    String timestamp = deviceData.getTimestamp();
                    try {
                        // The timestamp is tried in PARSE_FORMAT first, then PARSE_GMT_FORMAT; if
                        // both fail, date stays null and this pair draws nothing.
                        date = DateHelper.PARSE_FORMAT.parse(timestamp);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        try {
                            date = DateHelper.PARSE_GMT_FORMAT.parse(timestamp);
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                    }
                    DeviceData.DeviceLocation location = deviceData.getLocation();
                    DeviceData.DeviceLocation location2 = deviceData2.getLocation();
                    if (location != null && location2 != null) {
                        LatLng latLng = new LatLng(location.getLat(), location.getLon());
                        LatLng latLng2 = new LatLng(location2.getLat(), location2.getLon());
                        if (date != null) {
                            Polyline polyline = mMap.addPolyline(new PolylineOptions()
                                    .add(latLng, latLng2)
                                    .width(Converter.convertDpToPixels(mActivity, 3))
                                    .color(ContextCompat.getColor(mActivity, R.color.PFO_CYAN))
                                    .zIndex(0));
                            mLines.put(String.valueOf(date.getTime()), polyline);
                            // Anchor (0.5, 0.5) centres the dot on the point; its title is the
                            // day-formatted time shown in the info window.
                            Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                                    .anchor(.5f, .5f)
                                    .title(DateHelper.DAY_FORMAT.format(date))
                                    .icon(nodeIconDescriptor));
                            mDots.put(String.valueOf(date.getTime()), marker);
                        }
                    }
                }
            }
            // Runs for any non-empty list, even when no pair produced a segment.
            drawAvatars(history);
        }
    }

    /**
     * Builds the pin for the last history entry. It picks the friend's cached picture or a
     * monogram, then crops it into a circle drawn on a bubble, renders that through
     * mPinIconGenerator and places it. The camera then animates to that point.
     */
    private void drawAvatars(List<DeviceHistory.Device> history) {
        // Callers pass only non-empty lists, so the last index is valid.
        DeviceHistory.Device deviceLocation = history.get(history.size() - 1);
        DeviceData deviceData = deviceLocation.getData();

        if (deviceData != null) {
            DeviceData.DeviceLocation location = deviceData.getLocation();
            if (location != null) {
                Bitmap bitmap = null;
                if (mFriend != null && !TextUtils.isEmpty(mFriend.getPicture())) {
                    // Only a picture already in the memory cache is drawn, so the UI thread never
                    // waits for the network. Another is loaded in the background, and the history
                    // is drawn again once it is in.
                    List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(
                            mFriend.getPicture(), ImageLoader.getInstance().getMemoryCache());
                    if (cached.isEmpty()) {
                        ImageLoader.getInstance().loadImage(mFriend.getPicture(),
                                MainApplication.getDisplayImageLoaderOptions(mActivity), new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // The load can finish after the map or view is gone, so
                                        // the redraw is skipped then.
                                        if (mMap != null && getView() != null) {
                                            // Redraws mFilteredHistory as it is at completion
                                            // time, not the list first passed in, so a tab change
                                            // made during the load is kept.
                                            addMarker(mFilteredHistory);
                                        }
                                    }
                                });
                    } else {
                        bitmap = cached.get(0);
                    }
                }
                if (bitmap == null) {
                    // The monogram stands in while no picture is set or loaded. It reads mFriend,
                    // so it relies on mFriend being non-null when no picture is set.
                    bitmap = ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_GRAYISH_BLUE), mFriend.getFirstName(), mFriend.getLastName(), 20, false);
                }
                mImagePin.setImageBitmap(bitmap);

                LatLng coordinate = new LatLng(location.getLat(), location.getLon());
                Date date = null;
                try {
                    // Same two-format fallback as addMarker; if neither format parses, no pin is
                    // added.
                    date = DateHelper.PARSE_FORMAT.parse(deviceData.getTimestamp());
                } catch (ParseException e) {
                    e.printStackTrace();
                    try {
                        date = DateHelper.PARSE_GMT_FORMAT.parse(deviceData.getTimestamp());
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                }
                if (date != null) {
                    int customProfileImagePadding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
                    int customProfileImageSize = (int) getResources().getDimension(R.dimen.custom_profile_image);
                    int customProfileImageHeight = (int) getResources().getDimension(R.dimen.custom_profile_image_height);

                    // The marker bitmap is a square whose side is custom_profile_image_height,
                    // matching the size set on mImagePin.
                    int size = (int) (getResources().getDimension(R.dimen.custom_profile_image_height));
                    Bitmap markerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(markerBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    Bitmap bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_black_buble_drawable);
                    // The bubble is scaled to custom_profile_image wide by
                    // custom_profile_image_height tall; each offset below centres its own side.
                    bubbleBitmap = Bitmap.createScaledBitmap(bubbleBitmap, customProfileImageSize, customProfileImageHeight, true);

                    // Example: in a 60 px square, a bubble 40 wide and 60 tall is drawn at x = (60
                    // - 40) / 2 = 10 and y = 0.
                    canvas.drawBitmap(bubbleBitmap, (size - customProfileImageSize) / 2, (size - customProfileImageHeight) / 2, paint);
                    // The picture is cropped to the bubble width minus padding on both sides, e.g.
                    // 40 - 2 * 4 = 32 px square.
                    Bitmap roundedBitmap = ImageHelper.getCroppedBitmap(bitmap, customProfileImageSize - (customProfileImagePadding * 2), customProfileImageSize - (customProfileImagePadding * 2));
                    // The picture is inset by the padding from the bubble's corner, e.g. at (10 +
                    // 4, 0 + 4) = (14, 4).
                    canvas.drawBitmap(roundedBitmap, (size - customProfileImageSize) / 2 + customProfileImagePadding, (size - customProfileImageHeight) / 2 + customProfileImagePadding, paint);

                    mImagePin.setImageBitmap(markerBitmap);
                    // The icon generator renders the composed view, so bitmap now holds the final
                    // pin image instead of the picture.
                    bitmap = mPinIconGenerator.makeIcon();

                    // Anchor (0.5, 1) puts the bottom centre of the pin on the location.
                    mMap.addMarker(new MarkerOptions().position(coordinate)
                            .title(DateHelper.DAY_FORMAT.format(date))
                            .anchor(.5f, 1)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                }
                // The camera moves to the last location at zoom 15 even when its timestamp did not
                // parse and no pin was added.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 15));
            }
        }
        Log.d(TAG, "Add marker stopped");
    }

    @Override
    public void onFragmentVisible() {
        setToolbar();
    }

    private void setToolbar() {
        setToolbarColor(false, getString(R.string.history), ContextCompat.getColor(getActivity(), R.color.PFO_CYAN), ContextCompat.getColor(getActivity(), R.color.white));
        mActivity.lockDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow pops this fragment off the back stack instead of opening the
                // drawer.
                mFragmentManager.popBackStack();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRefreshHistory:
                // Requests fresh history for mDeviceId tagged with the history screen's constant;
                // the map changes only when new data is later given to setHistory.
                ServerRequests.getDeviceHistory(mActivity, Constants.FRAGMENT_HISTORY, mDeviceId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        mSelectedTab = tab.getPosition();
        // The index from the tab picks the matching window from INTERVALS.
        mCurrentInterval = INTERVALS[mSelectedTab];
        mFilteredHistory = DeviceHistory.getFilteredList(mHistory, mCurrentInterval);
        // The redraw is delayed 600 ms and reads mFilteredHistory when it runs, so after quick tab
        // switches every pending run draws the latest choice; onDestroyView removes pending runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A map not ready yet draws the filtered history itself in onMapReady.
                if (mMap != null) {
                    addMarker(mFilteredHistory);
                }
            }
        }, 600);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Map UI controls are switched off and marker clicks are routed to onMarkerClick.
        mMap = googleMap;

        if (mMap != null) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMarkerClickListener(this);
        }
        MapsInitializer.initialize(mActivity);

        // The my-location layer takes its position from this fragment as LocationSource, through
        // activate and deactivate.
        mMap.setLocationSource(this);
        mMap.setMyLocationEnabled(true);

        // History that arrived before the map was ready
        if (mFilteredHistory != null) {
            addMarker(mFilteredHistory);
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // The map hands over its listener when the location layer starts, and deactivate drops it.
        mMapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mMapLocationListener = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default behaviour: the info window shows the marker's
        // title and the camera centres on the marker.
        return false;
    }
}

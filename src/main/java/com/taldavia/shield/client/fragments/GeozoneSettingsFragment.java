/*
 * Shows the settings screen for one geozone, built from the name, center, zoom and radius packed
 * by newInstance. Once the view exists, a static map of the center is fetched and a circle icon,
 * scaled from the radius, is drawn over its middle. The pixel scale for that circle comes from the
 * GoogleMap of the AddGeoZoneFragment found under the FRAGMENT_ADD_GEO_ZONE tag; if that fragment
 * is not found, the map passed on is null. Below the map, one row is built per friend in the
 * FriendsResponse cached under the current user id, each with two checkable items that toggle in
 * place when tapped.
 */
package com.taldavia.shield.client.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdador.android.utils.SerializeHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Geozone;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.ImageHelper;
import com.taldavia.shield.client.utils.MapUtils;
import com.pkmmte.view.CircularImageView;

public class GeozoneSettingsFragment extends BaseFragment {
    public static final String TAG = GeozoneSettingsFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back in onCreate; a key changed in one place but
     * not the other silently falls back to the defaults.
     */
    private static final String PARAM_GEOZONE_TYPE = "geozone_type";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LON = "lon";
    private static final String PARAM_ZOOM = "zoom";
    private static final String PARAM_RADIUS = "radius";

    /**
     * Copies of the launch arguments, fixed after onCreate; mRadius is the value handed to
     * MapUtils.convertMetersToPixels and mZoom is the zoom level the static map request is derived
     * from.
     */
    private int mGeozoneType;
    private String mName;
    private double mLat;
    private double mLon;
    private float mZoom;
    private int mRadius;

    private ImageView mMapImage;
    private LinearLayout mFriendsContainer;
    private IconGenerator mIconGenerator;
    private Geozone mGeozone;
    /**
     * Friends restored from the cache in onViewCreated; when it or its list is null, no friend
     * rows are built.
     */
    private FriendsResponse mFriends;

    /**
     * Storing the values in the arguments Bundle rather than in fields lets them survive the
     * system recreating the fragment, since onCreate reads them back.
     */
    public static GeozoneSettingsFragment newInstance(int geozoneType, String name, double lat, double lon, float zoom, int radius) {
        GeozoneSettingsFragment fragment = new GeozoneSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_GEOZONE_TYPE, geozoneType);
        args.putString(PARAM_NAME, name);
        args.putDouble(PARAM_LAT, lat);
        args.putDouble(PARAM_LON, lon);
        args.putFloat(PARAM_ZOOM, zoom);
        args.putInt(PARAM_RADIUS, radius);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys get the same defaults as the no-arguments branch: name "Geozone",
        // coordinates 0, zoom 10 and radius 10; mGeozoneType is 0 in both branches.
        if (args != null) {
            mGeozoneType = args.getInt(PARAM_GEOZONE_TYPE, 0);
            mName = args.getString(PARAM_NAME, "Geozone");
            mLat = args.getDouble(PARAM_LAT, 0);
            mLon = args.getDouble(PARAM_LON, 0);
            mZoom = args.getFloat(PARAM_ZOOM, 10.0f);
            mRadius = args.getInt(PARAM_RADIUS, 10);
        } else {
            mName = "Geozone";
            mLat = 0;
            mLon = 0;
            mZoom = 10.0f;
            mRadius = 10;
        }
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_geozones_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFriends = SerializeHelper.deserialize(mActivity, FriendsResponse.class, mPref.getUserID());

        mMapImage = (ImageView) view.findViewById(R.id.imageGeozoneSettings);
        mFriendsContainer = (LinearLayout) view.findViewById(R.id.friendsContainerGeozoneSettings);
        mIconGenerator = new IconGenerator(mActivity);

        // The icon layout is inflated without a parent and given a transparent background, so only
        // the layout's own drawing is laid over the map.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_geozone_icon, null);
        mIconGenerator.setContentView(v);
        mIconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));

        mToolbar.invalidate();
        // Posted so the map work runs on the UI thread after the current layout pass, once the
        // view hierarchy is attached.
        mMapImage.post(new Runnable() {
            @Override
            public void run() {
                int height = (int) getResources().getDimension(R.dimen.image_height_geozone_settings);
                int width = BaseActivity.sWidth;
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The circle scale depends on the add-geozone fragment still being held by the
                // fragment manager; otherwise googleMap stays null when passed to
                // convertMetersToPixels.
                AddGeoZoneFragment addGeoZoneFragment = (AddGeoZoneFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_ADD_GEO_ZONE);
                GoogleMap googleMap = null;
                if (addGeoZoneFragment != null) {
                    googleMap = addGeoZoneFragment.getGoogleMap();
                }
                float mapWidth = MapUtils.convertMetersToPixels(googleMap, mLat, mLon, mRadius);
                // Worked example: mapWidth 200 px on a density-2 screen gives 200 * 3.5 / 2 / 2 =
                // 175 px; the int cast truncates, so a very small radius can give 0.
                final int circleWidth = (int) (mapWidth * 3.5f / BaseActivity.sScreenDensity / 2);
                // The static map is requested one zoom level out, rounded: mZoom 14.6 gives
                // round(13.6) = 14 and a correction of 0.6, which is only logged.
                final int reqZoom = Math.round(mZoom - 1);
                float zoomCorrection = mZoom - reqZoom;
                Log.d(TAG, "ZOOM LEVEL " + mZoom + ", REQUESTED ZOOM " + reqZoom + " RADIUS " + mRadius + " CIRCLE_WIDTH " + circleWidth);
                Log.d(TAG, "ZOOM LEVEL HEIGHT " + height + ", WIDTH " + width + ", ZOOM CORRECTION " + zoomCorrection);
                // The URL asks for half the screen width and half the image height, while
                // ImageSize tells the loader to decode for the full target size.
                ImageLoader.getInstance().loadImage(ReportsFragment.getStaticMapUrl(mLat, mLon, width / 2, height / 2, reqZoom, false), new ImageSize(width, height), MainApplication.getDisplayImageLoaderOptions(mActivity), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A loaded bitmap may be immutable and Canvas needs a mutable one, so the
                        // circle is drawn on an ARGB_8888 copy.
                        Bitmap mutable = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(mutable);
                        // Draw the geozone circle centered on the static map
                        try {
                            Bitmap iconBitmap = mIconGenerator.makeIcon();
                            // createScaledBitmap throws IllegalArgumentException when circleWidth
                            // is 0 or negative; the catch below keeps the plain map in that case.
                            Bitmap circleBitmap = Bitmap.createScaledBitmap(iconBitmap, circleWidth, circleWidth, true);
                            // Integer centering: on a 540x300 image a 175 px circle is drawn at
                            // left (540-175)/2 = 182 and top (300-175)/2 = 62.
                            canvas.drawBitmap(circleBitmap, (loadedImage.getWidth() - circleBitmap.getWidth()) / 2, (loadedImage.getHeight() - circleBitmap.getHeight()) / 2, paint);
                        } catch (IllegalArgumentException ex) {
                            Log.d(TAG, "Width and/or Height of circle are zero..give up drawing circle on static map.");
                        }
                        // Set whether or not the circle could be drawn, so the map always appears
                        // once loaded.
                        mMapImage.setImageBitmap(mutable);
                    }
                });
            }
        });
        // Cleared first so that a repeated onViewCreated does not append a second set of friend
        // rows.
        mFriendsContainer.removeAllViews();
        if (mFriends != null && mFriends.getFriends() != null) {
            for (int i = 0; i < mFriends.getFriends().size(); i++) {
                final User friend = mFriends.getFriends().get(i);
                View item = LayoutInflater.from(mActivity).inflate(R.layout.item_friend_geozone, mFriendsContainer, false);
                final CircularImageView friendImage = (CircularImageView) item.findViewById(R.id.imageFriendGeozone);
                TextView friendName = (TextView) item.findViewById(R.id.textFriendNameGeozone);
                CheckedTextView checkArrives = (CheckedTextView) item.findViewById(R.id.checkArrivesGeozone);
                CheckedTextView checkLeaves = (CheckedTextView) item.findViewById(R.id.checkLeavesGeozone);
                // A non-empty picture URL is loaded asynchronously, with failure or cancellation
                // falling back to a cyan monogram from the friend's initials; with no URL the
                // monogram is set at once.
                if (friend.getPicture() != null && !friend.getPicture().isEmpty()) {
                    ImageLoader.getInstance().loadImage(friend.getPicture(), MainApplication.getDisplayImageLoaderOptions(mActivity), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            friendImage.setImageBitmap(ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_CYAN), friend.getFirstName(), friend.getLastName(), 20, false));
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            friendImage.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            friendImage.setImageBitmap(ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_CYAN), friend.getFirstName(), friend.getLastName(), 20, false));
                        }
                    });
                } else {
                    friendImage.setImageBitmap(ImageHelper.drawMonogram(mActivity, ContextCompat.getColor(mActivity, R.color.PFO_CYAN), friend.getFirstName(), friend.getLastName(), 20, false));
                }
                // Shows the first name, adding a space and the last name only when the last name
                // is non-empty.
                friendName.setText(friend.getFirstName());
                if (friend.getLastName() != null && friend.getLastName().length() > 0) {
                    friendName.append(" " + friend.getLastName());
                }
                // Both checks route to this fragment's onClick, which flips their checked state.
                checkArrives.setOnClickListener(this);
                checkLeaves.setOnClickListener(this);
                mFriendsContainer.addView(item);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locks the drawer and makes this fragment's toolbar the action bar each time it starts.
        mActivity.lockDrawer();
        mActivity.setSupportActionBar(mToolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toolbar menu is cleared before inflating so items left by the previous screen do not
        // remain alongside the geozone menu.
        mToolbar.getMenu().clear();
        inflater.inflate(R.menu.menu_geozone_settings, menu);
        menu.findItem(R.id.action_geozone_save);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_geozone_save);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home pops the back stack and counts as handled; action_settings_save returns false so it
        // is reported unhandled; other items go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                mFragmentManager.popBackStack();
                break;
            case R.id.action_settings_save:
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onFragmentVisible() {
        // Titles the toolbar with the geozone name from the arguments and hides the keyboard.
        mToolbar.setTitle(mName);
        BaseActivity.hideKeyboard(mActivity, true);
    }

    @Override
    public void onClick(View v) {
        // Both checkable items share this handler; the view id decides which one was tapped, and
        // each just toggles its own checked state.
        switch (v.getId()) {
            case R.id.checkArrivesGeozone:
                ((CheckedTextView) v).toggle();
                break;
            case R.id.checkLeavesGeozone:
                ((CheckedTextView) v).toggle();
                break;
        }
    }
}

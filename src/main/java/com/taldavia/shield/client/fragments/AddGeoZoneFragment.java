/*
 * Lets the user pick a circular geozone on a Google map by panning and zooming under a fixed
 * on-screen circle overlay. Each camera move records the camera target as the zone centre, derives
 * the radius in meters from the overlay's left edge, and reverse-geocodes the centre into the
 * search field. Typing an address and pressing the keyboard search action forward-geocodes it and
 * animates the camera there, which then runs the same camera-change path. The "next" menu item
 * requires a non-empty name and then pushes GeozoneSettingsFragment with the type, name, centre,
 * zoom and radius. MapView lifecycle calls are forwarded from the fragment, and the camera
 * callbacks use mMap, which is set only in onMapReady.
 */
package com.taldavia.shield.client.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.Converter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.MapUtils;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the map-ready, camera-change and marker-click listener and, through onClick,
 * as the location button's listener, so every map event updates this instance's fields.
 */
public class AddGeoZoneFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {
    private static final String TAG = AddGeoZoneFragment.class.getSimpleName();
    private static final String PARAM_GEOZONE_TYPE = "geozone_type";
    private final int EQUATOR_LENGTH_METERS = 40075004;
    /**
     * Starting value of mRadius until the first camera change measures the overlay; initCircle
     * also uses it for the drawn circle.
     */
    private final int RADIUS_DEFAULT = 300; // default radius in meters
    /**
     * Used by setMaxZoomLevel as the number of meters the overlay's pixel radius should represent.
     */
    private final int MIN_RADIUS = 150;
    private final float MAX_ZOOM_LEVEL = 16.13583f;

    private GoogleMap mMap;
    private FloatingActionButton mLocationButton;
    private EditText mEditSearchAddress;
    private MapView mMapView;

    private FrameLayout mFrameLayoutAddZone;
    private FrameLayout mLinearCircle;

    private Circle mCircle;
    private Marker mMarker;
    private MenuItem mItemNext = null;

    private EditText mTextGeozoneName;
    private TextView mTextRadius;

    /**
     * Overwritten by convertPixelsToRadius on every camera change; this value is what the settings
     * screen receives.
     */
    private int mRadius = RADIUS_DEFAULT;

    private int mGeozoneType;

    private Geocoder mGeocoder;
    /**
     * Kept so that a newer reverse lookup can cancel the one still pending.
     */
    private AsyncTask<Void, Void, String> mSearchByLatLngTask;

    private CircleOptions mCircleOptions;
    /**
     * Zone centre, set from the device location, the camera target or a forward-geocode hit; it is
     * cast to float when passed on, which keeps about seven significant digits.
     */
    private double mLatitudeZone;
    private double mLongitudeZone;

    /**
     * Zoom used when jumping to the device location; onCameraChange updates it, so the location
     * button reuses the user's last zoom.
     */
    private float mZoom = 15.135633f;

    /**
     * Passing the type through the argument Bundle lets it survive fragment recreation, unlike a
     * constructor parameter.
     */
    public static AddGeoZoneFragment newInstance(int geozoneType) {
        AddGeoZoneFragment f = new AddGeoZoneFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_GEOZONE_TYPE, geozoneType);
        f.setArguments(args);
        return f;
    }

    public AddGeoZoneFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Relies on mActivity already being available when onCreate runs.
        mGeocoder = new Geocoder(mActivity);


        Bundle args = getArguments();
        // Without arguments mGeozoneType keeps its default of 0.
        if (args != null) {
            mGeozoneType = args.getInt(PARAM_GEOZONE_TYPE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        Log.d(TAG, "container : " + container);

        return inflater.inflate(R.layout.fragment_add_geofence, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mMapView = (MapView) view.findViewById(R.id.mapViewAddFence);
        mLocationButton = (FloatingActionButton) view.findViewById(R.id.fabCurrentLocationFence);
        // The MapView needs onCreate with the saved state before getMapAsync and the later
        // lifecycle calls forwarded below.
        mMapView.onCreate(savedInstanceState);

        mEditSearchAddress = (EditText) view.findViewById(R.id.editSearchAddress);
        mTextGeozoneName = (EditText) view.findViewById(R.id.editGeozoneName);
        mTextRadius = (TextView) view.findViewById(R.id.textRadius);

        // added drawable click listener to EditText
        mEditSearchAddress.setOnTouchListener(new View.OnTouchListener() {
            // Indices into getCompoundDrawables(), whose array is ordered left, top, right,
            // bottom.
            final int DRAWABLE_LEFT = 0;
            final int DRAWABLE_TOP = 1;
            final int DRAWABLE_RIGHT = 2;
            final int DRAWABLE_BOTTOM = 3;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The clear icon's hit area starts at the view's right edge minus the drawable
                    // width and the extra padding; e.g. right 1000, icon 48, padding 16 gives 936,
                    // so a release at raw x 936 or more clears the text.
                    int dUnclickableAreaWidth = mEditSearchAddress.getRight() -
                            mEditSearchAddress.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
                    dUnclickableAreaWidth = (int) (dUnclickableAreaWidth - getResources().getDimension(R.dimen.add_zone_clear_icon_drawable_padding));
                    if (event.getRawX() >= dUnclickableAreaWidth) {
                        // clear edittext
                        mEditSearchAddress.setText("");
                        mEditSearchAddress.requestFocus();
                        mEditSearchAddress.setCursorVisible(true);
                        // Consuming the up event keeps the EditText from handling this tap;
                        // returning false elsewhere leaves normal editing intact.
                        return true;
                    }
                }
                return false;
            }
        });

        mLinearCircle = (FrameLayout) view.findViewById(R.id.linearCircle);
        // Hidden until onMapReady so the pointer is not shown over a map that cannot yet report
        // positions.
        mLinearCircle.setVisibility(View.GONE);
        mMapView.getMapAsync(this);
        mEditSearchAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // if the keyboard search action is pressed translate the entered address to coordinates
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    BaseActivity.hideKeyboard(mActivity, true);
                    // The query is read before the next line overwrites the field with the
                    // "searching" text, so the lookup uses only what the user typed.
                    searchAddressByArea(v.getText().toString());
                    mEditSearchAddress.setText(getString(R.string.zone_searching_address) + v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_set_geo_zone, menu);
        mItemNext = menu.findItem(R.id.action_set_zone_next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.action_set_zone_next:
                if (mTextGeozoneName.getText() == null || mTextGeozoneName.getText().length() == 0) {
                    noZoneNameDialog();
                    break;
                }
                // Adding rather than replacing keeps this fragment beneath the settings screen,
                // and the back-stack entry lets back return here; commitAllowingStateLoss lets the
                // commit go through even after state was saved.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, GeozoneSettingsFragment.newInstance(mGeozoneType,
                                mTextGeozoneName.getText().toString(), (float) mLatitudeZone, (float) mLongitudeZone, mZoom, mRadius),
                                Constants.FRAGMENT_GEOZONE_SETTINGS)
                        .addToBackStack(Constants.FRAGMENT_GEOZONE_SETTINGS)
                        .commitAllowingStateLoss();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCurrentLocationFence: {
                // A null location leaves the camera where it is.
                if (getCurrentLocation() != null) {
                    moveCamera(getCurrentLocation(), mZoom);
                }
                break;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady.");
        // The overlay becomes visible only now that projections can be computed from the map.
        mLinearCircle.setVisibility(View.VISIBLE);// show pointer when map ready
        mMap = googleMap;

        if (mMap != null) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);// hide default myLocation button
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }

        // Initializes the Maps API so CameraUpdateFactory can build updates.
        MapsInitializer.initialize(mActivity);

        mLocationButton.setOnClickListener(this);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraChangeListener(this);

        // The centre is recorded right away so it is set even before the first camera callback;
        // with no known location it stays at 0,0 and the camera is not moved.
        setLatLong(getCurrentLocation());
        moveCamera(getCurrentLocation(), mZoom);
    }


    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mActivity.lockDrawer();
        mActivity.setSupportActionBar(mToolbar);
    }

    @Override
    public void onResume() {
        // The map is resumed before the fragment's own onResume.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d(TAG, "onCameraChange. " + cameraPosition.toString());
        if (cameraPosition != null) {
            // Each camera stop re-derives the zone from what is on screen: centre and zoom from
            // the target, radius from the overlay, and the address shown in the search field.
            setLatLong(cameraPosition.target.latitude, cameraPosition.target.longitude);
            mZoom = cameraPosition.zoom;

            LatLng currentLatLng = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);

            convertPixelsToRadius(currentLatLng);
            searchAddressByLatLng(currentLatLng);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        Log.d(TAG, "onMarkerClick : " + marker);

        if (marker != null) {
            Log.d(TAG, "onMarkerClick. showInfoWindow");
            marker.showInfoWindow();
        }

        return false;
    }

    private void initCircle() {
        Log.d(TAG, "initCircle.");
        Location location = getCurrentLocation();
        if (location != null) {
            mCircleOptions = new CircleOptions()
                    .center(new LatLng(location.getLatitude(), location.getLongitude()))
                    .strokeWidth(3)
                    .radius(RADIUS_DEFAULT);
        }
        if (mCircleOptions != null) {
            mCircle = mMap.addCircle(mCircleOptions);
        }
    }

    private void setCircle(LatLng latLng, int radius) {
        Log.d(TAG, "setCircle : " + mCircle);

        if (mCircle != null) {
            mCircle.setRadius(radius);
            mCircle.setStrokeWidth(3);
            mCircle.setCenter(new LatLng(latLng.latitude, latLng.longitude));
        }
        // Mark Center of circle
        setMarker(latLng);
    }

    // Convert pixels to radius and set information about it to the views
    private void convertPixelsToRadius(LatLng center) {

        // Projects the point on the map's vertical midline at the overlay's left x; with the
        // overlay centred on the map, its distance to the centre is the radius. E.g. a 1080 px
        // wide map with the left edge at x 240 is 300 px from centre, so at 2 m per pixel mRadius
        // becomes 600.
        Point screenPoint = new Point((int) mLinearCircle.getX(), mMapView.getHeight() / 2);
        LatLng pointMeters = mMap.getProjection().fromScreenLocation(screenPoint);

        float[] results = new float[3];
        // distanceBetween writes the distance in meters to results[0]; the extra slots receive
        // bearings, and the int cast drops the fractional meters.
        Location.distanceBetween(pointMeters.latitude, pointMeters.longitude, center.latitude, center.longitude, results);
        mRadius = (int) results[0];

        mTextRadius.setText(getString(R.string.zone_add_zone_meters, mRadius));
    }

    private void moveCamera(Location location, float zoom) {
        Log.d(TAG, "moveCamera with zoom : " + zoom);
        if (location != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                    location.getLongitude()), zoom);
            // The animation fires onCameraChange when it settles, which records the new centre and
            // radius.
            mMap.animateCamera(update);

        }
    }

    private void setMarker(LatLng latLng) {
        Log.d(TAG, "setMarker.");
        if (latLng != null) {
            // Removing the previous marker keeps one marker on the map.
            if (mMarker != null) {
                mMarker.remove();
                mMarker = null;
            }

            mMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latLng.latitude, latLng.longitude))
                    .title("Current Location")
                    .snippet("snippet below title"));
        }
    }

    private void searchAddressByArea(final String locationName) {
        Log.d(TAG, "LocationName to search for : " + locationName);
        // search for address by name
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> address = null;
                try {
                    // Up to five matches are requested, but only the first is used below.
                    address = mGeocoder.getFromLocationName(locationName, 5);
                } catch (IOException e) {
                    Log.d(TAG, "IOException while mGeocoder.getFromLocationName..");
                    e.printStackTrace();
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
                return address;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                // The screen may have been left while the lookup ran.
                if (!isAdded()) {
                    return;
                }
                // TODO check if cursor position  can be changed within Edittext and it is relevant
                if (addresses == null || addresses.size() == 0) {
                    Log.d(TAG, "No relevant address found : " + addresses);
                    GMBaseActivity.showToast(mActivity, getString(R.string.zone_unknown_address), Toast.LENGTH_LONG, true);
                    return;
                } else if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    mEditSearchAddress.setText(frameAddress(address));
                    double latitude = address.getLatitude();
                    double longitude = address.getLongitude();

                    // Stored before the animation; the resulting camera change then sets the same
                    // centre again from the target.
                    setLatLong(latitude, longitude);

                    // Search results use a fixed zoom of 15 rather than mZoom.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f);
                    mMap.animateCamera(cameraUpdate);
                }
            }
        }.execute();
    }

    private void searchAddressByLatLng(final LatLng center) {
        // The field stays disabled while a lookup is pending; a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so only the newest task enables it again.
        mEditSearchAddress.setEnabled(false);
        if (mSearchByLatLngTask != null) {
            mSearchByLatLngTask.cancel(true);
        }

        mSearchByLatLngTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<Address> address;
                StringBuilder stb = null;

                try {
                    // A single match is enough because only the first address is shown.
                    address = mGeocoder.getFromLocation(center.latitude, center.longitude, 1);
                    // Created only after the lookup succeeds, so an empty match list yields an
                    // empty string, which clears the field.
                    stb = new StringBuilder();


                    if (address != null && address.size() > 0) {
                        Address locality = address.get(0);
                        String addressString = frameAddress(locality);
                        if (addressString == null) {
                            // Fallback text in case formatting yields no string.
                            addressString = getString(R.string.zone_unknown_address_at_latlng);
                        }
                        stb.append(addressString);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network or service failure returns null, so the field keeps its previous
                    // text.
                    return null;
                } catch (IllegalArgumentException e) {
                    // Catch invalid latitude or longitude values.
                    e.printStackTrace();
                }

                // An IllegalArgumentException from the lookup leaves stb null, which also keeps
                // the field unchanged.
                return stb != null ? stb.toString() : null;
            }

            @Override
            protected void onPostExecute(String address) {
                super.onPostExecute(address);
                mEditSearchAddress.setEnabled(true);
                if (address != null) {
                    mEditSearchAddress.setText(address);
                }
            }
        };

        mSearchByLatLngTask.execute();
    }

    /**
     * Returns null only for a null address; otherwise it joins the present parts with ", " and
     * skips those that are missing.
     */
    private String frameAddress(Address address) {
        String addressOfLoc = null;
        if (address != null) {

            // For the ISO country code SE the postal code comes before the country: "Main 1, Town,
            // 12345, Country" versus "Main 1, Town, Country, 12345" elsewhere. A missing first
            // address line makes the text start with ", ".
            if ("SE".equalsIgnoreCase(address.getCountryCode())) {
                // Format: address line, locality, postal code, country
                addressOfLoc = (address.getAddressLine(0) != null ? address.getAddressLine(0) : "")
                        + (address.getLocality() != null ? ", " + address.getLocality() : "")
                        + (address.getPostalCode() != null ? ", " + address.getPostalCode() : "")
                        + (address.getCountryName() != null ? ", " + address.getCountryName() : "");

            } else {
                // Format: address line, locality, country, postal code
                addressOfLoc =
                        (address.getAddressLine(0) != null ? address.getAddressLine(0) : "")
                                + (address.getLocality() != null ? ", " + address.getLocality() : "")
                                + (address.getCountryName() != null ? ", " + address.getCountryName() : "")
                                + (address.getPostalCode() != null ? ", " + address.getPostalCode() : "");
            }

        }
        return addressOfLoc;
    }

    /**
     * A null location leaves the stored centre unchanged.
     */
    private void setLatLong(Location location) {
        if (location != null) {
            mLatitudeZone = location.getLatitude();
            mLongitudeZone = location.getLongitude();
        }
    }

    private void setLatLong(double latitude, double longitude) {
        mLatitudeZone = latitude;
        mLongitudeZone = longitude;
    }

    @Override
    public void onFragmentVisible() {
        setToolbar();
    }

    private void setToolbar() {

        mToolbar.setTitle(getString(R.string.action_bar_title_set_geo_zone));

        BaseActivity.hideKeyboard(mActivity, true);
    }

    private Location getCurrentLocation() {
        // Callers check for null, which covers both a missing application and no known location.
        return mApplication != null ? mApplication.getCurrentLocation() : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the MapView along with the fragment to release its map resources.
        mMapView.onDestroy();
    }


    /**
     * The positive button moves focus to the name field and opens the keyboard so the user can
     * enter the missing name.
     */
    private void noZoneNameDialog() {
        DialogFragment
                .newInstance(getString(R.string.zone_add_zone_name_title), getString(R.string.zone_add_zone_name_message),
                        true, R.string.ok, 0)
                .setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mTextGeozoneName.requestFocus();
                        BaseActivity.showKeyboard(mActivity);
                    }
                })
                .show(mFragmentManager, DialogFragment.TAG);
    }

    /**
     * Returns null until onMapReady has run.
     */
    public GoogleMap getGoogleMap() {
        return mMap;
    }

    /**
     * Sizes the overlay to the circle's diameter in pixels at this latitude, but never below the
     * minimum dimension; e.g. 300 m at 1.5 m per pixel gives 200 px, a 400 px diameter, which is
     * used if it exceeds the minimum.
     */
    private void adjustCircleDimens(LatLng center) {
        int minCircleWidthPixels = (int) (getContext().getResources().getDimension(R.dimen.add_zone_min_circle_diameter));
        int circleWidthPixels = MapUtils.convertMetersToPixels(mMap, center.latitude, center.longitude, mRadius) * 2;

        Log.d(TAG, "minCircleWidthPixels : " + minCircleWidthPixels + " circleWidthPixels : " + circleWidthPixels);

        if (circleWidthPixels > minCircleWidthPixels) {
            // The new layout params take effect on the layout pass requested here, which runs
            // after this method returns.
            mLinearCircle.requestLayout();
            mLinearCircle.getLayoutParams().height = MapUtils.convertMetersToPixels(mMap, center.latitude, center.longitude, mRadius) * 2;
            mLinearCircle.getLayoutParams().width = MapUtils.convertMetersToPixels(mMap, center.latitude, center.longitude, mRadius) * 2;
        } else {
            mLinearCircle.requestLayout();
            mLinearCircle.getLayoutParams().height = minCircleWidthPixels;
            mLinearCircle.getLayoutParams().width = minCircleWidthPixels;
        }

    }

    /**
     * Chooses a span in meters so that the overlay's pixel radius covers MIN_RADIUS meters on
     * screen.
     */
    private void setMaxZoomLevel(double lat, double lon) {

        int pixelsOfRadius = (int) (getResources().getDimension(R.dimen.add_zone_circle_diameter) / 2f);
        int screenWidth = mMapView.getWidth();
        Log.d(TAG, "map width pixels : " + screenWidth);
        // All operands are ints, so the division truncates: width 1080 and radius 200 px give
        // 1080*150/200 = 810 m, while width 1000 and 220 px give 681 rather than 681.8.
        double distanceScreen = screenWidth * MIN_RADIUS / pixelsOfRadius;
        Log.d(TAG, "screen distance in meters : " + distanceScreen);
        // this would result in max zoom on this location

        animateToMeters(distanceScreen * 2, lat, lon);
    }

    /**
     * Fits a square box of side 2×meters around the point into a square the height of the map,
     * with no padding.
     */
    private void animateToMeters(double meters, double lat, double lon) {
        // Calculate side of frame in pixels
        int mapHeightInDP = (int) Converter.convertPixelsToDp(getContext(), mMapView.getHeight());
        Resources r = getResources();
        int mapSideInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mapHeightInDP, r.getDisplayMetrics());
        LatLng point = new LatLng(lat, lon);
        LatLngBounds latLngBounds = calculateBounds(point, meters);

        Log.d(TAG, "latLngBounds : " + latLngBounds.toString());

        if (latLngBounds != null) {
            // Passing explicit width and height lets the bounds update be built without waiting
            // for the map's layout size.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, mapSideInPixels, mapSideInPixels, 0);

            if (mMap != null && cameraUpdate != null) {
                mMap.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Offsets the centre by radius meters at headings 0, 90, 180 and 270, so the bounds enclose a
     * circle of that radius.
     */
    private LatLngBounds calculateBounds(LatLng center, double radius) {

        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(center, radius, 0))
                .include(SphericalUtil.computeOffset(center, radius, 90))
                .include(SphericalUtil.computeOffset(center, radius, 180))
                .include(SphericalUtil.computeOffset(center, radius, 270))
                .build();
    }
}

package com.taldavia.shield.client.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.views.SearchFriendCompletionView;
import com.valdador.android.GMBaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report screen: shows a map of the user's current position and mails it to the people picked in
 * the recipient field.
 */
public class ReportsFragment extends BaseFragment {

    public static final String TAG = ReportsFragment.class.getSimpleName();

    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f&zoom=%3$d&size=%4$dx%5$d&scale=2";
    private static final String STATIC_MAP_MARKER = "&markers=%1$f,%2$f";
    private static final String MAP_LINK = "https://maps.google.com/?q=%1$f,%2$f";
    private static final int REPORT_ZOOMLEVEL = 15;

    private ImageView mImageMap;
    private SearchFriendCompletionView mRecipients;
    private Button mButtonSend;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private int mMapWidth = 0;
    private int mMapHeight = 0;

    public static ReportsFragment newInstance() {
        return new ReportsFragment();
    }

    /**
     * Builds the address of a static map image. The image is twice the given size, for sharp
     * pictures on dense screens.
     *
     * @param isMarker true to mark the centre
     */
    public static String getStaticMapUrl(double lat, double lon, int width, int height, int zoom, boolean isMarker) {
        String url = String.format(Locale.US, STATIC_MAP_URL, lat, lon, zoom, width, height);
        if (isMarker) {
            url += String.format(Locale.US, STATIC_MAP_MARKER, lat, lon);
        }
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageMap = (ImageView) view.findViewById(R.id.imageMapReports);
        mRecipients = (SearchFriendCompletionView) view.findViewById(R.id.searchRecipientsReports);
        mButtonSend = (Button) view.findViewById(R.id.buttonSendReports);
        mButtonSend.setOnClickListener(this);

        // The map is sized to its view, which is known only after layout; it is loaded again when
        // the view changes size, e.g. when the keyboard opens.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mImageMap.getWidth() != mMapWidth || mImageMap.getHeight() != mMapHeight) {
                    mMapWidth = mImageMap.getWidth();
                    mMapHeight = mImageMap.getHeight();
                    loadMap();
                }
            }
        };
        mImageMap.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void onFragmentVisible() {
        setToolbarColor(false, getString(R.string.reports_title),
                ContextCompat.getColor(mActivity, R.color.PFO_CYAN),
                ContextCompat.getColor(mActivity, R.color.white));
        mActivity.lockDrawer();
    }

    /**
     * Stops following the map view's size; called before the screen is closed.
     */
    public void removeGlobalLayoutListener() {
        if (mImageMap != null && mGlobalLayoutListener != null) {
            mImageMap.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
    }

    private Location getLocation() {
        return mApplication.getCurrentLocation() != null ? mApplication.getCurrentLocation() : mApplication.getLastLocation();
    }

    private void loadMap() {
        Location location = getLocation();
        if (location != null && mMapWidth > 0 && mMapHeight > 0) {
            ImageLoader.getInstance().displayImage(getStaticMapUrl(location.getLatitude(), location.getLongitude(),
                    mMapWidth / 2, mMapHeight / 2, REPORT_ZOOMLEVEL, true), mImageMap);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSendReports:
                sendReport();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the mail app with the picked addresses and a link to the current position.
     */
    private void sendReport() {
        // Text typed after the last chip becomes a chip too
        mRecipients.performCompletion();
        List<String> emails = new ArrayList<>();
        for (Object object : mRecipients.getObjects()) {
            emails.add(((Person) object).getEmail());
        }
        Location location = getLocation();
        if (emails.isEmpty() || location == null) {
            GMBaseActivity.showToast(mActivity, getString(emails.isEmpty() ? R.string.reports_no_recipients : R.string.reports_no_location),
                    Toast.LENGTH_SHORT, true);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.reports_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.reports_text,
                String.format(Locale.US, MAP_LINK, location.getLatitude(), location.getLongitude())));
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            GMBaseActivity.showToast(mActivity, getString(R.string.support_no_email_app), Toast.LENGTH_LONG, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            removeGlobalLayoutListener();
            mFragmentManager.popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A person picked in a recipient field: the name shown on its chip, an e-mail address and an
     * optional picture address.
     */
    public static class Person implements Serializable {

        private String name;
        private String email;
        private String picUrl;

        public Person(String name, String email, String picUrl) {
            this.name = name;
            this.email = email;
            this.picUrl = picUrl;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPicUrl() {
            return picUrl;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

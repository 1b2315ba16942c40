/*
 * Drives a ViewPager with one fragment per device of a single friend; the page count follows the
 * friend's device list. Each page gets the friend and its index as arguments and looks up its
 * device by that index. instantiateItem and destroyItem track the pages now alive, so setFriend
 * and selectDevice can push new friend data into them without recreating them. After setFriend,
 * getItemPosition keeps each page whose index still exists and drops the rest. A page's history
 * button opens the history screen and requests that device's history from the server.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.fragments.HistoryFragment;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.ImageHelper;

import java.util.Date;

/**
 * Pages of the map's bottom panel: one per device of the selected friend, showing who carries it,
 * when it was last seen and whether its alarm is on, with a button that opens its history.
 */
public class PagerUserAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = PagerUserAdapter.class.getSimpleName();

    private Context mContext;
    private Friend mFriend;
    /**
     * The pages the pager holds now, by position.
     */
    private SparseArray<UserPageFragment> mFragments = new SparseArray<>();

    public PagerUserAdapter(Context context, FragmentManager fragmentManager, Friend friend) {
        super(fragmentManager);
        mContext = context;
        mFriend = friend;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the state adapter has no fragment for the position; the friend is put
        // into the page's arguments as a parcelable.
        return UserPageFragment.newInstance(mFriend, position);
    }

    @Override
    public int getCount() {
        // A null friend or a null device list gives zero pages.
        return (mFriend != null && mFriend.getDevices() != null) ? mFriend.getDevices().size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from saved state instead of a new one from getItem,
        // so the map is filled here, where both cases pass.
        UserPageFragment fragment = (UserPageFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super destroys the page, so setFriend no longer writes into it.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * A page keeps its place while its device is still there.
     */
    @Override
    public int getItemPosition(Object object) {
        // Returning the page's own index tells the pager that nothing moved, while POSITION_NONE
        // makes it destroy the page. E.g. when the devices drop from 3 to 2, the page at index 2
        // fails 2 < 2 and is dropped, while pages 0 and 1 stay.
        int position = ((UserPageFragment) object).getPosition();
        return position < getCount() ? position : POSITION_NONE;
    }

    /**
     * Shows fresh data of the friend, e.g. after the periodic user update.
     */
    public void setFriend(Friend friend) {
        mFriend = friend;
        // Live pages are updated first, so the pages that getItemPosition keeps during
        // notifyDataSetChanged already show the new data.
        for (int i = 0; i < mFragments.size(); i++) {
            mFragments.valueAt(i).setFriend(friend);
        }
        notifyDataSetChanged();
    }

    /**
     * Brings the page of the selected device up to date.
     */
    public void selectDevice(int position) {
        // A position with no live page is skipped.
        UserPageFragment fragment = mFragments.get(position);
        if (fragment != null) {
            fragment.setFriend(mFriend);
        }
    }

    /**
     * Drops the references to the pages.
     */
    public void clearFragments() {
        mFragments.clear();
    }

    /**
     * One device of a friend.
     */
    public static class UserPageFragment extends BaseFragment {

        private static final String ARG_FRIEND = "friend";
        private static final String ARG_POSITION = "position";

        private Friend mFriend;
        /**
         * Index into the friend's device list; it is fixed for the page's life, and
         * getItemPosition compares it with the new count.
         */
        private int mPosition;

        private CircularImageView mImage;
        private TextView mTextName;
        private TextView mTextDevice;
        private TextView mTextLastSeen;
        private TextView mTextAlarm;
        private Button mButtonHistory;

        public static UserPageFragment newInstance(Friend friend, int position) {
            UserPageFragment fragment = new UserPageFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_FRIEND, friend);
            args.putInt(ARG_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                // The friend from the arguments is used until setFriend replaces it.
                mFriend = getArguments().getParcelable(ARG_FRIEND);
                mPosition = getArguments().getInt(ARG_POSITION);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_user_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mImage = (CircularImageView) view.findViewById(R.id.imageUserPage);
            mTextName = (TextView) view.findViewById(R.id.textNameUserPage);
            mTextDevice = (TextView) view.findViewById(R.id.textDeviceUserPage);
            mTextLastSeen = (TextView) view.findViewById(R.id.textLastSeenUserPage);
            mTextAlarm = (TextView) view.findViewById(R.id.textAlarmUserPage);
            mButtonHistory = (Button) view.findViewById(R.id.buttonHistoryUserPage);
            mButtonHistory.setOnClickListener(this);
            showDevice();
        }

        public int getPosition() {
            return mPosition;
        }

        public void setFriend(Friend friend) {
            mFriend = friend;
            // Before onViewCreated the views are not bound, so only the field is stored;
            // onViewCreated then draws from it.
            if (getView() != null) {
                showDevice();
            }
        }

        private Devices getDevice() {
            // Null when the friend or its devices are missing, or when the list has shrunk below
            // this page's index; showDevice then draws nothing and the history button does
            // nothing.
            return (mFriend != null && mFriend.getDevices() != null && mPosition < mFriend.getDevices().size())
                    ? mFriend.getDevices().get(mPosition) : null;
        }

        private void showDevice() {
            Devices device = getDevice();
            if (device == null) {
                return;
            }
            String lastName = mFriend.getLastName() != null ? mFriend.getLastName() : "";
            // A missing last name leaves the first name followed by a space, which trim removes.
            mTextName.setText((mFriend.getFirstName() + " " + lastName).trim());
            mTextDevice.setText(device.getDeviceProperties() != null ? device.getDeviceProperties().getDeviceName() : "");

            Date lastSeen = device.getLastSeenDate();
            // The relative time is measured against now, so the text only changes when showDevice
            // runs again, e.g. on the next setFriend.
            mTextLastSeen.setText(lastSeen != null
                    ? getString(R.string.main_last_seen, DateUtils.getRelativeTimeSpanString(lastSeen.getTime()))
                    : getString(R.string.main_never_seen));

            // Same alarm test as the panel's rows: the alarm label shows and the outline turns red
            // only while the alarm is triggered.
            boolean isAlarmOn = device.getAlarm() != null && device.getAlarm().isTriggered();
            mTextAlarm.setVisibility(isAlarmOn ? View.VISIBLE : View.GONE);
            mImage.setBorderColor(ContextCompat.getColor(mActivity, isAlarmOn ? R.color.red : R.color.PFO_CYAN));

            // A device without its own picture shows its owner's
            String picture = device.getPicture() != null ? device.getPicture() : mFriend.getPicture();
            // Without a picture, or while it loads, the owner's monogram as in the panel's row
            BitmapDrawable monogram = new BitmapDrawable(getResources(), ImageHelper.drawMonogram(mActivity,
                    ContextCompat.getColor(mActivity, R.color.PFO_GRAYISH_BLUE), mFriend.getFirstName(), mFriend.getLastName(), 20, false));
            // Starts from the app's shared display options and only swaps in the monogram for the
            // loading, empty and failure images.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(MainApplication.getDisplayImageLoaderOptions(mActivity))
                    .showImageOnLoading(monogram).showImageForEmptyUri(monogram).showImageOnFail(monogram).build();
            ImageLoader.getInstance().displayImage(picture, mImage, options);
        }

        @Override
        protected void onFragmentVisible() {
        }

        @Override
        public void onClick(View view) {
            Devices device = getDevice();
            if (view.getId() == R.id.buttonHistoryUserPage && device != null) {
                // The history screen is added on top of the container rather than replacing it,
                // and the back stack entry lets back remove it with the slide-down animation;
                // commitAllowingStateLoss lets the commit go through even after the activity's
                // state has been saved.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, HistoryFragment.newInstance(mFriend, device.getId()), Constants.FRAGMENT_HISTORY)
                        .addToBackStack(Constants.FRAGMENT_HISTORY)
                        .commitAllowingStateLoss();
                // The history screen draws what arrives; its refresh button asks again
                ServerRequests.getDeviceHistory(mActivity, Constants.FRAGMENT_HISTORY, device.getId());
            }
        }
    }
}

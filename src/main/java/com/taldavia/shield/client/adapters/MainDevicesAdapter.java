/*
 * Lists one friend's devices as a row of circular pictures with names for a RecyclerView. The
 * constructor or updateDevices takes the device list from a friend, and selectDevice moves the
 * highlight. Each bind picks the picture placeholder from the device type, and the outline colour
 * from the device's colour number or its alarm. A click goes through the holder back to the
 * adapter's listener with the stored friend position and the clicked row, so the caller must keep
 * mFriendsPosition current through selectDevice.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Colors;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected friend's devices in the map's bottom panel: picture or type icon, outlined in the
 * device's colour, and name. The selected device is shown solid; a device with an alarm on is
 * outlined in red.
 */
public class MainDevicesAdapter extends RecyclerView.Adapter<MainDevicesAdapter.DeviceViewHolder> {

    public static final String TAG = MainDevicesAdapter.class.getSimpleName();

    private Context mContext;
    private List<Devices> mDevices = new ArrayList<>();
    /**
     * Position of the shown friend in the friend list, reported back with each click.
     */
    private int mFriendsPosition;
    /**
     * Row index drawn at full opacity; it is not range-checked, so a value outside the list leaves
     * every row dimmed.
     */
    private int mSelectedDevice;
    private OnClickListener mListener;

    public MainDevicesAdapter(Context context, List<Friend> friends, int friendsPosition, int selectedDevice, OnClickListener listener) {
        mContext = context;
        mFriendsPosition = friendsPosition;
        mSelectedDevice = selectedDevice;
        mListener = listener;
        // With a null friend list or an out-of-range position, mDevices stays the empty list from
        // its initializer, so getItemCount returns 0 instead of throwing.
        if (friends != null && friendsPosition >= 0 && friendsPosition < friends.size()) {
            setDevices(friends.get(friendsPosition));
        }
    }

    private void setDevices(Friend friend) {
        // The add-friend entry and a friend without devices show an empty list
        mDevices = (friend != null && friend.getDevices() != null) ? friend.getDevices() : new ArrayList<Devices>();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_main_device, parent, false);
        return new DeviceViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Devices device = mDevices.get(position);

        // The type icon stands in while the picture loads, when the device has no picture and when
        // loading fails; e.g. an Android device shows the smartphone icon and an unknown type
        // shows the generic devices icon.
        int icon;
        switch (device.getDeviceType()) {
            case DevicesAdapter.DEV_TYPE_IOS:
            case DevicesAdapter.DEV_TYPE_ANDROID:
            case DevicesAdapter.DEV_TYPE_WINDOWS:
                icon = R.drawable.ic_smartphone_black_36dp;
                break;
            case DevicesAdapter.DEV_TYPE_FOB:
                icon = R.drawable.ic_fob_black_35dp;
                break;
            default:
                icon = R.drawable.ic_devices_other_black_36dp;
                break;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(icon)
                .showImageForEmptyUri(icon)
                .showImageOnFail(icon)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().displayImage(device.getPicture(), holder.mImage, options);

        // Cyan is kept when the device has no properties or its colour number matches no Colors
        // entry; if several entries shared an index, the last one in the loop would win.
        int color = R.color.PFO_CYAN;
        String name = "";
        if (device.getDeviceProperties() != null) {
            name = device.getDeviceProperties().getDeviceName();
            for (Colors colors : Colors.values()) {
                if (colors.index == device.getDeviceProperties().getDeviceColorNum()) {
                    color = colors.value;
                }
            }
        }
        // A triggered alarm overrides the device colour, so the outline is red whatever colour the
        // user picked.
        if (device.getAlarm() != null && device.getAlarm().isTriggered()) {
            color = R.color.red;
        }
        holder.mImage.setBorderColor(ContextCompat.getColor(mContext, color));
        holder.mName.setText(name);
        // Unselected devices are half transparent; e.g. with mSelectedDevice 1, row 1 has alpha 1
        // and rows 0 and 2 have 0.5.
        holder.itemView.setAlpha(position == mSelectedDevice ? 1f : 0.5f);
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    /**
     * Shows the devices of another friend.
     */
    public void updateDevices(Friend friend) {
        setDevices(friend);
        notifyDataSetChanged();
    }

    /**
     * Both values change together because the holder's click reports mFriendsPosition; the full
     * rebind redraws the alpha of every row.
     */
    public void selectDevice(int friendsPosition, int position) {
        mFriendsPosition = friendsPosition;
        mSelectedDevice = position;
        notifyDataSetChanged();
    }

    public List<Devices> getDevices() {
        return mDevices;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircularImageView mImage;
        public TextView mName;
        private MainDevicesAdapter mAdapter;

        public DeviceViewHolder(View view, MainDevicesAdapter adapter) {
            super(view);
            mAdapter = adapter;
            mImage = (CircularImageView) view.findViewById(R.id.imageMainDevice);
            mName = (TextView) view.findViewById(R.id.textMainDevice);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while the row is removed or the data has changed but not
            // been laid out again; such a click is dropped.
            if (mAdapter.mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mAdapter.mListener.onClick(this, mAdapter.mFriendsPosition, getAdapterPosition());
            }
        }
    }

    public interface OnClickListener {
        void onClick(DeviceViewHolder holder, int friendsPosition, int position);
    }
}

/*
 * Shows a list of devices, one row each, with a loaded picture or type icon, a name, a
 * type-specific ID line and an edit button. The constructor and updateDevices both sort the given
 * list in place and then call moveSmartPhonesToTop, so the caller's own list object is reordered
 * too. Every row uses the single view type built by onCreateViewHolder and is filled by
 * onBindViewHolder from the entry at its position. Clicks on a row, its settings layout or its
 * edit button go to the OnPFOItemClickListener given to the constructor, together with the holder
 * and its layout position.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.interfaces.OnPFOItemClickListener;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;

import java.util.Collections;
import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = DevicesAdapter.class.getSimpleName();
    /**
     * The only view type this adapter creates; any other value reaching onCreateViewHolder throws.
     */
    static final int VH_TYPE_DEVICES = 0;
    /**
     * Type codes compared against Devices.getDeviceType; codes 1 to 3 count as smartphones in
     * moveSmartPhonesToTop.
     */
    public static final int DEV_TYPE_IOS = 1;
    public static final int DEV_TYPE_ANDROID = 2;
    public static final int DEV_TYPE_WINDOWS = 3;
    public static final int DEV_TYPE_FOB = 4;
    public static final int DEV_TYPE_BRACELET = 5;
    public static final int DEV_TYPE_UNKNOWN = 6;
    private Context mContext = null;
    private List<Devices> mDevicesList = null;
    private VHDeviceHolder mDeviceHolder = null;
    private OnPFOItemClickListener mItemClickListener;

    public DevicesAdapter(Context context, List<Devices> deviceList, OnPFOItemClickListener listener) {
        this.mContext = context;
        this.mDevicesList = deviceList;
        // Collections.sort needs Devices to be comparable; sorting comes first so the phone
        // reordering starts from that natural order.
        try {
            if (mDevicesList != null) {
                Collections.sort(mDevicesList);
                moveSmartPhonesToTop(mDevicesList);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        this.mItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return VH_TYPE_DEVICES;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case VH_TYPE_DEVICES:
                holder = new VHDeviceHolder(inflater.inflate(R.layout.layout_devices_settings, parent, false), mItemClickListener);
                break;

            default:
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because RecyclerView only passes holders made by onCreateViewHolder; a
        // holder whose mType was never assigned keeps Java's default 0, which equals
        // VH_TYPE_DEVICES.
        BaseHolder baseHolder = (BaseHolder) holder;
        if(baseHolder.mType == VH_TYPE_DEVICES) {
            mDeviceHolder = (VHDeviceHolder) baseHolder;
            int deviceType = mDevicesList.get(position).getDeviceType();
            // Holders are recycled, so picture and texts are cleared first; otherwise an entry
            // without a picture or with an unmatched type would keep the previous row's content.
            mDeviceHolder.imageDevice.setImageResource(android.R.color.transparent);
            mDeviceHolder.textDeviceId.setText("");
            mDeviceHolder.textDeviceName.setText("");
            DeviceProperties deviceProperties = mDevicesList.get(position).getDeviceProperties();
            // Name and IMEI stay empty when the entry has no DeviceProperties.
            String deviceName = "";
            String deviceImei = "";
            if (deviceProperties != null) {
                deviceName = deviceProperties.getDeviceName();
                deviceImei = deviceProperties.getDeviceImei();
            }

            mDeviceHolder.textDeviceName.setText(((deviceName != null) ? deviceName : ""));
            mDeviceHolder.textDeviceName.setTypeface(null, Typeface.NORMAL);

            // Only pictures of two or more characters are loaded; the switch below sets a type
            // icon only when the picture is null or empty.
            if (mDevicesList.get(position).getPicture() != null && mDevicesList.get(position).getPicture().length() > 1) {
                ImageLoader.getInstance().displayImage(mDevicesList.get(position).getPicture(), mDeviceHolder.imageDevice,
                        MainApplication.getDisplayImageLoaderOptions(mContext));
            }

            mDeviceHolder.mButtonEditDevice.setVisibility(View.VISIBLE);
            // Each case fills the ID line from its own format string with the IMEI. A type outside
            // 1 to 6, such as 0, matches no case, so its ID line stays empty and no icon is set,
            // while the name set above remains.
            switch (deviceType) {
                case DEV_TYPE_IOS:
                case DEV_TYPE_ANDROID:
                case DEV_TYPE_WINDOWS:
                    mDeviceHolder.textDeviceId.setText(String.format(mContext.getString(R.string.devices_smartphone_id),
                            deviceImei));
                    if ((mDevicesList.get(position).getPicture() != null && mDevicesList.get(position).getPicture().length() == 0) ||
                            (mDevicesList.get(position).getPicture() == null))
                        mDeviceHolder.imageDevice.setImageResource(R.drawable.ic_smartphone_black_36dp);
                    if (deviceName == null || deviceName.length() < 1) {
                        mDeviceHolder.textDeviceName.setText("");
                    } else if (deviceName.equalsIgnoreCase(Utils.getDeviceName())) {
                        mDeviceHolder.textDeviceName.setText(mContext.getString(R.string.devices_your_device, deviceName));
                    } else {
                        mDeviceHolder.textDeviceName.setText(deviceName);
                    }
                    break;

                case DEV_TYPE_FOB:
                    mDeviceHolder.textDeviceId.setText(String.format(mContext.getString(R.string.devices_fob_id),
                            deviceImei));
                    if ((mDevicesList.get(position).getPicture() != null && mDevicesList.get(position).getPicture().length() == 0) ||
                            (mDevicesList.get(position).getPicture() == null))
                        mDeviceHolder.imageDevice.setImageResource(R.drawable.ic_fob_black_35dp);
                    break;

                case DEV_TYPE_BRACELET:
                    mDeviceHolder.textDeviceId.setText(String.format(mContext.getString(R.string.devices_bracelet_id),
                            deviceImei));
                    if ((mDevicesList.get(position).getPicture() != null && mDevicesList.get(position).getPicture().length() == 0) ||
                            (mDevicesList.get(position).getPicture() == null))
                        mDeviceHolder.imageDevice.setImageResource(R.drawable.ic_devices_other_black_36dp);
                    break;

                case DEV_TYPE_UNKNOWN:
                    mDeviceHolder.textDeviceId.setText(String.format(mContext.getString(R.string.devices_device_id),
                            deviceImei));
                    if ((mDevicesList.get(position).getPicture() != null && mDevicesList.get(position).getPicture().length() == 0) ||
                            (mDevicesList.get(position).getPicture() == null))
                        mDeviceHolder.imageDevice.setImageResource(R.drawable.ic_devices_other_black_36dp);

                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return (mDevicesList != null) ? mDevicesList.size() : 0;
    }

    public void updateDevices(List<Devices> devicesList) {
        // A null list makes Collections.sort throw NullPointerException, which is caught, so the
        // adapter then holds null and getItemCount reports zero rows.
        try {
            Collections.sort(devicesList);
            moveSmartPhonesToTop(devicesList);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        this.mDevicesList = devicesList;
        notifyDataSetChanged();
    }

    /**
     * Reorders in place in two passes, keeping the entry count. Removing entry i and inserting it
     * at 0 shifts entries 0 to i-1 up by one, so the next entry stays at i+1 and the forward loop
     * skips none. Example: sorted [fob, phoneA, bracelet, phoneB] becomes [phoneB, phoneA, fob,
     * bracelet]: phones end on top in reverse sorted order, the rest keep their order.
     */
    private void moveSmartPhonesToTop(List<Devices> devicesList) {
        if (devicesList != null) {
            for (int i = 0; i < devicesList.size(); i++) {
                if (devicesList.get(i).getDeviceType() == DEV_TYPE_ANDROID || devicesList.get(i).getDeviceType() == DEV_TYPE_WINDOWS || devicesList.get(i).getDeviceType() == DEV_TYPE_IOS) {
                    devicesList.add(0, devicesList.remove(i));
                }
            }

            // The entry whose identifier equals Constants.IMEI, ignoring case, is put ahead of all
            // phones; if several match, the last one found ends first.
            for (int i = 0; i < devicesList.size(); i++) {
                if (Constants.IMEI != null && Constants.IMEI.equalsIgnoreCase(devicesList.get(i).getDeviceIdentifier())) {
                    devicesList.add(0, devicesList.remove(i));
                }
            }
        }
    }


    public static class VHDeviceHolder extends BaseHolder {
        public ImageView imageDevice;
        public TextView textDeviceName;
        public TextView textDeviceId;
        public LinearLayout linearDevicesSettings;
        public Button mButtonEditDevice;

        public VHDeviceHolder(View view, OnPFOItemClickListener listener) {
            super(view, listener);
            imageDevice = (ImageView) view.findViewById(R.id.imageDevice);
            textDeviceName = (TextView) view.findViewById(R.id.textDeviceName);
            textDeviceId = (TextView) view.findViewById(R.id.textDeviceId);
            linearDevicesSettings = (LinearLayout) view.findViewById(R.id.linearDevicesSettings);
            mButtonEditDevice = (Button) view.findViewById(R.id.buttonEditDevice);

            // All three targets share onClick, so the listener tells them apart by the View it
            // receives.
            linearDevicesSettings.setOnClickListener(this);
            mButtonEditDevice.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is the position as last laid out, which can differ from the
            // adapter position while updates are pending.
            if (mListener != null) mListener.onItemClick(view, this, this.getLayoutPosition());
        }
    }

    public static abstract class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected OnPFOItemClickListener mListener;
        public int mType;

        public BaseHolder(View itemView, OnPFOItemClickListener listener) {
            super(itemView);
            mListener = listener;
        }
    }
}

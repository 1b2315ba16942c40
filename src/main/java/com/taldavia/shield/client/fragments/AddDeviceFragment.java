package com.taldavia.shield.client.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Colors;
import com.taldavia.shield.client.models.DeviceProperties;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodyAddDevice;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;
import com.valdador.android.GMBaseActivity;
import com.valdador.android.utils.Converter;

import java.util.ArrayList;

/**
 * Adds a device (a tracker, a shield button or a phone) or edits one of the user's devices: its
 * name, IMEI, phone number, colour and picture. MainActivity closes the screen when the server
 * accepts the device.
 */
public class AddDeviceFragment extends BaseFragment {

    public static final String TAG = AddDeviceFragment.class.getSimpleName();

    private static final String ARG_DEVICES = "devices";
    private static final String ARG_MODE = "mode";
    private static final String ARG_POSITION = "position";
    private static final String ARG_IS_EDIT = "is_edit";

    /**
     * Request code of the picture pick; MainActivity opens the cropper for it and hands the
     * cropped picture back through setCroppedImage.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 2;

    private ArrayList<Devices> mDevices;
    /**
     * Picks only the title; whether a device is edited depends on mIsEdit.
     */
    private int mMode;
    private boolean mIsEdit;
    /**
     * The device being edited, or null when adding.
     */
    private Devices mDevice;
    /**
     * Null until a cropped picture arrives; while it is null, the device is sent without a
     * picture.
     */
    private Uri mPictureUri;
    /**
     * Orange is used for a new device, and for an edited one whose colour number matches no entry.
     */
    private Colors mColor = Colors.ORANGE;

    private ImageView mImageDevice;
    private EditText mEditName;
    private EditText mEditImei;
    private EditText mEditNumber;
    private LinearLayout mLinearColors;
    private Button mButtonSave;

    /**
     * @param devices  the user's devices, or null if they have not arrived yet
     * @param mode     0 to add a device, 1 to edit one
     * @param position index in devices of the device to edit
     * @param isEdit   true to edit the device at position
     */
    public static AddDeviceFragment newInstance(ArrayList<Devices> devices, int mode, int position, boolean isEdit) {
        AddDeviceFragment fragment = new AddDeviceFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DEVICES, devices);
        args.putInt(ARG_MODE, mode);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_IS_EDIT, isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDevices = args.getParcelableArrayList(ARG_DEVICES);
            mMode = args.getInt(ARG_MODE);
            mIsEdit = args.getBoolean(ARG_IS_EDIT);
            int position = args.getInt(ARG_POSITION);
            // A null list or an out-of-range position leaves mDevice null, so the screen adds a
            // device instead of editing one.
            if (mIsEdit && mDevices != null && position >= 0 && position < mDevices.size()) {
                mDevice = mDevices.get(position);
            }
        }
        // Receives the settings screen's Save and up items, which that screen leaves alone while
        // this one is open.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageDevice = (ImageView) view.findViewById(R.id.imageAddDevice);
        mEditName = (EditText) view.findViewById(R.id.editNameAddDevice);
        mEditImei = (EditText) view.findViewById(R.id.editImeiAddDevice);
        mEditNumber = (EditText) view.findViewById(R.id.editNumberAddDevice);
        mLinearColors = (LinearLayout) view.findViewById(R.id.linearColorsAddDevice);
        mButtonSave = (Button) view.findViewById(R.id.buttonSaveAddDevice);

        if (mDevice != null) {
            DeviceProperties properties = mDevice.getDeviceProperties();
            if (properties != null) {
                mEditName.setText(properties.getDeviceName());
                // A phone is known by its identifier when it has no IMEI of its own
                mEditImei.setText(properties.getDeviceImei() != null ? properties.getDeviceImei() : mDevice.getDeviceIdentifier());
                mEditNumber.setText(properties.getDeviceMsisdn());
                for (Colors color : Colors.values()) {
                    if (color.index == properties.getDeviceColorNum()) {
                        mColor = color;
                    }
                }
            }
            // The IMEI names the device on the server, so it stays as it is
            mEditImei.setEnabled(false);
            // A picture string of one character or fewer is not loaded, and the layout's own image
            // stays.
            if (mDevice.getPicture() != null && mDevice.getPicture().length() > 1) {
                ImageLoader.getInstance().displayImage(mDevice.getPicture(), mImageDevice,
                        MainApplication.getDisplayImageLoaderOptions(mActivity));
            }
        }

        // One swatch per colour; the chosen one is shown solid and larger
        int size = getResources().getDimensionPixelSize(R.dimen.add_device_color_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.add_device_color_margin);
        for (final Colors color : Colors.values()) {
            View swatch = new View(mActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            // value is a colour resource, resolved here to the colour itself.
            swatch.setBackgroundColor(ContextCompat.getColor(mActivity, color.value));
            // The colour's name labels the swatch for screen readers.
            swatch.setContentDescription(color.name());
            // showSelectedColor finds the chosen swatch by this tag. Enum constants are single
            // instances, so == compares them correctly.
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mColor = color;
                    showSelectedColor();
                }
            });
            mLinearColors.addView(swatch);
        }
        // Marks the edited device's colour, or orange.
        showSelectedColor();

        // onClick tells these two views apart by their ids.
        mImageDevice.setOnClickListener(this);
        mButtonSave.setOnClickListener(this);
    }

    private void showSelectedColor() {
        for (int i = 0; i < mLinearColors.getChildCount(); i++) {
            View swatch = mLinearColors.getChildAt(i);
            // Scaling is drawn around the centre and leaves the layout alone, so the row of
            // swatches keeps its size.
            boolean isSelected = swatch.getTag() == mColor;
            swatch.setAlpha(isSelected ? 1f : 0.35f);
            swatch.setScaleX(isSelected ? 1.25f : 1f);
            swatch.setScaleY(isSelected ? 1.25f : 1f);
        }
    }

    @Override
    public void onFragmentVisible() {
        // Mode 1 gets the edit title; any other mode gets the add title.
        setToolbarColor(false, getString(mMode == 1 ? R.string.add_device_title_edit : R.string.add_device_title_add),
                ContextCompat.getColor(mActivity, R.color.PFO_CYAN),
                ContextCompat.getColor(mActivity, R.color.white));
        mActivity.lockDrawer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageAddDevice:
                pickImage();
                break;
            case R.id.buttonSaveAddDevice:
                saveDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings_save:
                saveDevice();
                return true;
            case android.R.id.home:
                // Leaving closes the keyboard
                onBackPressed();
                // The screen itself is closed after the keyboard.
                mFragmentManager.popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the gallery from the activity, so MainActivity gets the result under request code 2.
     */
    private void pickImage() {
        // Blocked for 1.5 seconds so a double tap does not open the gallery twice
        mImageDevice.setClickable(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mImageDevice != null) {
                    mImageDevice.setClickable(true);
                }
            }
        }, 1500L);

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Without a gallery app nothing opens, though the image is still unclickable for 1.5
        // seconds.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
    }

    /**
     * Shows the cropped picture; it is sent with the device on Save.
     */
    public void setCroppedImage(Uri uri) {
        // The uri is kept even before the view exists; only the preview waits for the view.
        mPictureUri = uri;
        if (mImageDevice != null) {
            // The cropped file may reuse a name, so a cached copy is dropped first
            MemoryCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getMemoryCache());
            ImageLoader.getInstance().displayImage(uri.toString(), mImageDevice,
                    MainApplication.getDisplayImageLoaderOptions(mActivity));
        }
    }

    private void saveDevice() {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty.
        String name = mEditName.getText().toString().trim();
        final String imei = mEditImei.getText().toString().trim();
        String number = mEditNumber.getText().toString().trim();

        // Only the first failing check is reported. The duplicate check runs only when adding, and
        // the network check comes last, so input errors show even offline.
        if (name.isEmpty()) {
            mEditName.setError(getString(R.string.add_device_no_name));
        } else if (imei.isEmpty()) {
            mEditImei.setError(getString(R.string.add_device_no_imei));
        } else if (mDevice == null && isDeviceListed(imei)) {
            GMBaseActivity.showToast(mActivity, getString(R.string.settings_device_alaready_added), Toast.LENGTH_SHORT, true);
        } else if (!Utils.isNetworkAvailable(mActivity)) {
            Utils.showNoNetworkDialog(mActivity);
        } else {
            // Blocked for a second so a double tap does not send the device twice
            mButtonSave.setClickable(false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mButtonSave != null) {
                        mButtonSave.setClickable(true);
                    }
                }
            }, 1000L);

            // An empty number is sent as null, and the colour is sent as both its name and its
            // index.
            DeviceProperties properties = new DeviceProperties(name, imei, number.isEmpty() ? null : number,
                    mColor.name(), mColor.index);
            // An edited device passes its id, so the task updates it instead of adding a new one.
            new SendDeviceTask(imei, properties, mPictureUri, mDevice != null ? mDevice.getId() : null).execute();
        }
    }

    /**
     * @return true if the user already has a device with this IMEI
     */
    private boolean isDeviceListed(String imei) {
        if (mDevices != null) {
            for (Devices device : mDevices) {
                // A phone may be listed by its identifier rather than an IMEI, so both are
                // compared, ignoring case. A null on the device side counts as no match.
                if (imei.equalsIgnoreCase(device.getDeviceIdentifier()) || (device.getDeviceProperties() != null
                        && imei.equalsIgnoreCase(device.getDeviceProperties().getDeviceImei()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by MainActivity when the server accepted the device, just before it closes this
     * screen.
     */
    public void handleDeviceResponseSuccess() {
        // Leaving closes the keyboard
        onBackPressed();
    }

    /**
     * Called by MainActivity when the server refused the device; the screen stays open to try
     * again.
     */
    public void handleDeviceResponseFailure() {
        if (mActivity != null) {
            GMBaseActivity.showToast(mActivity, getString(R.string.add_device_failed), Toast.LENGTH_SHORT, true);
        }
    }

    /**
     * Reads the picture off the main thread, as Base64 without line breaks, then sends the device:
     * an update when a device id is given, otherwise a new device.
     */
    private class SendDeviceTask extends AsyncTask<Void, Void, String> {

        private String mImei;
        private DeviceProperties mProperties;
        private Uri mUri;
        private String mDeviceId;

        public SendDeviceTask(String imei, DeviceProperties properties, Uri uri, String deviceId) {
            mImei = imei;
            mProperties = properties;
            mUri = uri;
            mDeviceId = deviceId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread. With no cropped picture nothing is read, and null is sent
            // as the picture.
            return (mUri != null)
                    ? Base64.encodeToString(Converter.getUriByteArray(mActivity, mUri), Base64.NO_WRAP)
                    : null;
        }

        @Override
        protected void onPostExecute(String picture) {
            super.onPostExecute(picture);
            BodyAddDevice body = new BodyAddDevice(mImei, picture, mProperties);
            if (mDeviceId != null) {
                ServerRequests.updateDevice(mActivity, Constants.FRAGMENT_ADD_DEVICE, mDeviceId, body);
            } else {
                ServerRequests.addDevice(mActivity, Constants.FRAGMENT_ADD_DEVICE, body);
            }
        }
    }
}

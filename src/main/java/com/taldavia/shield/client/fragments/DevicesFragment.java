/*
 * Shows the user's devices in a pull-to-refresh list and lets them add, edit or remove them. The
 * list starts empty; a refresh with network turns on the spinner and, one second later, sends a
 * ServerRequests.getUser request tagged with the settings fragment constant. A device list reaches
 * the fragment through handleDevicesResponse, which keeps it in mDevices, passes it to the adapter
 * and then stops the spinner. Item taps come back from the adapter through onItemClick with a
 * position into mDevices. That position drives the edit screen (AddDeviceFragment) or a
 * confirmation dialog that sends the delete request.
 */
package com.taldavia.shield.client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldavia.shield.client.MainActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.DevicesAdapter;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.interfaces.OnPFOItemClickListener;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

/**
 * Fragment that manages showing active devices to user, and adding / removing devices
 */
public class DevicesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnPFOItemClickListener {

    /**
     * Constants/Flags/Identifier
     */
    public static final String TAG = DevicesFragment.class.getSimpleName();

    /**
     * Views
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView = null;
    private FloatingActionButton mAddDevicesFab = null;

    // Member variables for adapter/data
    private DevicesAdapter mAdapter = null;
    /**
     * Set only by handleDevicesResponse, which hands the same list to the adapter, so the
     * positions reported to onItemClick index into this list; it is null until a non-null list
     * arrives.
     */
    private ArrayList<Devices> mDevices = null;
    private String[] mDeviceActionsAll = null;
    private String[] mDeviceActions = null;

    // Instantiate a new instance with arguments
    public static DevicesFragment newInstance() {
        // An empty arguments Bundle is still attached, so getArguments() on this fragment returns
        // a Bundle rather than null.
        Bundle args = new Bundle();
        DevicesFragment fragment = new DevicesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup our supported device actions
        mDeviceActionsAll = getResources().getStringArray(R.array.devices_all_actions);
        mDeviceActions = getResources().getStringArray(R.array.devices_actions);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentVisible() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_devices_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerListDevices);
        FadeInAnimator fadeInAnimator = new FadeInAnimator();
        // Change animations last 1000 ms instead of the animator's default.
        fadeInAnimator.setChangeDuration(1000);
        mRecyclerView.setItemAnimator(fadeInAnimator);

        // Configure the RecyclerView
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Setup the SwipeRefreshContainer and set callback.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerDevices);
        // Pull-down gestures call onRefresh on this fragment.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // No devices until the server responds
        List<Devices> devices = null;

        // The adapter starts with a null list; data only arrives later through updateDevices in
        // handleDevicesResponse.
        mAdapter = new DevicesAdapter(mActivity, devices, this);
        Log.d(TAG, "Initial set of devices (de-serialized) : " + devices);
        mRecyclerView.setAdapter(mAdapter);

        mAddDevicesFab = (FloatingActionButton) view.findViewById(R.id.fabDevices);
        mAddDevicesFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Block clicks for 1 second
                mAddDevicesFab.setClickable(false);
                // Clicks are re-enabled after 1000 ms, so a double tap cannot stack two
                // AddDeviceFragment instances, since each tap adds rather than replaces.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddDevicesFab.setClickable(true);
                    }
                }, 1000);
                // The screen is added over R.id.container and put on the back stack, so this
                // fragment stays underneath and Back removes it with slide_out_down. The add path
                // passes 0, 0 and false where the edit paths pass 1, the item position and true;
                // mDevices is passed as is, null if no list has arrived yet.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, AddDeviceFragment.newInstance(mDevices,
                                        0,
                                        0, false),
                                Constants.FRAGMENT_DEVICES)
                        .addToBackStack(Constants.FRAGMENT_DEVICES)
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reset state of refresh to false upon stopping
        if (mSwipeRefreshLayout != null) {
            // Clears any spinner left running by a pending refresh; the null check covers a stop
            // before onViewCreated has run.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // No view id is handled here, so every click routed to this method is ignored.
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Handle is for the {@link SwipeRefreshLayout} onRefresh.
     * Will refresh the devices, with updated status upon refresh
     */
    @Override
    public void onRefresh() {
        // No Network, tell user to connect first
        if (!Utils.isNetworkAvailable(mActivity)) {
            // The spinner is cleared at once because no request is made without network; the
            // dialog's button opens the system Settings screen instead.
            mSwipeRefreshLayout.setRefreshing(false);
            Utils.showNoNetworkDialog(mActivity,
                    getString(R.string.title_no_network),
                    getString(R.string.message_no_network),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
        } else {
            // We have network, let us refresh settings :)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread's queue, so the indicator is switched on in a later
                    // message rather than inside this callback.
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });

            // Update the user to reflect phone connectivity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sent after a one-second delay; the spinner stays on until stopRefresh,
                    // handleDevicesResponse or onStop turns it off.
                    ServerRequests.getUser(mActivity, Constants.FRAGMENT_SETTINGS);
                }
            }, 1000);
        }
    }

    @Override
    public void onItemClick(View view, DevicesAdapter.BaseHolder holder, final int position) {
        // Only the edit button inside an item is handled; taps on other child views fall through.
        switch (view.getId()) {
            case R.id.buttonEditDevice:
                // The type decides which menu is shown: Windows, iOS and Android devices get the
                // edit-only menu, and any other type gets edit and delete.
                int deviceType = mDevices.get(position).getDeviceType();
                final int[] location = new int[2];
                view.getLocationOnScreen(location);

                PopupMenu popupMenu = null;

                // These device types can only be edited, not removed
                if (deviceType == DevicesAdapter.DEV_TYPE_WINDOWS ||
                        deviceType == DevicesAdapter.DEV_TYPE_IOS ||
                        deviceType == DevicesAdapter.DEV_TYPE_ANDROID) {
                    // The menu is anchored to the tapped edit button and centred on it.
                    popupMenu = new PopupMenu(getActivity(), view, Gravity.CENTER);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // The default case is listed first but still only runs for ids matched
                            // by no case below.
                            switch (item.getItemId()) {
                                default:
                                    break;

                                case R.id.itemIdEditOnlyDevice:
                                    // Edit opens the same AddDeviceFragment as the add button, but
                                    // with 1, the tapped position and true.
                                    mFragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                                            .add(R.id.container, AddDeviceFragment.newInstance(mDevices,
                                                            1, position, true),
                                                    Constants.FRAGMENT_DEVICES)
                                            .addToBackStack(Constants.FRAGMENT_DEVICES)
                                            .commitAllowingStateLoss();
                                    break;
                            }
                            // Returning false tells PopupMenu the click was not consumed by this
                            // listener.
                            return false;
                        }
                    });

                    popupMenu.inflate(R.menu.popup_menu_devices_edit);
                    popupMenu.show();
                } else {

                    popupMenu = new PopupMenu(getActivity(), view, Gravity.CENTER);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            switch (item.getItemId()) {
                                default:
                                    break;

                                case R.id.itemIdEditDevice:
                                    mFragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                                            .add(R.id.container, AddDeviceFragment.newInstance(mDevices,
                                                            1, position, true),
                                                    Constants.FRAGMENT_DEVICES)
                                            .addToBackStack(Constants.FRAGMENT_DEVICES)
                                            .commitAllowingStateLoss();
                                    break;

                                case R.id.itemIdDeleteDevice:
                                    // The name starts empty and stays empty when the device has no
                                    // properties; for example, null properties give "", which
                                    // becomes "friend" below and is then formatted into
                                    // devices_message_remove_device, so the prompt always carries
                                    // a non-empty name.
                                    String deviceName = "";
                                    if (mDevices.get(position).getDeviceProperties() != null)
                                        deviceName = mDevices.get(position).getDeviceProperties().getDeviceName();

                                    if (deviceName == null || deviceName.isEmpty()) {
                                        deviceName = "friend";
                                        deviceName = getString(R.string.devices_message_remove_device, deviceName);
                                    } else {
                                        deviceName = getString(R.string.devices_message_remove_device, deviceName);

                                    }
                                    // Nothing is deleted here; the dialog sends the delete request
                                    // for this device's id only when the user confirms.
                                    confirmDeleteDevice(getActivity(),
                                            getString(R.string.devices_remove_title),
                                            deviceName,
                                            Constants.FRAGMENT_SETTINGS,
                                            mDevices.get(position).getId());
                                    break;
                            }
                            return false;
                        }
                    });

                    // The listener above handles itemIdEditDevice and itemIdDeleteDevice from this
                    // menu, while the edit-only branch handles itemIdEditOnlyDevice from
                    // popup_menu_devices_edit.
                    popupMenu.inflate(R.menu.popup_menu_devices);
                    popupMenu.show();
                }
                break;
        }
    }

    /**
     * Stops the refresh indicator
     */
    public void stopRefresh() {
        // The null check lets this be called before the view exists.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Used to handle what to do when devices are retrieved from the server
     *
     * @param devicesList The list (ArrayList) to show, which is held in the class
     */
    public void handleDevicesResponse(List<Devices> devicesList) {

        // A null list, or a call before onViewCreated has built the adapter, leaves the current
        // list and adapter untouched; the spinner is still stopped below.
        if (mAdapter != null && devicesList != null) {
            // The cast requires the caller to pass an ArrayList; any other List type throws
            // ClassCastException here.
            mDevices = (ArrayList<Devices>) devicesList;
            mAdapter.updateDevices(devicesList);
        }

        // With a view present, the spinner is turned off one second after the response rather than
        // at once.
        if (mSwipeRefreshLayout != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
    }

    /**
     * Asks the user to confirm removing a device, and requests the removal from the server
     * once confirmed. This uses the custom {@link DialogFragment} to show and perform confirmation.
     *
     * @param context
     * @param title
     * @param message
     * @param actionTag
     * @param deviceId
     */
    public static void confirmDeleteDevice(final Context context, String title, String message, final String actionTag, final String deviceId) {
        // Grab the FragmentManager from our context, which is the parent (MainActivity)
        // DialogFragment analog to AlertDialogs with minor differences
        DialogFragment dialogFragment = DialogFragment.newInstance(title, message, true, R.string.yes, R.string.no)
                .setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive (yes) button, sending the delete request with
                        // the caller's action tag and device id.
                        ServerRequests.deleteDevice(context, actionTag, deviceId);
                    }
                })
                .setNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The context is cast to MainActivity to reach its support FragmentManager, so callers
        // must pass that activity; the negative listener is empty, so No sends nothing.
        dialogFragment.show(((MainActivity) context).getSupportFragmentManager(), DialogFragment.TAG);
    }
}

/*
 * Lists the user's geozones in a RecyclerView with pull-to-refresh, a floating add button and a
 * per-row options dialog. Pulling to refresh sends a geozones request tagged FRAGMENT_GEOZONES;
 * setGeozones swaps the adapter's list and stops the spinner. The add button opens
 * AddGeoZoneFragment in add mode on top of this list under the FRAGMENT_ADD_GEO_ZONE tag, the tag
 * GeozoneSettingsFragment uses to find its map. Choosing delete from a row's dialog sends a delete
 * request for that row's geozone id.
 */
package com.taldavia.shield.client.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.GeozonesAdapter;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.interfaces.OnClickListener;
import com.taldavia.shield.client.models.Geozone;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class GeozonesFragment extends BaseFragment implements OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = GeozonesFragment.class.getSimpleName();

    /**
     * Mode values passed to AddGeoZoneFragment.newInstance; only GEOZONE_ADD is used here.
     */
    public static final int GEOZONE_ADD = 0;
    public static final int GEOZONE_UPDATE = 1;

    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecycler;
    private FloatingActionButton mAddButton;
    private GeozonesAdapter mAdapter;

    private String[] mGeozoneActions;
    /**
     * Starts as an empty list so the adapter has a non-null list before the first load.
     */
    private List<Geozone> mGeozones = new ArrayList<>();

    private int mZoom;
    private float mLat;
    private float mLon;

    public static GeozonesFragment newInstance() {
        return new GeozonesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loaded once; the dialog reports the chosen item as an index into this array.
        mGeozoneActions = getResources().getStringArray(R.array.geozone_actions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_geozones, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshGeozones);
        mRecycler = (RecyclerView) view.findViewById(R.id.recyclerGeozones);
        mAddButton = (FloatingActionButton) view.findViewById(R.id.fabGeozones);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(linearLayoutManager);
        mRecycler.addItemDecoration(new DividerItemDecoration(mActivity));
        // The adapter gets this fragment as its listener, so row taps arrive at onClick(View, int)
        // with the row index.
        mAdapter = new GeozonesAdapter(mActivity, mGeozones, this);
        mRecycler.setAdapter(mAdapter);
        mSwipeRefresh.setOnRefreshListener(this);
        mAddButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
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
    public boolean onOptionsItemSelected(MenuItem item) {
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

    /**
     * Does nothing until onViewCreated has set mSwipeRefresh; otherwise the change is posted to
     * the view's queue and applied on the UI thread.
     */
    public void setRefreshing(final boolean value) {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefresh.setRefreshing(value);
                }
            });
        }
    }

    public void setGeozones(List<Geozone> geozones) {
        // Replacing the field as well as the adapter's list keeps the delete dialog's index
        // lookups on the same list the rows show.
        mGeozones = geozones;
        mAdapter.setGeozones(mGeozones);
        setRefreshing(false);
    }

    @Override
    public void onFragmentVisible() {
        if (mAddButton != null) {
            // Re-enables the add button, which onClick disables to stop a second tap from stacking
            // another AddGeoZoneFragment.
            mAddButton.setClickable(true);
        }
        setToolbar();
    }

    private void setToolbar() {
        mToolbar.setTitle(R.string.geozones);
        mToolbar.setLogo(null);
        BaseActivity.hideKeyboard(mActivity, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabGeozones:
                mAddButton.setClickable(false);
                AddGeoZoneFragment addGeoZoneFragment = AddGeoZoneFragment.newInstance(GEOZONE_ADD);
                // Added rather than replaced, so this list stays beneath; the back stack entry
                // shares the tag, so back removes the add screen, and commitAllowingStateLoss lets
                // the commit go through even after state has been saved.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down)
                        .add(R.id.container, addGeoZoneFragment, Constants.FRAGMENT_ADD_GEO_ZONE)
                        .addToBackStack(Constants.FRAGMENT_ADD_GEO_ZONE)
                        .commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onClick(View view, final int index) {
        switch (view.getId()) {
            case R.id.buttonOptionsGeozone:
                // The options button's screen position is passed to the dialog along with the
                // action labels.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                DialogFragment dialog = DialogFragment.newInstance(null, null, true, 0, 0, mGeozoneActions, location);
                dialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Editing is not handled; only deletion triggers a request
                        if (!getString(R.string.devices_action_edit).equals(mGeozoneActions[item])
                                && getString(R.string.devices_action_delete).equals(mGeozoneActions[item])) {
                            // The row index was captured when the options button was tapped and is
                            // looked up in mGeozones at the moment delete is chosen.
                            ServerRequests.deleteGeozone(getActivity(), Constants.FRAGMENT_GEOZONES, mGeozones.get(index).getId());
                        }
                    }
                });
                dialog.show(mFragmentManager, DialogFragment.TAG);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Only sends the request; the spinner keeps running until setRefreshing(false) is called,
        // as setGeozones does.
        ServerRequests.getGeozones(mActivity, Constants.FRAGMENT_GEOZONES);
    }
}

/*
 * Shows the user's friends in a swipe-to-refresh RecyclerView. It requests the list from the
 * server when the view is created and on each pull-to-refresh, and taps on rows open a details
 * screen or a remove confirmation. Results arrive two ways. A broadcast receiver, registered in
 * onViewCreated and released in onStop, notifies the host listener when the deserialized-friend
 * action is sent. handleFriendsResponse, reached through friendsResponseDeserialised, stores the
 * response in mFriendsResponse and pushes it into the adapter. onItemClick later reads that stored
 * response to turn adapter positions into friends. The floating button opens the add-friend dialog
 * only when the profile check passes; otherwise it prompts for an alarm PIN.
 */
package com.taldavia.shield.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.DevicesAdapter;
import com.taldavia.shield.client.adapters.FriendsAdapter;
import com.taldavia.shield.client.fragments.dialogs.AddFriendDialogFragment;
import com.taldavia.shield.client.fragments.dialogs.DialogFragment;
import com.taldavia.shield.client.interfaces.OnPFOItemClickListener;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.utils.Constants;

import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

/**
 * Acts as its own pull-to-refresh listener and as the adapter's item-click listener, and also
 * handles the floating button through onClick.
 */
public class FriendsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnPFOItemClickListener {

    public static final String TAG = FriendsFragment.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mFriendsRecyclerView = null;
    private FloatingActionButton mAddFriendsFab = null;
    private FriendsAdapter mAdapter = null;
    /**
     * Null means no receiver is registered; registration checks this to avoid registering twice,
     * and unregistration sets it back to null.
     */
    private BroadcastReceiver mFriendsResponseReceiver = null;
    /**
     * Last non-null server response; it stays null until the first one arrives, and onItemClick
     * ignores row taps until then.
     */
    private FriendsResponse mFriendsResponse = null;
    private String[] mFriendActions = null;

    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opting into the options menu lets onOptionsItemSelected receive the toolbar home button.
        setHasOptionsMenu(true);
        mFriendActions = getResources().getStringArray(R.array.friend_actions);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_friends_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshFriends);
        mFriendsRecyclerView = (RecyclerView) view.findViewById(R.id.friends);
        //Setup SwipeRefreshLayout.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView.ItemAnimator animator = new FadeInAnimator();
        // Item changes fade over 1000 ms instead of the animator's default duration.
        animator.setChangeDuration(1000);
        mFriendsRecyclerView.setItemAnimator(animator);

        //Setup RecyclerView
        LinearLayoutManager mLinearLayoutManager =
                new LinearLayoutManager(mActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mFriendsRecyclerView.setLayoutManager(mLinearLayoutManager);

        // Passing this as the listener routes row, header and edit-button clicks from the adapter
        // into onItemClick.
        mAdapter = new FriendsAdapter(mActivity, this);
        Log.d(TAG, "Set FriendsAdapter..");
        mFriendsRecyclerView.setAdapter(mAdapter);

        //Setup Floating Add Friend Button.
        mAddFriendsFab = (FloatingActionButton) view.findViewById(R.id.fabAddFriends);
        // The receiver is registered before the friends request is sent, so a broadcast for that
        // request finds it already in place.
        mAddFriendsFab.setOnClickListener(this);

        //Setup broadcastReceiver to handle Intents
        registerFriendsResponseReceiver();

        //Load friends
        ServerRequests.getFriends(mActivity, Constants.FRAGMENT_FRIENDS_GET);

        //Cancel the friend notification in the status bar..
        InstantNotification.getInstance(mApplication)
                .cancelFriendNotification();
    }

    @Override
    public void onStart() {
        super.onStart();
        setToolbar();
        Log.d(TAG, "onStart. Get Friends Response from MActivity..");
        // Makes the same listener call as the receiver, so data held by the host is requested each
        // time the fragment starts, not only when a broadcast arrives.
        mListener.onFragmentInteraction(9,
                Constants.FRAGMENT_FRIENDS);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registration in onViewCreated; once the fragment stops, no further friend
        // broadcasts reach it.
        unRegisterFriendsResponseReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAddFriends: {
                //Disable the button for a second to prevent duplication of events.
                mAddFriendsFab.setClickable(false);
                // mHandler comes from the base fragment; the button becomes clickable again 1000
                // ms later, so quick repeat taps in that window are dropped.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAddFriendsFab.setClickable(true);
                    }
                }, 1 * 1000);

                // Without a complete profile, the user is sent to the PIN prompt instead of the
                // add-friend dialog.
                if (mPref.isProfileComplete()) {
                    AddFriendDialogFragment addFriendDialog =
                            AddFriendDialogFragment.newInstance();
                    addFriendDialog.show(mFragmentManager, AddFriendDialogFragment.TAG);
                } else {
                    showCompleteProfile();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(View view, final DevicesAdapter.BaseHolder baseHolder, final int position) {
        // A tap on a friend card or a header row opens the details screen for that friend.
        if (view.getId() == R.id.cardFriendLayout || view.getId() == R.id.headerLayoutId) {
            // Taps are ignored until a response has been stored, because positions are mapped into
            // the stored list, not the adapter's.
            if (mAdapter != null && mFriendsResponse != null
                    && mFriendsResponse.getFriends() != null) {
                List < Friend > friendsFromAdapter = mAdapter.getFriendsList();
                // Count the request/confirmed entries shown ahead of the friends list
                int friendHeaderOffset = 0;
                // Every adapter entry whose user type is "0", "1" or "2" counts as a leading row.
                // For example, two type-"1" entries give an offset of 2, so with three stored
                // friends, positions 2 to 4 map to friends 0 to 2.
                for (Friend friend : friendsFromAdapter) {
                    if (friend.getUserType()
                            .equals(String.valueOf(0))) {
                        ++friendHeaderOffset;
                    } else if (
                            friend.getUserType()
                                    .equals(String.valueOf(1))) {
                        ++friendHeaderOffset;
                    } else if (
                            friend.getUserType()
                                    .equals(String.valueOf(2))) {
                        ++friendHeaderOffset;
                    }
                }

                List < Friend > friends = mFriendsResponse.getFriends();

                // Positions inside the leading rows or past the end of the stored list return
                // without action; in the example above, positions 0, 1 and 5 are rejected.
                if (position < friendHeaderOffset
                        || position >= (friends.size() + friendHeaderOffset)) {
                    return;
                }

                Friend friendDetails = friends.get(position - friendHeaderOffset);

                Log.d(TAG, "position: " + position + " positionOffset: " + friendHeaderOffset
                        + " friendsSize: " + friendsFromAdapter.size() + " name: "
                        + friendDetails.getFirstName());

                // The details screen is added on top of this fragment rather than replacing it,
                // and the back stack entry lets Back remove it. commitAllowingStateLoss lets the
                // commit go through even after state has been saved, at the cost of the
                // transaction not being restored.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, 0, 0,
                                R.anim.slide_out_down)
                        .add(R.id.container, FriendDetailsFragment.newInstance(friendDetails),
                                Constants.FRAGMENT_FRIEND_DETAILS)
                        .addToBackStack(Constants.FRAGMENT_FRIEND_DETAILS)
                        .commitAllowingStateLoss();
            }
        } else if (view.getId() == R.id.buttonEditFriend) {
            // The popup is anchored to the tapped edit button, so it shows beside that row.
            PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.CENTER);
            popup.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Log.d(TAG, "Menu Item clicked : "  + item);
                            switch (item.getItemId()) {
                                case R.id.itemIdRemoveFriend: {
                                    // This branch indexes the adapter list directly by the raw
                                    // position and applies no header offset.
                                    if (mAdapter != null && mAdapter.getFriendsList() != null
                                            && mAdapter.getFriendsList().get(position) != null) {
                                        String friendName = mAdapter.getFriendsList().get(
                                                position).getFirstName();
                                        String friendMsg;
                                        // A null or empty first name falls back to the literal
                                        // word "friend" in the confirmation message.
                                        if (friendName != null && !friendName.isEmpty()) {
                                            // We have a local name to display.
                                            friendMsg = getString(
                                                    R.string.friends_message_remove_friend,
                                                            friendName);
                                        } else {
                                            // We don't have a name.  Use the generic name.
                                            friendMsg = getString(
                                                    R.string.friends_message_remove_friend,"friend"
                                            );
                                        }

                                        // The friend's id and the remove tag go to the adapter's
                                        // confirmation helper, and handleFriendsResponse also
                                        // accepts that tag.
                                        FriendsAdapter.confirmDeleteFriend(
                                                mActivity,
                                                getString(R.string.friend_remove_title),
                                                friendMsg,
                                                mAdapter.getFriendsList().get(position).getId(),
                                                Constants.FRAGMENT_FRIENDS_REMOVE);
                                    }
                                    // Both branches return false, so the menu click is never
                                    // reported as consumed.
                                    return false;
                                }
                                default:
                                    return false;
                            }
                        }
                    }
            );
            popup.inflate(R.menu.popup_menu_friends);
            popup.show();
        }
    }

    @Override
    public void onRefresh() {
        //Start showing the refresh animation
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the spinner to the next pass of the message loop, so it starts
                // even while the layout is still handling the gesture.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        //Start 1 sec delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The request goes out after a 1000 ms delay. The spinner keeps running until
                // handleFriendsResponse or stopRefresh turns it off.
                ServerRequests.getFriends(mActivity, Constants.FRAGMENT_FRIENDS_GET);
            }
        }, 1000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu..");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar home button pops the fragment back stack instead of being passed on
                // to the base class.
                getFragmentManager().popBackStack();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    private void registerFriendsResponseReceiver() {
        //Register the broadcastReceiver to receive a response from the server.
        if (mFriendsResponseReceiver == null) {
            mFriendsResponseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive..friends are ready.");
                    //Now ready to display responses we get from the server
                    mListener.onFragmentInteraction(
                            9,
                            Constants.FRAGMENT_FRIENDS);
                }
            };
            final IntentFilter intentFilter = new IntentFilter();
            // The receiver fires only for this one action string.
            intentFilter.addAction("pfo.intent.action.ACTION_DESERIALIZED_FRIEND");
            mActivity.registerReceiver(mFriendsResponseReceiver, intentFilter);
        }
    }

    private void unRegisterFriendsResponseReceiver() {
        if (mFriendsResponseReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is logged here. The field is cleared in both cases, so the next
                // registration creates a new receiver.
                mActivity.unregisterReceiver(mFriendsResponseReceiver);
            }catch(IllegalArgumentException e){
                Log.d(TAG, "IllegalArgumentException. mFriendsResponseReceiver was not registered.");
            }
            mFriendsResponseReceiver = null;
        }
    }

    public void friendsResponseDeserialised(FriendsResponse friendsResponse) {
        if (friendsResponse != null) {
            Log.d(TAG, "Received deserialized friendsResponse : " + friendsResponse.getFriends());
        }

        // Results arriving this way always use the GET tag, so they always reach the adapter
        // update in handleFriendsResponse.
        handleFriendsResponse(friendsResponse, Constants.FRAGMENT_FRIENDS_GET);
    }

    /**
     * Synchronized on the fragment instance, so two responses cannot interleave their store and
     * adapter update. A null response changes nothing, not even the spinner. A non-null response
     * is always stored, but it reaches the adapter only for the five listed tags. For example, the
     * SEARCH tag updates the adapter, while any other tag only stores the response and stops the
     * spinner.
     */
    public synchronized void handleFriendsResponse(FriendsResponse response, String fragmentTag) {
        Log.d(TAG, "handleFriendsResponse..");

        if (response == null) {
            Log.d(TAG,"handleFriendsResponse..NULL friends");
        } else {
            mFriendsResponse = response;

            if (fragmentTag.equals(Constants.FRAGMENT_FRIENDS_SEARCH) ||
                    fragmentTag.equals(Constants.FRAGMENT_FRIENDS_GET) ||
                            fragmentTag.equals(Constants.FRAGMENT_FRIENDS_CONFIRM) ||
                            fragmentTag.equals(Constants.FRAGMENT_FRIENDS_REMOVE) ||
                            fragmentTag.equals(Constants.FRAGMENT_FRIEND_DETAILS) ) {
                //update the adapter
                Log.d(TAG, "handleFriendsResponse. updateFriends in adapter..");
                mAdapter.updateFriends(response);
                //Cancel the friend notification in case this is refreshing the friends..
                InstantNotification.getInstance(mApplication)
                        .cancelFriendNotification();
            }

            // The spinner is cleared 1000 ms later rather than at once, which keeps it visible
            // while the new items fade in.
            if (mSwipeRefreshLayout != null) {
                //control the swipe refresh layout.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Stops the spinner at once with no delay, and does nothing if the view has not been set up.
     */
    public void stopRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showCompleteProfile() {
        String reason = "";

        // A null or empty stored PIN counts as missing. Only then does the dialog body get a
        // reason; otherwise the body stays empty.
        final boolean hasPin = (mPref.getAlarmPin() != null && !mPref.getAlarmPin().isEmpty());

        if (!hasPin) {
                reason = mApplication.getString(R.string.friends_add_alarm_pin);
        }


        DialogFragment confirmDialog = DialogFragment.newInstance(
                getString(R.string.friends_need_alarm_pin),
                reason,
                true,
                R.string.ok,
                0);
        confirmDialog.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                        // Confirming opens the alarm screen in set-PIN mode over this fragment,
                        // and its back stack entry lets the user return here.
                        AlarmFragment alarmFragment =
                                AlarmFragment.newInstance(getActivity()
                                        .getApplicationContext(),
                                        AlarmFragment.TYPE_SET_PINCODE, false, true);
                        mFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_up, 0,
                                        0, R.anim.slide_out_down)
                                .add(R.id.container,
                                        alarmFragment,
                                        Constants.FRAGMENT_CANCEL_ALARM)
                                .addToBackStack(Constants.FRAGMENT_CANCEL_ALARM)
                                .commitAllowingStateLoss();
            }
        }).show(mFragmentManager, DialogFragment.TAG);
    }

    /**
     * Unlike the floating button, this opens the add-friend dialog without the profile check.
     */
    public void showAddFriendDialog() {
        AddFriendDialogFragment addFriendDialog =
                AddFriendDialogFragment.newInstance();
        addFriendDialog.show(mFragmentManager, AddFriendDialogFragment.TAG);
    }

    @Override
    public void onFragmentVisible() {
        setToolbar();
    }

    /**
     * Runs from onStart and onFragmentVisible, so each time the screen is shown again it resets
     * the title and colors, hides the keyboard and locks the navigation drawer.
     */
    private void setToolbar() {
        setToolbarColor(false, getString(R.string.action_bar_title_friends),
                ContextCompat.getColor(getActivity(), R.color.PFO_CYAN),
                ContextCompat.getColor(getActivity(), R.color.white));
        BaseActivity.hideKeyboard(mActivity, true);
        mActivity.lockDrawer();
    }
}

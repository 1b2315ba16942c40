/*
 * Shows one friend's details and lets the user act on them: turn the friend's locate and shield
 * settings on or off on the server, call the friend, jump to the friend's last seen device on the
 * main map, or remove the friend. The Friend arrives as a parcelable argument from newInstance and
 * is read in onCreate. onViewCreated then fills the views from it and sets each switch's starting
 * state from the friend's pivot. The switch and button handlers all act on that same mUser.
 * onStart locks the activity drawer and onStop unlocks it, so the drawer stays locked while the
 * screen is started.
 */
package com.taldavia.shield.client.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.adapters.FriendsAdapter;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.LastSeenLoc;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.requestbodies.BodyFriendLocateAbilityRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyFriendShieldAbilityRequest;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.TelephonyHelper;
import com.pkmmte.view.CircularImageView;
import com.rey.material.widget.Button;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the listener for both switches through onCheckedChanged, and receives the two button
 * clicks through onClick, which onViewCreated registers with setOnClickListener(this).
 */
public class FriendDetailsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = FriendDetailsFragment.class.getSimpleName();

    /**
     * Bundle key that newInstance writes the Friend under and onCreate reads it back from.
     */
    private static final String PARAM_USER = "user";

    private String[] mDeviceTypes;
    private Friend mUser;
    /**
     * Stays null until onViewCreated runs with a friend; onStart and the remove prompt each fall
     * back to another text when it is null.
     */
    private String mUsername;

    private CircularImageView mImage;
    private TextView mTextName;
    private TextView mTextMobile;
    private TextView mTextEmail;
    private TextView mTextShield;
    private TextView mTextLocate;
    private TextView mTextShieldiness;
    private SwitchCompat mSwitchShield;
    private SwitchCompat mSwitchLocate;
    private Button mButtonCall;
    private Button mButtonFindOnMap;
    private LinearLayout mLinearShieldiness;

    /**
     * Passing the friend in the arguments bundle rather than a field lets it come back through
     * getArguments when the system recreates the fragment.
     */
    public static FriendDetailsFragment newInstance(Friend user) {
        FriendDetailsFragment fragment = new FriendDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(PARAM_USER, user);

        fragment.setArguments(args);
        return fragment;
    }

    public FriendDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and the remove action appears in the
        // toolbar.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments mUser stays null, and onViewCreated then leaves every view at its
            // layout defaults.
            mUser = args.getParcelable(PARAM_USER);
        }

        mDeviceTypes = getResources().getStringArray(R.array.device_types);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImage = (CircularImageView) view.findViewById(R.id.imageFriendDetails);
        mTextName = (TextView) view.findViewById(R.id.textNameFriendDetails);
        mTextMobile = (TextView) view.findViewById(R.id.textMobileFriendDetails);
        mTextEmail = (TextView) view.findViewById(R.id.textEmailFriendDetails);
        mTextShield = (TextView) view.findViewById(R.id.textShieldContentFriendDetails);
        mTextLocate = (TextView) view.findViewById(R.id.textLocateContentFriendDetails);
        mButtonCall = (Button) view.findViewById(R.id.buttonCallFriendDetails);
        mButtonFindOnMap = (Button) view.findViewById(R.id.buttonFindFriendDetails);
        mTextShieldiness = (TextView) view.findViewById(R.id.textShieldinessFriendDetails);
        mLinearShieldiness = (LinearLayout) view.findViewById(R.id.linearShieldinessFriendDetails);
        mSwitchLocate = (SwitchCompat) view.findViewById(R.id.switchLocateFriendDetails);
        mSwitchShield = (SwitchCompat) view.findViewById(R.id.switchShieldFriendDetails);

        // Both buttons go to onClick, which tells them apart by view id.
        mButtonCall.setOnClickListener(this);
        mButtonFindOnMap.setOnClickListener(this);

        if (mUser != null) {
            String firstname = "";
            String lastname = "";
            if (mUser.getFirstName() != null) {
                firstname = mUser.getFirstName();
            }

            if (mUser.getLastName() != null) {
                lastname = mUser.getLastName();
            }

            // Missing names become empty strings, so a friend with first name Ann and no last name
            // shows "Ann " with a trailing space.
            mTextName.setText(String.format("%s %s", firstname, lastname));

            // The field is hidden when there is no number; setText still runs with null, which
            // leaves the text empty.
            if (mUser.getMsisdn() == null)
                mTextMobile.setVisibility(View.GONE);
            mTextMobile.setText(mUser.getMsisdn());

            if (mUser.getEmail() == null)
                mTextEmail.setVisibility(View.GONE);
            mTextEmail.setText(mUser.getEmail());

            // The shield_text format takes the first name twice, once for each of its two
            // placeholders.
            mTextShield.setText(String.format(getString(R.string.shield_text), firstname, firstname));
            mTextLocate.setText(String.format(getString(R.string.locate_text), firstname));

            Friend.Pivot pivot = mUser.getPivot();
            // The pivot holds this friend's current settings; when it is absent the switches keep
            // their layout state and the shieldiness banner is left as inflated.
            if (pivot != null) {
                mSwitchLocate.setChecked(pivot.isLocate());
                mSwitchShield.setChecked(pivot.isShield());
                if (pivot.isShield()) {
                    mTextShieldiness.setText(String.format(getString(R.string.shieldiness), firstname));
                    mLinearShieldiness.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.shield_bg_drawable));
                } else {
                    mTextShieldiness.setText(String.format(getString(R.string.not_shieldiness), firstname));
                    mLinearShieldiness.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.not_shield_bg_drawable));
                }
            }

            // Listeners are attached after setChecked so that loading the initial state does not
            // fire onCheckedChanged and send update requests to the server.
            mSwitchShield.setOnCheckedChangeListener(this);
            mSwitchLocate.setOnCheckedChangeListener(this);

            // A null or empty picture URL falls back to the bundled default photo instead of going
            // to the image loader.
            if (mUser.getPicture() != null && !mUser.getPicture().isEmpty())
                ImageLoader.getInstance().displayImage(mUser.getPicture(), mImage);
            else
                mImage.setImageResource(R.drawable.default_user_photo);

            // Kept for the toolbar title and the removal prompt; it is set only when a friend was
            // passed, and with no names it is a single space, which the prompt treats as empty.
            mUsername = String.format("%s %s", firstname, lastname);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewCreated, so mUsername is null here only when no friend was
        // passed, and the generic information title is shown instead.
        setToolbarColor(false, (mUsername != null) ? mUsername : getString(R.string.information), ContextCompat.getColor(getActivity(), R.color.PFO_CYAN), ContextCompat.getColor(getActivity(), R.color.white));

        // Paired with unlockDrawer in onStop, so the drawer cannot be opened while this screen is
        // started.
        mActivity.lockDrawer();
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.unlockDrawer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_friend_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; the default branch returns false so the framework keeps dispatching
        // items this fragment does not own.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                mFragmentManager.popBackStack();
                break;
            case R.id.action_friend_details:
                String message;
                String title = getString(R.string.friend_remove_title);

                // Trimming catches the case with no names at all, where mUsername is " ", so the
                // prompt names a generic "friend" instead of a blank.
                if (mUsername != null && !mUsername.trim().isEmpty())
                    message = getString(R.string.friends_message_remove_friend, mUsername);
                else
                    message = getString(R.string.friends_message_remove_friend, "friend");

                // The confirmation dialog and the deletion itself are left to FriendsAdapter,
                // which gets the friend id and the FRAGMENT_FRIEND_DETAILS constant naming this
                // screen as the caller.
                FriendsAdapter.confirmDeleteFriend(mActivity, title, message, mUser.getId(), Constants.FRAGMENT_FRIEND_DETAILS);
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    protected void onFragmentVisible() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCallFriendDetails:
                // Opens the dialer with the friend's msisdn rather than placing the call directly.
                TelephonyHelper.openDialer(mActivity, mUser.getMsisdn());
                break;
            case R.id.buttonFindFriendDetails:
                // The main fragment is found by its tag; if it is not in the manager, the button
                // does nothing.
                MainFragment mainFragment = (MainFragment) mFragmentManager.findFragmentByTag(Constants.FRAGMENT_MAIN);
                if (mainFragment != null) {
                    List<Devices> orderedDevices = mUser.getDevices();

                    // Most recently seen device first
                    Collections.sort(orderedDevices, new Comparator<Devices>() {
                        @Override
                        public int compare(Devices device1, Devices device2) {
                            // Sorts newest first. For last-seen times 200 and 100 this returns -1,
                            // so the device seen at 200 comes first. Comparing the long values
                            // directly avoids casting their difference to an int.
                            return (device1.getLastSeenDate().getTime() > device2.getLastSeenDate().getTime() ? -1 : (device1.getLastSeenDate().getTime() == device2.getLastSeenDate().getTime() ? 0 : 1));
                        }
                    });

                    // An empty device list and a top device with no last seen location both end in
                    // the same no_last_seen_loc toast.
                    if (orderedDevices.size() > 0) {
                        Devices device = orderedDevices.get(0);
                        LastSeenLoc lastSeenLoc = device.getLastSeenLoc();
                        if (lastSeenLoc != null) {
                            // Two back-stack entries are popped, this screen and the entry beneath
                            // it, before the map camera is moved.
                            mFragmentManager.popBackStack();
                            mFragmentManager.popBackStack();
                            // setLocationChangeEnabler is set to true just before the moveCamera
                            // call and back to false right after it.
                            mainFragment.setLocationChangeEnabler(true);
                            mainFragment.moveCamera(new LatLng(lastSeenLoc.getLat(), lastSeenLoc.getLng()), 15, "");
                            mainFragment.setLocationChangeEnabler(false);
                        } else {
                            Toast.makeText(mActivity, getString(R.string.no_last_seen_loc), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, getString(R.string.no_last_seen_loc), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stays empty when the friend has no first name, so the banner text still formats without
        // a null.
        String firstname = "";

        switch (buttonView.getId()) {
            case R.id.switchLocateFriendDetails:
                // The locate switch sends only the new state with the friend id; no view on this
                // screen changes.
                ServerRequests.updateFriendLocateAbility(mActivity, Constants.FRAGMENT_FRIEND_DETAILS, new BodyFriendLocateAbilityRequest(isChecked), mUser.getId());
                break;
            case R.id.switchShieldFriendDetails:
                if (mUser.getFirstName() != null) {
                    firstname = mUser.getFirstName();
                }

                // The request is sent and the banner below is updated at once from isChecked,
                // without waiting for the server's reply.
                ServerRequests.updateFriendShieldAbility(mActivity, Constants.FRAGMENT_FRIEND_DETAILS, new BodyFriendShieldAbilityRequest(isChecked), mUser.getId());


                if (isChecked) {
                    mTextShieldiness.setText(String.format(getString(R.string.shieldiness), firstname));
                    mLinearShieldiness.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.shield_bg_drawable));
                } else {
                    mTextShieldiness.setText(String.format(getString(R.string.not_shieldiness), firstname));
                    mLinearShieldiness.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.not_shield_bg_drawable));
                }
                break;
        }
    }
}

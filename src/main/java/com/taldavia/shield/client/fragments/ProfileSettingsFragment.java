/*
 * Shows and edits the signed-in user's profile: first and last name, email, profile picture and a
 * mobile number split into a country calling code and a national part. A pull-to-refresh asks the
 * server for the user, and the result comes back through handleGetUserResponse, which keeps a
 * baseline copy in mUserPreviousState and an editable copy in mUserCurrentState. Text watchers and
 * the country spinner write edits into the editable copy. The host compares the two copies through
 * checkUnsavedProfileSettings and reads the joined number through getUserCurrentState. A country
 * list parsed from a raw JSON resource feeds the spinner and is used to split stored numbers with
 * libphonenumber.
 */
package com.taldavia.shield.client.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.taldavia.shield.client.BaseActivity;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.dialogs.ChangePasswordDialogFragment;
import com.taldavia.shield.client.models.CountryDetails;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.ServerRequests;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Utils;
import com.pkmmte.view.CircularImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileSettingsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    /**
     * Read once when the class loads, so a later change of the device locale is not seen here.
     */
    private static final String DEFAULT_COUNTRY_IDENTIFIER = Locale.getDefault().getCountry();
    private static String CALLBACK_TAB_FRAGMENT = "callback_tab_frag";
    private String mBitmapMIME;
    private Uri mBitmapUri;
    /**
     * Non-null only while a newly picked picture is waiting to be saved;
     * handleProfileUpdateSuccess clears it and checkUnsavedProfileSettings treats it as an unsaved
     * edit.
     */
    private Uri mChangedProfilePicture;
    private CountryParserThread mCountriesThread;
    private List<CountryDetails> mCountryDetails;
    private Context mContext = null;
    private int MAX_IMAGE_DIMENSION = 512;
    /**
     * Index into the country list and spinner; updateUserDetails and the spinner listener keep it
     * in step with the shown calling code.
     */
    private int mSelectedCountry = 0;
    private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Baseline copy of the user as last loaded or saved; edits are never written into it.
     */
    private User mUserPreviousState = null;
    /**
     * Editable copy; the name watchers write into it directly, while the national number is held
     * in mPhoneNumber until getUserCurrentState joins it with mCountryCode.
     */
    private User mUserCurrentState = null;
    private SpinnerAdapter mSpinnerAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mEditFirstName,
            mEditMobile,
            mEditLastName;
    private TextView mTextEmail,
            mTextCountryCode,
            mTextChangePassword,
            mTextLogout;
    private LinearLayout mLineChangePassword;
    private CircularImageView mImageProfilePic;
    private Spinner mSpinnerMobile;
    private String mCountryCode,
            mPhoneNumber;

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the context from the parent fragment's activity, so this fragment must be hosted
        // as a child fragment.
        mContext = getParentFragment().getActivity();
    }

    @Override
    public void onFragmentVisible() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerSettings);
        mEditFirstName = (EditText) view.findViewById(R.id.editFirstNameHeader);
        mEditLastName = (EditText) view.findViewById(R.id.editLastNameHeader);
        mTextCountryCode = (TextView) view.findViewById(R.id.textCountryCodeHeader);
        mEditMobile = (EditText) view.findViewById(R.id.editMobileHeader);
        mTextChangePassword = (TextView) view.findViewById(R.id.textChangePassword);
        mTextLogout = (TextView) view.findViewById(R.id.textLogoutProfileSettings);
        mLineChangePassword = (LinearLayout) view.findViewById(R.id.lineChangePassword);


        // When either login flag read here is set, both the change-password text and its
        // containing row are hidden.
        if (mPref.getUserLoggedinWithFB() || mPref.getUserLoggedinWithGPlus()) {
            mTextChangePassword.setVisibility(View.GONE);
            mLineChangePassword.setVisibility(View.GONE);
        }

        mTextEmail = (TextView) view.findViewById(R.id.textEmailHeader);
        mImageProfilePic = (CircularImageView) view.findViewById(R.id.imageHeader);

        mTextChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialogFragment changePasswordDialogFragment = ChangePasswordDialogFragment.newInstance();
                changePasswordDialogFragment.show(mFragmentManager, ChangePasswordDialogFragment.TAG);
            }
        });


        mTextLogout.setOnClickListener(this);

        mImageProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are blocked for 1500 ms so a quick double tap cannot launch the image
                // picker twice; the null check covers the view being gone before the delay ends.
                mImageProfilePic.setClickable(false);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mImageProfilePic != null) {
                            mImageProfilePic.setClickable(true);
                        }
                    }
                }, 1500L);
                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started on the parent's activity, so the picker result is delivered to that
                // activity under REQUEST_CODE_LOAD_IMAGE rather than to this fragment.
                getParentFragment().getActivity().startActivityForResult(intent, BaseActivity.REQUEST_CODE_LOAD_IMAGE);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mUserPreviousState = new User();
        // Both fields point to the same empty User until a server response replaces them with
        // separate copies.
        mUserCurrentState = mUserPreviousState;

        mSpinnerAdapter = new SpinnerAdapter(mContext, R.layout.item_phone_spinner, new ArrayList<CountryDetails>());
        mSpinnerAdapter.setDropDownViewResource(R.layout.layout_flag_settings);

        // Fills the fields from the empty user first; its spinner updates are posted to mHandler,
        // so they run after mSpinnerMobile is assigned below.
        updateUserDetails(mUserCurrentState);
        // Starts the first server fetch as soon as the view exists.
        onRefresh();

        mSpinnerMobile = (Spinner) view.findViewById(R.id.spinnerMobileHeader);

        mSpinnerMobile.setSelection(mSelectedCountry, false);
        mSpinnerMobile.setAdapter(mSpinnerAdapter);

        mSpinnerMobile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads through the adapter's own items list, the one swapped in by setItems, not
                // through ArrayAdapter.getItem.
                CountryDetails countryDetails = mSpinnerAdapter.getItems().get(position);
                final List<String> callingCodes = countryDetails.getCallingCodes();
                mSelectedCountry = position;

                // Takes the first calling code of the chosen country, or an empty string when it
                // has none.
                mCountryCode = (callingCodes.size() > 0) ? callingCodes.get(0) : "";
                // Joins the code with the current national number and parses it for the chosen
                // country; for example "44" and "7700900123" become "447700900123", parsed with
                // that country's two-letter code.
                String msisdn = String.format("%s%s", mCountryCode, mUserCurrentState.getMsisdn());
                Phonenumber.PhoneNumber numberProto = createPhoneNumber(mPhoneUtil, msisdn, countryDetails.getAlpha2Code());

                // Use the parsed calling code and national number when parsing succeeds
                if (numberProto != null) {
                    mCountryCode = String.valueOf(numberProto.getCountryCode());
                    mPhoneNumber = String.valueOf(numberProto.getNationalNumber());
                }

                // The editable user keeps only the national part; the calling code lives in
                // mCountryCode.
                mUserCurrentState.setMsisdn(mPhoneNumber);

                mTextCountryCode.setText(mCountryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mEditFirstName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                // Each field shows its cursor once touched; returning false lets the normal touch
                // handling go on to focus and place the cursor.
                mEditFirstName.setCursorVisible(true);
                return false;
            }
        });

        mEditLastName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                mEditLastName.setCursorVisible(true);
                return false;
            }
        });

        mEditMobile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                mEditMobile.setCursorVisible(true);
                return false;
            }
        });

        mEditFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke, including text set by updateUserDetails, is copied into the
                // editable user, so the name in mUserCurrentState always matches the field.
                mUserCurrentState.setFirstName(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mUserCurrentState.setLastName(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the national part is kept here; it is merged into the msisdn when
                // getUserCurrentState is called.
                mPhoneNumber = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // By now updateUserDetails has normally filled mCountryDetails, so the task hands back
        // that same list instead of parsing the resource again.
        mCountriesThread = new CountryParserThread(mActivity, mSpinnerAdapter, R.raw.country_details, mCountryDetails);
        mCountriesThread.execute(R.raw.country_details);
    }

    /**
     * Shows the given user and makes it the editable copy. The stored msisdn is split into calling
     * code and national number by trying each country. On success the matching country is selected
     * and the msisdn is cut down to its national part. Otherwise the default locale's country is
     * selected and the number left empty. Setting the field texts fires the watchers, which write
     * the same values back into mUserCurrentState.
     */
    public void updateUserDetails(final User user) {
        mUserCurrentState = user;

        setBitmap();

        mEditFirstName.setText(mUserCurrentState.getFirstName() != null ? mUserCurrentState.getFirstName() : "");
        mEditLastName.setText(mUserCurrentState.getLastName() != null ? mUserCurrentState.getLastName() : "");
        mTextEmail.setText(mUserCurrentState.getEmail());

        if (mCountryDetails == null) {
            // Parsed synchronously on the calling thread the first time, since the split below
            // needs the list at once.
            mCountryDetails = CountryParserThread.deserializeJson(mActivity, R.raw.country_details);
        }

        // For example "447700900123" matches a country whose first calling code is "44", giving
        // code 44 and national number 7700900123.
        Phonenumber.PhoneNumber numberProto = getMatchingPhoneNumber(mCountryDetails, user.getMsisdn());
        int i;

        if (numberProto != null) {
            CountryDetails details = mCountryDetails.get(mSelectedCountry);

            mCountryCode = String.valueOf(numberProto.getCountryCode());
            mPhoneNumber = String.valueOf(numberProto.getNationalNumber());

            for (i = 0; i < mCountryDetails.size(); i++) {
                CountryDetails country = mCountryDetails.get(i);

                // Picks the first country whose first calling code equals the parsed one; the
                // empty-msisdn check keeps a blank number from selecting a country.
                if (!user.getMsisdn().isEmpty() && country.getCallingCodes().get(0).equalsIgnoreCase(mCountryCode)) {
                    mSelectedCountry = i;
                    mUserCurrentState.setMsisdn(mPhoneNumber);

                    // Posted so the selection happens after the current message, when the spinner
                    // has been assigned and set up.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSpinnerMobile.setSelection(mSelectedCountry);
                        }
                    });

                    break;
                }
            }
        } else {
            // If the default locale's country isn't in the list, the first country is taken.
            mSelectedCountry = Math.max(0, getCountryIndex(mCountryDetails, DEFAULT_COUNTRY_IDENTIFIER));
            final CountryDetails countryDetails = mCountryDetails.get(mSelectedCountry);
            // With no parsable number, the national part is empty; the spinner listener puts the
            // default country's calling code in front of it.
            mUserCurrentState.setMsisdn("");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSpinnerMobile.setSelection(mSelectedCountry);
                    mTextCountryCode.setText((countryDetails.getCallingCodes().size() > 0) ? countryDetails.getCallingCodes().get(0) : "");
                }
            });
        }

        // In the else branch these show the previous code and number until the posted runnable
        // above writes the default country's code.
        mTextCountryCode.setText(mCountryCode);
        mEditMobile.setText(mPhoneNumber);

        Log.d(TAG, "user updated " + mUserCurrentState);

    }

    /**
     * Returns the position of the first entry whose two-letter code matches case-insensitively, or
     * -1 when none does, including for an empty list.
     */
    public static int getCountryIndex(final List<CountryDetails> list, final String countryIndicator) {
        int i;
        for (i = 0; i < list.size(); i++) {
            final CountryDetails countryDetails = list.get(i);
            if (countryDetails.getAlpha2Code().equalsIgnoreCase(countryIndicator)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Tries countries in list order and parses the msisdn with the first one whose first calling
     * code is a numeric prefix of it and that libphonenumber accepts. Entries are skipped when the
     * code or msisdn is null or empty, or when the msisdn is no longer than the code. For example
     * "12" never matches code "12". Returns null when nothing parses.
     */
    public static Phonenumber.PhoneNumber getMatchingPhoneNumber(final List<CountryDetails> countryDetailsList, final String msisdn) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto = null;
        int i;
        for (i = 0; i < countryDetailsList.size(); i++) {
            CountryDetails country = countryDetailsList.get(i);
            String countryCode = country.getCallingCodes().get(0);

            if (countryCode == null || msisdn == null || countryCode.isEmpty() || msisdn.isEmpty() || msisdn.length() <= countryCode.length() || Integer.parseInt(msisdn.subSequence(0, countryCode.length()).toString()) != Integer.parseInt(countryCode)) {
                continue;
            }

            numberProto = createPhoneNumber(phoneUtil, msisdn, country.getAlpha2Code());

            if (numberProto != null) {
                return numberProto;
            }
        }

        return numberProto;
    }

    /**
     * Wraps libphonenumber parsing so that a NumberParseException or NullPointerException is
     * printed and turned into a null result.
     */
    public static Phonenumber.PhoneNumber createPhoneNumber(final PhoneNumberUtil phoneUtil, final String msisdn, final String region) {
        Phonenumber.PhoneNumber numberProto = null;

        try {
            numberProto = phoneUtil.parse(msisdn, region);
        } catch (NumberParseException | NullPointerException e) {
            e.printStackTrace();
        }

        return numberProto;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the refresh indicator so it is not left spinning while the fragment is stopped.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCountriesThread != null) {
            // Cancelling means onPostExecute is not run, so the adapter is not updated after the
            // fragment is destroyed.
            mCountriesThread.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textLogoutProfileSettings:

                // Asks for confirmation first; yes shows a progress dialog and sends the logout
                // request, no only dismisses the dialog.
                getAlertDialog(mActivity, getString(R.string.navigation_logout), getString(R.string.logout_message), false, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.showProgressDialog(getResources().getString(R.string.progress_logging_out));
                        ServerRequests.logout(mContext, Constants.LOGOUT);
                    }
                }, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null).show();

                break;
        }
    }

    /**
     * Rebuilds the full msisdn from its two halves before returning, for example "44" and
     * "7700900123" give "447700900123".
     */
    public User getUserCurrentState() {
        mUserCurrentState.setMsisdn(String.format("%s%s", mCountryCode, mPhoneNumber));
        return mUserCurrentState;
    }

    public User getUserPreviousState() {
        return mUserPreviousState;
    }

    public void setPreviousName() {
        // Setting the text fires the first-name watcher, so this also puts the baseline first name
        // back into the editable user.
        mEditFirstName.setText((mUserPreviousState != null) ? mUserPreviousState.getFirstName() : "");
    }

    public void setCurrentName() {
        mEditFirstName.setText((mUserCurrentState != null) ? mUserCurrentState.getFirstName() : "");
    }

    public Uri getChangedProfilePicture() {
        return mChangedProfilePicture;
    }

    /**
     * Records the new picture so it counts as an unsaved change, then redraws the header image
     * from it.
     */
    public void setCroppedImage(Uri uri) {
        Log.d(TAG, "setCroppedImage in profile frag...");

        mChangedProfilePicture = uri;
        setBitmap();
    }

    /**
     * With no pending picture, loads the user's remote picture at the profile picture size, or
     * shows the placeholder when there is no picture URL. With a pending picture, shows that
     * instead.
     */
    public void setBitmap() {
        if (mChangedProfilePicture == null) {
            if (mUserCurrentState != null && mUserCurrentState.getPicture() != null && !mUserCurrentState.getPicture().equals("")) {
                // The sizes in pixels are truncated to int for the target size.
                float widthPixels = mContext.getResources().getDimension(R.dimen.profile_picture_width);
                float heightPixels = mContext.getResources().getDimension(R.dimen.profile_picture_height);

                ImageLoader.getInstance().loadImage(mUserCurrentState.getPicture(), new ImageSize((int) widthPixels, (int) heightPixels), MainApplication.getDisplayImageLoaderOptions(mActivity), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A recycled bitmap cannot be drawn, so it is skipped and the current
                        // image stays.
                        if (loadedImage != null) {
                            if (!loadedImage.isRecycled()) {
                                mImageProfilePic.setImageBitmap(loadedImage);
                            }
                        }
                    }
                });
            } else {
                mImageProfilePic.setImageResource(R.drawable.ic_person_add_pfo_cyan_100dp);
            }
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance();

            // The memory and disk cache entries for this URI are removed first, so an earlier
            // image cached under the same URI string is not shown instead of the new one.
            MemoryCacheUtils.removeFromCache(mChangedProfilePicture.toString(), imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(mChangedProfilePicture.toString(), imageLoader.getDiskCache());

            ImageLoader.getInstance().displayImage(mChangedProfilePicture.toString(), mImageProfilePic, MainApplication.getDisplayImageLoaderOptions(mActivity));
        }
    }


    /**
     * Only a response flagged as deserialized resets the baseline; otherwise only the editable
     * copy is replaced. Separate copies are made so edits to the editable user never reach the
     * baseline. A null user still stops the refresh and re-enables the fields.
     */
    public void handleGetUserResponse(User user, boolean isDeserializedUserResponse) {
        Log.d(TAG, "handleGetUserResponse..");

        if (user != null) {
            if (isDeserializedUserResponse) {
                mUserPreviousState = new User(user);
            }

            mUserCurrentState = new User(user);
            updateUserDetails(new User(user));
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            enableViews(true);
        }
    }

    public void handleProfileUpdateSuccess(UserResponse userResponse) {
        View focusedView = mActivity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            enableViews(true);
        }

        if (userResponse != null) {
            // A successful save clears the pending picture and resets both copies to the saved
            // user, so nothing counts as unsaved afterwards.
            mChangedProfilePicture = null;
            mUserCurrentState = new User(userResponse.getUser());
            mUserPreviousState = new User(userResponse.getUser());
        }

        // The profile counts as complete only with a non-empty first name and a non-empty alarm
        // PIN; only then are both flags set and the pending instant notification cancelled.
        if (mUserCurrentState.getFirstName() != null && mUserCurrentState.getFirstName().length() > 0 && mPref.getAlarmPin() != null && mPref.getAlarmPin().length() > 0) {
            mPref.setProfileComplete(true);
            mPref.setFirstNameComplete(true);
            InstantNotification.getInstance(mApplication).cancel();
        } else {
            mPref.setProfileComplete(false);
        }
    }

    public boolean checkUnsavedProfileSettings() {
        // Treats a pending picture, or a differing hashCode between the two copies, as unsaved
        // edits.
        return (mChangedProfilePicture != null) || (mUserPreviousState != null && mUserPreviousState.hashCode() != mUserCurrentState.hashCode());
    }

    /**
     * Returns true only when the baseline first name is null or empty and the edited first name is
     * not.
     */
    public boolean isFirstNameAddedFirstTime() {
        boolean onlyFirstNameAdded = false;

        if (!checkUnsavedProfileSettings()) {
            onlyFirstNameAdded = false;
        }

        if (mUserPreviousState.getFirstName() == null || (mUserPreviousState.getFirstName() != null && mUserPreviousState.getFirstName().length() == 0)) {
            if (mUserCurrentState.getFirstName() != null && mUserCurrentState.getFirstName().length() > 0) {
                onlyFirstNameAdded = true;
            }
        }

        return onlyFirstNameAdded;
    }

    @Override
    public void onRefresh() {
        // Without a network the refresh indicator is stopped and a dialog offers to open the
        // system settings.
        if (!Utils.isNetworkAvailable(mActivity)) {
            mSwipeRefreshLayout.setRefreshing(false);

            Utils.showNoNetworkDialog(mActivity, this.getString(R.string.title_no_network), this.getString(R.string.message_no_network), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            // The fields are disabled while the fetch runs and re-enabled by handleGetUserResponse
            // or handleProfileUpdateSuccess.
            enableViews(false);
            mSwipeRefreshLayout.setRefreshing(true);
            // The user request is sent after a one-second delay through a new Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ServerRequests.getUser(mActivity, Constants.FRAGMENT_SETTINGS);
                }
            }, 1000L);
        }
    }

    /**
     * Null-guarded because the host may call this before the view exists or after it is gone.
     */
    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    private void enableViews(boolean enable) {
        if (enable) {
            mEditFirstName.setEnabled(true);
            mEditLastName.setEnabled(true);
            mImageProfilePic.setEnabled(true);
            mEditMobile.setEnabled(true);
        } else {
            mEditFirstName.setEnabled(false);
            mEditLastName.setEnabled(false);
            mImageProfilePic.setEnabled(false);
            mEditMobile.setEnabled(false);
        }
    }

    public void stopRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Keeps its own items list and counts from it, so setItems followed by notifyDataSetChanged
     * replaces the data shown without touching ArrayAdapter's internal list.
     */
    class SpinnerAdapter extends ArrayAdapter<CountryDetails> {
        private List<CountryDetails> items;

        public SpinnerAdapter(Context context, int resource, List<CountryDetails> objects) {
            super(context, resource, objects);
            items = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "DROP DOWN Loaded " + position);
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows only the flag; a new view is inflated for each call rather
            // than reusing convertView.
            CountryDetails countryDetails = items.get(position);

            Log.d(TAG, "DROP DOWN View Loaded " + position);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_flag_settings, parent, false);

            ImageView image = (ImageView) view.findViewById(R.id.imageFlagSettings);
            // The old image is cleared before the asynchronous load so the view shows no flag
            // until the new one arrives.
            image.setImageDrawable(null);

            // The flag image address is built from the lowercase two-letter country code.
            ImageLoader.getInstance().displayImage(String.format("https://raw.githubusercontent.com/hjnilsson/country-flags/master/png250px/%s.png", countryDetails.getAlpha2Code().toLowerCase(Locale.US)), image, MainApplication.getDisplayImageLoaderOptions(mActivity));
            return view;
        }

        /**
         * Drop-down rows show flag and country name, reusing convertView through a ViewHolder
         * stored in its tag so views are not looked up again.
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            CountryDetails countryDetails = items.get(position);

            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_phone_spinner, parent, false);

                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.imageFlagSpinner);
                holder.text = (TextView) convertView.findViewById(R.id.textCountrySpinner);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Clearing first keeps a reused row from briefly showing the previous country's flag.
            holder.image.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(String.format("https://raw.githubusercontent.com/hjnilsson/country-flags/master/png250px/%s.png", countryDetails.getAlpha2Code().toLowerCase()), holder.image, MainApplication.getDisplayImageLoaderOptions(mActivity));
            holder.text.setText(countryDetails.getName());
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public List<CountryDetails> getItems() {
            return items;
        }

        public void setItems(List<CountryDetails> items) {
            this.items = items;
        }

        class ViewHolder {
            public ImageView image;
            public TextView text;
        }
    }

    /**
     * Loads the country list off the main thread and hands it to the adapter. A list passed to the
     * constructor is returned as is, so the raw resource is parsed only when none was given.
     */
    private static class CountryParserThread extends AsyncTask<Object, Void, List<CountryDetails>> {
        /**
         * Shared by all instances and by the static deserializeJson.
         */
        private static Gson mGson = new Gson();
        private SpinnerAdapter mAdapter;
        private Context mContext;
        private int mResId;
        private List<CountryDetails> mCountryDetails;

        public CountryParserThread(final Context context, final SpinnerAdapter adapter, final int resId, final List<CountryDetails> countryDetails) {
            mContext = context;
            mAdapter = adapter;
            mResId = resId;
            mCountryDetails = countryDetails;
        }

        @Override
        protected List<CountryDetails> doInBackground(Object... params) {
            if (mCountryDetails == null) {
                mCountryDetails = deserializeJson(mContext, mResId);
            }

            return mCountryDetails;
        }

        /**
         * Reads the raw resource as UTF-8 in chunks of 1024 characters into a string and lets Gson
         * turn it into a list of CountryDetails. The stream is closed in finally even when reading
         * fails, and read errors are only printed, so whatever text was read so far is still
         * parsed.
         */
        public static List<CountryDetails> deserializeJson(final Context context, final int resId) {
            InputStream is = context.getResources().openRawResource(resId);
            String jsonString = "";

            Writer writer = new StringWriter();
            char[] buffer = new char[1024];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            jsonString = writer.toString();

            // The TypeToken subclass carries the generic list type that Gson needs at runtime.
            return mGson.fromJson(jsonString, new TypeToken<List<CountryDetails>>() {
            }.getType());
        }

        @Override
        protected void onPostExecute(List<CountryDetails> countryDetails) {
            super.onPostExecute(countryDetails);

            // Swaps in the parsed list and tells the spinner to redraw from it.
            if (mAdapter != null) {
                mAdapter.setItems(countryDetails);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}

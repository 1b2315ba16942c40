/*
 * Holds the app's saved settings and session values in one private SharedPreferences file, reached
 * through a single lazily created instance. Each setter opens an editor, puts one or two values
 * and calls apply(), which updates the in-memory copy at once and writes to disk in the
 * background. Each getter reads one key and returns a fixed fallback while that key is absent. The
 * key strings are the stored names, so changing a value leaves data saved under the old name
 * unread. Each key must keep one type, because SharedPreferences throws ClassCastException when a
 * key is read as a different type than it was stored.
 */
package com.taldavia.shield.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class SharedPreferencesHelper {

    /**
     * Created by the first getInstance call and then kept for the life of the process.
     */
    private static SharedPreferencesHelper instance = null;
    /**
     * The file name and the PREF_ keys below are public, so code outside this class can name the
     * same file and keys.
     */
    public static final String PFO_SHARED_PREF_NAME = "pfoprefs";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauthtoken";
    private static final String PREF_KEY_ALARM_PUSH_BODY = "push_alarm_body";
    private static final String PREF_KEY_ALARM_PUSH_MESSAGE = "push_alarm_message";
    private static final String PREF_KEY_FRIEND_PUSH_BODY = "push_friend_body";
    private static final String PREF_KEY_FRIEND_PUSH_MESSAGE = "push_friend_message";
    private static final String PREF_KEY_FRIENDS_AVAILABILITY = "friends_availablity";
    public static final String PREF_PLUG_ALARM_VISIBILITY = "pull_plug";
    public static final String PREF_PLUG_ALARM_STATE = "pull_plug_state";
    public static final String PREF_ICE_BUTTON_VISIBILITY = "ice_button";
    public static final String PREF_ICE_BUTTON_STATE = "ice_button_state";
    public static final String PREF_ALARM_PIN = "alarm_pin";
    public static final String PREF_USER_ID = "user_id";
    public static final String PREF_APP_VISIBILITY = "app_visibility";
    public static final String PREF_IS_USER_LOGGED_IN = "is_user_logged_in";
    public static final String PREF_LOGGED_IN_WITH_FACEBOOK = "is_user_logged_in_fb";
    public static final String PREF_LOGGED_IN_WITH_GPLUS = "is_user_logged_in_gplus";
    public static final String PREF_EMAIL_ID = "current_user_email_id";
    public static final String PREF_PUSH_TOKEN = "push_token";
    public static final String PREF_IS_ALARM_ACTIVE = "is_alarm_active";
    public static final String PREF_APP_VERSION = "appVersion";
    public static final String PREF_APP_GPLUS_THRU_BUTTON = "gplus_thru_button";
    public static final String PREF_ONGOING_ALARM_REQUEST = "alarm_response_received";
    public static final String PREF_ALARM_REQUEST_TYPE = "alarm_request_type";
    public static final String PREF_LAST_ALARM_REQUEST_STATUS = "start_alarm_response";
    public static final String PREF_ALARM_CONNECTION_TIMEDOUT = "alarm_connection_timedout";
    public static final String PREF_ALARM_RETRY_COUNT = "alarm_retry_count";
    public static final String PREF_IS_PROFILE_COMPLETE = "is_profile_complete";
    public static final String PREF_IS_FIRST_NAME_ADDED = "is_first_name_added";
    public static final String PREF_TAB_POSITION = "tab_position";
    public static final String PREF_TERMS_ACCEPTED = "terms_accepted";
    public static final String PREF_ALARM_VOLUME = "alarm_volume";
    public static final String PREF_DEFAULT_STREAM_VOLUME = "default_stream_volume";
    public static final String PREF_IS_DEBUG_LOC = "debug_loc";
    public static final String PREF_CONFIG_SELECTED = "config_type";
    public static final String PREF_FGA_INTERVAL = "fga_int";
    public static final String PREF_FGNA_INTERVAL = "fgna_int";
    public static final String PREF_BGA_INTERVAL = "bga_int";
    public static final String PREF_BGNA_INTERVAL = "bgna_int";
    public static final String PREF_FGA_DISPLACEMENT = "fga_disp";
    public static final String PREF_FGNA_DISPLACEMENT = "fgna_disp";
    public static final String PREF_BGA_DISPLACEMENT = "bga_disp";
    public static final String PREF_BGNA_DISPLACEMENT = "bgna_disp";
    public static final String PREF_ALARM_COUNT_MILLIS = "alarm_count";
    public static final String PREF_HISTORY_INTERVAL = "history_interval";
    private static final String PREF_HUAWEI_PROTECTED_APPS = "huawei_protected_apps";

    private final SharedPreferences mPreferences;

    /**
     * Private, so instances come only from getInstance; MODE_PRIVATE limits the file to this app.
     */
    private SharedPreferencesHelper(Context context) {
        mPreferences = context.getSharedPreferences(PFO_SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the application context rather than the caller's, so the singleton does not keep an
     * Activity alive. The context must be non-null on the first call, and later calls ignore it.
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null until a token is stored; storeToken(null) acts like removing the key.
     */
    public String getToken() {
        return mPreferences.getString(PREF_KEY_OAUTH_TOKEN, null);
    }

    public void storeToken(String token) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_OAUTH_TOKEN, token);
        editor.apply();
    }

    /**
     * Both strings go through one editor and one apply(), so the pair is saved together and read
     * back by two separate getters.
     */
    public void storeAlarmPushBody(String pushAlarmBody, String pushAlarmMessage) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_ALARM_PUSH_BODY, pushAlarmBody);
        editor.putString(PREF_KEY_ALARM_PUSH_MESSAGE, pushAlarmMessage);
        editor.apply();
    }

    public String getAlarmPushBody() {
        return mPreferences.getString(PREF_KEY_ALARM_PUSH_BODY, null);
    }

    public String getAlarmPushMessage() {
        return mPreferences.getString(PREF_KEY_ALARM_PUSH_MESSAGE, null);
    }

    /**
     * Same paired write as the alarm push values, under the two friend keys.
     */
    public void storeFriendPushBody(String pushFriendBody, String pushFriendMessage) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_FRIEND_PUSH_BODY, pushFriendBody);
        editor.putString(PREF_KEY_FRIEND_PUSH_MESSAGE, pushFriendMessage);
        editor.apply();
    }

    public String getFriendPushBody() {
        return mPreferences.getString(PREF_KEY_FRIEND_PUSH_BODY, null);
    }

    /**
     * Reads false until setFriendsAvailability has stored a value.
     */
    public boolean getFriendsAvailability() {
        return mPreferences.getBoolean(PREF_KEY_FRIENDS_AVAILABILITY, false);
    }

    public void setFriendsAvailability(boolean availability) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_FRIENDS_AVAILABILITY, availability);
        editor.apply();
    }

    public String getFriendPushMessage() {
        return mPreferences.getString(PREF_KEY_FRIEND_PUSH_MESSAGE, null);
    }

    /**
     * Visibility and state of the pull-plug option are separate keys; both read false when never
     * stored.
     */
    public boolean getPullPlugVisibility() {
        return mPreferences.getBoolean(PREF_PLUG_ALARM_VISIBILITY, false);
    }

    public void storePullPlugVisibility(boolean isPullPlugEnabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_PLUG_ALARM_VISIBILITY, isPullPlugEnabled);
        editor.apply();
    }

    /**
     * Reads false until storeIceButtonVisibility runs.
     */
    public boolean getIceButtonVisibility() {
        return mPreferences.getBoolean(PREF_ICE_BUTTON_VISIBILITY, false);
    }

    public void storeIceButtonVisibility(boolean isIceVisible) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_ICE_BUTTON_VISIBILITY, isIceVisible);
        editor.apply();
    }

    public boolean getPullPlugState() {
        return mPreferences.getBoolean(PREF_PLUG_ALARM_STATE, false);
    }

    public void storePullPlugState(boolean enabled) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_PLUG_ALARM_STATE, enabled);
        editor.apply();
    }

    /**
     * The general login flag is separate from the two provider flags below, and setting one leaves
     * the others unchanged.
     */
    public void setUserLoggedin(boolean loggedin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_IS_USER_LOGGED_IN, loggedin);
        editor.apply();
    }

    public boolean isUserLoggedin() {
        return mPreferences.getBoolean(PREF_IS_USER_LOGGED_IN, false);
    }

    public void setUserLoggedinWithFB(boolean loggedin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_LOGGED_IN_WITH_FACEBOOK, loggedin);
        editor.apply();
    }

    public boolean getUserLoggedinWithFB() {
        return mPreferences.getBoolean(PREF_LOGGED_IN_WITH_FACEBOOK, false);
    }

    public void setUserLoggedinWithGPlus(boolean loggedin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_LOGGED_IN_WITH_GPLUS, loggedin);
        editor.apply();
    }

    public boolean getUserLoggedinWithGPlus() {
        return mPreferences.getBoolean(PREF_LOGGED_IN_WITH_GPLUS, false);
    }

    /**
     * Returns null when no PIN has been stored.
     */
    public String getAlarmPin() {
        return mPreferences.getString(PREF_ALARM_PIN, null);
    }

    public void storeAlarmPin(String pin) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_ALARM_PIN, pin);
        editor.apply();
    }

    public boolean getAppVisibility() {
        return mPreferences.getBoolean(PREF_APP_VISIBILITY, false);
    }

    public void storeAppVisibility(boolean visible) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_APP_VISIBILITY, visible);
        editor.apply();
    }

    /**
     * Reads false until setAlarmActive stores true.
     */
    public boolean isAlarmActive() {
        return mPreferences.getBoolean(PREF_IS_ALARM_ACTIVE, false);
    }

    public void setAlarmActive(boolean alarmActive) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_IS_ALARM_ACTIVE, alarmActive);
        editor.apply();
    }

    public void storeEmailId(String emailID) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_EMAIL_ID, emailID);
        editor.apply();
    }

    public String getEmailID() {
        return mPreferences.getString(PREF_EMAIL_ID, null);
    }

    public void storePushToken(String pushToken) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_PUSH_TOKEN, pushToken);
        editor.apply();
    }

    /**
     * Unlike the other string getters, an unset push token reads as an empty string, not null.
     */
    public String getPushToken() {
        return mPreferences.getString(PREF_PUSH_TOKEN, "");
    }

    public void storeAppVersion(int version) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_APP_VERSION, version);
        editor.apply();
    }

    /**
     * Returns Integer.MIN_VALUE until storeAppVersion runs, so any other stored value can be told
     * apart from the unset case.
     */
    public int getAppVersion() {
        return mPreferences.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
    }

    public boolean getGPlusThroughButton() {
        return mPreferences.getBoolean(PREF_APP_GPLUS_THRU_BUTTON, false);
    }

    public void setGPlusThroughButton(boolean gPlusThroughButton) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_APP_GPLUS_THRU_BUTTON, gPlusThroughButton);
        editor.apply();
    }

    /**
     * Reads false until setOngoingAlarmRequest stores a value.
     */
    public boolean isOngoingAlarmRequest() {
        return mPreferences.getBoolean(PREF_ONGOING_ALARM_REQUEST, false);
    }

    public void setOngoingAlarmRequest(boolean ongoingAlarmRequest) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_ONGOING_ALARM_REQUEST, ongoingAlarmRequest);
        editor.apply();
    }

    /**
     * Reads the boolean that setAlarmType writes; only a stored true returns true.
     */
    public boolean isAlarmTypeTrigger() {
        return mPreferences.getBoolean(PREF_ALARM_REQUEST_TYPE, false);
    }

    public void setAlarmType(boolean state) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_ALARM_REQUEST_TYPE, state);
        editor.apply();
    }

    public void setAlarmConnectionTimeout(boolean timeout) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_ALARM_CONNECTION_TIMEDOUT, timeout);
        editor.apply();
    }

    /**
     * Reads false until setAlarmConnectionTimeout stores true.
     */
    public boolean isAlarmConnectionTimeout() {
        return mPreferences.getBoolean(PREF_ALARM_CONNECTION_TIMEDOUT, false);
    }

    public void setAlarmRetryCount(int retryCount) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_ALARM_RETRY_COUNT, retryCount);
        editor.apply();
    }

    /**
     * Falls back to 0, so isRetryingAlarm reads false until a positive count is stored.
     */
    public int getAlarmRetryCount() {
        return mPreferences.getInt(PREF_ALARM_RETRY_COUNT, 0);
    }

    /**
     * Only counts above zero mean retrying; 0 and any negative value give false.
     */
    public boolean isRetryingAlarm() {
        return getAlarmRetryCount() > 0;
    }

    public boolean isProfileComplete() {
        return mPreferences.getBoolean(PREF_IS_PROFILE_COMPLETE, false);
    }

    public void setProfileComplete(boolean complete) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_IS_PROFILE_COMPLETE, complete);
        editor.apply();
    }

    /**
     * Unlike the other flags, this falls back to true, so with nothing stored it reports complete
     * until setFirstNameComplete(false) runs.
     */
    public boolean getFirstNameComplete() {
        return mPreferences.getBoolean(PREF_IS_FIRST_NAME_ADDED, true);
    }

    public void setFirstNameComplete(boolean complete) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_IS_FIRST_NAME_ADDED, complete);
        editor.apply();
    }

    public String getUserID() {
        return mPreferences.getString(PREF_USER_ID, null);
    }

    public void storeUserID(String userID) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_USER_ID, userID);
        editor.apply();
    }

    /**
     * Removes the key instead of writing a value, after which getUserID returns null again.
     */
    public void removeUserID() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(PREF_USER_ID);
        editor.apply();
    }

    public void storeSettingsTabPosition(int position) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_TAB_POSITION, position);
        editor.apply();
    }

    /**
     * Returns -1 when no position is stored, which is below any zero-based tab index.
     */
    public int getSettingsTabPosition() {
        return mPreferences.getInt(PREF_TAB_POSITION, -1);
    }

    public void setAlarmVolume(int volume) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_ALARM_VOLUME, volume);
        editor.apply();
    }

    /**
     * The fallback is half the music stream maximum, truncated: a maximum of 15 gives 7.5f, cast
     * to 7. The AudioManager lookup runs on every call, even when a volume is stored, so context
     * must be non-null each time.
     */
    public int getAlarmVolume(Context context) {
        int defaultVal = (int) (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f);
        return mPreferences.getInt(PREF_ALARM_VOLUME, defaultVal);
    }

    public void setDefaultStreamVolume(int vol) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_DEFAULT_STREAM_VOLUME, vol);
        editor.apply();
    }

    public int getDefaultStreamVolume() {
        // Falls back to 1, not 0.
        return mPreferences.getInt(PREF_DEFAULT_STREAM_VOLUME, 1);
    }

    public boolean isDebugInProgress() {
        return mPreferences.getBoolean(PREF_IS_DEBUG_LOC, false);
    }

    public void setDebugInProgress(boolean config) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_IS_DEBUG_LOC, config);
        editor.apply();
    }

    /**
     * Returns 0 when no configuration has been selected.
     */
    public int getConfigSelected() {
        return mPreferences.getInt(PREF_CONFIG_SELECTED, 0);
    }

    public void setConfigSelected(int config) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_CONFIG_SELECTED, config);
        editor.apply();
    }

    /**
     * All four interval getters fall back to 0 and read ints written by the matching int setters.
     */
    public int getFGAInterval() {
        return mPreferences.getInt(PREF_FGA_INTERVAL, 0);
    }

    public int getFGNAInterval() {
        return mPreferences.getInt(PREF_FGNA_INTERVAL, 0);
    }

    public int getBGAInterval() {
        return mPreferences.getInt(PREF_BGA_INTERVAL, 0);
    }

    public int getBGNAInterval() {
        return mPreferences.getInt(PREF_BGNA_INTERVAL, 0);
    }

    public void setFGAInterval(int interval) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_FGA_INTERVAL, interval);
        editor.apply();
    }

    public void setFGNAInterval(int interval) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_FGNA_INTERVAL, interval);
        editor.apply();
    }

    public void setBGAInterval(int interval) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_BGA_INTERVAL, interval);
        editor.apply();
    }

    public void setBGNAInterval(int interval) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_BGNA_INTERVAL, interval);
        editor.apply();
    }

    /**
     * All four displacement getters fall back to 0 and read floats, so the keys must be written
     * with the float setters below.
     */
    public float getFGADisplacement() {
        return mPreferences.getFloat(PREF_FGA_DISPLACEMENT, 0);
    }

    public float getFGNADisplacement() {
        return mPreferences.getFloat(PREF_FGNA_DISPLACEMENT, 0);
    }

    public float getBGADisplacement() {
        return mPreferences.getFloat(PREF_BGA_DISPLACEMENT, 0);
    }

    public float getBGNADisplacement() {
        return mPreferences.getFloat(PREF_BGNA_DISPLACEMENT, 0);
    }

    public void setFGADisplacement(float disp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(PREF_FGA_DISPLACEMENT, disp);
        editor.apply();
    }

    public void setFGNADisplacement(float disp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(PREF_FGNA_DISPLACEMENT, disp);
        editor.apply();
    }

    public void setBGADisplacement(float disp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(PREF_BGA_DISPLACEMENT, disp);
        editor.apply();
    }

    public void setBGNADisplacement(float disp) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat(PREF_BGNA_DISPLACEMENT, disp);
        editor.apply();
    }

    /**
     * Stores a millisecond value as a long; getAlarmCountFutureMillis returns 0 until one is
     * stored.
     */
    public void storeAlarmCountFutureMillis(long millis) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_ALARM_COUNT_MILLIS, millis);
        editor.apply();
    }

    public long getAlarmCountFutureMillis() {
        return mPreferences.getLong(PREF_ALARM_COUNT_MILLIS, 0);
    }

    public void setHistoryInterval(int interval) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_HISTORY_INTERVAL, interval);
        editor.apply();
    }

    /**
     * Returns 0 until setHistoryInterval stores a value.
     */
    public int getHistoryInterval() {
        return mPreferences.getInt(PREF_HISTORY_INTERVAL, 0);
    }

    /**
     * Stores the given boolean unchanged under this flag's key; the getter reads false until then.
     */
    public void setHuaweiProtectedApps(boolean saveIfSkip) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_HUAWEI_PROTECTED_APPS, saveIfSkip);
        editor.apply();
    }

    public boolean getHuaweiProtectedApps() {
        return mPreferences.getBoolean(PREF_HUAWEI_PROTECTED_APPS, false);
    }

}

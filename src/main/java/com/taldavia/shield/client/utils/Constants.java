package com.taldavia.shield.client.utils;

/**
 * App-wide constants: fragment and request tags, the request types the response handlers switch on,
 * and the device identity read at start-up.
 */
public class Constants {

    /**
     * Fragment tags; a request is sent under the tag of the screen that handles its response, so each
     * value must be distinct.
     */
    public static final String FRAGMENT_ADD_DEVICE = "fragment_add_device";
    public static final String FRAGMENT_ADD_GEO_ZONE = "fragment_add_geo_zone";
    public static final String FRAGMENT_ALARM_CODE_SETTINGS = "fragment_alarm_code_settings";
    public static final String FRAGMENT_CANCEL_ALARM = "fragment_cancel_alarm";
    public static final String FRAGMENT_DEFAULT = "fragment_default";
    public static final String FRAGMENT_DEVICES = "fragment_devices";
    public static final String FRAGMENT_EMBEDDED_INTRO = "fragment_embedded_intro";
    public static final String FRAGMENT_EMBEDDED_LOGIN = "fragment_embedded_login";
    public static final String FRAGMENT_EMBEDDED_REGISTER = "fragment_embedded_register";
    public static final String FRAGMENT_FRIENDS = "fragment_friends";
    public static final String FRAGMENT_FRIENDS_CONFIRM = "fragment_friends_confirm";
    public static final String FRAGMENT_FRIENDS_GET = "fragment_friends_get";
    public static final String FRAGMENT_FRIENDS_REMOVE = "fragment_friends_remove";
    public static final String FRAGMENT_FRIENDS_SEARCH = "fragment_friends_search";
    public static final String FRAGMENT_FRIEND_DETAILS = "fragment_friend_details";
    public static final String FRAGMENT_GEOZONES = "fragment_geozones";
    public static final String FRAGMENT_GEOZONE_SETTINGS = "fragment_geozone_settings";
    public static final String FRAGMENT_GET_FRIEND_PUSH = "fragment_get_friend_push";
    public static final String FRAGMENT_GET_FRIEND_PUSH_ALARM = "fragment_get_friend_push_alarm";
    public static final String FRAGMENT_HISTORY = "fragment_history";
    public static final String FRAGMENT_IMAGE_CROPPER = "fragment_image_cropper";
    public static final String FRAGMENT_LOGIN = "fragment_login";
    public static final String FRAGMENT_LOGIN_FB = "fragment_login_fb";
    public static final String FRAGMENT_LOGIN_GPLUS = "fragment_login_gplus";
    public static final String FRAGMENT_MAIN = "fragment_main";
    public static final String FRAGMENT_REGISTER = "fragment_register";
    public static final String FRAGMENT_REPORTS = "fragment_reports";
    public static final String FRAGMENT_RESET_PASSWORD = "fragment_reset_password";
    public static final String FRAGMENT_SETTINGS = "fragment_settings";
    public static final String FRAGMENT_TERMS = "fragment_terms";

    public static final String LOGOUT = "logout";

    /**
     * What a request did, handed with its response to ResponseHandlers and ResponseCallback.
     */
    public enum REQUEST_TYPE {
        /**
         * All three logins share LOGIN, so a handler must use the tag to tell them apart.
         * REMOVE_FRIEND also covers declining or cancelling a request.
         */
        LOGIN, REGISTER, LOGOUT, RESET_PASSWORD, CHANGE_PASSWORD, GET_USER, UPDATE_USER,
        GET_FRIENDS, GET_FRIEND, SEARCH_FRIEND, CONFIRM_FRIEND, REMOVE_FRIEND, UPDATE_LOCATE_FRIEND,
        UPDATE_FRIEND_SHIELDNESS, ADD_DEVICE, UPDATE_DEVICE, DELETE_DEVICE, UPDATE_CURRENT_DEVICE,
        GET_DEVICE_HISTORY, GET_GEOZONES, DELETE_GEOZONE, ALARM_TRIGGER, ALARM_DELETE, SEND_DATA
    }

    /**
     * Status code handed to onError when no HTTP response arrived (a transport failure or an
     * unreadable body); it is outside the HTTP range.
     */
    public static final int PFO_RESPONSE_CODE_EXCEPTION = -1;

    /** Device type of this app on the server; DevicesAdapter.DEV_TYPE_ANDROID. */
    public static final int DEVICE_TYPE = 2;

    /** Set in BaseActivity.onCreate: the phone's IMEI, its ANDROID_ID and the OS release. */
    public static String IMEI;
    /**
     * These are static and not final, so they stay null in this process until
     * BaseActivity.onCreate has run, for example in a service started before any screen.
     */
    public static String DEVICE_UUID;
    public static String OS_VERSION;

    /** Extra that carries a Google access token back to MainActivity.onActivityResult. */
    public static final String AUTH_TOKEN = "authtoken";

    /** OAuth2 scope asked for with GoogleAuthUtil.getToken ("oauth2:" + scope). */
    public static final String SCOPE_GOOGLE_EMAIL_READ = "https://www.googleapis.com/auth/userinfo.email";

    /** Private file that keeps the location fixes not yet sent to the server. */
    public static final String SER_LOCATIONS_FILE = "locations.ser";

    /** Digits of the alarm PIN. */
    public static final int CANCEL_ALARM_DIGITS_FOUR = 4;
}

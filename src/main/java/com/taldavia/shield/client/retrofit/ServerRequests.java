package com.taldavia.shield.client.retrofit;

import android.content.Context;
import android.util.Log;

import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.models.Device;
import com.taldavia.shield.client.models.User;
import com.taldavia.shield.client.retrofit.requestbodies.BodyAddDevice;
import com.taldavia.shield.client.retrofit.requestbodies.BodyAlarmTriggerRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyChangePassword;
import com.taldavia.shield.client.retrofit.requestbodies.BodyFriendLocateAbilityRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyFriendShieldAbilityRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyLocationRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyLoginFBRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyLoginGPlusRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyLoginRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyRegisterRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyResetPasswordRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodySearchFriendRequest;
import com.taldavia.shield.client.retrofit.requestbodies.BodyUpdateCurrentDevice;
import com.taldavia.shield.client.retrofit.requestbodies.BodyUserRequest;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.Constants.REQUEST_TYPE;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;

import java.net.SocketTimeoutException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends every server request of the app. Each method builds the call with its headers, enqueues
 * it and hands the result to ResponseHandlers under the caller's tag and the request type, so the
 * caller needs no Looper and may call from any thread. Answers reach the context only when it
 * implements ResponseCallback.
 */
public class ServerRequests {

    /**
     * Log tag taken from the class name, so log lines follow a rename of the class.
     */
    public static final String TAG = ServerRequests.class.getSimpleName();

    /**
     * Client credentials sent with every login.
     */
    public static final String CLIENT_ID = "shield_android";
    public static final String CLIENT_SECRET = "shield_android_secret";

    /**
     * Sent as the Content-Type header of calls whose body the Gson converter writes as JSON.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Built once and shared by every request; read and written only inside the synchronized
     * getService, so two threads cannot build it twice.
     */
    private static RetrofitServiceInterfaces sService;

    /**
     * Builds the service on first use, for the base URL in the system property
     * "shield.server.url" or else the server_url resource. A request without a context can only
     * use a service built before.
     */
    private static synchronized RetrofitServiceInterfaces getService(Context context) {
        // Retrofit rejects a base URL whose path does not end in '/', so both the system property
        // and the resource must end in one.
        if (sService == null && context != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("shield.server.url", context.getString(R.string.server_url)))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // The proxy is made once here; each request afterwards only creates a new Call from
            // it.
            sService = retrofit.create(RetrofitServiceInterfaces.class);
        }
        return sService;
    }

    /**
     * The device's language code, for example "en", sent as the language argument of most calls.
     * It is read per request, so a locale change applies to the next one.
     */
    private static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The stored access token as a bearer header value, for example "Bearer abc123". It is read
     * per request, so a new login's token applies to the next call.
     */
    private static String getAuthorization(Context context) {
        return "Bearer " + SharedPreferencesHelper.getInstance(context).getToken();
    }

    /**
     * Enqueues the call and routes its response or failure to ResponseHandlers.
     */
    private static <T> void enqueue(Call<T> call, final Context context, final String tag,
                                    final REQUEST_TYPE requestType, final Object... params) {
        // On Android, Retrofit runs these callbacks on the main thread, so the handlers may touch
        // views.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // HTTP error answers such as 401 or 500 also arrive here, not in onFailure;
                // ResponseHandlers tells them apart from success.
                ResponseHandlers.handleResponse(response, context, tag, requestType, params);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Only transport errors and bodies the converter cannot read reach this branch.
                ResponseHandlers.handleFailure(context, t, tag, requestType, params);
            }
        });
    }

    /**
     * Enqueues an alarm call with the application as params[0]. A failure to reach the server is
     * told to the caller like any failure (which stays quiet while retries run), then goes to the
     * alarm retry path; a timeout is recorded so the final give-up shows no generic toast.
     */
    private static <T> void enqueueAlarm(Call<T> call, final Context context, final MainApplication application,
                                         final String tag, final REQUEST_TYPE requestType) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                ResponseHandlers.handleResponse(response, context, tag, requestType, application);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Only a timeout sets the flag, and it is set before either handler runs, so both
                // already see it. Other failures leave the flag as it was.
                if (t instanceof SocketTimeoutException) {
                    SharedPreferencesHelper.getInstance(application).setAlarmConnectionTimeout(true);
                }
                ResponseHandlers.handleFailure(context, t, tag, requestType, application);
                // Runs after handleFailure, so the caller hears of the failure before the retry
                // path starts.
                ResponseHandlers.handleAlarmFail(context, application, null, requestType, true, tag);
            }
        });
    }

    /**
     * Sends no authorization header, since no token exists before the account does.
     */
    public static void register(Context context, String email, String password, String firstName, String tag) {
        enqueue(getService(context).registerUser(new BodyRegisterRequest(email, password, firstName),
                getLanguage(), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.REGISTER);
    }

    public static void login(Context context, String email, String password, Device device, String tag) {
        // Login calls carry no bearer header; the access token comes back in LoginResponse.
        enqueue(getService(context).login(new BodyLoginRequest(email, password, CLIENT_ID, CLIENT_SECRET, device),
                getLanguage(), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.LOGIN);
    }

    public static void loginWithFacebook(Context context, String accessToken, Device device, String tag) {
        // Shares REQUEST_TYPE.LOGIN with the email and Google logins, so one handler stores the
        // token of any login and only the tag tells them apart.
        enqueue(getService(context).loginWithFacebook(new BodyLoginFBRequest(accessToken, CLIENT_ID, CLIENT_SECRET, device),
                getLanguage(), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.LOGIN);
    }

    /**
     * Called off the main thread, and with a null context when the app is not visible; the answer
     * then reaches no screen.
     */
    public static void loginWithGPlus(Context context, String accessToken, Device device, String tag) {
        RetrofitServiceInterfaces service = getService(context);
        // A null service means the context was null and no earlier request had built one; then
        // nothing is sent and no callback fires.
        if (service == null) {
            Log.d(TAG, "loginWithGPlus: no context to reach the server with.");
            return;
        }
        enqueue(service.loginWithGPlus(new BodyLoginGPlusRequest(accessToken, CLIENT_ID, CLIENT_SECRET, device),
                getLanguage(), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.LOGIN);
    }

    public static void resetPassword(Context context, String email, String tag) {
        enqueue(getService(context).resetPassword(new BodyResetPasswordRequest(email),
                getLanguage(), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.RESET_PASSWORD);
    }

    /**
     * Uses the given access token rather than the stored one.
     */
    public static void changePassword(Context context, String tag, String oldPassword, String newPassword, String token) {
        // The header is built from the argument, so this works before the token is stored.
        enqueue(getService(context).changePassword(new BodyChangePassword(oldPassword, newPassword),
                getLanguage(), CONTENT_TYPE_JSON, "Bearer " + token), context, tag, REQUEST_TYPE.CHANGE_PASSWORD);
    }

    public static void logout(Context context, String tag) {
        // The header is built now, at enqueue time, so clearing the stored token right after this
        // call does not change the request.
        enqueue(getService(context).logout(getLanguage(), getAuthorization(context)),
                context, tag, REQUEST_TYPE.LOGOUT);
    }

    public static void getUser(Context context, String tag) {
        enqueue(getService(context).getUser(getLanguage(), getAuthorization(context)),
                context, tag, REQUEST_TYPE.GET_USER);
    }

    /**
     * Sends the profile fields of the user that are not null.
     */
    public static void updateUser(Context context, User user, String tag) {
        enqueue(getService(context).updateUser(new BodyUserRequest(user), getLanguage(),
                getAuthorization(context), CONTENT_TYPE_JSON), context, tag, REQUEST_TYPE.UPDATE_USER);
    }

    public static void sendData(Context context, BodyLocationRequest body, String tag) {
        enqueue(getService(context).sendData(body, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.SEND_DATA);
    }

    public static void getFriends(Context context, String tag) {
        enqueue(getService(context).getFriends(getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.GET_FRIENDS);
    }

    public static void getFriend(Context context, String friendId, String tag) {
        enqueue(getService(context).getFriend(friendId, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.GET_FRIEND);
    }

    /**
     * The display name goes with the result as params[0], for the "request sent" message when the
     * answer names no one.
     */
    public static void searchFriend(Context context, BodySearchFriendRequest body, String tag, String displayName) {
        enqueue(getService(context).searchFriend(body, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.SEARCH_FRIEND, displayName);
    }

    public static void confirmFriend(Context context, String userId, String tag) {
        enqueue(getService(context).confirmFriend(userId, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.CONFIRM_FRIEND);
    }

    /**
     * Declines or cancels a friend request, or ends a friendship.
     */
    public static void removeFriendRequest(Context context, String friendId, String tag) {
        enqueue(getService(context).cancelFriend(friendId, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.REMOVE_FRIEND);
    }

    public static void updateFriendLocateAbility(Context context, String tag, BodyFriendLocateAbilityRequest body, String friendId) {
        // This call sends no language value, like the shield ability update, addDevice and the
        // geozone calls.
        enqueue(getService(context).updateFriendLocateAbility(body, friendId, getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.UPDATE_LOCATE_FRIEND);
    }

    public static void updateFriendShieldAbility(Context context, String tag, BodyFriendShieldAbilityRequest body, String friendId) {
        enqueue(getService(context).updateFriendShieldAbility(body, friendId, getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.UPDATE_FRIEND_SHIELDNESS);
    }

    public static void addDevice(Context context, String tag, BodyAddDevice body) {
        enqueue(getService(context).addDevice(body, getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.ADD_DEVICE);
    }

    public static void updateDevice(Context context, String tag, String deviceId, BodyAddDevice body) {
        enqueue(getService(context).updateDevice(deviceId, body, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.UPDATE_DEVICE);
    }

    public static void deleteDevice(Context context, String tag, String deviceId) {
        enqueue(getService(context).deleteDevice(deviceId, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.DELETE_DEVICE);
    }

    /**
     * Sets the push token of the device this login belongs to.
     */
    public static void updateCurrentDevice(Context context, String tag, BodyUpdateCurrentDevice body) {
        enqueue(getService(context).updateCurrentDevice(body, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.UPDATE_CURRENT_DEVICE);
    }

    public static void getDeviceHistory(Context context, String tag, String deviceId) {
        enqueue(getService(context).getDeviceHistory(deviceId, getLanguage(), getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.GET_DEVICE_HISTORY);
    }

    public static void getGeozones(Context context, String tag) {
        enqueue(getService(context).getGeozones(getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.GET_GEOZONES);
    }

    public static void deleteGeozone(Context context, String tag, String geozoneId) {
        enqueue(getService(context).deleteGeozone(geozoneId, getAuthorization(context), CONTENT_TYPE_JSON),
                context, tag, REQUEST_TYPE.DELETE_GEOZONE);
    }

    /**
     * Turns this device's alarm on at once. The request is marked ongoing and of the trigger type
     * before it is sent, so it can be resent until the server confirms it.
     */
    public static void alarm(Context context, MainApplication application, String tag) {
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(application);
        pref.setOngoingAlarmRequest(true);
        // true marks a trigger; deleteAlarm writes false for a dismiss.
        pref.setAlarmType(true);
        // The service and token come from the application rather than the possibly null screen
        // context, so an alarm can go out with no screen open.
        enqueueAlarm(getService(application).alarmTrigger(new BodyAlarmTriggerRequest(0), getLanguage(),
                CONTENT_TYPE_JSON, getAuthorization(application)), context, application, tag, REQUEST_TYPE.ALARM_TRIGGER);
    }

    /**
     * Turns this device's alarm off. The request is marked ongoing and of the dismiss type before
     * it is sent, so it can be resent until the server confirms it.
     */
    public static void deleteAlarm(Context context, MainApplication application, String tag) {
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(application);
        pref.setOngoingAlarmRequest(true);
        pref.setAlarmType(false);
        // The dismiss call sends no body, only the language, content type and authorization
        // headers.
        enqueueAlarm(getService(application).alarmDelete(getLanguage(), CONTENT_TYPE_JSON,
                getAuthorization(application)), context, application, tag, REQUEST_TYPE.ALARM_DELETE);
    }
}

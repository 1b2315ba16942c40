/*
 * Turns the results of Retrofit 2 calls into app state changes, notifications and callbacks.
 * handleResponse sends a null or unsuccessful response to handleErrorResponse and everything else
 * to handleSuccessResponse, while handleFailure covers calls that produced no response at all.
 * Success is routed first by request tag (friend and alarm push enrichment), then by request type
 * (location upload, alarm trigger or delete). Alarm requests share state through
 * SharedPreferencesHelper: the ongoing-request flag, retry count, active flag, trigger/delete type
 * and connection-timeout flag. Failed alarm requests are re-sent after 5 seconds while the stored
 * retry count is below 9. Results reach the caller only when the passed context implements
 * ResponseCallback.
 */
package com.taldavia.shield.client.retrofit;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.valdador.android.GMBaseActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.taldavia.shield.client.MainApplication;
import com.taldavia.shield.client.R;
import com.taldavia.shield.client.interfaces.ResponseCallback;
import com.taldavia.shield.client.locations.LocationsManager;
import com.taldavia.shield.client.models.Devices;
import com.taldavia.shield.client.models.Friend;
import com.taldavia.shield.client.models.push.PushBase;
import com.taldavia.shield.client.notifications.InstantNotification;
import com.taldavia.shield.client.retrofit.responsebodies.ErrorArrayResponse;
import com.taldavia.shield.client.retrofit.responsebodies.ErrorResponse;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.utils.Constants;
import com.taldavia.shield.client.utils.SharedPreferencesHelper;
import com.taldavia.shield.client.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ResponseHandlers {

    public static final String TAG = ResponseHandlers.class.getSimpleName();

    /**
     * Callback method for responses of Retrofit 2 and handling of any error/exception
     *
     * @param response    the response
     * @param context     the context
     * @param requestType the (REQUEST, SEND_DATA) constant
     * @param requestTag  the request tag
     * @param params      other params
     * @param <T>         type parameter
     */
    public static <T> void handleResponse(Response<T> response, Context context,
                                          String requestTag, Constants.REQUEST_TYPE requestType,
                                          Object... params) {
        // A null response counts as an error; handleErrorResponse and the helpers it calls all
        // check for null before reading the code or body.
        if (response == null || !response.isSuccess()) {
            handleErrorResponse(response, context, requestTag, requestType, params);
        } else {
            handleSuccessResponse(response, context, requestTag, requestType, params);
        }
    }

    /**
     * On success.
     *
     * @param response    the response
     * @param context     the context
     * @param requestTag  the request tag
     * @param requestType the request type
     * @param params      the params
     * @param <T>         the type parameter
     */
    public static <T> void handleSuccessResponse(Response<T> response, Context context,
                                                 String requestTag, Constants.REQUEST_TYPE requestType,
                                                 Object... params) {
        Log.d(TAG, "handleSuccessResponse.");

        // The tag checks come before the type checks, so a friend push tag wins whatever
        // requestType is. These branches cast the body to FriendsResponse and never notify the
        // callback.
        if (Constants.FRAGMENT_GET_FRIEND_PUSH.equalsIgnoreCase(requestTag)) {
            handleGetFriendPush(context, (FriendsResponse) response.body());
        } else if (Constants.FRAGMENT_GET_FRIEND_PUSH_ALARM.equalsIgnoreCase(requestTag)) {
            handleGetFriendAlarm(context, (FriendsResponse) response.body());
        } else if (requestType == Constants.REQUEST_TYPE.SEND_DATA) {
            // A successful location upload only removes the stored locations file; the callback is
            // not told about it.
            Utils.deleteFile(Constants.SER_LOCATIONS_FILE, context);
        } else {
            // For alarm types params[0] must be the MainApplication, otherwise the cast or the
            // index fails. Alarm state is updated before onSuccess runs, so the callback sees the
            // new preferences.
            if (requestType == Constants.REQUEST_TYPE.ALARM_TRIGGER ||
                    requestType == Constants.REQUEST_TYPE.ALARM_DELETE) {
                handleAlarmSuccess(context, (MainApplication) params[0], response, requestType);
            }

            // instanceof is already false for null, so only a context that implements
            // ResponseCallback receives the result.
            if (context != null && context instanceof ResponseCallback) {
                ResponseCallback responseCallback = (ResponseCallback) context;
                Log.d(TAG, response.getClass().getSimpleName() + " successful..");
                //noinspection unchecked
                responseCallback.onSuccess(response, requestTag, requestType, params);
            }
        }
    }

    /**
     * On error.
     *
     * @param response    the response
     * @param context     the context
     * @param requestTag  the request tag
     * @param requestType the request type
     * @param params      the params
     */
    public static <T> void handleErrorResponse(Response<T> response, Context context,
                                               String requestTag, Constants.REQUEST_TYPE requestType,
                                               Object... params) {

        // Alarm failures go through the retry logic with retry enabled. When retries are used up,
        // handleAlarmFail also calls onError without params, and the generic onError below still
        // runs, so the callback can receive two onError calls for one failure.
        if (requestType == Constants.REQUEST_TYPE.ALARM_TRIGGER ||
                requestType == Constants.REQUEST_TYPE.ALARM_DELETE) {

            handleAlarmFail(context, (MainApplication) params[0], response,
                    requestType, true, requestTag);
        }

        ResponseCallback responseCallback = null;
        if (context != null && context instanceof ResponseCallback) {
            responseCallback = (ResponseCallback) context;
        }
        // The body is null when there is no response, no error body, or the error body cannot be
        // parsed as JSON; in all these cases a generic toast is shown if a context exists.
        ErrorResponse body = getBodyFromResponse(response);
        if (body == null && context != null) {
            Log.d(TAG, "Request failed. Something fishy.");
            GMBaseActivity.showToast(context, "Something wrong, please try again.",
                    Toast.LENGTH_SHORT, true);
        }

        if (responseCallback != null) {
            // With no response there is no HTTP code, so PFO_RESPONSE_CODE_EXCEPTION stands in as
            // the code.
            responseCallback.onError(response != null ? response.code() : Constants.PFO_RESPONSE_CODE_EXCEPTION,
                    body, requestTag, requestType, params);
        }
    }


    /**
     * On failure.
     *
     * @param context     the context
     * @param t           the throwable
     * @param requestTag  the request tag
     * @param requestType the request type
     * @param params      the params
     */
    public static void handleFailure(Context context, Throwable t, String requestTag,
                                     Constants.REQUEST_TYPE requestType, Object... params) {
        // Network or conversion failures have no response, so the callback gets the exception code
        // and a null body, and no toast is shown.
        Log.d(TAG, "response failure for request type : " + requestType + ". Message : " + t.getMessage());
        Log.d(TAG, "response failure. Cause : " + t.getCause());
        t.printStackTrace();

        ResponseCallback responseCallback = null;
        if (context != null && context instanceof ResponseCallback) {
            responseCallback = (ResponseCallback) context;
        }
        if (responseCallback != null) {
            responseCallback.onError(Constants.PFO_RESPONSE_CODE_EXCEPTION, null,
                    requestTag, requestType, params);
        }
    }

    /**
     * The ongoing-request flag is cleared for any response that reaches here. Only codes 200 and
     * 208 change the alarm state; any other success code leaves the retry count and the active
     * flag as they were.
     */
    private static <T> void handleAlarmSuccess(Context context, MainApplication appContext,
                                               Response<T> response, Constants.REQUEST_TYPE requestType) {

        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(appContext);
        InstantNotification instantNotification;
        pref.setOngoingAlarmRequest(false);

        if (response != null && (response.code() == 200 || response.code() == 208)) {

            pref.setAlarmRetryCount(0);
            /**
             * Alarm is on.
             */
            if (pref.isAlarmTypeTrigger()) {
                pref.setAlarmActive(true);
            } else {
                /**
                 * Alarm has just been turned off.
                 */
                pref.setAlarmActive(false);
                instantNotification = InstantNotification.getInstance(appContext);
                instantNotification.showNotification(appContext.getResources().getString(R.string
                                .alarm_dismissed), InstantNotification.Action.ACTION_OPEN, false,
                        false, true, false);
            }
            // Location tracking is started after both a successful trigger and a successful
            // dismiss.
            LocationsManager.getInstance(appContext).trackLocations();
        }
    }

    /**
     * There are three outcomes: a 401 stops at once without retrying, other failures are retried
     * while the count is below 9, and after that the request is given up and reported.
     */
    public static <T> void handleAlarmFail(Context context, final MainApplication appContext,
                                           Response<T> response, Constants.REQUEST_TYPE requestType, boolean retry, final String requestTag) {
        final SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(appContext);
        InstantNotification instantNotification;
        if (response != null && response.code() == 401) {
            pref.setOngoingAlarmRequest(false);
            pref.setAlarmRetryCount(0);
            if (pref.isAlarmTypeTrigger()) {
                instantNotification = InstantNotification.getInstance(appContext);
                instantNotification.showNotification(appContext.getResources().getString(R.string
                                .alarm_trigger_failed), InstantNotification.Action.ACTION_OPEN, false,
                        false, true, false);
            } else {
                handleDismissFailed(appContext);
            }
        } else if (retry && pref.getAlarmRetryCount() < 9) {
            Log.d(TAG, "Retry alarm!");
            // A Handler built with no arguments uses the calling thread's Looper, so this call
            // must come from a thread that has one.
            Handler handler = new Handler();
            final Context handlerContext = context;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pref.isAlarmTypeTrigger()) {
                        // The retry re-sends the request type stored in preferences, and it uses
                        // the FRAGMENT_CANCEL_ALARM tag rather than the original requestTag.
                        ServerRequests.alarm(handlerContext, appContext, Constants.FRAGMENT_CANCEL_ALARM);
                    } else {
                        ServerRequests.deleteAlarm(handlerContext, appContext, Constants.FRAGMENT_CANCEL_ALARM);
                    }
                    // The count goes up only after the request has been re-sent. Starting at 0,
                    // failures at counts 0 through 8 each schedule a retry, and the failure seen
                    // at 9 reaches the give-up branch.
                    pref.setAlarmRetryCount(pref.getAlarmRetryCount() + 1);
                }
            }, 5000L);
        } else {
            Log.d(TAG, "Retries are over, giving up!");

            ErrorResponse body = getBodyFromResponse(response);
            // The generic toast is skipped when the connection-timeout flag is set, and that flag
            // is then cleared, so it only suppresses this one report.
            if (!SharedPreferencesHelper.getInstance(appContext).isAlarmConnectionTimeout()) {
                if (body == null) {
                    GMBaseActivity.showToast(appContext, "Something wrong, " +
                            "please try again.", Toast.LENGTH_SHORT, true);
                }
            }
            // Resetting all three values lets the next alarm request start with no retries used
            // and no request marked as ongoing.
            pref.setAlarmConnectionTimeout(false);
            pref.setOngoingAlarmRequest(false);
            pref.setAlarmRetryCount(0);

            if (pref.isAlarmTypeTrigger()) {
                instantNotification = InstantNotification.getInstance(appContext);
                instantNotification.showNotification(appContext.getResources().getString(R.string
                                .alarm_trigger_failed), InstantNotification.Action.ACTION_OPEN, false,
                        false, true, false);
            } else {
                handleDismissFailed(appContext);
            }

            ResponseCallback responseCallback = null;
            if (context != null && context instanceof ResponseCallback) {
                // params are not passed on, unlike the other onError calls.
                responseCallback = (ResponseCallback) context;
            }
            if (responseCallback != null) {
                responseCallback.onError(response != null ? response.code() : Constants.PFO_RESPONSE_CODE_EXCEPTION,
                        body, requestTag, requestType);
            }
        }
    }

    /**
     * If the alarm is still marked active, the user is told that it was not dismissed, through a
     * notification with ACTION_ALARM and a toast. Otherwise only a "no alarm to dismiss"
     * notification is shown.
     */
    private static void handleDismissFailed(Context context) {
        SharedPreferencesHelper pref = SharedPreferencesHelper.getInstance(context);
        InstantNotification instantNotification;
        if (pref.isAlarmActive()) {
            instantNotification = InstantNotification.getInstance(context);
            instantNotification.showNotification(context.getResources().getString(R.string
                    .alarm_not_dismissed), InstantNotification.Action.ACTION_ALARM, false,
                    true, false, false);
            GMBaseActivity.showToast(context, context.getString(R.string.alarm_not_dismissed),
                    Toast.LENGTH_SHORT, true);
        } else {
            instantNotification = InstantNotification.getInstance(context);
            instantNotification.showNotification(context.getResources().getString(R.string.no_alarm_to_dismiss),
                    InstantNotification.Action.ACTION_OPEN, false,
                    false, false, false);
        }
    }

    @Nullable
    private static <T> ErrorResponse getBodyFromResponse(Response<T> response) {
        ErrorResponse errorResponse;
        Gson gson = null;

        final Type stringListType = new TypeToken<List<String>>() {
        }.getType();
        // Fields of type List<String> in the error body accept a JSON array, a single object or a
        // single primitive. For example, "email taken" becomes ["email taken"]. Any other JSON
        // kind gives an empty list.
        gson = new GsonBuilder().registerTypeAdapter(stringListType, new JsonDeserializer<List<String>>() {
            @Override
            public List<String> deserialize(final JsonElement json, final Type typeOfT,
                                            final JsonDeserializationContext context) throws JsonParseException {
                final List<String> descriptions = new ArrayList<String>();
                if (json.isJsonArray()) {
                    for (final JsonElement e : json.getAsJsonArray()) {
                        descriptions.add(context.deserialize(e, String.class));
                    }
                } else if (json.isJsonObject() || json.isJsonPrimitive()) {
                    descriptions.add(context.deserialize(json, String.class));
                }
                return descriptions;
            }
        }).create();

        /*
         * Get error body from server.
         */
        if (response != null && response.errorBody() != null) {
            try {
                // errorBody() is called a second time here. The null check above only holds if
                // both calls return the same object. The body is read from a copy of its buffer,
                // so a later call (the alarm handling and then the generic handling) reads it too.
                okio.BufferedSource source = response.errorBody().source();
                // Asking for Long.MAX_VALUE bytes loads the whole body into the buffer before it
                // is copied.
                source.request(Long.MAX_VALUE);
                String stringBody = source.buffer().clone().readUtf8();
                // The text is parsed as ErrorArrayResponse and returned as its ErrorResponse
                // supertype, so callers only see the base type.
                errorResponse = gson.fromJson(stringBody, ErrorArrayResponse.class);
                Log.e(TAG, "ERROR " + errorResponse);
                return errorResponse;
            } catch (JsonSyntaxException e) {
                // ignored, no parsable error body
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rebuilds a friend push notification from the push body and message saved in preferences,
     * filling in names and a picture from the fetched friends data.
     */
    private static void handleGetFriendPush(Context context, FriendsResponse friendsResponse) {
        Log.d(TAG, "handleGetFriendPush...");
        String body = SharedPreferencesHelper.getInstance(context).getFriendPushBody();
        String message = SharedPreferencesHelper.getInstance(context).getFriendPushMessage();
        Gson gson = new Gson();
        PushBase pushBase = gson.fromJson(body, PushBase.class);
        String firstName = null;
        String lastName = null;
        String picture = null;
        // For a friend request, the first invitation whose id matches the push's friend id,
        // ignoring case, supplies the name and picture.
        if (InstantNotification.TYPE_FRIEND_REQUEST.equalsIgnoreCase(pushBase.getType())) {
            List<Friend> invitations = friendsResponse.getInvitations();
            if (invitations != null && invitations.size() >= 1) {
                for (int i = 0; i < invitations.size(); i++) {
                    if (pushBase.getData().getFriendId().equalsIgnoreCase(invitations.get(i).getId
                            ())) {
                        firstName = invitations.get(i).getFirstName();
                        lastName = invitations.get(i).getLastName();
                        picture = invitations.get(i).getPicture();
                        break;
                    }
                }
            }
        } else if (InstantNotification.TYPE_FRIEND_CONFIRM.equalsIgnoreCase(pushBase.getType())) {
            // For a confirmation, the first entry of the friends list is used, with no id match.
            if (friendsResponse.getFriends() != null && friendsResponse.getFriends().size() > 0 &&
                    friendsResponse.getFriends().get(0) != null) {
                firstName = friendsResponse.getFriends().get(0).getFirstName();
                lastName = friendsResponse.getFriends().get(0).getLastName();
                picture = friendsResponse.getFriends().get(0).getPicture();
            }
        }
        // These setters run even when nothing matched, so the names and picture are then set to
        // null before the push is serialized again.
        pushBase.getData().setFirstName(firstName);
        pushBase.getData().setLastName(lastName);
        pushBase.getData().setPicture(picture);
        InstantNotification instantNotification = InstantNotification.getInstance(context);
        instantNotification.showPushNotification(message, gson.toJson(pushBase), true, pushBase.getType());
    }

    /**
     * Rebuilds an alarm push notification by finding, among all friends' devices, the device whose
     * id matches the push's device id.
     */
    private static void handleGetFriendAlarm(Context context, FriendsResponse friendsResponse) {
        Log.d(TAG, "handleGetFriendAlarm.");
        String body = SharedPreferencesHelper.getInstance(context).getAlarmPushBody();
        String message = SharedPreferencesHelper.getInstance(context).getAlarmPushMessage();
        Gson gson = new Gson();
        PushBase pushBase = gson.fromJson(body, PushBase.class);
        String deviceName = null;
        String picture = null;
        if (InstantNotification.TYPE_ALARM_TRIGGER.equalsIgnoreCase(pushBase.getType()) ||
                InstantNotification.TYPE_ALARM_DISMISS.equalsIgnoreCase(pushBase.getType())) {

            List<Friend> friends = friendsResponse.getFriends();
            if (friends != null && friends.size() >= 1) {
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).getDevices() != null && friends.get(i).getDevices().size() >= 1) {
                        // There is no break, so if several devices match, the last one found
                        // supplies the name and picture.
                        for (int y = 0; y < friends.get(i).getDevices().size(); y++) {
                            if (pushBase.getData().getDeviceId().equalsIgnoreCase(friends.get(i)
                                    .getDevices().get(y).getId())) {
                                deviceName = friends.get(i).getDevices().get(y).getDeviceProperties().getDeviceName();
                                picture = friends.get(i).getDevices().get(y).getPicture();
                            }
                        }
                    }
                }
            }
        }
        // The device name is stored in the firstName field of the push data, so the notification
        // shows it in place of a person's first name.
        pushBase.getData().setFirstName(deviceName);
        pushBase.getData().setPicture(picture);

        // The message also appears as a long toast, but only for dismiss pushes and only while
        // preferences say the app is visible.
        if (SharedPreferencesHelper.getInstance(context).getAppVisibility() &&
                InstantNotification.TYPE_ALARM_DISMISS.equalsIgnoreCase(pushBase.getType())) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        InstantNotification instantNotification = InstantNotification.getInstance(context);
        instantNotification.showPushNotification(message, gson.toJson(pushBase), true, pushBase.getType());
    }
}

package com.taldavia.shield.client.retrofit;

import com.taldavia.shield.client.models.DeviceHistory;
import com.taldavia.shield.client.models.Geozone;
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
import com.taldavia.shield.client.retrofit.responsebodies.AlarmTriggerResponseBody;
import com.taldavia.shield.client.retrofit.responsebodies.DeviceResponse;
import com.taldavia.shield.client.retrofit.responsebodies.DevicesResponse;
import com.taldavia.shield.client.retrofit.responsebodies.FriendsResponse;
import com.taldavia.shield.client.retrofit.responsebodies.GeozoneResponse;
import com.taldavia.shield.client.retrofit.responsebodies.LoginResponse;
import com.taldavia.shield.client.retrofit.responsebodies.ResetPasswordResponse;
import com.taldavia.shield.client.retrofit.responsebodies.SearchFriendsResponse;
import com.taldavia.shield.client.retrofit.responsebodies.UserResponse;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The Retrofit 2 definition of the server API. Paths are relative to the base URL of the Retrofit
 * instance. Header values come from the caller, so a null value leaves that header out.
 */
public interface RetrofitServiceInterfaces {

    /**
     * Creates a user.
     *
     * @param bodyRegisterRequest contains valued must and required for creating a new user
     */
    @POST("register")
    Call<User> registerUser(@Body BodyRegisterRequest bodyRegisterRequest, @Header("Accept-Language") String language,
                            @Header("Content-Type") String json);


    /**
     * Get the user from server.
     *
     *
     * @param authentication authentication key.
     */
    @GET("user")
    Call<UserResponse> getUser(@Header("Accept-Language") String language,
                               @Header("Authorization") String authentication);

    /**
     * Change your password.
     *
     * @param bodyChangePassword passwordOld and password
     */
    @PUT("user/password")
    Call<Void> changePassword(@Body BodyChangePassword bodyChangePassword,
                              @Header("Accept-Language") String language,
                              @Header("Content-Type") String json,
                              @Header("Authorization") String authentication);

    /**
     * Update user.
     *
     * @param bodyUserRequest contains changed value in username or email
     */
    @PUT("user")
    Call<UserResponse> updateUser(@Body BodyUserRequest bodyUserRequest,
                                  @Header("Accept-Language") String language,
                                  @Header("Authorization") String authentication,
                                  @Header("Content-Type") String json);

    /**
     * Reset password.
     *
     * @param bodyResetPasswordRequest email
     */
    @POST("resetpass")
    Call<ResetPasswordResponse> resetPassword(@Body BodyResetPasswordRequest bodyResetPasswordRequest,
                                              @Header("Accept-Language") String language,
                                              @Header("Content-Type") String json);

    /*
     * Logout the user.
     */
    @GET("logout")
    Call<JSONObject> logout(@Header("Accept-Language") String language,
                            @Header("Authorization") String authentication);


    /**
     * Tracking devices location.
     *
     * @param bodyLocationRequest - location{} -- required. location.point {lat, lng} -- required.
     *                            batteryLevel(optional float), dateAcquired (optional date),
     *                            speed(optional Float), speedAccuracy (Optional float),
     *                            dateExpired (Optional date)
     */
    @PUT("location")
    Call<Void> sendData(@Body BodyLocationRequest bodyLocationRequest,
                        @Header("Accept-Language") String language,
                        @Header("Authorization") String authentication,
                        @Header("Content-Type") String json);

    /**
     * Email and password login. None of the three login calls sends Authorization, since they
     * obtain the credentials.
     */
    @POST("authenticate")
    Call<LoginResponse> login(@Body BodyLoginRequest bodyLoginRequest,
                              @Header("Accept-Language") String language,
                              @Header("Content-Type") String json);

    @POST("authenticate/facebook")
    Call<LoginResponse> loginWithFacebook(@Body BodyLoginFBRequest bodyLoginFbRequest,
                                          @Header("Accept-Language") String language,
                                          @Header("Content-Type") String json);

    @POST("authenticate/google")
    Call<LoginResponse> loginWithGPlus(@Body BodyLoginGPlusRequest bodyLoginGPlusRequest,
                                       @Header("Accept-Language") String language,
                                       @Header("Content-Type") String json);

    /**
     * Get all the friends.
     *
     *
     *
     * @param authentication authentication key.
     */
    @GET("friend")
    Call<FriendsResponse> getFriends(@Header("Accept-Language") String language,
                                     @Header("Authorization") String authentication,
                                     @Header("Content-Type") String json);

    /**
     * Get specific friend using id
     *
     *
     * @param authentication authentication key.
     * @param id            id of the friend.
     */
    @GET("friend/{id}")
    Call<FriendsResponse> getFriend(@Path("id") String id,
                                    @Header("Accept-Language") String language,
                                    @Header("Authorization") String authentication,
                                    @Header("Content-Type") String json);


    /**
     * Update friend
     *
     * @param bodyFriendLocateAbilityRequest locate map
     * @param id                          id of the friend.
     * @param authentication              authentication key.
     */
    @PUT("friend/{id}/locate")
    Call<FriendsResponse> updateFriendLocateAbility(@Body BodyFriendLocateAbilityRequest bodyFriendLocateAbilityRequest,
                                                    @Path("id") String id,
                                                    @Header("Authorization") String authentication,
                                                    @Header("Content-Type") String json);

    /**
     * Update friend
     *
     * @param bodyFriendShieldAbilityRequest shield ability
     * @param id                          id of the friend.
     * @param authentication              authentication key.
     */
    @PUT("friend/{id}/shield")
    Call<FriendsResponse> updateFriendShieldAbility(@Body BodyFriendShieldAbilityRequest bodyFriendShieldAbilityRequest,
                                                    @Path("id") String id,
                                                    @Header("Authorization") String authentication,
                                                    @Header("Content-Type") String json);

    /**
     * Confirm friend request
     *
     * @param id            id of the friend.
     * @param authentication authentication key.
     */
    @PUT("friend/{userId}")
    Call<FriendsResponse> confirmFriend(@Path("userId") String id,
                                        @Header("Accept-Language") String language,
                                        @Header("Authorization") String authentication,
                                        @Header("Content-Type") String json);


    /**
     * Cancel friend or invitation
     *
     * @param id            id of the friend.
     * @param authentication authentication key.
     */
    @DELETE("friend/{userId}")
    Call<FriendsResponse> cancelFriend(@Path("userId") String id,
                                       @Header("Accept-Language") String language,
                                       @Header("Authorization") String authentication,
                                       @Header("Content-Type") String json);

    /**
     * Search friend
     *
     * @param bodySearchFriendRequest filter options
     */
    @POST("friend")
    Call<SearchFriendsResponse> searchFriend(@Body BodySearchFriendRequest bodySearchFriendRequest,
                                             @Header("Accept-Language") String language,
                                             @Header("Authorization") String authentication,
                                             @Header("Content-Type") String json);


    /**
     * Add device
     *
     * @param bodyAddDevice devide name and shield symbol/number
     */
    @POST("device")
    Call<DevicesResponse> addDevice(@Body BodyAddDevice bodyAddDevice,
                                    @Header("Authorization") String authentication,
                                    @Header("Content-Type") String json);


    /**
     * Add geozone.
     *
     * @param bodyGeozone geozone info
     */
    @POST("geozone")
    Call<GeozoneResponse> addGeozone(@Body Geozone bodyGeozone,
                                     @Header("Authorization") String authentication,
                                     @Header("Content-Type") String json);

    /**
     * Get All geozone.
     */
    @GET("geozone")
    Call<GeozoneResponse> getGeozones(@Header("Authorization") String authentication,
                                      @Header("Content-Type") String json);

    /**
     * Update geozone
     *
     * @param bodyGeozone geozone body
     * @param geozoneId   id of the geozone
     */
    @PUT("geozone/{id}")
    Call<GeozoneResponse> updateGeozone(@Body Geozone bodyGeozone,
                                        @Path("id") String geozoneId,
                                        @Header("Authorization") String authentication,
                                        @Header("Content-Type") String json);


    /**
     * Delete geozone
     *
     * @param id id of the geo zone
     */
    @DELETE("geozone/{id}")
    Call<GeozoneResponse> deleteGeozone(@Path("id") String id,
                                        @Header("Authorization") String authentication,
                                        @Header("Content-Type") String json);


    /**
     * Update device
     *
     * @param id           id of the device
     * @param bodyAddDevice body for the device
     */
    @PUT("device/{id}")
    Call<DeviceResponse> updateDevice(@Path("id") String id,
                                      @Body BodyAddDevice bodyAddDevice,
                                      @Header("Accept-Language") String language,
                                      @Header("Authorization") String authentication,
                                      @Header("Content-Type") String json);

    /**
     * Delete device
     *
     * @param id id of the device
     */
    @DELETE("device/{id}")
    Call<DevicesResponse> deleteDevice(@Path("id") String id,
                                       @Header("Accept-Language") String language,
                                       @Header("Authorization") String authentication,
                                       @Header("Content-Type") String json);

    /**
     * Get Device History
     *
     * @param id                deviceId,
     * @param authentication authentication key.
     */
    @GET("device/{id}/history")
    Call<DeviceHistory> getDeviceHistory(@Path("id") String id,
                                         @Header("Accept-Language") String language,
                                         @Header("Authorization") String authentication,
                                         @Header("Content-Type") String json);

    /**
     * Ring the Alarm
     *
     * @param body            deviceId
     * @param authentication authentication key.
     */
    @PUT("alarm")
    Call<AlarmTriggerResponseBody> alarmTrigger(@Body BodyAlarmTriggerRequest body, @Header("Accept-Language") String language,
                                                @Header("Content-Type") String json,
                                                @Header("Authorization") String authentication);


    /**
     * Delete the Alarm
     *
     * @param authentication authentication key.
     */
    @DELETE("alarm")
    Call<List<JSONObject>> alarmDelete(@Header("Accept-Language") String language,
                                       @Header("Content-Type") String json,
                                       @Header("Authorization") String authentication);

    /**
     * Update current device
     *
     * @param bodyUpdateCurrentDevice device's gcd token
     * @param authentication          authentication key.
     */
    @PUT("device")
    Call<DeviceResponse> updateCurrentDevice(@Body BodyUpdateCurrentDevice bodyUpdateCurrentDevice,
                                             @Header("Accept-Language") String language,
                                             @Header("Authorization") String authentication,
                                             @Header("Content-Type") String json);

}

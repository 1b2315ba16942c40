/*
 * Receives the outcome of a Retrofit request: the response on success, or the status code and
 * error body on failure, each tagged with the request type.
 */
package com.taldavia.shield.client.interfaces;

import com.taldavia.shield.client.retrofit.responsebodies.ErrorResponse;
import com.taldavia.shield.client.utils.Constants;

import retrofit2.Response;

public interface ResponseCallback {
    void onSuccess(Response response, String message, Constants.REQUEST_TYPE requestType, Object... objects);
    void onError(int statusCode, ErrorResponse errorResponse, String message, Constants.REQUEST_TYPE requestType, Object... objects);
}

/*
 * Registers a Firebase token by posting it as JSON to the /user/register-firebase-token endpoint
 * with the user's access token. register runs the request on the calling thread and returns
 * nothing. A non-200 code or a JSON error is only logged, so the caller learns nothing about
 * failure.
 */
package com.ralrodex.common.service;

import com.ralrodex.common.Logger;
import com.ralrodex.common.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFirebaseTokenService {

    private static final String TAG = RegisterFirebaseTokenService.class.getSimpleName();

    public static void register(String accessToken, String firebaseToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firebaseToken", firebaseToken);

            ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.getServicePostResponse("https://api.services.fieldlist.example",
                    "/user/register-firebase-token", accessToken, jsonObject.toString());

            if (serviceResponse.resultCode != 200) {
                Logger.e(TAG, "Failed to register firebase access token");
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }
}

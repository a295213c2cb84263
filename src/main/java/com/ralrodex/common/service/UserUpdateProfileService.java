/*
 * Updates a single profile field by posting a JSON object with one key, the field name, set to the
 * new value, to the /user/profile endpoint. All four extras must be non-empty before STARTED is
 * sent. After that the receiver gets either the non-200 code or DONE, both without a bundle.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateProfileService extends IntentService {

    private static final String TAG = UserUpdateProfileService.class.getSimpleName();

    private ContextLogger mLogger;

    public UserUpdateProfileService() {
        super(UserUpdateProfileService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogger = ContextLogger.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            mLogger.w(TAG, "Intent is null");
            return;
        }

        if (intent.getExtras() == null) {
            mLogger.w(TAG, "getExtras is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            mLogger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        String email = intent.getExtras().getString("email");

        // field becomes the JSON key exactly as given, so field "name" with value "abc" posts
        // {"name":"abc"}.
        String field = intent.getExtras().getString("field");
        String value = intent.getExtras().getString("value");

        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }

        if (TextUtils.isEmpty(email)) {
            mLogger.w(TAG, "email is null");
            return;
        }

        if (TextUtils.isEmpty(field)) {
            mLogger.w(TAG, "field is null");
            return;
        }

        // An empty value is rejected, so this service cannot set a field to an empty string.
        if (TextUtils.isEmpty(value)) {
            mLogger.w(TAG, "value is null");
            return;
        }

        if (receiver != null) {
            receiver.send(ServiceStatus.STARTED, null);
        }

        // email is validated above but is not part of the body; only field, value and the token
        // are sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(field, value);

            ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.getServicePostResponse("https://api.services.fieldlist.example",
                    "/user/profile", accessToken, jsonObject.toString());

            if (serviceResponse.resultCode != 200) {
                if (receiver != null) {
                    receiver.send(serviceResponse.resultCode, null);
                }
                return;
            }

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, null);
            }

        } catch (JSONException e) {
            // On a JSONException only a warning is logged, and the receiver gets nothing after
            // STARTED.
            mLogger.w(TAG, e.getMessage());
        }
    }
}

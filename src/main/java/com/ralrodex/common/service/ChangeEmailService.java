/*
 * Starts an email change by posting the previous and new email as JSON to the /user/email-change
 * endpoint with the access token, and reports through an optional ResultReceiver. The flow matches
 * the finalising step except that no pin is sent and the success bundle carries no addresses.
 * Rejected input is only logged, and in that case no result code is sent.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailService extends IntentService {

    private static final String TAG = ChangeEmailService.class.getSimpleName();

    /**
     * Set in onCreate, before any intent is handled.
     */
    private ContextLogger mLogger;

    public ChangeEmailService() {
        super(ChangeEmailService.class.getSimpleName());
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

        // Without a receiver the request is still made, but its outcome is delivered nowhere.
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            mLogger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        String previousEmail = intent.getExtras().getString("email");
        String newEmail = intent.getExtras().getString("newEmail");

        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }

        // Both addresses are required; either one being null or empty ends the call before
        // STARTED.
        if (TextUtils.isEmpty(previousEmail) || TextUtils.isEmpty(newEmail)) {
            mLogger.w(TAG, "email is null");
            return;
        }

        if (receiver != null) {
            receiver.send(ServiceStatus.STARTED, null);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("previousEmail", previousEmail);
            jsonObject.put("newEmail", newEmail);
            // The call blocks on the worker thread; resultCode and result are read once it
            // returns.
            ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.getServicePostResponse("https://api.services.fieldlist.example",
                    "/user/email-change", accessToken, jsonObject.toString());

            // A non-200 code goes to the receiver unchanged as its result code with a null bundle,
            // and the body is left unparsed.
            if (serviceResponse.resultCode != 200) {
                if (receiver != null) {
                    receiver.send(serviceResponse.resultCode, null);
                }
                return;
            }

            // Created before the status check; only the failure branch puts anything into it.
            Bundle extras = new Bundle();

            JSONObject responseJson = new JSONObject(serviceResponse.result);
            // Only an integer 1 in "status" marks failure, with the server's "message". Anything
            // else is DONE with an empty bundle. A malformed or incomplete body throws
            // JSONException, which is logged and reported as ERROR with no bundle.
            if (responseJson.get("status").equals(1)) {
                extras.putString("message", responseJson.get("message").toString());
                if (receiver != null) {
                    receiver.send(ServiceStatus.ERROR, extras);
                }
            } else {
                if (receiver != null) {
                    receiver.send(ServiceStatus.DONE, extras);
                }
            }

        } catch (JSONException e) {
            mLogger.e(TAG, e.getMessage(), e);
            if (receiver != null) {
                receiver.send(ServiceStatus.ERROR, null);
            }
        }
    }
}

/*
 * Finalises an email change: after checking the intent extras it posts the previous email, new
 * email and pin as JSON to the /user/email-change-finalise endpoint with the access token, and
 * reports progress to an optional ResultReceiver. A request that passes validation first sends
 * STARTED and then one of: the non-200 code, ERROR, or DONE. A validation failure only logs and
 * returns, so a waiting caller then receives no code at all.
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

public class ChangeEmailFinalService extends IntentService {

    private static final String TAG = ChangeEmailFinalService.class.getSimpleName();

    /**
     * Assigned in onCreate, which the framework runs before onHandleIntent, so the handler uses it
     * without a null check.
     */
    private ContextLogger mLogger;

    public ChangeEmailFinalService() {
        super(ChangeEmailFinalService.class.getSimpleName());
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

        // A missing receiver is only logged. The request still runs, and every send below is
        // guarded by its own null check.
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            mLogger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        String previousEmail = intent.getExtras().getString("email");
        String newEmail = intent.getExtras().getString("newEmail");
        // Each value is read with getString, so a missing key gives null. TextUtils.isEmpty treats
        // null and an empty string alike in the checks below.
        String pin = intent.getExtras().getString("pin");

        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }

        if (TextUtils.isEmpty(previousEmail) || TextUtils.isEmpty(newEmail)) {
            mLogger.w(TAG, "email is null");
            return;
        }

        if (TextUtils.isEmpty(pin)) {
            mLogger.w(TAG, "pin is null");
            return;
        }

        if (receiver != null) {
            // STARTED is sent only after every input has passed, so a request rejected above never
            // shows STARTED to the caller.
            receiver.send(ServiceStatus.STARTED, null);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("previousEmail", previousEmail);
            jsonObject.put("newEmail", newEmail);
            jsonObject.put("pin", pin);

        // getServicePostResponse blocks on the IntentService worker thread; its outcome is read
        // back from the resultCode and result fields.
        ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.getServicePostResponse("https://api.services.fieldlist.example",
                    "/user/email-change-finalise", accessToken, jsonObject.toString());

            // A non-200 code is forwarded unchanged as the receiver's result code with no bundle,
            // so a 401, for example, arrives as 401. The body is not parsed on this path.
            if (serviceResponse.resultCode != 200) {
                if (receiver != null) {
                    receiver.send(serviceResponse.resultCode, null);
                }
                return;
            }

            Bundle extras = new Bundle();

            JSONObject responseJson = new JSONObject(serviceResponse.result);
            // Only an integer 1 in "status" counts as failure, and it carries the server's
            // "message". Any other value is success. A missing key or a non-JSON body throws
            // JSONException, which is logged and reported to the receiver as ERROR.
            if (responseJson.get("status").equals(1)) {
                extras.putString("message", responseJson.get("message").toString());
                if (receiver != null) {
                    receiver.send(ServiceStatus.ERROR, extras);
                }
            } else {
                // The success bundle echoes both addresses from the request extras, not from the
                // response body.
                extras.putString("oldEmail", previousEmail);
                extras.putString("newEmail", newEmail);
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

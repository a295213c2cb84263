/*
 * Creates an account on the IntentService worker thread. It reads an email, a password and first
 * and last names from the intent extras. When email and password are present, it sends all four
 * through ServiceResponse to the sign-up endpoint, with delayRegistration set to "true". The
 * outcome goes to the optional ResultReceiver, as DONE with success=false for missing input, or as
 * the server's result code and text.
 */
package com.ralrodex.common.user;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.service.ServiceStatus;

import java.util.HashMap;

public class RegisterService extends IntentService {
    private static final String TAG = RegisterService.class.getSimpleName();

    public RegisterService() {
        super(RegisterService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        // A missing receiver is only logged. The sign-up request still runs, and its outcome is
        // dropped at each send.
        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String email = intent.getExtras().getString("email");
        String password = intent.getExtras().getString("password");
        // The names are not validated, so either may be null when it goes into the parameter map;
        // HashMap accepts null values.
        String firstName = intent.getExtras().getString("firstName");
        String lastName = intent.getExtras().getString("lastName");

        // Only email and password gate the request; a null or "" in either one reports DONE with
        // success=false and no result string.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            logger.e(TAG, "email or password is empty");
            Bundle data = new Bundle();
            data.putBoolean("success", false);

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, data);
            }
        } else {
            final String SERVICE_URI = "https://portal.user-host.example/rest";
            final String SERVICE_METHOD = "/auth/local-signup/";

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", email);
            parameters.put("password", password);
            parameters.put("firstName", firstName);
            parameters.put("lastName", lastName);
            // This service always sends the flag as the string "true", like every other parameter
            // value.
            parameters.put("delayRegistration", "true");

            ServiceResponse response = new ServiceResponse();
            response.getServiceResponse(SERVICE_URI, SERVICE_METHOD, parameters);

            // The reply goes out under "result" with response.resultCode as the receiver's code.
            Bundle data = new Bundle();
            data.putString("result", response.result);

            if (receiver != null) {
                receiver.send(response.resultCode, data);
            }
        }
    }
}

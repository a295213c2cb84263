/*
 * Submits a PIN for one of two flows chosen by the isForgotPassword extra: confirming a sign-up,
 * or confirming a password reset together with the new password. It validates the extras, picks
 * the endpoint path and builds the parameter map. It then sends the request through
 * ServiceResponse and relays the result code and text to the optional ResultReceiver.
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

public class PinService extends IntentService {
    private static final String TAG = PinService.class.getSimpleName();

    public PinService() {
        super(PinService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String email = intent.getExtras().getString("email");
        String pin = intent.getExtras().getString("pin");
        // Defaults to false, so an intent without this extra takes the sign-up path.
        boolean isForgotPassword = intent.getExtras().getBoolean("isForgotPassword", false);
        String password = intent.getExtras().getString("password");

        // Email and pin are required in both flows, the new password only in the reset flow. A
        // sign-up intent with no password passes this check, while a reset intent without one gets
        // DONE with success=false.
        if (TextUtils.isEmpty(email) || (isForgotPassword && TextUtils.isEmpty(password)) || TextUtils.isEmpty(pin)) {
            logger.e(TAG, "something is empty");
            Bundle data = new Bundle();
            data.putBoolean("success", false);

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, data);
            }
        } else {
            final String SERVICE_URI = "https://portal.user-host.example/rest";
            String SERVICE_METHOD;

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", email);

            // The reset flow adds the new password under "newPassword" and uses the reset-pin
            // path. The sign-up flow sends no password of its own.
            if (isForgotPassword) {
                SERVICE_METHOD = "/auth/local-reset-password-pin/";
                parameters.put("newPassword", password);
            } else {
                SERVICE_METHOD = "/auth/local-signup-pin/";
            }

            // The PIN travels under the "password" key in both flows, so in the reset flow
            // "password" holds the PIN and "newPassword" holds the chosen password.
            parameters.put("password", pin);

            ServiceResponse response = new ServiceResponse();
            response.getServiceResponse(SERVICE_URI, SERVICE_METHOD, parameters);

            Bundle data = new Bundle();
            // Only the result text is forwarded, with response.resultCode as the receiver's code.
            data.putString("result", response.result);

            if (receiver != null) {
                receiver.send(response.resultCode, data);
            }
        }
    }
}

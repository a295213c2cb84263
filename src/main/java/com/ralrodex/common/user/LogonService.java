/*
 * Performs a login request on the IntentService worker thread. It reads a ResultReceiver, an email
 * and a password from the intent extras. When both credentials are present, it sends them through
 * ServiceResponse to the login endpoint. The caller learns the outcome only through the receiver:
 * DONE with success=false for missing input, or the server's result code and result text.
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

public class LogonService extends IntentService {
    private static final String TAG = LogonService.class.getSimpleName();

    public LogonService() {
        super(LogonService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        // A missing receiver is only logged. The request is still made, but its outcome is dropped
        // at each send.
        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String email = intent.getExtras().getString("email");
        String password = intent.getExtras().getString("password");

        // Both values must be non-empty: a null or "" in either one skips the request and reports
        // DONE with success=false and no result string.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            logger.e(TAG, "email or password is empty");
            Bundle data = new Bundle();
            data.putBoolean("success", false);

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, data);
            }
        } else {
            final String SERVICE_URI = "https://login.user-host.example";
            final String SERVICE_METHOD = "/auth/local-login";

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", email);
            parameters.put("password", password);

            ServiceResponse response = new ServiceResponse();
            response.getServiceResponse(SERVICE_URI, SERVICE_METHOD, parameters);

            // The reply goes out under "result" with response.resultCode as the receiver's code, a
            // different bundle shape from the failure case above.
            Bundle data = new Bundle();
            data.putString("result", response.result);

            if (receiver != null) {
                receiver.send(response.resultCode, data);
            }
        }
    }
}

/*
 * Handles a password-reset request on the IntentService worker thread, one intent at a time. It
 * reads a ResultReceiver and an email from the intent extras. It then either reports failure
 * straight away or sends the email to the reset endpoint through ServiceResponse and relays the
 * reply to the receiver.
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

public class ForgotPasswordService extends IntentService {
    private static final String TAG = ForgotPasswordService.class.getSimpleName();

    public ForgotPasswordService() {
        super(ForgotPasswordService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        // A missing receiver is only logged. The work still runs, and its outcome is dropped at
        // each send.
        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String email = intent.getExtras().getString("email");

        // An empty or missing email makes no request. The receiver gets DONE with success set to
        // false and no result string.
        if (TextUtils.isEmpty(email)) {
            logger.e(TAG, "email is empty");
            Bundle data = new Bundle();
            data.putBoolean("success", false);

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, data);
            }
        } else {
            final String SERVICE_URI = "https://portal.user-host.example/rest";
            final String SERVICE_METHOD = "/auth/local-reset-password/";

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", email);

            ServiceResponse response = new ServiceResponse();
            response.getServiceResponse(SERVICE_URI, SERVICE_METHOD, parameters);

            // Only the result text is forwarded, with response.resultCode as the receiver's code,
            // so callers must handle this shape as well as the success=false one above.
            Bundle data = new Bundle();
            data.putString("result", response.result);

            if (receiver != null) {
                receiver.send(response.resultCode, data);
            }
        }
    }
}

/*
 * Calls the /auth/resend-otp endpoint with a GET, sending only the access token. It sends no
 * STARTED. After validation the receiver gets either the non-200 code or DONE, with no bundle in
 * either case.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;

public class UserResendVerificationService extends IntentService {

    private static final String TAG = UserResendVerificationService.class.getSimpleName();
    private ContextLogger mLogger;

    public UserResendVerificationService() {
        super(UserResendVerificationService.class.getSimpleName());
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

        // Only the token is needed; an empty one ends the call with nothing sent to the receiver.
        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }

        ServiceResponse serviceResponse = new ServiceResponse();

        // This overload takes no result class, and no response body is read afterwards; the
        // outcome depends on resultCode alone.
        serviceResponse.getServiceGetResponse("https://www.fieldlist.example/api", "/auth/resend-otp", accessToken);

        if (serviceResponse.resultCode != 200) {
            if (receiver != null) {
                receiver.send(serviceResponse.resultCode, null);
            }
            return;
        }

        if (receiver != null) {
            receiver.send(ServiceStatus.DONE, null);
        }
    }
}

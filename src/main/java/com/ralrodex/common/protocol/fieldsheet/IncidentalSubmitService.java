/*
 * Posts one incidental to the submission endpoint on the IntentService worker thread and reports
 * the outcome through an optional ResultReceiver. The intent's extras supply the receiver, the
 * parcelled incidental and an access token. A missing token, a missing incidental or an empty
 * observer number stops the request and reports HTTP 400 with no bundle.
 */
package com.ralrodex.common.protocol.fieldsheet;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;

import java.net.HttpURLConnection;

public class IncidentalSubmitService extends IntentService {
    private static final String TAG = IncidentalSubmitService.class.getSimpleName();

    public IncidentalSubmitService() {
        super(IncidentalSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());
        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        // The receiver is optional: without one the request still runs, but no result is
        // delivered.
        ResultReceiver resultReceiver = intent.getExtras().getParcelable("receiver");
        if (resultReceiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }
        Incidental incidental = intent.getExtras().getParcelable("incidental");

        // The checks run in the order token, incidental, observer number; only the first failure
        // is logged and reported.
        String accessToken = intent.getExtras().getString("accessToken");
        if (TextUtils.isEmpty(accessToken)) {
            logger.w(TAG, "Access token is empty");
            if (resultReceiver != null) {
                resultReceiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        if (incidental == null) {
            logger.e(TAG, "Incidental is null");
            if (resultReceiver != null) {
                resultReceiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        if (TextUtils.isEmpty(incidental.observerNumber)) {
            logger.e(TAG, "Observer number is empty");
            if (resultReceiver != null) {
                resultReceiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        ServiceResponse<Incidental> response = new ServiceResponse<>();
        response.getServicePostResponse("https://www.fieldapp.example/api", "/fieldSheet/submitIncidental", accessToken,
                incidental, Incidental.class, null);
        Bundle bundle = new Bundle();
        bundle.putParcelable("incidental", incidental);

        if (resultReceiver != null) {
            // Forwards the status code from ServiceResponse and hands back the same incidental so
            // the caller can match the result to its request.
            resultReceiver.send(response.resultCode, bundle);
        }
    }
}

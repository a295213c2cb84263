/*
 * Background IntentService that posts one field sheet, with its record ids attached, to the submit
 * endpoint. On an HTTP 200 result it marks the sheet submitted locally. The caller passes extras
 * "receiver", "fieldSheet", "recordIds" and "accessToken". A missing token, sheet or id list sends
 * HTTP_BAD_REQUEST to the receiver and stops. Otherwise the server's result code is forwarded to
 * the receiver.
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
import java.util.ArrayList;

public class FieldSheetSubmitService extends IntentService {
    private static final String TAG = FieldSheetSubmitService.class.getSimpleName();

    public FieldSheetSubmitService() {
        super(FieldSheetSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger contextLogger = ContextLogger.getInstance(getApplicationContext());
        if (intent == null) {
            contextLogger.w(TAG, "Intent is null");
            return;
        }

        // Assumes the intent carries extras. The receiver is optional, and every send to it is
        // guarded by a null check.
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
        if (receiver == null) {
            contextLogger.w(TAG, "ResultReceiver is null");
        }

        // Get parameters from the intent
        FieldSheet fieldSheet = intent.getExtras().getParcelable("fieldSheet");
        ArrayList<String> recordIds = intent.getExtras().getStringArrayList("recordIds");
        String accessToken = intent.getExtras().getString("accessToken");

        if (TextUtils.isEmpty(accessToken)) {
            contextLogger.w(TAG, "Access token is empty");
            if (receiver != null) {
                receiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        if (fieldSheet == null) {
            contextLogger.e(TAG, "fieldSheet is empty");
            if (receiver != null) {
                receiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        if (recordIds == null) {
            contextLogger.e(TAG, "recordIds is empty");
            if (receiver != null) {
                receiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            }
            return;
        }
        final String baseUrl = "https://www.sightings.example/api";
        final String endpointFsSubmit = "/fieldSheet/submit";

        // Get the ServiceResponse using ServiceResponse method getServicePostResponse
        ServiceResponse<FieldSheet> requestResult = new ServiceResponse<>();
        // Attaches the record ids to the sheet object that is passed to the post.
        fieldSheet.recordIds = recordIds;
        requestResult.getServicePostResponse(baseUrl, endpointFsSubmit, accessToken, fieldSheet, FieldSheet.class, fieldSheet.email);

        Bundle resultBundle = new Bundle();

        // Only an exact 200 marks the sheet submitted; any other code leaves the local flag
        // unchanged.
        if (requestResult.resultCode == HttpURLConnection.HTTP_OK) {
            FieldSheet.updateFieldSheetSubmitted(getApplication(), fieldSheet.id, true);
        }


        if (receiver != null) {
            // The bundle sent is empty, so the receiver learns only the result code.
            receiver.send(requestResult.resultCode, resultBundle);
        }
    }
}

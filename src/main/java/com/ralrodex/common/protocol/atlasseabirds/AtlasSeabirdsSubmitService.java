/*
 * Posts one count card, with the record ids passed beside it, to the remote service and reports
 * the HTTP status to the caller's ResultReceiver. Intents are handled one at a time on the
 * IntentService worker thread. A missing access token or card ends the work with 400 and makes no
 * network call. A 200 reply marks the card as submitted in local storage before the receiver is
 * told.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AtlasSeabirdsSubmitService extends IntentService {

    private static final String TAG = AtlasSeabirdsSubmitService.class.getSimpleName();

    public AtlasSeabirdsSubmitService() {
        super(AtlasSeabirdsSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
        } else {

            // The receiver is optional: each later send checks it for null, so the submission
            // still runs when the caller passes none.
            ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

            if (receiver == null) logger.w(TAG, "ResultReceiver is null");

            AtlasSeabirdsCard atlasSeabirdsCard = intent.getExtras().getParcelable("atlasSeabirdsCard");

            ArrayList<String> recordIds = intent.getExtras().getStringArrayList("recordIds");

            String accessToken = intent.getExtras().getString("accessToken");
            if (TextUtils.isEmpty(accessToken)) {
                logger.w(TAG, "Access token is empty");
                if (receiver != null) {
                    receiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            } else if (atlasSeabirdsCard == null) {
                logger.e(TAG, "atlasSeabirdsCard is empty");
                if (receiver != null) receiver.send(HttpURLConnection.HTTP_BAD_REQUEST, null);
            } else {

                ServiceResponse<AtlasSeabirdsCard> serviceResponse = new ServiceResponse<>();

                // The record ids go to the server inside the posted card object, not as separate
                // request data.
                atlasSeabirdsCard.recordIds = recordIds;
                serviceResponse.getServicePostResponse("https://api.services.example", "/atlasSeabirdsCard/submitCard", accessToken, atlasSeabirdsCard, AtlasSeabirdsCard.class, atlasSeabirdsCard.email);

                // Nothing is ever put in this bundle, so callers learn the outcome only from the
                // result code.
                Bundle bundle = new Bundle();
                // Only an exact 200 sets the submitted flag; any other status, including other 2xx
                // codes, leaves the card marked as not submitted.
                if (serviceResponse.resultCode == 200) {
                    AtlasSeabirdsCard.updateAtlasSeabirdsCardSubmitted(getApplication(), atlasSeabirdsCard.id, true);
                }

                if (receiver != null) receiver.send(serviceResponse.resultCode, bundle);
            }
        }
    }
}

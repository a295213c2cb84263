/*
 * Background IntentService that refreshes two reference tables, species languages and regions,
 * through GenericOneWaySync with no email. It reports a DONE status with a success flag to a
 * ResultReceiver taken from the intent extras. A missing access token reports failure without
 * fetching anything.
 */
package com.ralrodex.common.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.region.Region;
import com.ralrodex.common.user.Language;

public class RegionLanguageSyncService extends IntentService {
    private static final String TAG = RegionLanguageSyncService.class.getSimpleName();

    public RegionLanguageSyncService() {

        super(RegionLanguageSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver;
        SyncResult rlResult;
        SyncResult regResult;
        String accessToken;
        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");

            return;
        }
        receiver = intent.getExtras().getParcelable("receiver");
        // A missing receiver is only logged; the sync still runs and its outcome is not delivered.
        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }
        accessToken = intent.getExtras().getString("accessToken");
        if (TextUtils.isEmpty(accessToken)) {
            logger.w(TAG, "accessToken is empty");
            Bundle resultData = new Bundle();
            resultData.putBoolean("success", false);
            if (receiver != null) receiver.send(SyncStatus.DONE, resultData);
        } else {
            // Both fetches run even when the first one fails.
            rlResult = new GenericOneWaySync<>("speciesLanguage",
                    "lastUserLanguageUpdate", Language.class).fetchUpdated(getApplicationContext(),
                    null, accessToken, 0);
            regResult = new GenericOneWaySync<>("region",
                    "lastRegionUpdate", Region.class).fetchUpdated(getApplicationContext(),
                    null, accessToken, 0);

            Bundle resultData = new Bundle();
            resultData.putBoolean("success", rlResult.success && regResult.success);
            // Failure codes are joined with a comma, languages first, then regions.
            resultData.putString("codes", rlResult.failureCode + "," + regResult.failureCode);
            if (receiver != null) receiver.send(SyncStatus.DONE, resultData);
        }
    }
}

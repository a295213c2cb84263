/*
 * Validates the extras, maps each requested species id to the name SpeciesName returns for it, and
 * hands the map back to the optional receiver. Both the success path and the bad-input path end in
 * DONE, so only the bundle tells them apart.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.species.SpeciesName;

import java.util.HashMap;
import java.util.List;

/**
 * Resolves species IDs to their Clements names and returns them under "speciesNames". No STARTED is
 * ever sent.
 */
public class SpeciesNameService extends IntentService {

    private static final String TAG = SpeciesNameService.class.getSimpleName();

    public SpeciesNameService() {
        super(SpeciesNameService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        if (intent.getExtras() == null) {
            logger.w(TAG, "Extras is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        List<String> speciesIds = intent.getExtras().getStringArrayList("speciesIds");

        // An empty id list is rejected just like a null one. The token has to be present, but it
        // is not used for the lookups.
        if (TextUtils.isEmpty(accessToken) || speciesIds == null || speciesIds.isEmpty()) {
            logger.w(TAG, "Something is empty");
            Bundle extras = new Bundle();
            extras.putBoolean("success", false);
            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, extras);
            }
        } else {
            // Duplicate ids collapse into one map entry, and each name is stored exactly as the
            // lookup returns it.
            HashMap<String, String> speciesNames = new HashMap<>();
            for (String speciesId : speciesIds) {
                speciesNames.put(speciesId, SpeciesName.getSpeciesName(getApplicationContext(), speciesId, Constants.CLEMENTS_LANGUAGE_ID));
            }

            Bundle extras = new Bundle();
            // HashMap is Serializable, so the map travels with putSerializable and is read back
            // with getSerializable and a cast. This branch sets no success flag.
            extras.putSerializable("speciesNames", speciesNames);

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, extras);
            }
        }

    }
}

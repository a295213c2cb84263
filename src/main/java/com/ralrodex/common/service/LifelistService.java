/*
 * Downloads lifelist items for one area or for a list of areas, and replaces the items stored for
 * each area and user with the server's copy. After the inputs are checked, the optional receiver
 * gets STARTED, then one code per area requested, then a final DONE. That per-area code is 304 on
 * success or the non-200 code on failure. When both are given, the single location extra wins over
 * the list. Areas are fetched one after another in list order, and a failing area does not stop
 * the rest.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;

import java.util.List;

public class LifelistService extends IntentService {

    private static final String TAG = LifelistService.class.getSimpleName();
    /**
     * Set in onCreate, before onHandleIntent runs.
     */
    private ContextLogger mLogger;

    public LifelistService() {
        super(LifelistService.class.getSimpleName());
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
        String email = intent.getExtras().getString("email");
        LifelistArea locationCovered = intent.getExtras().getParcelable("location");

        // Read before validation; either this list or the single location has to be present.
        List<LifelistArea> locationsCovered = intent.getExtras().getParcelableArrayList("locations");

        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }
        if (TextUtils.isEmpty(email)) {
            mLogger.w(TAG, "email is null");
            return;
        }

        // Passes when the single area is present or the list has at least one entry. A null
        // location with an empty list, for example, is rejected here before STARTED.
        if (locationCovered == null && (locationsCovered == null || locationsCovered.size() == 0)) {
            mLogger.w(TAG, "location is null");
            return;
        }

        if (receiver != null) {
            receiver.send(ServiceStatus.STARTED, null);
        }

        if (locationCovered != null) {
            ServiceResponse serviceResponse = new ServiceResponse();

            // The path ends in the area id. LifelistItem.class and email are passed to
            // getServiceGetResponse, and resultObjects is read afterwards as the fetched items.
            serviceResponse.getServiceGetResponse("https://www.fieldlist.example/api", "/lifelist/" + locationCovered.id, accessToken, LifelistItem.class, email);

            if (serviceResponse.resultCode != 200) {
                if (receiver != null) {
                    // On a non-200 code the stored items for the area stay as they are, and the
                    // code is forwarded unchanged.
                    receiver.send(serviceResponse.resultCode, null);
                }
            } else {
                // As in the multi-area path, stored items for this area are removed first.
                // The fetched items then replace them.
                LifelistItem.removeLifelistItemsForArea(getApplicationContext(), locationCovered, email);
                LifelistItem.addAll(getApplicationContext(), serviceResponse.resultObjects);

                Bundle extras = new Bundle();
                extras.putParcelable("location", locationCovered);

                if (receiver != null) {
                    // 304 is sent once per updated area, with that area in the bundle. It is
                    // separate from the ServiceStatus codes, so the final DONE still follows.
                    receiver.send(304, extras);
                }
            }
        } else {

            // first remove all lifelist items for the area and user
            // and then fill it back with the items from the response. In this way we make sure
            // that if the server removed a lifelist item, this removed item will not stay on the device

            for (LifelistArea location : locationsCovered) {
                ServiceResponse serviceResponse = new ServiceResponse();

                // Each area is its own blocking request. A non-200 result for one area is reported
                // and the loop moves on to the next.
                serviceResponse.getServiceGetResponse("https://www.fieldlist.example/api", "/lifelist/" + location.id, accessToken, LifelistItem.class, email);

                if (serviceResponse.resultCode != 200) {
                    if (receiver != null) {
                        receiver.send(serviceResponse.resultCode, null);
                    }
                } else {
                    LifelistItem.removeLifelistItemsForArea(getApplicationContext(), location, email);
                    LifelistItem.addAll(getApplicationContext(), serviceResponse.resultObjects);

                    Bundle extras = new Bundle();
                    extras.putParcelable("location", location);

                    if (receiver != null) {
                        receiver.send(304, extras);
                    }
                }
            }
        }

        if (receiver != null) {
            // DONE is sent after every area has been tried, whether or not any request succeeded,
            // so it marks the end of the batch rather than success.
            receiver.send(ServiceStatus.DONE, null);
        }
    }
}

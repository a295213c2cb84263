/*
 * Syncs one seabird count in three stages: its trip card, then the count card itself, then the
 * records in the given time window. After each stage it reports progress to a ResultReceiver. The
 * stages run in that fixed order on the IntentService worker thread, and each later stage runs
 * whatever the earlier one returned. Only the records stage's result code decides whether the
 * final status is UNAUTHORISED or DONE. Records the server returns are written back through
 * ORMLite in one batch.
 */
package com.ralrodex.common.protocol.atlasseabirds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.record.Record;
import com.ralrodex.common.sync.GenericTwoWaySync;
import com.ralrodex.common.sync.SyncResult;
import com.ralrodex.common.sync.SyncStatus;
import com.ralrodex.common.tripcard.TripCard;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class AtlasSeabirdsSubmitSyncService extends IntentService {
 private static final String TAG = AtlasSeabirdsSubmitSyncService.class.getSimpleName();
    /**
     * The count card id is appended to this path, giving one endpoint per card.
     */
    private static final String ENDPOINT_ATLAS_SEABIRDS_RECORDS = "/atlasSeabirdsCard/syncRecords/";

    public AtlasSeabirdsSubmitSyncService() {
        super(AtlasSeabirdsSubmitSyncService.class.getSimpleName());
    }

    /**
     * Posts the trip card's records between startDate and endDate, getRecords being called with
     * its last flag true, and stores the server's reply. With no records it returns success true
     * without sending anything. A non-200 reply is copied into resultCode with success false.
     * Database errors set failureCode S105 and any other exception sets E105.
     */
    private static SyncResult syncAtlasSeabirdsCardRecords(final Context context, final String userEmail, String accessToken, String atlasSeabirdsId, String tripCardId, Date startDate, Date endDate) {
        ContextLogger logger = ContextLogger.getInstance(context);
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);

        SyncResult syncResult = new SyncResult();

        String endpoint = ENDPOINT_ATLAS_SEABIRDS_RECORDS + atlasSeabirdsId;

        try {
            final List<Record> records = Record.getRecords(context, tripCardId, startDate, endDate, true);

            // A null list and an empty list are both treated as nothing to send and count as a
            // successful sync.
            if (records != null && records.size() != 0) {
                logger.d(TAG, "AS@S records posting " + records.size());
                ServiceResponse<Record> serviceResponse = new ServiceResponse<>();
                serviceResponse.getServicePostResponse("https://api.services.example", endpoint, accessToken, records, Record.class, userEmail);

                if (serviceResponse.resultCode != 200) {
                    syncResult.success = false;
                    syncResult.resultCode = serviceResponse.resultCode;

                    return syncResult;

                } else if (serviceResponse.resultObjects != null) {
                    syncResult.updated = true;

                    final List<Record> recordResults = serviceResponse.resultObjects;

                    final Dao<Record, String> recordDao = databaseHelper.getRecordDao();
                    // createOrUpdate works on the record id, so returned records already stored
                    // are overwritten and new ones are inserted; callBatchTasks runs the whole
                    // loop as one ORMLite batch.
                    recordDao.callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException
                        {
                            for (int i = 0; i < recordResults.size(); i++) {
                                Record record = recordResults.get(i);
                                recordDao.createOrUpdate(record);
                            }
                            return null;
                        }
                    });

                    logger.d(TAG, "AS@S records added " + String.valueOf(serviceResponse.resultObjects.size()));
                }

            } else {
                syncResult.success = true;
                return syncResult;
            }

        } catch (SQLException sqlE) {
            logger.e(TAG, sqlE.getMessage(), sqlE);
            syncResult.success = false;
            syncResult.failureCode = "S105";
            return syncResult;

        } catch (Exception e) {
            logger.e(TAG, "E105: " + e.getMessage());
            syncResult.success = false;
            syncResult.failureCode = "E105";
            return syncResult;
        }

        return syncResult;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
        } else {
            ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
            if (receiver == null) logger.w(TAG, "ResultReceiver is null");

            String accessToken = intent.getExtras().getString("accessToken");
            String userEmail = intent.getExtras().getString("email");

            String atlasSeabirdsId = intent.getExtras().getString("atlasSeabirdsId");
            String tripCardId = intent.getExtras().getString("tripCardId");
            Date startDate = (Date) intent.getExtras().getSerializable("startDate");
            Date endDate = (Date) intent.getExtras().getSerializable("endDate");

            // All six extras are required. If any is missing, the receiver gets DONE with success
            // false straight away, no stage runs, and STARTED is never sent.
            if (TextUtils.isEmpty(accessToken)
                    || TextUtils.isEmpty(userEmail)
                    || TextUtils.isEmpty(atlasSeabirdsId)
                    || TextUtils.isEmpty(tripCardId)
                    || startDate == null
                    || endDate == null
                    ) {
                logger.w(TAG, "Something is empty");

                Bundle resultBundle = new Bundle();
                resultBundle.putBoolean("success", false);
                if (receiver != null) receiver.send(SyncStatus.DONE, resultBundle);
            } else {
                // STARTED goes out before any network work; each stage after it sends its own
                // status with updated and success flags, so the caller can follow progress stage
                // by stage.
                if (receiver != null) receiver.send(SyncStatus.STARTED, null);

                SyncResult tripCardSyncResult;
                SyncResult atlasSeabirdsCardSyncResult;
                SyncResult atlasSeabirdsRecordsSyncResult;
                Bundle resultBundle;

                // sync trip card
                GenericTwoWaySync<TripCard> tripCardSync = new GenericTwoWaySync<>("tripCard", "lastTripCardPost", "lastTripCardUpdate", TripCard.class);
                tripCardSyncResult = tripCardSync.syncItem(getApplicationContext(), userEmail, accessToken, tripCardId);
                resultBundle = new Bundle();
                resultBundle.putBoolean("updated", tripCardSyncResult.updated);
                resultBundle.putBoolean("success", tripCardSyncResult.success);
                if (receiver != null) receiver.send(SyncStatus.TRIP_CARDS_DONE, resultBundle);

                // sync atlas seabirds card
                GenericTwoWaySync<AtlasSeabirdsCard> atlasSeabirdsCardSync = new GenericTwoWaySync<>("atlasSeabirdsCard", "lastAtlasSeabirdsPost", "lastAtlasSeabirdsPost", AtlasSeabirdsCard.class);
                atlasSeabirdsCardSyncResult = atlasSeabirdsCardSync.syncItem(getApplicationContext(), userEmail, accessToken, atlasSeabirdsId);
                resultBundle = new Bundle();
                resultBundle.putBoolean("updated", atlasSeabirdsCardSyncResult.updated);
                resultBundle.putBoolean("success", atlasSeabirdsCardSyncResult.success);
                if (receiver != null) receiver.send(SyncStatus.ATLAS_SEABIRDS_DONE, resultBundle);

                // sync records for atlas seabirds tripcard
                atlasSeabirdsRecordsSyncResult = syncAtlasSeabirdsCardRecords(getApplicationContext(), userEmail, accessToken, atlasSeabirdsId, tripCardId, startDate, endDate);
                resultBundle = new Bundle();
                resultBundle.putBoolean("updated", atlasSeabirdsRecordsSyncResult.updated);
                resultBundle.putBoolean("success", atlasSeabirdsRecordsSyncResult.success);
                if (receiver != null) receiver.send(SyncStatus.RECORDS_DONE, resultBundle);

                // Only the records stage's 403 is checked; the trip card and count card results
                // reach the caller only through their own status messages above.
                if (atlasSeabirdsRecordsSyncResult.resultCode == 403) {
                    if (receiver != null) receiver.send(SyncStatus.UNAUTHORISED, null);
                } else {
                    if (receiver != null) receiver.send(SyncStatus.DONE, null);
                }
            }
        }
    }
}

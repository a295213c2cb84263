/*
 * Background service that syncs one trip card, then one field sheet, then the records of that
 * sheet with the server, in that order. It reports each stage to an optional ResultReceiver under
 * a SyncStatus code, with that stage's updated and success flags in a bundle. The record stage
 * posts the local records for the trip card, pentad and start date to the sheet's syncRecords
 * endpoint. It then stores, in one batch, any records the server returns. A 403 from the record
 * post is sent as its own result code in place of the final DONE.
 */
package com.ralrodex.common.protocol.fieldsheet;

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

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class FieldSheetSubmitSyncService extends IntentService {

    private static final String TAG = FieldSheetSubmitSyncService.class.getSimpleName();

    /**
     * Ends with a slash because the field sheet id is appended directly to it.
     */
    private static final String ENDPOINT_FIELD_SHEET_RECORDS = "/fieldSheet/syncRecords/";
    public FieldSheetSubmitSyncService() {
        super(FieldSheetSubmitSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContextLogger contextLogger = ContextLogger.getInstance(getApplicationContext());
        if (intent == null) {
            contextLogger.w(TAG, "Intent is null");
            return;
        }

        // Assumes the intent carries extras. The receiver is optional, so every send to it is
        // guarded by a null check.
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
        if (receiver == null) {
            contextLogger.w(TAG, "ResultReceiver is null");
        }

        // Get parameters from the intent
        String accessToken = intent.getExtras().getString("accessToken");
        String email = intent.getExtras().getString("email");
        String fieldSheetId = intent.getExtras().getString("fieldSheetId");
        String tripCardId = intent.getExtras().getString("tripCardId");
        String pentad = intent.getExtras().getString("pentad");
        // The start date must arrive as a serialized Date, because the value is cast directly.
        Date startDate = (Date) intent.getExtras().getSerializable("startDate");

        // If any value is missing, the receiver gets only DONE with success false. STARTED is
        // never sent and no sync runs.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(email) ||
                TextUtils.isEmpty(fieldSheetId) || TextUtils.isEmpty(tripCardId) ||
                TextUtils.isEmpty(pentad) || startDate == null) {
            contextLogger.w(TAG, "Something is empty");
            Bundle resultBundle = new Bundle();
            resultBundle.putBoolean("success", false);
            if (receiver != null) {
                receiver.send(SyncStatus.DONE, resultBundle);
            }
            return;
        }

        // Send our first notification to the ResultReceiver to indicate the task has started
        if (receiver != null) {
            // On the full path, statuses arrive in this order: STARTED, TRIP_CARDS_DONE,
            // FIELD_SHEETS_DONE, RECORDS_DONE, and then either DONE or HTTP_FORBIDDEN.
            receiver.send(SyncStatus.STARTED, null);
        }

        GenericTwoWaySync<TripCard> tripCardSync = new GenericTwoWaySync<>("tripCard", "lastTripCardPost", "lastTripCardUpdate", TripCard.class);
        // The trip card is synced first. Its result is only reported, and a failure does not stop
        // the later stages.
        SyncResult tripCardResult = tripCardSync.syncItem(getApplicationContext(), email, accessToken, tripCardId);

        Bundle tripCardResultBundle = new Bundle();
        tripCardResultBundle.putBoolean("updated", tripCardResult.updated);
        tripCardResultBundle.putBoolean("success", tripCardResult.success);
        if (receiver != null) {
            receiver.send(SyncStatus.TRIP_CARDS_DONE, tripCardResultBundle);
        }

        GenericTwoWaySync<FieldSheet> fieldSheetSync = new GenericTwoWaySync<>("fieldSheet", "lastFieldSheetPost", "lastFieldSheetUpdate", FieldSheet.class);
        // The sheet sync runs whatever the trip card result was, and its outcome is likewise only
        // reported.
        SyncResult fieldSheetResult = fieldSheetSync.syncItem(getApplicationContext(), email, accessToken, fieldSheetId);

        // Return the field sheet sync result to the registered UI
        Bundle fieldSheetResultBundle = new Bundle();
        fieldSheetResultBundle.putBoolean("updated", fieldSheetResult.updated);
        fieldSheetResultBundle.putBoolean("success", fieldSheetResult.success);
        if (receiver != null) {
            receiver.send(SyncStatus.FIELD_SHEETS_DONE, fieldSheetResultBundle);
        }

        // Sync all records on that field sheet
        SyncResult recordResult = syncFieldSheetRecords(
                getApplicationContext(),
                email,
                accessToken,
                fieldSheetId,
                tripCardId,
                pentad,
                startDate
        );

        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("updated", recordResult.updated);
        resultBundle.putBoolean("success", recordResult.success);

        if (receiver != null) {
            receiver.send(SyncStatus.RECORDS_DONE, resultBundle);
        }

        // Only 403 is singled out. It arrives after RECORDS_DONE and replaces DONE, while every
        // other failure still ends with DONE.
        if (recordResult.resultCode == HttpURLConnection.HTTP_FORBIDDEN) {
            if (receiver != null) {
                receiver.send(HttpURLConnection.HTTP_FORBIDDEN, null);
            }
            return;
        }
        // Indicate to the ResultReceiver that the field sheet is done
        if (receiver != null) {
            receiver.send(SyncStatus.DONE, null);
        }
    }

    /**
     * An empty or null record list returns success false without any network call. A non-200 post
     * copies the server code into resultCode. A database error sets failureCode S105, and any
     * other exception sets E105.
     */
    private static SyncResult syncFieldSheetRecords(Context context, String email, String accessToken, String fieldSheetId, String tripCardId, String pentad, Date startDate) {
        ContextLogger contextLogger = ContextLogger.getInstance(context);
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        SyncResult result = new SyncResult();
        final String baseUrl = "https://www.sightings.example/api";
        final String endpointFsRecords = ENDPOINT_FIELD_SHEET_RECORDS + fieldSheetId;
        try {
            List<Record> recordList = Record.getRecords(context, tripCardId, pentad, startDate, true);
            if (recordList == null || recordList.size() == 0) {
                // no records to be submitted
                result.success = false;
                return result;
            } else {
                contextLogger.d(TAG, "Field sheet records posting " + recordList.size());

                ServiceResponse<Record> requestResult = new ServiceResponse<>();
                requestResult.getServicePostResponse(baseUrl, endpointFsRecords, accessToken, recordList, Record.class, email);

                if (requestResult.resultCode != HttpURLConnection.HTTP_OK) {
                    result.success = false;
                    result.resultCode = requestResult.resultCode;
                    return result;
                } else {
                    // A null resultObjects means the server returned nothing to store, so local
                    // records stay as they are.
                    if (requestResult.resultObjects != null) {
                        // Some records were updated
                        result.updated = true;
                        final List<Record> recordResults = requestResult.resultObjects;
                        final Dao<Record, String> recordDao = databaseHelper.getRecordDao();

                        // ORMLite's callBatchTasks runs all the writes in one batch.
                        // createOrUpdate inserts each returned record or overwrites the stored one
                        // with the same id.
                        recordDao.callBatchTasks(new Callable<Object>() {
                            public Object call() throws SQLException {
                                for (int i = 0; i < recordResults.size(); i++) {
                                    Record r = recordResults.get(i);
                                    recordDao.createOrUpdate(r);
                                }
                                return null;
                            }
                        });

                        contextLogger.d(TAG, "Field sheet records added " + String.valueOf(requestResult.resultObjects.size()));
                    }
                }
            }
        } catch (SQLException e) {
            // SQLException is caught before the general Exception, so database failures get the
            // distinct code S105.
            contextLogger.e(TAG, e.getMessage(), e);
            result.success = false;
            result.failureCode = "S105";
        } catch (Exception e) {
            contextLogger.e(TAG, "E105: " + e.getMessage());
            result.success = false;
            result.failureCode = "E105";
        }
        return result;
    }
}

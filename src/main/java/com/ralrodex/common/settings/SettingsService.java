/*
 * Runs one settings request per intent on the service's worker thread, either posting a change to
 * a user's cause membership or fetching the current causes, and reports progress through the
 * ResultReceiver passed in the extras. The "update" extra picks the path, and "accessToken" is
 * passed to both requests. Each path sends STARTED, then an updating or fetching status, then
 * either SETTINGS_DONE with a bundle or the raw HTTP status code. The receiver is optional: when
 * it is absent, the request still runs but nothing is reported.
 */
package com.ralrodex.common.settings;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.sync.SyncStatus;
import com.ralrodex.common.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService extends IntentService {

    private static final String TAG = SettingsService.class.getSimpleName();
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent, so the
     * handler can log without a null check.
     */
    private ContextLogger mLogger;

    public SettingsService(){
        super(SettingsService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogger = ContextLogger.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent and an intent without extras end in the same warning, and no status is
        // sent.
        if(intent != null && intent.getExtras() != null){

            ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
            if(receiver == null){
                mLogger.w(TAG, "ResultReceiver is null");
            }

            // A missing "update" extra reads as false, so the default path is the fetch.
            boolean updateRequest = intent.getExtras().getBoolean("update", false);
            String accessToken = intent.getExtras().getString("accessToken");

            if(receiver != null) {
                receiver.send(SyncStatus.STARTED, null);
            }

            if(updateRequest){

                String causeId = intent.getExtras().getString("causeId");
                String causeName = intent.getExtras().getString("cause");
                boolean allow = intent.getExtras().getBoolean("allow", false);

                // With no cause name the request is abandoned before any network call, and the
                // receiver still gets DONE so it can stop waiting.
                if(TextUtils.isEmpty(causeName)){
                    mLogger.e(TAG, "Cause name empty");
                    if(receiver != null) {
                        receiver.send(SyncStatus.DONE, null);
                    }
                    return;
                }

                if(receiver != null) {
                    receiver.send(SyncStatus.CAUSE_UPDATING, null);
                }

                ServiceResponse response = new ServiceResponse();

                JSONObject obj = new JSONObject();
                try {

                    // The "_id" key is only added for a non-empty causeId, so the body otherwise
                    // carries just cause, allow and the current time.
                    if(!TextUtils.isEmpty(causeId)){
                        obj.put("_id", causeId);
                    }
                    obj.put("cause", causeName);
                    obj.put("allow", allow);
                    obj.put("lastUpdated", DateUtils.getFullDate(new Date()));

                    response.getServicePostResponse("https://api.services.app.example", "/userCause/join", accessToken, obj.toString());

                    // Any code other than 200 is forwarded as the result code itself with no
                    // bundle, so the receiver gets either a SyncStatus value or an HTTP code here.
                    if(response.resultCode != 200){
                        if(receiver != null) {
                            receiver.send(response.resultCode, null);
                        }
                    }
                    else{

                        // The sent cause and allow values are echoed back next to the raw response
                        // body.
                        Bundle bundle = new Bundle();
                        bundle.putString("cause", causeName);
                        bundle.putBoolean("allow", allow);
                        bundle.putString("result", response.result);

                        if(receiver != null) {
                            receiver.send(SyncStatus.SETTINGS_DONE, bundle);
                        }
                    }

                } catch (JSONException e) {
                    // A JSON failure is only logged, and the receiver hears nothing after
                    // CAUSE_UPDATING.
                    mLogger.e(TAG, e.getMessage(), e);
                }
            }
            else{

                if(receiver != null) {
                    receiver.send(SyncStatus.CAUSE_FETCHING, null);
                }

                ServiceResponse response = new ServiceResponse();
                response.getServiceGetResponse("https://www.app.example/api", "/userCause/join", accessToken);

                String result = response.result;
                int resultCode = response.resultCode;
                if(resultCode != 200){
                    if(receiver != null) {
                        receiver.send(resultCode, null);
                    }
                }
                else{

                    Bundle bundle = new Bundle();
                    // The response body is passed on unparsed under "causes".
                    bundle.putString("causes", result);

                    if(receiver != null) {
                        receiver.send(SyncStatus.SETTINGS_DONE, bundle);
                    }
                }
            }
        }
        else{
            mLogger.w(TAG, "Intent is null");
        }
    }
}

/*
 * Runs on the IntentService worker thread to fetch profile causes over HTTP, using an access token
 * and an optional region taken from the intent extras. Progress goes back through an optional
 * ResultReceiver: STARTED before the request, then either the non-200 result code alone or DONE
 * with the parsed causes in a Bundle under "cause". Nothing is written to the database here.
 */
package com.ralrodex.common.cause;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.service.ServiceStatus;

import java.util.ArrayList;

public class ProfileCauseService extends IntentService {

    private final static String TAG = ProfileCauseService.class.getSimpleName();
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the handler can log without a
     * null check.
     */
    private ContextLogger mLogger;

    public ProfileCauseService() {
        super(ProfileCauseService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogger = ContextLogger.getInstance(this.getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int resultCode;

        if (intent == null) {
            mLogger.w(TAG, "Intent is null");
            return;
        }

        // The receiver is optional. Without it the request still runs, but nobody is told the
        // outcome.
        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
        if (receiver == null) {
            mLogger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        String requestRegion = intent.getExtras().getString("causeRegion");

        String uri = "/profile/cause" + "?locale=en";
        // An empty region, or "all" in any letter case, leaves out the region filter. "ALL" gives
        // "/profile/cause?locale=en", while "X" gives "/profile/cause?locale=en&regions=X".
        uri += (!TextUtils.isEmpty(requestRegion) && !requestRegion.toUpperCase().equals("all".toUpperCase())) ? "&regions=" + requestRegion : "";

        if (receiver != null) {
            receiver.send(ServiceStatus.STARTED, null);
        }

        ServiceResponse<ProfileCause> profileCauseServiceResponse = new ServiceResponse<>();
        // The status code and parsed causes are read from resultCode and resultObjects after this
        // call returns.
        profileCauseServiceResponse.getServiceGetResponse("https://www.app.example/api", uri, accessToken, ProfileCause.class, null);
        resultCode = profileCauseServiceResponse.resultCode;

        // Any status other than 200, including other 2xx codes, is forwarded as the receiver's
        // result code with no data.
        if (resultCode != 200) {
            if (receiver != null) {
                receiver.send(resultCode, null);
            }
            return;
        }

        ArrayList<ProfileCause> profileCauses = profileCauseServiceResponse.resultObjects;

        /* Return data */
        Bundle bundle = new Bundle();
        // ProfileCause is Parcelable, which lets the list travel inside the Bundle.
        bundle.putParcelableArrayList("cause", profileCauses);

        if (receiver != null) {
            receiver.send(ServiceStatus.DONE, bundle);
        }
    }
}

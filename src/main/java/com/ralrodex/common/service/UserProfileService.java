/*
 * Fetches the user's profile with a GET to the /user/profile endpoint and returns it to an
 * optional receiver under "userProfile". Once the extras pass validation it sends STARTED, then
 * either the non-200 code with no bundle or DONE with the profile.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.user.UserProfile;

public class UserProfileService extends IntentService {

    private static final String TAG = UserProfileService.class.getSimpleName();
    private ContextLogger mLogger;

    public UserProfileService() {
        super(UserProfileService.class.getSimpleName());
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
        // email must be non-empty, but it is not sent with the request; only the access token goes
        // out.
        String email = intent.getExtras().getString("email");

        if (TextUtils.isEmpty(accessToken)) {
            mLogger.w(TAG, "accessToken is null");
            return;
        }

        if (TextUtils.isEmpty(email)) {
            mLogger.w(TAG, "email is null");
            return;
        }

        if (receiver != null) {
            receiver.send(ServiceStatus.STARTED, null);
        }

        ServiceResponse serviceResponse = new ServiceResponse();

        // Unlike the list fetch in LifelistService, this call's result is read from the single
        // resultObject field.
        serviceResponse.getServiceGetItemResponse("https://api.services.fieldlist.example", "/user/profile", accessToken, UserProfile.class);

        if (serviceResponse.resultCode != 200) {
            if (receiver != null) {
                receiver.send(serviceResponse.resultCode, null);
            }
            return;
        }

        Bundle extras = new Bundle();
        // The cast requires resultObject to be Parcelable. Any other type throws
        // ClassCastException here, after STARTED has already gone out.
        extras.putParcelable("userProfile", (Parcelable) serviceResponse.resultObject);

        if (receiver != null) {
            receiver.send(ServiceStatus.DONE, extras);
        }
    }
}

package com.ralrodex.birdlasser;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ralrodex.common.service.RegisterFirebaseTokenService;
import com.ralrodex.common.sync.SyncFireAndForgetExecutor;

/**
 * Registers this device's push token with the server: after log-on, and again whenever Firebase
 * issues a new token while a user is logged on.
 */
public class FireBaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String accessToken = RalrodexApplication.getInstance().getAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            registerToken(accessToken);
        }
    }

    /**
     * The request blocks, so it runs off the main thread; its outcome is only logged.
     */
    public static void registerToken(final String accessToken) {
        SyncFireAndForgetExecutor.exec(new Runnable() {
            @Override
            public void run() {
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    RegisterFirebaseTokenService.register(accessToken, token);
                }
            }
        });
    }
}

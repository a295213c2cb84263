package com.logentries.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for Logentries' AndroidLogger (le_android), the remote log service: lines go to
 * android.util.Log only; nothing is sent over the network.
 */
public class AndroidLogger {
    private static final String TAG = "Logentries";

    private AndroidLogger() {
    }

    public static AndroidLogger createInstance(Context context, boolean useHttpPost, boolean useSsl,
                                               boolean isUsingDataHub, String dataHubAddr, int dataHubPort,
                                               String token, boolean logHostName) throws IOException {
        return new AndroidLogger();
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}

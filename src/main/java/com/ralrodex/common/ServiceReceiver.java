package com.ralrodex.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The "receiver" extra the services answer through. Results are passed to the listener, if one is
 * set, on the handler's thread.
 */
public class ServiceReceiver extends ResultReceiver {
    private Listener mListener;

    public ServiceReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            mListener.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Listener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}

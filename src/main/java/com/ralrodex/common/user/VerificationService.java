/*
 * Runs a GET request for a URL passed in an intent and reports the outcome to a caller-supplied
 * ResultReceiver. The intent extras "receiver" and "url" are read. An empty URL yields
 * ServiceStatus.DONE with "success" false. Otherwise the ServiceResponse's result code and
 * "result" string are forwarded.
 */
package com.ralrodex.common.user;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.service.ServiceStatus;

public class VerificationService extends IntentService {
	private static final String TAG = VerificationService.class.getSimpleName();

	public VerificationService() {
		super(VerificationService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ContextLogger logger = ContextLogger.getInstance(getApplicationContext());
		if (intent == null) {
			logger.w(TAG, "Intent is null");
			return;
		}

		ResultReceiver resultReceiver = intent.getExtras().getParcelable("receiver");
		// A missing receiver is only logged, so the request still runs but its outcome is not
		// delivered.
		if (resultReceiver == null) {
			logger.w(TAG, "ResultReceiver is null");
		}

		String url = intent.getExtras().getString("url");

		if (TextUtils.isEmpty(url)) {
			logger.e(TAG, "something is empty");
			Bundle b = new Bundle();
			b.putBoolean("success", false);
			if (resultReceiver != null)
				resultReceiver.send(ServiceStatus.DONE, b);
			return;
		}

		ServiceResponse serviceResponse = new ServiceResponse<>();
		serviceResponse.getServiceGetResponse(url);

		Bundle b = new Bundle();
		// Only the result text goes into the bundle, and success or failure is carried by the
		// result code passed to send.
		b.putString("result", serviceResponse.result);
		if (resultReceiver != null)
			resultReceiver.send(serviceResponse.resultCode, b);
	}
}

/*
 * Background worker that fetches the profile play list from /profile/play with the access token
 * from the intent extras and reports it to a ResultReceiver. It sends STARTED first. It then sends
 * either DONE with the list under "profilePlay" or, on a non-200 response, that HTTP code with no
 * bundle.
 */
package com.ralrodex.common.play;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.service.ServiceStatus;

import java.util.ArrayList;

public class ProfilePlayService extends IntentService {

	private static final String TAG = ProfilePlayService.class.getSimpleName();

	private ContextLogger mLogger;

	public ProfilePlayService() {
		super(ProfilePlayService.class.getSimpleName());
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

		Bundle bundle;

		ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
		// A missing receiver only logs a warning; the request still runs, and its result is
		// dropped.
		if (receiver == null) {
			mLogger.w(TAG, "ResultReceiver is null");
		}

		String apiName = "https://www.app.example/api";
		String playPath = "/profile/play";

		String accessToken = intent.getExtras().getString("accessToken");

		if (receiver != null) {
			receiver.send(ServiceStatus.STARTED, null);
		}

		ServiceResponse<ProfilePlay> playServiceResponse = new ServiceResponse<ProfilePlay>();
		playServiceResponse.getServiceGetResponse(
				apiName,
				String.format(playPath),
				accessToken, ProfilePlay.class, null);
		int respCode = playServiceResponse.resultCode;

		if (respCode != 200) {
			if (receiver != null) {
				receiver.send(respCode, null);
			}
		} else {
			// resultObjects holds the ProfilePlay list parsed from the response.
			ArrayList<ProfilePlay> playdata = playServiceResponse.resultObjects;
			bundle = new Bundle();
			bundle.putParcelableArrayList("profilePlay", playdata);
			if (receiver != null) {
				receiver.send(ServiceStatus.DONE, bundle);
			}
		}
	}
}

/*
 * Background worker that downloads play areas from the web API and reports them to a
 * ResultReceiver passed in the intent extras. It sends STARTED first. It then fetches either each
 * PlayArea listed in the "playMaps" extra or, when that list is absent or empty, the whole
 * lifelist area list. Success sends DONE with the results under "playMaps"; a non-200 response
 * sends that HTTP code with no bundle.
 */
package com.ralrodex.common.play;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.service.ServiceStatus;

import java.util.ArrayList;
import java.util.List;

public class PlayService extends IntentService {

	private static final String TAG = PlayService.class.getSimpleName();

	private ContextLogger mLogger;

	public PlayService() {
		super(PlayService.class.getSimpleName());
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

		Bundle bundle;

		ResultReceiver receiver = intent.getExtras().getParcelable("receiver");
		// Without a receiver the requests still run, but no status or data is sent anywhere.
		if (receiver == null) {
			mLogger.w(TAG, "ResultReceiver is null");
		}

		String apiName = "https://www.app.example/api";
		String playPath = "/location/%1$s?stringGeoJson=true";
		String lifelistPath = "/location/lifelist?stringGeoJson=true";

		int resultCode = 0;
		boolean hasError = false;

		String accessToken = intent.getExtras().getString("accessToken");

		// Ids of single play areas to fetch; a null or empty list switches to the lifelist
		// request.
		List<String> playMapIds = intent.getExtras()
				.getStringArrayList("playMaps");

		if (receiver != null) {
			receiver.send(ServiceStatus.STARTED, null);
		}

		if (playMapIds != null && playMapIds.size() > 0) {
			ArrayList<Parcelable> maps = new ArrayList<Parcelable>();
			for (String id : playMapIds) {
				// stop requesting after the first failure
				if (!hasError) {
					ServiceResponse<PlayArea> playServiceResponse = new ServiceResponse();
					// The id fills the path template, so id abc requests
					// /location/abc?stringGeoJson=true; resultCode keeps the code of the failed
					// request.
					playServiceResponse.getServiceGetItemResponse(
							apiName, String.format(playPath, id), accessToken,
							PlayArea.class);
					resultCode = playServiceResponse.resultCode;
					if (resultCode == 200) {
						maps.add(playServiceResponse.resultObject);
					} else {
						hasError = true;
					}
				}
			}

			if (hasError) {
				if (receiver != null) {
					receiver.send(resultCode, null);
				}
			} else {
				bundle = new Bundle();
				bundle.putParcelableArrayList("playMaps", maps);
				if (receiver != null) {
					receiver.send(ServiceStatus.DONE, bundle);
				}
			}
		} else {
			// This branch puts LifelistArea objects under the same "playMaps" key, so the receiver
			// may get either type there.
			ArrayList<Parcelable> maps = new ArrayList<Parcelable>();
			ServiceResponse<LifelistArea> lifelistServiceResponse = new ServiceResponse<LifelistArea>();
			lifelistServiceResponse.getServiceGetResponse(
					apiName,
					String.format(lifelistPath),
					accessToken, LifelistArea.class, null);
			resultCode = lifelistServiceResponse.resultCode;
			if (resultCode == 200) {
				maps.addAll(lifelistServiceResponse.resultObjects);
			} else {
				hasError = true;
			}

			if (hasError) {
				if (receiver != null) {
					receiver.send(resultCode, null);
				}
			} else {
				bundle = new Bundle();
				bundle.putParcelableArrayList("playMaps", maps);
				if (receiver != null) {
					receiver.send(ServiceStatus.DONE, bundle);
				}
			}
		}
	}
}

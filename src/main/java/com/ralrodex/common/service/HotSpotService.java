/*
 * Fetches the hotspots near a latitude and longitude as CSV over HTTP and returns them as HotSpot
 * objects in an ArrayList. getHotSpots is static and blocking, and onHandleIntent calls it on the
 * IntentService worker thread after reading the extras. Once the extras are present, both the
 * success path and the bad-input path report DONE. The bundle then holds either the list or a
 * success flag of false.
 */
package com.ralrodex.common.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.protocol.cornell.HotSpot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class HotSpotService extends IntentService {

    private static final String TAG = HotSpotService.class.getSimpleName();

    public HotSpotService() {
        super(HotSpotService.class.getSimpleName());
    }

    /**
     * Returns an empty list instead of null when a protocol, URL or I/O exception occurs, so the
     * caller can put the result straight into a bundle.
     */
    public static ArrayList<HotSpot> getHotSpots(double lat, double lng) {
        try {

            // %s formats each double with Double.toString, and longitude comes first: lat 51.5 and
            // lng -0.12 give lng=-0.12&lat=51.5 before serverUrl processes the address.
            URL url = new URL(ServiceResponse.serverUrl(String.format("https://ebird.org/ws1.1/ref/hotspot/geo?lng=%s&lat=%s&fmt=csv", lng, lat)));

            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setRequestMethod("GET");
            // Both timeouts are in milliseconds: 10 s to read and 15 s to connect.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            BufferedReader br = null;
            try {
            br = new BufferedReader(new InputStreamReader(url.openStream()));

            ArrayList<HotSpot> hotSpotArrayList = new ArrayList<>();

            String strLine;
            while ((strLine = br.readLine()) != null)   {
                String[] fields = strLine.split(",");
                // Rows that do not split into exactly 7 fields are skipped. String.split drops
                // trailing empty strings, so a row ending in empty columns falls short of 7, and a
                // row with 8 fields is also ignored.
                if (fields.length != 7) {
                    continue;
                }

                HotSpot hotSpot = new HotSpot(fields);

                hotSpotArrayList.add(hotSpot);

            }

            return hotSpotArrayList;
            } finally {
                if (br != null) {
                    br.close();
                }
                urlConnection.disconnect();
            }

        } catch (ProtocolException e) {
            // an empty list is returned below
        } catch (MalformedURLException e) {
            // an empty list is returned below
        } catch (IOException e) {
            // an empty list is returned below
        }

        return new ArrayList<>();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        ContextLogger logger = ContextLogger.getInstance(getApplicationContext());

        if (intent == null) {
            logger.w(TAG, "Intent is null");
            return;
        }

        if (intent.getExtras() == null) {
            logger.w(TAG, "Extras is null");
            return;
        }

        ResultReceiver receiver = intent.getExtras().getParcelable("receiver");

        if (receiver == null) {
            logger.w(TAG, "ResultReceiver is null");
        }

        String accessToken = intent.getExtras().getString("accessToken");
        double[] location = intent.getExtras().getDoubleArray("location");

        // A missing token or location gives DONE with success=false, not ERROR. The token is only
        // checked here; getHotSpots never receives it.
        if (TextUtils.isEmpty(accessToken) || location == null) {
            logger.w(TAG, "Something is empty");
            Bundle extras = new Bundle();
            extras.putBoolean("success", false);
            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, extras);
            }
        } else {

            Bundle extras = new Bundle();
            // location[0] is passed as latitude and location[1] as longitude. This branch puts no
            // success flag, only locationNames, which may be an empty list.
            extras.putParcelableArrayList("locationNames", getHotSpots(location[0], location[1]));

            if (receiver != null) {
                receiver.send(ServiceStatus.DONE, extras);
            }
        }

    }
}

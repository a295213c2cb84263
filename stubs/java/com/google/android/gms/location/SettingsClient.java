// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the settings
// are met when LocationManager has every provider the requests need enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.requests) {
            // Only the request's LocationManager provider decides here; Play services judges the
            // device's location settings itself.
            if (locationRequest != null && !locationManager.isProviderEnabled(locationRequest.provider())) {
                return Tasks.forException(new ResolvableApiException(locationRequest.provider() + " location is off"));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}

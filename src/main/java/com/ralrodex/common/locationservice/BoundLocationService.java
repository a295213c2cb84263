/*
 * Runs as a bound and optionally started Android service that takes location fixes from either the
 * fused provider or the platform GPS provider and keeps the best fix seen. Every incoming fix
 * passes through onNewLocation. That method accepts the fix only if isBetterLocation prefers it
 * over mLocation, and then broadcasts it within the app package, updates the Dashboard and
 * refreshes the foreground notification. Clients bind to reach the instance through LocalBinder
 * and call requestLocationUpdates or removeLocationUpdates. When the last client unbinds outside a
 * configuration change while updates are requested, the service enters foreground mode with the
 * notification supplied at bind time. Binding again takes it out of foreground mode.
 */
package com.ralrodex.common.locationservice;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.Dashboard;
import com.ralrodex.common.PreferencesHelper;

public class BoundLocationService extends Service {



    private static final String TAG = BoundLocationService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Two minutes in milliseconds (120000). A fix that is newer or older than the current one by
     * more than this wins or loses on age alone.
     */
    private static final int TIME_DIFFERENCE = 1000 * 60 * 2;
    /**
     * Set by onConfigurationChanged and cleared on bind and rebind, so an unbind caused by a
     * configuration change does not start foreground mode.
     */
    private boolean mChangingConfiguration = false;
    private NotificationManager mNotificationManager;
    private ContextLogger mLogger;
    /**
     * Static so that getLocationRequest can expose it without an instance. It is null until
     * onCreate runs, and onBind may set its displacement to zero.
     */
    private static LocationRequest mLocationRequest;
    private LocationManager mLocationManager;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Best fix accepted so far; null until the first fix passes storeLocation.
     */
    private Location mLocation;
    /**
     * Runs on its own HandlerThread, whose looper onDestroy quits.
     */
    private Handler mServiceHandler;
    /**
     * Supplied by the binding client through the "ralrodexLocationNotification" extra and used for
     * startForeground and notification refreshes. It stays unset if the bind intent had no extras.
     */
    private Notification mNotification;

    /**
     * Receives platform GPS updates when requestLocationUpdates is called with useNative.
     */
    LocationListener mLocationListener = new LocationListener();

    private void buildLocationManager() {
        mLogger.i(TAG, "Building LocationManager");
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    }

    private void createLocationRequest() {
        // Sets up the location request
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(Constants.LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(Constants.LOCATION_FASTEST_INTERVAL);
        mLocationRequest.setSmallestDisplacement(Constants.MINIMUM_DISPLACEMENT);
    }

    public static LocationRequest getLocationRequest() {
        return mLocationRequest;
    }

    private Notification getNotification() {
        return mNotification;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1,
                                            String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     */
    private boolean isBetterLocation(Location location) {
        if (mLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - mLocation.getTime();
        // For example, a fix 150000 ms newer than the current one is accepted whatever its
        // accuracy.
        boolean isSignificantlyNewer = timeDelta > TIME_DIFFERENCE;
        boolean isSignificantlyOlder = timeDelta < -TIME_DIFFERENCE;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - mLocation.getAccuracy());
        // Accuracy values are radii in metres, so a positive delta means the new fix is less
        // accurate. The int cast truncates the fraction toward zero.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // For example, a fix 90 seconds newer with accuracy 40 against a current 20 gives
        // accuracyDelta 20. That is less accurate but not significantly so, so the fix is accepted
        // only if it comes from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 30;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                mLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate || isNewer && !isLessAccurate ||
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Null fixes are ignored. A fix rejected by storeLocation triggers no broadcast, no dashboard
     * update and no notification.
     */
    private void onNewLocation(Location location) {
        if (location != null) {
            if (storeLocation(location)) {
                sendBroadcast(location);
                updateDashboard(location);
                // The notification is re-posted only while this service is listed as foreground.
                if (serviceIsRunningInForeground(this)) {
                    // The id is the one passed to startForeground, so this updates the foreground
                    // notification in place.
                    mNotificationManager.notify(Constants.NOTIFICATION_ID, getNotification());
                }
            }
        }
    }

    private void sendBroadcast(Location location) {
        // setPackage limits delivery to receivers in this app. The extras carry a success flag and
        // the Location itself.
        Intent intent = new Intent("com.ralrodex.common.RECEIVE_LOCATION");
        intent.setPackage(getPackageName());
        intent.putExtra("success", true);
        intent.putExtra("location", location);
        sendBroadcast(intent);
    }

    private boolean storeLocation(Location location) {
        // Replacing mLocation here sets the fix that later fixes are judged against.
        if (isBetterLocation(location)) {
            mLogger.d(TAG, "new location " + location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy() + " " + location.getProvider());
            mLocation = location;
            return true;
        }
        mLogger.d(TAG, "new worse location " + location.getLatitude() + " " + location.getLongitude() + " " + location.getAccuracy() + " " + location.getProvider());
        return false;
    }

    private void updateDashboard(Location location) {
        // Creates the Dashboard from the stored "ralrodexUserEmail" preference if none exists. The
        // second check guards against creation leaving no instance.
        if (Dashboard.getInstance() == null) {
            Dashboard.newInstance(this, PreferencesHelper.getHelper(this).getPreferenceString("ralrodexUserEmail"));
        }
        if (Dashboard.getInstance() != null) {
            mLogger.i(TAG, "Updating dashboard");
            Dashboard.getInstance().update(location, getApplicationContext());
        }
    }

    /**
     * With getCachedLocation, the last known network and GPS fixes are offered first. The fused
     * last location is then requested, but its result arrives asynchronously in onComplete, so the
     * returned mLocation holds only fixes stored before this method returns.
     */
    public Location getLastLocation(boolean getCachedLocation) {
        try {
            if (getCachedLocation) {
                Location locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locationNet != null && isBetterLocation(locationNet)) {
                    onNewLocation(locationNet);
                }
                if (locationGPS != null && isBetterLocation(locationGPS)) {
                    onNewLocation(locationGPS);
                }
            }
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(@NonNull Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                onNewLocation(task.getResult());
                            } else {
                                mLogger.i(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException e) {
            // A missing permission is logged, and the current fix is still returned.
            mLogger.e(TAG, "Lost location permission." + e);

        }
        onNewLocation(mLocation);
        return mLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mLogger.i(TAG, "in onBind()");
        // A client is bound again, so the service leaves foreground mode and removes its
        // notification.
        stopForeground(true);
        mChangingConfiguration = false;
        if (intent.getExtras() != null) {
            // The "ralrodexGPSAlwaysOn" extra removes the fused request's distance filter. Because
            // the request is static, this holds for later requests until onCreate builds a new
            // one.
            if (intent.getBooleanExtra("ralrodexGPSAlwaysOn", false)) {
                mLocationRequest.setSmallestDisplacement(0.0F);
            }
            mNotification = intent.getParcelableExtra("ralrodexLocationNotification");
        }
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    @Override
    public void onCreate() {
        // Order matters here: buildLocationManager and getLastLocation use mLogger, and
        // getLastLocation also needs mFusedLocationClient.
        mLogger = ContextLogger.getInstance(getApplicationContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        createLocationRequest();
        buildLocationManager();
        getLastLocation(false);
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O); this channel is silent and shows no
        // badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.ralrodex.birdlasser.ANDROID.location", "BirdRalrodex", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the HandlerThread. Both update sources are unregistered, so no
        // fix arrives after destruction.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client binds again after onUnbind returned true. Like onBind, it leaves
        // foreground mode.
        mLogger.i(TAG, "in onRebind()");
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLogger.i(TAG, "Service started");
        // A start intent carrying "startedFromNotification" stops updates and the service.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        boolean startedFromNotification = intent.getBooleanExtra("startedFromNotification",
                false);
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mLogger.i(TAG, "Last client unbound from service");
        // Utils.requestingLocationUpdates reads the flag that requestLocationUpdates and
        // removeLocationUpdates set.
        if (!mChangingConfiguration && Utils.requestingLocationUpdates(this)) {
            mLogger.i(TAG, "Starting foreground service");
            startForeground(Constants.NOTIFICATION_ID, getNotification());
        }
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    public void removeLocationUpdates() {
        mLogger.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationManager.removeUpdates(mLocationListener);
            Utils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException e) {
            // The flag stays true when the updates could not be removed.
            Utils.setRequestingLocationUpdates(this, true);
            mLogger.e(TAG, "Lost location permission. Could not remove updates. " + e);
        }
    }

    public void requestLocationUpdates(boolean useNative, boolean noDistanceFilter) {
        mLogger.i(TAG, "Requesting location updates");
        Utils.setRequestingLocationUpdates(this, true);
        // Starting the service as well as binding it keeps it alive after clients unbind, so it
        // can continue in foreground mode.
        startService(new Intent(getApplicationContext(), BoundLocationService.class));

        try {
            if (useNative) {
                mLogger.i(TAG, "Using gps provider");
                // Uses the GPS provider with the shared interval. noDistanceFilter sets the
                // minimum distance to 0 instead of Constants.MINIMUM_DISPLACEMENT.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.LOCATION_INTERVAL, noDistanceFilter ? 0.0F : Constants.MINIMUM_DISPLACEMENT, mLocationListener);
            } else {
                // Fused callbacks are delivered on the calling thread's Looper.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }
        } catch (SecurityException e) {
            Utils.setRequestingLocationUpdates(this, false);
            mLogger.e(TAG, "Lost location permission. Could not request updates. " + e);
        }

        // Any stored fix is pushed at once, so clients need not wait for the next update.
        if (mLocation != null) {
            sendBroadcast(mLocation);
            updateDashboard(mLocation);
        }
    }

    public boolean serviceIsRunningInForeground(Context context) {
        // Scans the running services for this class and returns true only if it is marked
        // foreground.
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                    Integer.MAX_VALUE)) {
                if (BoundLocationService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forwards platform fixes to onNewLocation; status and provider changes are ignored.
     */
    private class LocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Hands the bound client the service instance itself, so the client calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BoundLocationService getService() {
            return BoundLocationService.this;
        }
    }
}

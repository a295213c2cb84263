/*
 * A base activity that screens extend for shared navigation, background sync and location
 * tracking, with empty location hooks for them to override. onResume marks the app active,
 * schedules a sync run on the application's handler and registers a location broadcast receiver;
 * onPause reverses this and schedules a delayed stop of the location service. A sync run fires a
 * PendingIntent to SyncService, whose step results come back through a ServiceReceiver to
 * syncListener, and the final step schedules the next run. The location flow runs from onCreate:
 * settings check, then permission, then setupLocationService. It relies on the service bound in
 * onStart and unbound in onStop. Sync flags, last update, last location and the pending
 * location-stop runnable live on the RalrodexApplication singleton, so they are shared across
 * every activity that extends this one.
 */
package com.ralrodex.birdlasser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralrodex.birdlasser.cause.CauseActivity;
import com.ralrodex.birdlasser.lifelist.LifelistActivity;
import com.ralrodex.birdlasser.play.PlayActivity;
import com.ralrodex.birdlasser.setting.SettingsActivity;
import com.ralrodex.birdlasser.tripcard.TripCardListActivity;
import com.ralrodex.birdlasser.user.LogonActivity;
import com.ralrodex.common.Constants;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.ServiceReceiver;
import com.ralrodex.common.locationservice.BoundLocationService;
import com.ralrodex.common.sync.SyncService;
import com.ralrodex.common.sync.SyncStatus;

import java.util.Date;

@SuppressLint("Registered")
public class MainActivity extends AppCompatActivity {
    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Separate tag so location-flow log lines can be filtered apart from the rest of this class's
     * logging.
     */
    private static final String locationServiceTag = logTag + "_LocationService";
    /**
     * The request codes must stay distinct, because handleActivityResult and
     * onRequestPermissionsResult pick the branch by code alone.
     */
    private static final int REQUEST_PLAY_SERVICES_RESOLUTION = 1001;
    private static final int REQUEST_CHECK_GPS_SETTINGS = 10;
    private static final int REQUEST_CHECK_APP_SETTINGS = 901;
    private static final int REQUEST_LOCATION_PERMISSION = 15;
    /**
     * Stays null until setupNavigationDrawer runs, which is why onBackPressed checks it for null.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private Toolbar toolbar;

    /**
     * Replaced with a new receiver on every createSyncIntent call; onDestroy detaches its
     * listener.
     */
    private ServiceReceiver syncReceiver;
    /**
     * Holds the most recently built sync PendingIntent, which the posted callback sends and logout
     * cancels.
     */
    private PendingIntent syncPendingIntent;
    /**
     * Non-null only while registered; registerLocationReceiver checks this to avoid registering
     * twice, and the stop methods null it after unregistering.
     */
    private BroadcastReceiver locationReceiver;
    private BoundLocationService locationService;
    /**
     * Set only once onServiceConnected has run, so it guards unbinding and getLastLocation;
     * bindLocationService also checks it.
     */
    private boolean serviceBound;

    /**
     * Receives one result per sync step. Every step except STARTED, DONE and UNAUTHORISED only
     * stamps the last-update time and handles success or failure. Failures are logged and never
     * stop the run.
     */
    private ServiceReceiver.Listener syncListener = new ServiceReceiver.Listener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // 100 marks a sync run as started. The syncing flag is what onResume uses to restore the
            // progress indicator in any activity that resumes mid-sync.
            if (resultCode == SyncStatus.STARTED) {
                setProgressVisible(true);
                // The flag is held on the application, so an activity opened during the sync sees
                // it as well.
                RalrodexApplication.getInstance().setSyncing(true);
                RalrodexApplication.getInstance().setLastUpdate(new Date());
            }
            // The language and species steps never mark data as changed; only their failures are
            // reported.
            if (resultCode == SyncStatus.USER_LANGUAGE_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                if (!success) {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing user language failed");
                }
            }
            if (resultCode == SyncStatus.SPECIES_NAME_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                if (!success) {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing species name failed");
                }
            }
            if (resultCode == SyncStatus.SPECIES_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                if (!success) {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing species failed");
                }
            }
            // For the trip card, field sheet, record and additional steps, the "updated" extra
            // decides through handleSyncResult whether screens must reload.
            if (resultCode == SyncStatus.TRIP_CARDS_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                boolean updated = resultData.getBoolean("updated");
                if (success) {
                    handleSyncResult(resultCode, updated);
                } else {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing trip cards failed");
                }
            }
            if (resultCode == SyncStatus.FIELD_SHEETS_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                boolean updated = resultData.getBoolean("updated");
                if (success) {
                    handleSyncResult(resultCode, updated);
                } else {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing field sheets failed");
                }
            }
            if (resultCode == SyncStatus.RECORDS_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                boolean updated = resultData.getBoolean("updated");
                if (success) {
                    handleSyncResult(resultCode, updated);
                } else {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing records failed");
                }
            }
            if (resultCode == SyncStatus.RECORD_ADDS_DONE) {
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                boolean success = resultData.getBoolean("success");
                boolean updated = resultData.getBoolean("updated");
                if (success) {
                    handleSyncResult(resultCode, updated);
                } else {
                    ContextLogger.getInstance(MainActivity.this).i(logTag, "Syncing record additionals failed");
                }
            }
            // Scheduling the next run here makes sync repeat every SYNC_INTERVAL. The chain stops
            // when startSyncService finds no network or an inactive app.
            if (resultCode == SyncStatus.DONE) {
                setProgressVisible(false);
                RalrodexApplication.getInstance().setSyncing(false);
                RalrodexApplication.getInstance().setLastUpdate(new Date());
                startSyncService(Constants.SYNC_INTERVAL);
            }
            // An unauthorised response ends the session and sends the user back to the logon
            // screen.
            if (resultCode == SyncStatus.UNAUTHORISED) {
                logout();
            }
        }
    };

    /**
     * Called from onActivityResult before super, and dispatches on the request codes declared
     * above.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_GPS_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        // The user can accept the resolution dialog while GPS is still unusable,
                        // so the returned states are checked rather than trusting RESULT_OK.
                        LocationSettingsStates state = LocationSettingsStates.fromIntent(data);
                        if (!state.isGpsUsable()) {
                            ContextLogger.getInstance(this).d(locationServiceTag, "This app will not function correctly without location services and GPS enabled");
                            Snackbar.make(findViewById(android.R.id.content), R.string.error_app_requires_gps, Snackbar.LENGTH_LONG).show();
                            // While this flag is set, checkLocationSettings skips the settings
                            // check in every activity and goes straight to the permission request.
                            RalrodexApplication.getInstance().setLocationSettingsDeclined(true);
                        } else {
                            RalrodexApplication.getInstance().setLocationSettingsDeclined(false);
                        }
                        break;
                    case RESULT_CANCELED:
                        RalrodexApplication.getInstance().setLocationSettingsDeclined(true);
                        ContextLogger.getInstance(this).d(locationServiceTag, "This app will not function correctly without location services and GPS enabled");
                        Snackbar.make(findViewById(android.R.id.content), R.string.error_app_requires_gps, Snackbar.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            // Returning from settings stops location tracking and runs the permission flow again.
            // requestLocationUpdates is then called with the current full-location and
            // GPS-always-on values.
            case REQUEST_CHECK_APP_SETTINGS:
                if (resultCode == RESULT_OK) {
                    stopLocationService();
                    requestLocationPermission();
                }
                break;
            case REQUEST_PLAY_SERVICES_RESOLUTION:
                // Only a cancelled resolution closes the activity; a successful one falls through
                // and does nothing here.
                if (resultCode == RESULT_CANCELED) {
                    ContextLogger.getInstance(this).d(locationServiceTag, "Google Play Services must be installed.");
                    Snackbar.make(findViewById(android.R.id.content), R.string.error_install_play_services, Snackbar.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only acts when the step reported changed data. 101 flags records, 102 flags trip cards and
     * records, and 105 flags only the general data change. Any other code returns before
     * setReloadRequired.
     */
    private void handleSyncResult(int resultCode, boolean updated) {
        // When updated is false, no flag is touched, even for the steps listed below.
        if (updated) {
            switch (resultCode) {
                case SyncStatus.RECORDS_DONE:
                    RalrodexApplication.getInstance().setRecordsChanged(true);
                    break;
                case SyncStatus.TRIP_CARDS_DONE:
                    RalrodexApplication.getInstance().setTripCardsChanged(true);
                    RalrodexApplication.getInstance().setRecordsChanged(true);
                    break;
                case SyncStatus.FIELD_SHEETS_DONE:
                    break;
                default:
                    return;
            }
            RalrodexApplication.getInstance().setReloadRequired(true);
        }
    }

    /**
     * The array is empty when the permission request is interrupted, so the length is checked
     * before reading index 0.
     */
    private void handlePermissionResult(int[] grantResults) {
        // When a permission result is received
        // Ensure permission is allowed
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupLocationService();
        } else {
            // The message stays until dismissed. The location flow is not retried until the
            // permission is requested again.
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.permission_location, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Posts one sync run after the given delay in milliseconds. It does nothing when there is no
     * network or no active activity. Any previously posted callback is cancelled first, so at most
     * one run is queued at a time. FLAG_UPDATE_CURRENT with the fixed request code updates the
     * existing PendingIntent's extras to the current token and receiver.
     */
    private void startSyncService(int delay) {
        if (isNetworkAvailable() && RalrodexApplication.isActive()) {
            syncPendingIntent = PendingIntent.getService(this,
                    Constants.SYNC_PENDING, createSyncIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            // The cancel must come before setCallback, or the old callback would be lost while
            // still posted and a second run could fire.
            RalrodexApplication.getInstance().cancelCallback();
            RalrodexApplication.getInstance().ensureHandler();
            RalrodexApplication.getInstance().setCallback(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throws CanceledException once the PendingIntent has been cancelled, as
                        // logout does; the error is only logged.
                        syncPendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        ContextLogger.getInstance(MainActivity.this).e(logTag, e.getMessage(), e);
                    }
                }
            });
            RalrodexApplication.getInstance().postCallbackDelayed(delay);
        }
    }

    /**
     * Tolerates layouts without the progress view. bringToFront keeps the indicator drawn above
     * its toolbar siblings.
     */
    private void setProgressVisible(boolean visible) {
        View toolbarProgress = findViewById(R.id.toolbar_progress);
        if (null != toolbarProgress) {
            toolbarProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                toolbarProgress.bringToFront();
            }
        }
    }

    /**
     * Once bound, setupLocationService runs at once. Whichever of the permission grant and the
     * binding finishes last is the call that starts updates.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BoundLocationService.LocalBinder binder = (BoundLocationService.LocalBinder) service;
            locationService = binder.getService();
            serviceBound = true;
            setupLocationService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The extras hand it the persistent
     * notification and the two location options read from the application.
     */
    private void bindLocationService() {
        if (!serviceBound) {
            Intent intent = new Intent(this, BoundLocationService.class);
            intent.putExtra("ralrodexLocationNotification",
                    createLocationNotification());
            intent.putExtra("useFullLocation",
                    RalrodexApplication.getInstance().isUseFullLocation());
            intent.putExtra("ralrodexGPSAlwaysOn",
                    RalrodexApplication.getInstance().isGpsAlwaysOn());
            bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows a dialog whose outcome returns as
     * REQUEST_PLAY_SERVICES_RESOLUTION; otherwise the activity finishes. Either failure makes
     * setupLocationService skip all location work.
     */
    private boolean checkPlayServices() {
        ContextLogger.getInstance(this).d(locationServiceTag, "checkPlayServices.");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this, result, REQUEST_PLAY_SERVICES_RESOLUTION);
                errorDialog.show();
            } else {
                ContextLogger.getInstance(this).d(locationServiceTag, "This device is not supported.");
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.error_device_not_supported, Snackbar.LENGTH_INDEFINITE).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * First step of the location flow. If the user declined earlier, the check is skipped and
     * permission is requested directly. Failures that cannot be resolved by a dialog end the flow
     * silently.
     */
    private void checkLocationSettings() {
        if (!RalrodexApplication.getInstance().isLocationSettingsDeclined()) {
            ContextLogger.getInstance(this).d(locationServiceTag, "checkSettings.");
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            // Uses the service's own LocationRequest, so the settings check matches what the
            // service will later request.
            builder.addLocationRequest(BoundLocationService.getLocationRequest());
            LocationSettingsRequest locationSettingsRequest = builder.build();
            Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this)
                    .checkLocationSettings(locationSettingsRequest);
            result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    requestLocationPermission();
                }
            });
            result.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The dialog's outcome arrives in onActivityResult under
                            // REQUEST_CHECK_GPS_SETTINGS.
                            resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_GPS_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });
        } else {
            requestLocationPermission();
        }
    }

    private Intent createSyncIntent() {
        Intent intent = new Intent(this, SyncService.class);
        // new Handler() uses the calling thread's looper, so sync results are delivered on the
        // thread that built the intent. Each call replaces syncReceiver.
        syncReceiver = new ServiceReceiver(new Handler());
        syncReceiver.setListener(syncListener);
        intent.putExtra("accessToken", RalrodexApplication.getInstance().getAccessToken());
        intent.putExtra("email", RalrodexApplication.getInstance().getEmail());
        intent.putExtra("receiver", syncReceiver);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Ongoing, silent and without vibration, so the persistent notification cannot be swiped away
     * and does not alert on each update.
     */
    private Notification createLocationNotification() {
        // Setup for showing persistent notification for location updates
        NotificationCompat.Builder builder = new NotificationCompat.
                Builder(this, "com.ralrodex.birdlasser.ANDROID.location")
                .setContentText("BirdRalrodex is receiving location updates")
                .setContentTitle("Location")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_bl_notification)
                .setWhen(System.currentTimeMillis())
                .setSound(null)
                .setVibrate(new long[]{0L});
        // Only on API 26+ set the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.ralrodex.birdlasser.ANDROID.location");
        }
        return builder.build();
    }

    /**
     * Example with a ten-minute interval: if the last update was four minutes ago, the condition
     * holds and delay is six minutes (360000 ms). If it was twelve minutes ago, INITIAL_SYNC_DELAY
     * is used.
     */
    private void scheduleSync() {
        Date lastUpdate = RalrodexApplication.getInstance().getLastUpdate();
        int delay = Constants.INITIAL_SYNC_DELAY;
        // Wait until ten minutes after the last update, or sync soon if that time has passed
        if (lastUpdate.getTime() + Constants.SYNC_INTERVAL >= new Date().getTime()) {
            // The cast cannot overflow, because the value lies between zero and SYNC_INTERVAL,
            // which is itself an int.
            delay = (int) (lastUpdate.getTime() + Constants.SYNC_INTERVAL - new Date().getTime());
        }
        startSyncService(delay);
    }

    /**
     * Requires R.id.toolbar in the current layout. The title and icon helpers call this again,
     * which re-installs the support action bar each time.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Enables back button on supportActionBar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called after a permission grant, when the permission is already held, and on service
     * connection. Without a bound service, only getLastLocation runs, and it yields null.
     */
    private void setupLocationService() {
        ContextLogger.getInstance(this).d(locationServiceTag, "setupLocationService");
        if (checkPlayServices()) {
            if (locationService != null) {
                ContextLogger.getInstance(this).d(locationServiceTag, "start service with requestLocationUpdates");
                locationService.requestLocationUpdates(RalrodexApplication.getInstance().isUseFullLocation(),
                        RalrodexApplication.getInstance().isGpsAlwaysOn());
            }
            getLastLocation(RalrodexApplication.getInstance().isUseFullLocation());
        }
    }

    /**
     * The flag is reset here because onServiceDisconnected is not called for a deliberate unbind.
     */
    private void unbindLocationService() {
        if (serviceBound) {
            unbindService(locationConnection);
            serviceBound = false;
        }
    }

    /**
     * First cancels any stop scheduled by a previous onPause. Because the handler and runnable are
     * held on the application, moving between activities within the stop delay keeps the service
     * running.
     */
    protected void registerLocationReceiver() {
        RalrodexApplication application = RalrodexApplication.getInstance();
        Handler locationStopHandler = application.locationStopHandler;
        if (null != locationStopHandler) {
            locationStopHandler.removeCallbacks(application.locationStopRunnable);
            application.locationStopHandler = null;
            application.locationStopRunnable = null;
            ContextLogger.getInstance(this).d(locationServiceTag, "Removed location stop runnable");
        }
        if (null == locationReceiver) {
            ContextLogger.getInstance(this).d(logTag, "Broadcast receiver registered");
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        boolean success = bundle.getBoolean("success");
                        // Checks if location was retrieved successfully
                        if (success) {
                            // The location is stored on the application before the hooks run, so
                            // overriding code that reads the application's last location sees the
                            // new value.
                            Location location = (Location) bundle.get("location");
                            RalrodexApplication.getInstance().setLastLocation(location);
                            onLocationUpdated();
                            onLocationReceived(location);
                        } else {
                            ContextLogger.getInstance(MainActivity.this).d(logTag,
                                    "Something went wrong getting location");
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter("com.ralrodex.common.RECEIVE_LOCATION");
            registerReceiver(locationReceiver, filter);
        }
    }

    /**
     * Unlike scheduleLocationStop, this stops the service at once rather than after a delay.
     */
    protected void stopLocationService() {
        if (null != locationReceiver) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        Intent serviceIntent = new Intent(getApplication(), BoundLocationService.class);
        stopService(serviceIntent);
        ContextLogger.getInstance(MainActivity.this).d(locationServiceTag, "Force stopped location service");
    }

    protected void initToolbar() {
        setupToolbar();
    }

    /**
     * The toolbar comes before the drawer. The layout must contain R.id.drawer_layout, because
     * addDrawerListener is called on it without a null check.
     */
    protected void initViews() {
        initToolbar();
        setupNavigationDrawer();
    }

    protected void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        if (navigationView != null) {
            // Assumes the navigation header at index 0 contains R.id.user_name.
            TextView userName = navigationView.getHeaderView(0).findViewById(R.id.user_name);
            userName.setText(RalrodexApplication.getInstance().getEmail());
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    // Close drawer when user selects a menu item
                    drawerLayout.closeDrawer(Gravity.START);

                    switch (menuItem.getItemId()) {
                        case R.id.navigation_item_cause:
                            // Open Cause view
                            openCause();
                            break;
                        case R.id.navigation_item_lifelist:
                            // Open Lifelist view
                            openLifelist();
                            break;
                        case R.id.navigation_item_play:
                            // Open Play view
                            openPlay();
                            break;
                        case R.id.navigation_item_settings:
                            // Open Settings view
                            openSettings();
                            break;
                        case R.id.navigation_item_trip_cards:
                            // Open Trip Card view
                            openTripCards();
                            break;
                    }

                    // Returns true for every item, including ids not handled above, so any tapped
                    // item is shown as selected.
                    return true;
                }
            });
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.common_open, R.string.common_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A network that is still connecting counts as available; no active network counts as
     * unavailable.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return isAvailable;
    }

    protected void openCause() {
        Intent intent = new Intent(this, CauseActivity.class);
        startActivity(intent);
    }

    protected void openLifelist() {
        Intent intent = new Intent(this, LifelistActivity.class);
        startActivity(intent);
    }

    /**
     * Three cases: the permission is already granted, so location setup runs at once; a rationale
     * is needed, so a snackbar asks first; otherwise the system dialog is shown directly. Both
     * request paths end in onRequestPermissionsResult.
     */
    protected void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(findViewById(android.R.id.content),
                        R.string.permission_location, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.common_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat
                                        .requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQUEST_LOCATION_PERMISSION);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        } else {
            setupLocationService();
        }
    }

    protected void openPlay() {
        Intent intent = new Intent(this, PlayActivity.class);
        startActivity(intent);
    }

    protected void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Started for a result, so returning from settings reaches the REQUEST_CHECK_APP_SETTINGS
        // branch.
        startActivityForResult(intent, REQUEST_CHECK_APP_SETTINGS);
    }

    protected void openTripCards() {
        Intent intent = new Intent(this, TripCardListActivity.class);
        // Clearing the task makes the trip card list the only activity in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentType", 1);
        startActivity(intent);
    }

    /**
     * The delay is 1000 ms (one second), or 30 * 60 * 1000 = 1800000 ms (thirty minutes) with GPS
     * always on. The receiver is dropped at once, but stopping the service is deferred so the next
     * activity's registerLocationReceiver can cancel it.
     */
    protected void scheduleLocationStop() {
        int stopDelay = 1000;
        if (RalrodexApplication.getInstance().isGpsAlwaysOn()) {
            stopDelay = 30 * 60 * 1000;
        }
        if (null != locationReceiver) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        RalrodexApplication application = (RalrodexApplication)getApplication();
        application.locationStopRunnable = new Runnable() {
            public void run() {
                Intent serviceIntent = new Intent(getApplication(), BoundLocationService.class);
                // locationService is null if the service never connected, so only stopService runs
                // in that case.
                if (null != locationService) {
                    locationService.removeLocationUpdates();
                }
                stopService(serviceIntent);
                ContextLogger.getInstance(MainActivity.this).d(locationServiceTag, "Stopped location service");
            }
        };
        // The references are overwritten on each pause, and registerLocationReceiver clears them
        // once it cancels the stop.
        application.locationStopHandler = new Handler();
        application.locationStopHandler.postDelayed(application.locationStopRunnable, stopDelay);
    }

    /**
     * Empty hook, called with each successful location broadcast after onLocationUpdated.
     */
    protected void onLocationReceived(Location location) {

    }

    protected void syncDrawerState() {
        if (null != drawerToggle) drawerToggle.syncState();
    }

    /**
     * Returns null until the service is bound.
     */
    public Location getLastLocation(boolean useFull) {
        Location lastLocation = null;
        if (serviceBound) {
            lastLocation = locationService.getLastLocation(useFull);
        }
        return lastLocation;
    }

    protected void setToolbarNavIcon(int resId) {
        setupToolbar();
        toolbar.setNavigationIcon(resId);
    }

    protected void onLocationUpdated() {

    }

    /**
     * Clears the session and stored preferences, and cancels the queued callback and PendingIntent
     * so no sync runs after the session is cleared. It then replaces the whole task with the logon
     * screen.
     */
    protected void logout() {
        RalrodexApplication.getInstance().clearUserSession();
        PreferencesHelper.getHelper(this).clearUserPreferences();
        if (null != syncPendingIntent) {
            RalrodexApplication.getInstance().cancelCallback();
            syncPendingIntent.cancel();
        }
        if (null != syncPendingIntent) {
            syncPendingIntent.cancel();
        }
        finish();
        final Intent intent = new Intent(this, LogonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void setTitleAndSubtitle(String title, String subtitle) {
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    protected void setActionBarTitle(String title) {
        setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
        // Handled before super, which still passes the result on to any fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (null != drawerLayout && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle must see configuration changes to keep its drawer indicator consistent.
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) drawerToggle.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Only the location flow starts here; the layout and views are left to the screens that
        // extend this class.
        checkLocationSettings();
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener keeps sync results that arrive after destruction away from this
        // destroyed activity.
        if (null != syncReceiver) {
            syncReceiver.setListener(null);
            syncReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Deactivating first makes startSyncService skip scheduling, so the sync chain stops when
        // DONE arrives while nothing is in the foreground.
        RalrodexApplication.deactivate();
        scheduleLocationStop();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the drawer indicator matches a drawer restored open or
        // closed.
        if (null != drawerToggle) drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                handlePermissionResult(grantResults);
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        RalrodexApplication ralrodexApplication = RalrodexApplication.getInstance();
        // When the stored upgrade version is behind APP_VERSION, control passes to
        // LoadingActivity, and activation, sync and the location receiver are skipped.
        if (ralrodexApplication.getUpgradeVersion() < Constants.APP_VERSION) {
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Must run before scheduleSync, because startSyncService requires the app to be
            // active.
            RalrodexApplication.activate();
            scheduleSync();
            // Restores the progress indicator when this activity resumes while a sync is already
            // running.
            setProgressVisible(RalrodexApplication.getInstance().isSyncing());
            registerLocationReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the binding lasts only while the activity is
        // started.
        bindLocationService();
    }

    @Override
    protected void onStop() {
        unbindLocationService();
        super.onStop();
    }

    /**
     * Routes titles to the support action bar without calling super. Before setupToolbar has run
     * there may be no action bar, and then the call does nothing.
     */
    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            actionBar.setTitle(title);
        }
    }

}

/*
 * Keeps the one Application object reachable through a static field set in onCreate, and gives the
 * rest of the app typed getters and setters. Stored settings go through PreferencesHelper, which
 * is looked up again on every call, so nothing of them is cached in this class. Session values are
 * plain fields and are lost with the process. Two separate Handlers carry the delayed work:
 * callbackHandler, made by ensureHandler, runs the one Runnable given to setCallback; handler,
 * made by initHandler, is emptied as a whole by restartTransactTimer.
 */
package com.ralrodex.birdlasser;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.ralrodex.common.Constants;
import com.ralrodex.common.PreferencesHelper;
import com.ralrodex.common.tripcard.TripCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The application singleton. User settings live in the default SharedPreferences under the keys in
 * Constants; session state (sync progress, handlers, refresh flags, last location) lives in memory
 * and starts over with the process.
 */
public class RalrodexApplication extends Application {

    /**
     * Assigned in onCreate; getInstance returns null if it is called before the Application's
     * onCreate has run.
     */
    private static RalrodexApplication instance;
    /**
     * Process-wide flag that starts false and changes only through activate and deactivate.
     */
    private static boolean active;

    /** Delayed stop of the location service, cancelled by the next activity's onResume. */
    public Handler locationStopHandler;
    public Runnable locationStopRunnable;

    /**
     * Starts at the epoch, new Date(0), and clearUserSession puts it back there; it is held only
     * in memory.
     */
    private Date lastUpdate = new Date(0);
    /**
     * Set false both by setSyncing(false) and by clearUserSession.
     */
    private boolean syncing;
    private boolean locationSettingsDeclined;
    /**
     * Memory only, so it is null after a process restart until a location is set again.
     */
    private Location lastLocation;
    /**
     * Null means no override, and getRegionAlias then falls back to the stored user region.
     */
    private String regionAlias;
    private String selectedLifelistYear;

    // Set after a sync or a trip card change, cleared by the list that reloads.
    private boolean tripCardsChanged;
    private boolean recordsChanged;
    private boolean reloadRequired;

    /**
     * Null until ensureHandler runs. postCallbackDelayed uses it without a null check, so
     * ensureHandler must be called before the first post.
     */
    private Handler callbackHandler;
    /**
     * Only the Runnable set most recently is tracked, and cancelCallback removes that one alone.
     */
    private Runnable callback;
    /**
     * Kept apart from callbackHandler. getHandler returns null until initHandler has run.
     */
    private Handler handler;

    public static RalrodexApplication getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the lifecycle callbacks are registered, so every later component can reach
        // this instance through getInstance.
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    private PreferencesHelper preferences() {
        return PreferencesHelper.getHelper(this);
    }

    public String getEmail() {
        return preferences().getPreferenceString(Constants.USER_EMAIL);
    }

    public void setEmail(String email) {
        preferences().addPreferenceString(Constants.USER_EMAIL, email);
    }

    public String getAccessToken() {
        return preferences().getPreferenceString(Constants.TOKEN_PREFERENCE_KEY);
    }

    public void setAccessToken(String accessToken) {
        preferences().addPreferenceString(Constants.TOKEN_PREFERENCE_KEY, accessToken);
    }

    /**
     * Forgets the logged-in user: token, email, active trip and the running sync.
     */
    public void clearUserSession() {
        // Removes the pending delayed callback first. When ensureHandler or setCallback has not
        // run yet, this does nothing.
        cancelCallback();
        preferences().removePreference(Constants.TOKEN_PREFERENCE_KEY);
        preferences().removePreference(Constants.USER_EMAIL);
        preferences().removePreference(Constants.TRIP_CARD_ID);
        // Besides the three removed keys, only memory state is reset here: the sync flag, and
        // lastUpdate back to the epoch. Region, languages and the other stored settings stay as
        // they are.
        syncing = false;
        lastUpdate = new Date(0);
    }

    public int getUpgradeVersion() {
        return preferences().getPreferenceInt(Constants.DEVICE_APP_VERSION);
    }

    public void setUpgradeVersion(int version) {
        preferences().addPreferenceInt(Constants.DEVICE_APP_VERSION, version);
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    // One pending sync at a time on the application's handler.

    public void ensureHandler() {
        // The first call creates a Handler bound to the calling thread's Looper, and later calls
        // keep it. The no-argument Handler constructor needs a thread that has a Looper.
        if (callbackHandler == null) {
            callbackHandler = new Handler();
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void postCallbackDelayed(int delay) {
        // Posts whatever setCallback stored last, after delay milliseconds.
        callbackHandler.postDelayed(callback, delay);
    }

    public void cancelCallback() {
        // If either one is missing there is nothing to remove, so the call has no effect.
        if (callbackHandler != null && callback != null) {
            callbackHandler.removeCallbacks(callback);
        }
    }

    // The handler of the atlas seabirds refresh loop.

    public Handler getHandler() {
        return handler;
    }

    public void initHandler() {
        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * Drops the pending count refresh, so the loop started next runs from now.
     */
    public void restartTransactTimer() {
        if (handler != null) {
            // The null token removes every pending Runnable and message on this handler, not only
            // one refresh. callbackHandler is left alone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isLocationSettingsDeclined() {
        return locationSettingsDeclined;
    }

    public void setLocationSettingsDeclined(boolean declined) {
        this.locationSettingsDeclined = declined;
    }

    public boolean isUseFullLocation() {
        return preferences().getPreferenceBoolean(Constants.USE_FULL_LOCATION);
    }

    public boolean isGpsAlwaysOn() {
        return preferences().getPreferenceBoolean(Constants.GPS_ALWAYS_ON);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    /**
     * "all" until a region is chosen; RegionActivity replaces it with a real region.
     */
    public String getUserRegion() {
        String region = preferences().getPreferenceString(Constants.USER_REGION);
        // Null and empty both count as unset. For example, nothing stored gives "all", and any
        // stored value is returned as it is.
        return TextUtils.isEmpty(region) ? "all" : region;
    }

    public void setUserRegion(String region) {
        preferences().addPreferenceString(Constants.USER_REGION, region);
    }

    public String getTaxonomy() {
        return preferences().getPreferenceString(Constants.LANGUAGE_TAXONOMY);
    }

    public void setTaxonomy(String taxonomy) {
        preferences().addPreferenceString(Constants.LANGUAGE_TAXONOMY, taxonomy);
    }

    public String getPrimaryLanguage() {
        return preferences().getPreferenceString(Constants.LANGUAGE_PRIMARY);
    }

    public void setPrimaryLanguage(String language) {
        preferences().addPreferenceString(Constants.LANGUAGE_PRIMARY, language);
    }

    public String getSecondaryLanguage() {
        return preferences().getPreferenceString(Constants.LANGUAGE_SECONDARY);
    }

    public void setSecondaryLanguage(String language) {
        preferences().addPreferenceString(Constants.LANGUAGE_SECONDARY, language);
    }

    public String getTertiaryLanguage() {
        return preferences().getPreferenceString(Constants.LANGUAGE_TERTIARY);
    }

    public void setTertiaryLanguage(String language) {
        preferences().addPreferenceString(Constants.LANGUAGE_TERTIARY, language);
    }

    /**
     * The region of the cause list; the user's region until another is picked.
     */
    public String getRegionAlias() {
        // Only null falls back, so an empty alias is returned empty. For example, with no alias
        // and no stored region the result is "all".
        return regionAlias == null ? getUserRegion() : regionAlias;
    }

    public void setRegionAlias(String regionAlias) {
        this.regionAlias = regionAlias;
    }

    public String getTripId() {
        return preferences().getPreferenceString(Constants.TRIP_CARD_ID);
    }

    public void setTripId(String tripId) {
        preferences().addPreferenceString(Constants.TRIP_CARD_ID, tripId);
    }

    /**
     * A trip card was opened or changed (parked, edited): the trip card list reloads on its next
     * resume.
     */
    public void updateTripCard(TripCard tripCard) {
        // Only the flag is set here; the card itself is neither kept nor stored.
        tripCardsChanged = true;
    }

    public boolean isAtlassingMode() {
        return preferences().getPreferenceBoolean(Constants.USER_DEFAULT_ATLASSING);
    }

    public String getObserverName() {
        return preferences().getPreferenceString(Constants.USER_OBSERVER_NAME);
    }

    public void setObserverName(String name) {
        preferences().addPreferenceString(Constants.USER_OBSERVER_NAME, name);
    }

    public String getObserverNumber() {
        return preferences().getPreferenceString(Constants.USER_OBSERVER_NUMBER);
    }

    public void setObserverNumber(String number) {
        preferences().addPreferenceString(Constants.USER_OBSERVER_NUMBER, number);
    }

    public boolean isNotificationHidden() {
        return preferences().getPreferenceBoolean(Constants.HIDE_NOTIFICATION);
    }

    public boolean isEnableCountMode() {
        return preferences().getPreferenceBoolean(Constants.ENABLE_COUNT_MODE);
    }

    public boolean isEnableLocationName() {
        return preferences().getPreferenceBoolean(Constants.ENABLE_LOCATION_NAME);
    }

    /**
     * The chosen play ids, stored comma separated.
     */
    public List<String> getPlayMap() {
        String playMap = preferences().getPreferenceString(Constants.USER_PLAY_MAP);
        // Null or empty gives an empty list. Otherwise String.split drops trailing empty parts:
        // "a,b," gives [a, b], and "a,,b" gives [a, "", b]. A new ArrayList is returned either
        // way, so the caller may add to it or remove from it.
        return TextUtils.isEmpty(playMap)
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(playMap.split(",")));
    }

    public boolean isLifelistIncludeHeard() {
        return preferences().getPreferenceBoolean(Constants.USER_INCLUDE_HEARD);
    }

    public boolean isLiferShowNotification() {
        return preferences().getPreferenceBoolean(Constants.USER_LIFER_NOTIFICATION);
    }

    public Integer getSpeciesSort() {
        return preferences().getPreferenceInt(Constants.USER_LIFELIST_SPECIES_SORT);
    }

    public void setSpeciesSort(int sort) {
        preferences().addPreferenceInt(Constants.USER_LIFELIST_SPECIES_SORT, sort);
    }

    public boolean isSpeciesReverse() {
        return preferences().getPreferenceBoolean(Constants.USER_REVERSE_SORT);
    }

    public void setSpeciesReverse(boolean reverse) {
        preferences().addPreferenceBoolean(Constants.USER_REVERSE_SORT, reverse);
    }

    public boolean isRecordSort() {
        return preferences().getPreferenceBoolean(Constants.USER_LIFELIST_OBSERVATION_SORT);
    }

    public void setRecordSort(boolean sort) {
        preferences().addPreferenceBoolean(Constants.USER_LIFELIST_OBSERVATION_SORT, sort);
    }

    /**
     * The year label chosen on the lifelist; null or "All" means every year.
     */
    public String getSelectedLifelistYear() {
        return selectedLifelistYear;
    }

    public void setSelectedLifelistYear(String year) {
        this.selectedLifelistYear = year;
    }

    public boolean isMapView() {
        return preferences().getPreferenceBoolean(Constants.MAP_VIEW);
    }

    public void setMapView(boolean mapView) {
        preferences().addPreferenceBoolean(Constants.MAP_VIEW, mapView);
    }

    public int getMapViewType() {
        return preferences().getPreferenceInt(Constants.MAP_VIEW_TYPE);
    }

    public void setMapViewType(int type) {
        preferences().addPreferenceInt(Constants.MAP_VIEW_TYPE, type);
    }

    /**
     * All three change flags live in memory only, so after a process restart they all start false.
     */
    public boolean isTripCardsChanged() {
        return tripCardsChanged;
    }

    public void setTripCardsChanged(boolean changed) {
        this.tripCardsChanged = changed;
    }

    public boolean isRecordsChanged() {
        return recordsChanged;
    }

    public void setRecordsChanged(boolean changed) {
        this.recordsChanged = changed;
    }

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    public void setReloadRequired(boolean required) {
        this.reloadRequired = required;
    }
}

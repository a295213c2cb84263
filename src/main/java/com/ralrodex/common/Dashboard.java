/*
 * Keeps one process-wide record of the device's latest location, the pentad it falls in, the next
 * sunrise and sunset, and how long has been spent in the current pentad. Each new Location goes to
 * update(), which always refreshes the location and sun times. A pentad change is acted on only
 * when the fix has moved more than 10 metres from, or is over two minutes newer than, the last
 * accepted fix. On a change it resets the timers and stops the previous pentad's timers; for an
 * atlassing trip card it also broadcasts a notification and starts new timers. newInstance must
 * run before getInstance returns non-null, and updateInstance supplies the trip card state that
 * the timer logic reads.
 */
package com.ralrodex.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrodex.common.pentad.PentadUtils;
import com.ralrodex.common.protocol.fieldsheet.FieldSheet;
import com.ralrodex.common.protocol.fieldsheet.FieldSheetTimer;
import com.ralrodex.common.tripcard.TripCard;

import java.util.Date;

public class Dashboard {

    private static final String TAG = "Dashboard";

    /**
     * Two minutes in milliseconds; a fix this much newer than the last accepted one is usable even
     * if it barely moved.
     */
    private static final int TIME_DIFFERENCE = 120000;
    /**
     * Null until newInstance is first called.
     */
    private static Dashboard dashboard;

    private FieldSheetTimer fieldSheetTimer;
    private Location location;
    private String mEmail;
    private boolean mAtlassing;
    private boolean mParked;
    private String mTripCardId;
    /**
     * Both start empty rather than null so the equals and isEmpty checks work before any pentad is
     * known.
     */
    private String pentad = "";
    private String previousPentad = "";
    /**
     * Last accepted fix; movement distances are measured from here, not from the latest fix.
     */
    private Location mLastPentadLocation;
    private Date sunrise;

    @Nullable
    private Date sunset;
    /**
     * Fallback entry time used when no active field sheet exists; 0 means not yet stamped.
     */
    private long timeEnteredPentad;

    private Dashboard() {
    }

    /**
     * Both timer sources must be cleared so the next setTimersForPentad stamps a fresh entry time
     * instead of keeping the old one.
     */
    private void clearTimers() {
        timeEnteredPentad = 0;
        fieldSheetTimer = null;
    }

    public static Dashboard getInstance() {
        return dashboard;
    }

    @Nullable
    private Date getNextSunrise(double currentLatitude, double currentLongitude) {
        return new SunriseSunset(currentLatitude, currentLongitude).getNextSunrise();
    }

    @Nullable
    private Date getNextSunset(double currentLatitude, double currentLongitude) {
        return new SunriseSunset(currentLatitude, currentLongitude).getNextSunset();
    }

    private long getTimeSpentInPentad() {
        return fieldSheetTimer != null ? fieldSheetTimer.timeInPentad : 0;
    }

    /**
     * For example, a fix 5 m away and 30 s newer is rejected, while one 5 m away and 3 minutes
     * newer is accepted.
     */
    private boolean isUsableLocation(final float distance, final Location currentLocation, final Location previousLocation) {
        return distance > 10 ||
                (currentLocation.getTime() - previousLocation.getTime() > TIME_DIFFERENCE);
    }

    /**
     * The instance is created once, but every call replaces the stored email.
     */
    public static Dashboard newInstance(final Context context, final String email) {
        if (dashboard == null) {
            ContextLogger.getInstance(context).i(TAG, "Creating dashboard instance");
            dashboard = new Dashboard();
        }
        dashboard.mEmail = email;
        return dashboard;
    }

    private void sendNotification(final String pentad, final Context context) {
        final PreferencesHelper preferencesHelper = PreferencesHelper.getHelper(context);
        final boolean disableNotification = preferencesHelper.getPreferenceBoolean("ralrodexDisableNotification");
        // The first pentad ever entered sends no broadcast, because previousPentad is set only
        // when a non-empty pentad is replaced.
        if (!disableNotification && !TextUtils.isEmpty(previousPentad)) {
            Intent intent = new Intent();
            intent.setAction("BirdRalrodexNotification");
            intent.putExtra("newPentad", pentad);
            context.sendBroadcast(intent);
        }
    }

    private void updatePentads(final String newPentad) {
        if (!TextUtils.isEmpty(this.pentad)) {
            previousPentad = this.pentad;
        }
        this.pentad = newPentad;
    }

    public float getAccuracy() {

        return location.getAccuracy();
    }

    public double getLatitude() {

        return location.getLatitude();
    }

    public double getLongitude() {

        return location.getLongitude();
    }

    public String getPentad() {
        return pentad;
    }

    /**
     * Parked trips return only the stored field sheet time. Otherwise timers are started lazily if
     * none exist, then the result is now minus entry time plus stored time; for example, entering
     * 60,000 ms ago with 30,000 ms stored gives 90,000 ms.
     */
    public long getPentadTime(Context context) {
        long elapsedTime;

        if (mParked) {
            elapsedTime = getTimeSpentInPentad();
        } else {
            if (getTimeEnteredPentad() == 0) {
                clearTimers();
                setTimersForPentad(mTripCardId, mEmail, pentad, mParked, context);
            }
            elapsedTime = System.currentTimeMillis() - getTimeEnteredPentad() + getTimeSpentInPentad();
        }
        return elapsedTime;
    }

    @Nullable
    public Date getSunrise() {
        return sunrise;
    }

    @Nullable
    public Date getSunset() {
        return sunset;
    }

    /**
     * A field sheet timer, when present, takes precedence over the local entry time.
     */
    public long getTimeEnteredPentad() {
        return fieldSheetTimer != null ? fieldSheetTimer.timeEnteredPentad : timeEnteredPentad;
    }

    public boolean hasLocation() {

        return location != null;
    }

    /**
     * With an active field sheet, its timer is loaded. Without one, an existing entry time is kept
     * and 0 is replaced by now.
     */
    public void setTimersForPentad(final String tripCardId, final String email, final String pentad, final boolean hasEnded,
                                   Context context) {
        FieldSheet fieldSheet = FieldSheet.getActiveFieldSheet(context, tripCardId, email, pentad);
        if (fieldSheet == null) {
            timeEnteredPentad = timeEnteredPentad == 0 ? System.currentTimeMillis() : timeEnteredPentad;
        } else {
            fieldSheetTimer = FieldSheetTimer.getActiveFieldSheetTimer(context, fieldSheet.id, hasEnded);
        }
    }

    public void update(final Location newLocation, final Context context) {
        final double newLatitude = newLocation.getLatitude();
        final double newLongitude = newLocation.getLongitude();
        // On the very first fix the reference equals the new fix, so distance and time gap are
        // both 0 and the fix is not accepted; the pentad stays empty until a later fix qualifies.
        if (mLastPentadLocation == null) {
            mLastPentadLocation = newLocation;
        }
        final float distance = mLastPentadLocation.distanceTo(newLocation);

        // Location and sun times are refreshed on every call, whether or not the fix is accepted.
        location = newLocation;
        sunrise = getNextSunrise(newLatitude, newLongitude);
        sunset = getNextSunset(newLatitude, newLongitude);
        final String newPentad = PentadUtils.getPentadFromLatitudeLongitude(newLatitude, newLongitude);
        final boolean pentadChanged = !newPentad.equals(pentad);

        //noinspection ConstantConditions
        if (isUsableLocation(distance, location, mLastPentadLocation)) {
            // The reference point moves only on an accepted fix, so many small steps can add up
            // past the 10 m threshold.
            mLastPentadLocation = newLocation;
            if (pentadChanged) {
                Logger.i(TAG, "Pentad changed");
                clearTimers();
                updatePentads(newPentad);
                FieldSheetTimer.stopPreviousPentadTimers(context);
                if (!TextUtils.isEmpty(mTripCardId) && mAtlassing) {
                    sendNotification(newPentad, context);
                    setTimersForPentad(mTripCardId, mEmail, newPentad, mParked, context);
                }
            }
        }
    }

    public void updateInstance(final TripCard tripCard) {
        mTripCardId = tripCard.id;
        mAtlassing = tripCard.isAtlassing;
        mParked = tripCard.hasEnded;
    }
}

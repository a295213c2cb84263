/*
 * Keeps a per-pentad stopwatch in the database, one row per pentad id. timeEnteredPentad holds the
 * wall-clock start in milliseconds while the timer runs and 0 while it is stopped, and
 * timeInPentad sums the milliseconds of finished runs. getActiveFieldSheetTimer moves one pentad's
 * row between running and stopped, creating the row when it is absent, while
 * stopPreviousPentadTimers selects every row with a nonzero start and folds its elapsed time in.
 * Every write goes through createOrUpdate, so saving a timer with an existing id replaces that
 * row.
 */
package com.ralrodex.common.protocol.fieldsheet;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable
public class FieldSheetTimer {
    private static final String TAG = FieldSheetTimer.class.getSimpleName();
    /**
     * Must equal the column ORMLite derives from the timeEnteredPentad field, because the
     * running-timer query filters on it by this name.
     */
    private static final String COLUMN_TIME_ENTERED = "timeEnteredPentad";

    @DatabaseField(id = true, canBeNull = false)
    private String id;

    @DatabaseField(defaultValue = "0", canBeNull = false)
    public Long timeInPentad;

    @DatabaseField(defaultValue = "0", canBeNull = false)
    public Long timeEnteredPentad;

    /**
     * ORMLite builds rows through this no-argument constructor and then sets the fields, so the
     * generated id is replaced by the stored one.
     */
    public FieldSheetTimer() {
        id = StringUtils.generateId();
    }

    /**
     * Creates a stopped timer with no accumulated time, keyed by the pentad.
     */
    public FieldSheetTimer(String pentad) {
        id = pentad;
        timeEnteredPentad = timeInPentad = 0L;
    }

    public FieldSheetTimer(String id, long timeInPentad, long timeEnteredPentad) {
        this.id = id;
        this.timeInPentad = timeInPentad;
        this.timeEnteredPentad = timeEnteredPentad;
    }

    /**
     * Logs and swallows a write failure, so callers carry on as though the write succeeded.
     */
    private static void addFieldSheetTimer(Context context, FieldSheetTimer timer) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            helper.getFieldSheetTimerDao().createOrUpdate(timer);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Stores the given values as they are, replacing any row already kept under the pentad.
     */
    public static void addFieldSheetTimer(Context context, String pentad, long timeInPentadDelta,
                                          long timeEnterPentad) {
        FieldSheetTimer timer = new FieldSheetTimer(pentad, timeInPentadDelta, timeEnterPentad);
        addFieldSheetTimer(context, timer);
    }

    /**
     * Unlike the Context overload, this lets SQLException propagate, so a failure inside
     * stopTimers ends the loop and stopPreviousPentadTimers logs it once.
     */
    private static void addFieldSheetTimer(DatabaseHelper helper, FieldSheetTimer timer) throws SQLException {
        helper.getFieldSheetTimerDao().createOrUpdate(timer);
    }

    /**
     * Starts the pentad's timer when stopAnyTimers is false and clears it when true, writing only
     * when the state changes. Clearing adds the elapsed time to timeInPentad and sets the start
     * mark to 0.
     */
    public static FieldSheetTimer getActiveFieldSheetTimer(Context context, String pentad, boolean stopAnyTimers) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            FieldSheetTimer timer = helper.getFieldSheetTimerDao().queryForId(pentad);
            if (timer != null) {
                if (timer.timeEnteredPentad == 0 && !stopAnyTimers) {
                    timer.timeEnteredPentad = System.currentTimeMillis();
                } else if (timer.timeEnteredPentad != 0 && stopAnyTimers) {
                    // Example: a timer started at 1000 with 5000 already stored and stopped at
                    // 4000 ends with timeInPentad 8000.
                    timer.timeInPentad = timer.timeInPentad + (System.currentTimeMillis() - timer.timeEnteredPentad);
                    timer.timeEnteredPentad = 0L;
                } else {
                    // The timer is already in the requested state (running and asked to start, or
                    // stopped and asked to stop), so it is returned without a write.
                    return timer;
                }

                addFieldSheetTimer(context, timer);
                return timer;
            }
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }

        // Reached when no row exists for the pentad or the lookup threw. The new row has zero
        // accumulated time and runs unless a stop was requested.
        FieldSheetTimer timer = new FieldSheetTimer(pentad);
        timer.timeEnteredPentad = stopAnyTimers ? 0 : System.currentTimeMillis();
        addFieldSheetTimer(context, timer);
        return timer;
    }

    /**
     * Returns null when no row exists or when the query fails.
     */
    public static FieldSheetTimer getFieldSheetTimer(Context context, String pentad) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            return helper.getFieldSheetTimerDao().queryForId(pentad);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
            return null;
        }
    }

    // Stops every timer that is currently running.
    public static void stopPreviousPentadTimers(Context context) {
        try {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            QueryBuilder<FieldSheetTimer, String> timerBuilders =
                    helper.getFieldSheetTimerDao().queryBuilder();
            timerBuilders
                    .where()
                    .ne(COLUMN_TIME_ENTERED, 0);

            List<FieldSheetTimer> timerList = timerBuilders.query();
            stopTimers(helper, timerList);
        } catch (SQLException e) {
            ContextLogger.getInstance(context).e(TAG, e.getMessage(), e);
        }
    }

    private static void stopTimers(DatabaseHelper helper, List<FieldSheetTimer> timerList) throws SQLException {
        for (FieldSheetTimer timer : timerList) {
            // Each timer reads the clock separately, so timers stopped in one call can differ by a
            // few milliseconds.
            long deltaTimer = System.currentTimeMillis() - timer.timeEnteredPentad;
            timer.timeInPentad = timer.timeInPentad + deltaTimer;
            timer.timeEnteredPentad = 0L;
            addFieldSheetTimer(helper, timer);
        }
    }
}

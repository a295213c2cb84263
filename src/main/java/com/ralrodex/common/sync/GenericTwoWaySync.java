/*
 * Runs a two-way sync between a local ORMLite table of one JsonBase type and a remote service,
 * scoped to one user email and driven by two stored sync dates. sync reads the post date and the
 * update date, can reset them from a lookback value, and then picks a path. If the update date is
 * more than a month old, it walks month-long windows through syncPage; otherwise it makes one
 * syncAll call. Each path posts local rows changed since the post date, stores the rows the
 * service returns in a batch, and then moves both stored dates forward. The logger and the page
 * date are static, so all instances share them, and sync or the context-taking syncItem must run
 * before the helpers that log through mLogger.
 */
package com.ralrodex.common.sync;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralrodex.common.ContextLogger;
import com.ralrodex.common.DatabaseHelper;
import com.ralrodex.common.JsonBase;
import com.ralrodex.common.Logger;
import com.ralrodex.common.ServiceResponse;
import com.ralrodex.common.user.SyncDate;
import com.ralrodex.common.utils.DateUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T must declare public fields named email and lastUpdated, and id for the item push, because they
 * are read and written by reflection through getField, which sees only public fields.
 */
public class GenericTwoWaySync<T extends JsonBase> {
    private static final String TAG = GenericTwoWaySync.class.getSimpleName();

    private static final String SERVICE_URL = "https://api.sync.example";
    /**
     * The first placeholder takes mType and the rest take DateUtils.getFullDate output, with each
     * '+' replaced by %2B so a timezone offset survives as a query parameter.
     */
    private static final String ENDPOINT_ALL = "/%s/syncDateRange?startDate=%s";
    private static final String ENDPOINT_PAGED = "/%s/syncDateRange?startDate=%s&endDate=%s";
    private static final String ENDPOINT_FIRST_DATE = "/%s/firstItemDate";
    private static final String ENDPOINT_ITEM = "/%s/syncItem/%s";
    private static final String JSON_SERVICE_UPDATED = "serviceUpdated";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_LAST_UPDATED = "lastUpdated";

    private final String mType;
    /**
     * Key of the stored date up to which local changes have been posted; sync treats a null key as
     * having no post date.
     */
    private final String mPostSyncDateType;
    /**
     * Key of the stored date of the last data received from the service; syncAll and syncPage send
     * it as the start of the requested range.
     */
    private final String mUpdateSyncDateType;
    private final Class<T> mTypeParameterClass;

    private static ContextLogger mLogger;

    /**
     * The latest service date seen by syncPage. It is static, so it carries over from one month
     * window to the next and is shared by every instance.
     */
    private static Date pageSyncDate;
    /**
     * Set once when the class is loaded; syncPage never stores a post date later than this
     * instant.
     */
    private static Date now = new Date();

    public GenericTwoWaySync(String type, String postSyncDateType, String updateSyncDateType,
                                Class<T> typeParameterClass) {
        mType = type;
        mPostSyncDateType = postSyncDateType;
        mUpdateSyncDateType = updateSyncDateType;
        mTypeParameterClass = typeParameterClass;
    }

    /**
     * Asks the service for the user's earliest item date and returns it one hour earlier. A 200
     * reply with an empty body gives the current time. A non-200 reply, a null body, an empty or
     * unparseable date, or a JSONException (including a missing serviceUpdated key) falls back to
     * the fixed start set in dstart.
     */
    private Date getFirstDate(String accessToken) {
        String endpoint = String.format(Locale.getDefault(), ENDPOINT_FIRST_DATE, mType);
        Calendar dstart = Calendar.getInstance();
        dstart.set(2013, Calendar.JANUARY, 1);

        ServiceResponse<T> response = new ServiceResponse<>();
        response.getServiceGetResponse(SERVICE_URL, endpoint, accessToken);
        if ((response.resultCode == 200) && (response.result != null)) {
            if (response.result.equals("")) {
                return new Date();
            }
            try {
                JSONObject json = new JSONObject(response.result);
                Calendar d = Calendar.getInstance();
                String serviceUpdated = json.getString(JSON_SERVICE_UPDATED);
                if (TextUtils.isEmpty(serviceUpdated)) {
                    mLogger.w(TAG, "getFirstDate has returned a null string.");
                } else {
                    Date date = DateUtils.getLocalDate(serviceUpdated);
                    if (date == null) {
                        mLogger.w(TAG, "getFirstDate has returned a null date. " + serviceUpdated);
                    } else {
                        d.setTime(date);
                        // Moving back an hour means the first window's exclusive lower bound (gt
                        // in syncPage) still takes in the earliest item.
                        d.add(Calendar.HOUR, -1);

                        return d.getTime();
                    }
                }
            } catch (JSONException ex) {
                mLogger.e(TAG, "Error getting first " + mType + ": " + ex.getMessage());
            }
        }

        return dstart.getTime();
    }

    /**
     * Single-request path. It posts local rows for the email changed after postSyncDate to the
     * open-ended range endpoint, starting at updateSyncDate, and saves what comes back. It then
     * stores the newest lastUpdated seen as the post date and the response date as the update
     * date. A non-200 reply or a null object list returns a failed result without touching the
     * stored dates.
     */
    private SyncResult syncAll(Context context, String accessToken, String email,
                               Date postSyncDate, Date updateSyncDate) {
        final OrmLiteSqliteOpenHelper helper = DatabaseHelper.getHelper(context);
        SyncResult result = new SyncResult();
        final String endpoint = String.format(Locale.getDefault(), ENDPOINT_ALL, mType,
                DateUtils.getFullDate(updateSyncDate).replace("+", "%2B"));
        Date lastDate = null;
        SyncedDate syncedDate;
        final List<T> list = new ArrayList<>();

        try {
            Dao<T, ?> dao = helper.getDao(mTypeParameterClass);
            // With no post date no local rows are selected, but the empty list is still posted so
            // the service can return its changes.
            if (postSyncDate != null) {
                QueryBuilder<T, ?> qb = dao.queryBuilder();
                // LIKE can match more rows than an exact email would, for example when the address
                // contains % or _, so the loop below keeps only rows whose email equals the
                // caller's, ignoring case.
                qb.where().
                        gt(COLUMN_LAST_UPDATED, postSyncDate).
                        and().like(COLUMN_EMAIL, email);
                qb.orderBy(COLUMN_LAST_UPDATED, true);
                for (T t : dao.query(qb.prepare())) {
                    if (email.equalsIgnoreCase((String) mTypeParameterClass.getField(COLUMN_EMAIL).get(t))) list.add(t);
                }
                // Rows are sorted ascending, so the last one should be the newest; lastDate takes
                // whichever of the first and last is later, e.g. 10:00 and 12:00 gives 12:00.
                if (list.size() > 0) {
                    Field dateField = mTypeParameterClass.getField(COLUMN_LAST_UPDATED);
                    lastDate = (Date) dateField.get(list.get(0));
                    Date lastRowDate = (Date) dateField.get(list.get(list.size() - 1));
                    if (!lastRowDate.before(lastDate)) lastDate = lastRowDate;
                }
            }
            mLogger.d(TAG, mType + " posting " + String.valueOf(list.size()));
            ServiceResponse<T> response = new ServiceResponse<>();
            response.getServicePostResponse(SERVICE_URL, endpoint,
                    accessToken, list, mTypeParameterClass, email);
            // Posted rows whose email differs from the caller's only in letter case are rewritten
            // with the caller's spelling and saved. This runs before the result code is checked,
            // so it happens even when the post failed.
            Field emailField = mTypeParameterClass.getField(COLUMN_EMAIL);
            for (T t : list) {
                if (!emailField.get(t).equals(email) && ((String)emailField.get(t)).equalsIgnoreCase(email)) {
                    emailField.set(t, email);
                    dao.createOrUpdate(t);
                }
            }
            // Returning here skips both date updates, so the next run asks for the same range
            // again.
            if (response.resultCode != 200) {
                result.success = false;
                result.resultCode = response.resultCode;
                return result;
            } else if (response.resultObjects == null) {
                result.success = false;
                return result;
            }
            final List<T> resultItems = response.resultObjects;
            Date serviceDate = response.date;
            if (!result.updated && (resultItems.size() > 0)) result.updated = true;
            // Saves every returned item inside one ORMLite batch and passes each item's
            // lastUpdated to SyncedDate.setDateFromPage.
            syncedDate = dao.callBatchTasks(new Callable<SyncedDate>() {
                public SyncedDate call() throws SQLException, IllegalAccessException, NoSuchFieldException {
                    SyncedDate sd = new SyncedDate();
                    for (T item : resultItems) {
                        dao.createOrUpdate(item);
                        Field dateField = mTypeParameterClass.getField(COLUMN_LAST_UPDATED);
                        sd.setDateFromPage((Date) dateField.get(item));
                    }

                    return sd;
                }
            });
            syncedDate.setServiceDate(serviceDate);
            // lastDate ends as the later of the newest posted row and dateFromPage, or
            // dateFromPage when nothing was posted. For example, posted 12:00 and page 11:00 keeps
            // 12:00, while page 13:00 gives 13:00.
            if (resultItems.size() > 0) {
                if (result.updated) {
                    if (syncedDate.dateFromPage != null) {
                        if ((lastDate != null) && lastDate.after(syncedDate.dateFromPage)) {
                            lastDate = lastDate;
                        } else {
                            lastDate = syncedDate.dateFromPage;
                        }
                    }
                }
            }
            mLogger.d(TAG, mType + " added " + String.valueOf(resultItems.size()));
        } catch (SQLException ex) {
            mLogger.e(TAG, ex.getMessage(), ex);
            result.success = false;
            result.failureCode = "S105";
            return result;
        } catch (Exception ex) {
            mLogger.e(TAG, mType + " E105: " + ex.getMessage());
            result.success = false;
            result.failureCode = "E105";
            return result;
        }

        // The post date moves only when something was posted or received, so a quiet run leaves it
        // in place.
        if (lastDate != null) {
            SyncDate.updateDate(context, new SyncDate(mPostSyncDateType, email, lastDate));
        }
        Date serviceDate = syncedDate.serviceDate;
        if (serviceDate != null)
            SyncDate.updateDate(context, new SyncDate(mUpdateSyncDateType, email, serviceDate));

        return result;
    }

    /**
     * Syncs one window. It posts local rows with lastUpdated in (startDate, endDate], requests the
     * service's changes for the same range, and saves them. It then stores pageSyncDate as the
     * update date and endDate, capped at now, as the post date. It receives and returns the
     * caller's result object, so updated builds up across windows and a failure ends the caller's
     * loop.
     */
    private SyncResult syncPage(Context context, String accessToken, String email,
                                SyncResult result, Date startDate, Date endDate) {
        final OrmLiteSqliteOpenHelper helper = DatabaseHelper.getHelper(context);

        mLogger.d(TAG, mType + " post " + startDate.toString());
        mLogger.d(TAG, mType + " update " + endDate.toString());

        final String endpoint = String.format(Locale.getDefault(), ENDPOINT_PAGED, mType,
                DateUtils.getFullDate(startDate).replace("+", "%2B"),
                DateUtils.getFullDate(endDate).replace("+", "%2B"));

        try {
            final Dao<T, ?> dao = helper.getDao(mTypeParameterClass);
            QueryBuilder<T, ?> qb = dao.queryBuilder();
            qb.where().
                    gt(COLUMN_LAST_UPDATED, startDate).
                    and().le(COLUMN_LAST_UPDATED, endDate).
                    and().like(COLUMN_EMAIL, email);
            qb.orderBy(COLUMN_LAST_UPDATED, true);
            final List<T> list = new ArrayList<>();
            for (T t : dao.query(qb.prepare())) {
                if (email.equalsIgnoreCase((String) mTypeParameterClass.getField(COLUMN_EMAIL).get(t))) list.add(t);
            }
            mLogger.d(TAG, mType + " posting " + String.valueOf(list.size()));
            ServiceResponse<T> response = new ServiceResponse<>();
            response.getServicePostResponse(SERVICE_URL, endpoint,
                    accessToken, list, mTypeParameterClass, email);
            Field emailField = mTypeParameterClass.getField(COLUMN_EMAIL);
            for (T t : list) {
                if (!emailField.get(t).equals(email) && ((String)emailField.get(t)).equalsIgnoreCase(email)) {
                    emailField.set(t, email);
                    dao.createOrUpdate(t);
                }
            }
            if (response.resultCode != 200) {
                result.success = false;
                result.resultCode = response.resultCode;
                return result;
            } else if (response.resultObjects == null) {
                result.success = false;
                return result;
            }
            final List<T> resultItems = response.resultObjects;
            Date respDate = response.date;
            // Keeps the latest response date seen across windows, so the stored update date never
            // moves backwards from page to page.
            if ((pageSyncDate == null) || pageSyncDate.before(respDate)) pageSyncDate = respDate;
            if (!result.updated && (resultItems.size() > 0)) result.updated = true;
            dao.callBatchTasks(new Callable<Object>() {
                public Object call() throws SQLException {
                    for (T item : resultItems) {
                        dao.createOrUpdate(item);
                    }
                    return null;
                }
            });

            // Dates are written only after this window's rows are saved, so a failure earlier in
            // the window leaves them at the previous window's values.
            if (result.success) {
                if (pageSyncDate != null) {
                    mLogger.d(TAG, mType + " last update " +
                            pageSyncDate.toString());
                    SyncDate.updateDate(context, new SyncDate(mUpdateSyncDateType, email,
                                    pageSyncDate));

                    // A window that runs past the present stores now rather than its end, e.g. a
                    // window ending next week records the class-load instant.
                    long ts = (endDate.after(now)) ? now.getTime() : endDate.getTime();
                    mLogger.d(TAG, mType + " last post " +
                            ((endDate.after(now)) ? now.toString() : endDate.toString()));
                    SyncDate.updateDate(context, new SyncDate(mPostSyncDateType, email,
                            new Date(ts)));
                }
            }
            mLogger.d(TAG, mType + " added " + String.valueOf(resultItems.size()));
        } catch (SQLException ex) {
            mLogger.e(TAG, ex.getMessage(), ex);
            result.success = false;
            result.failureCode = "S105";
        } catch (Exception ex) {
            mLogger.e(TAG, mType + " E105: " + ex.getMessage());
            result.success = false;
            result.failureCode = "E105";
        }

        return result;
    }

    /**
     * Entry point for one type and one user. A lookbackTime of -1 resets both dates to the epoch,
     * a positive value sets them to that many milliseconds before the present, and 0 keeps the
     * stored dates.
     */
    SyncResult sync(Context context, String email, String accessToken, long lookbackTime) {
        Date startDate;
        Date endDate;
        // Sets the static logger that getFirstDate, syncAll and syncPage use.
        mLogger = ContextLogger.getInstance(context);

        SyncDate postSyncDate = (mPostSyncDateType == null) ? null :
                SyncDate.getDate(context, mPostSyncDateType, email);
        SyncDate updateSyncDate = SyncDate.getDate(context, mUpdateSyncDateType, email);
        if (lookbackTime == -1) {
            if (postSyncDate != null) postSyncDate.date = new Date(0);
            updateSyncDate.date = new Date(0);
        } else if (lookbackTime > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(c.getTimeInMillis() - lookbackTime);
            if (postSyncDate != null) postSyncDate.date = c.getTime();
            updateSyncDate.date = c.getTime();
        }
        Calendar dlimit = Calendar.getInstance();
        dlimit.add(Calendar.MONTH, -1);
        // When both dates sit at the epoch, because no sync has run yet or -1 was passed, the
        // start is taken from the service's first item date instead of paging from 1970.
        if ((postSyncDate == null || postSyncDate.date.equals(new Date(0))) &&
                updateSyncDate.date.equals(new Date(0)))
            updateSyncDate.date = getFirstDate(accessToken);
        // An update date more than a month old is synced month by month. For example, a date three
        // months back gives windows [t, t+1m], [t+1m, t+2m] and so on, until a window's end passes
        // the present.
        if (updateSyncDate.date.compareTo(dlimit.getTime()) < 0) {
            SyncResult result = new SyncResult();
            boolean moreWindows;

            Calendar dstart = Calendar.getInstance();
            dstart.setTime(updateSyncDate.date);
            Calendar dend = Calendar.getInstance();
            dend.setTime(updateSyncDate.date);
            dend.add(Calendar.MONTH, 1);
            moreWindows = true;
            // The loop stops after the first failed window or after a window whose end is not
            // before the present. moreWindows is tested on dend before it advances, so the last
            // window may reach past now.
            while (moreWindows && result.success) {
                mLogger.d(TAG, "Syncing month " +
                        android.text.format.DateUtils.formatDateRange(context, dstart.getTimeInMillis(),
                                dend.getTimeInMillis(),
                                android.text.format.DateUtils.FORMAT_SHOW_DATE
                                        | android.text.format.DateUtils.FORMAT_SHOW_TIME));
                result = syncPage(context, accessToken, email, result,
                        dstart.getTime(), dend.getTime());
                moreWindows = dend.before(Calendar.getInstance());
                dstart.add(Calendar.MONTH, 1);
                dend.add(Calendar.MONTH, 1);
            }
            return result;
        } else {
            // A null post date reaches syncAll as null, so no local rows are posted.
            startDate = (postSyncDate == null) ? null : postSyncDate.date;
            endDate = updateSyncDate.date;

            return syncAll(context, accessToken, email, startDate, endDate);
        }
    }

    /**
     * Posts the local row with the given id to the item endpoint and saves the version the service
     * returns. A 200 reply with no object still counts as success, with updated left false.
     */
    public SyncResult syncItem(Context context, String email, String accessToken, String id) {
        mLogger = ContextLogger.getInstance(context);

        final OrmLiteSqliteOpenHelper helper = DatabaseHelper.getHelper(context);
        SyncResult result = new SyncResult();
        String endpoint = String.format(Locale.getDefault(), ENDPOINT_ITEM, mType, id);

        try {
            final Dao<T, String> dao = helper.getDao(mTypeParameterClass);
            T item = dao.queryForId(id);
            ServiceResponse<T> response = new ServiceResponse<>();
            response.getServicePostResponse(SERVICE_URL, endpoint,
                    accessToken, item, mTypeParameterClass, email);
            if (response.resultCode != 200) {
                result.success = false;
                result.resultCode = response.resultCode;
                return result;
            } else if (response.resultObject == null) {
                return result;
            }
            result.updated = true;
            dao.createOrUpdate(response.resultObject);
            mLogger.d(TAG, mType + " added 1");
        } catch (SQLException ex) {
            mLogger.e(TAG, ex.getMessage(), ex);
            result.success = false;
            result.failureCode = "S105";
        } catch (Exception ex) {
            mLogger.e(TAG, mType + " E105: " + ex.getMessage());
            result.success = false;
            result.failureCode = "E105";
        }

        return result;
    }
    
    /**
     * Sends the given item straight to the service, using the item's own id and email. It only
     * logs the result code through the static Logger, so it needs no context and does not depend
     * on mLogger. Only reflection errors are caught.
     */
    public void syncItem(String accessToken, T item) {
        try {
            Field idField = mTypeParameterClass.getField("id");
            Field emailField = mTypeParameterClass.getField(COLUMN_EMAIL);
            String endpoint = String.format(Locale.getDefault(), ENDPOINT_ITEM, mType, idField.get(item));
            ServiceResponse<T> response = new ServiceResponse<>();
            response.getServicePostResponse(SERVICE_URL, endpoint,
                    accessToken, item, mTypeParameterClass, (String) emailField.get(item));
            Logger.d(TAG, String.format(Locale.getDefault(),
                    mType + " sent new item %s result %d",
                    idField.get(item), response.resultCode));
        } catch (IllegalAccessException ex) {
            Logger.e(TAG, ex.getMessage());
        } catch (NoSuchFieldException ex) {
            Logger.e(TAG, ex.getMessage());
        }
    }
}

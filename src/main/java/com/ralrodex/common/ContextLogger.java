/*
 * Sends each log call to android.util.Log and, depending on the level, to a remote Logentries
 * logger as one formatted line. getInstance builds one shared instance from the application
 * context on its first call. Each public d/e/i/v/w method builds the remote line with
 * createLogMessage, which puts the severity, the stored user email, the tag and
 * BuildConfig.VERSION_CODE in front of the message, and then returns Log's result.
 */
package com.ralrodex.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.logentries.logger.AndroidLogger;

import java.io.IOException;

/**
 * Process-wide logger. Every call writes to android.util.Log. ERROR and WARN calls are also sent as
 * a formatted line through mLogentriesLogger when it could be created; other levels are sent only when mLogInfo is
 * true. mLogInfo starts false and nothing here sets it.
 */
public class ContextLogger {
    private final String    TAG     = ContextLogger.class.getSimpleName();

    private static final String VERBOSE = "VERBOSE";
    private static final String DEBUG = "DEBUG";
    private static final String INFO = "INFO";
    private static final String ERROR = "ERROR";
    private static final String WARN = "WARN";

    private static ContextLogger             mInstance;
    /**
     * Null when AndroidLogger.createInstance threw IOException; the e and w methods check for null
     * before sending.
     */
    private AndroidLogger mLogentriesLogger;

    private boolean                 mLogInfo = false;
    /**
     * Read once from preferences in the constructor, so a later change to the stored email never
     * reaches lines logged by this instance.
     */
    private String                  mEmail;

    private ContextLogger(Context context) {
        try {
            mLogentriesLogger = AndroidLogger.createInstance(context, false, false,
                    false, null, 0,
                    "YOUR_LOGENTRIES_TOKEN", false);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (TextUtils.isEmpty(mEmail)) {
            mEmail = PreferencesHelper.getHelper(context).getPreferenceString(Constants.USER_EMAIL);
        }
    }

    /**
     * Produces, for example, "severity=ERROR, username=null, class=SyncTask, message=Version:
     * 10627, sync failed"; a null email prints as the text null through %s.
     */
    private String createLogMessage(String level, String tag, String message) {
        return String.format("severity=%s, username=%s, class=%s, message=Version: %s, %s",
                level, mEmail, tag, BuildConfig.VERSION_CODE, message);
    }

    /**
     * Uses the same layout with stacktrace= appended, holding Log.getStackTraceString of the
     * throwable, which is empty text for a null throwable.
     */
    private String createLogMessage(String level, String tag, String message, Throwable throwable) {
        return String.format("severity=%s, username=%s, class=%s, message=Version: %s, %s stacktrace=%s",
                level, mEmail, tag, BuildConfig.VERSION_CODE, message, Log.getStackTraceString(throwable));
    }

    /**
     * A null format becomes "". A bad pattern such as "50%" with no arguments throws inside
     * String.format; the exception is caught, reported through w with the pattern passed as an
     * argument so that this second call does not fail too, and the method returns "".
     */
    private String format(String format, Object... objects){
        if(format == null){
            format = "";
        }

        try {
            return String.format(format, objects);
        } catch (RuntimeException e){
            w(TAG, "format error. reason=%s, format=%s", e.getMessage(), format);
        }

        return "";
    }

    /**
     * Synchronized, so two threads calling at once cannot create two instances. Only the first
     * caller's context is used, and keeping its application context stops the shared instance from
     * holding an Activity.
     */
    public static synchronized ContextLogger getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ContextLogger(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Overloads that take a plain message pass it to Log unformatted, so a literal % survives. A
     * call with a tag, a message and a Throwable binds to this overload rather than the varargs
     * one.
     */
    public int d( String tag, String message, Throwable throwable){
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(DEBUG, tag, message, throwable));
        }

        return Log.d(tag, message, throwable);
    }

    public int d( String tag, String format, Throwable throwable, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(DEBUG, tag, format(format, objects), throwable));
        }

        return Log.d(tag, format(format, objects), throwable);
    }

    public int d( String tag, String format, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(DEBUG, tag, format(format, objects)));
        }

        return Log.d(tag, format(format, objects));
    }

    public int e( String tag, String message, Throwable throwable){
        if (mLogentriesLogger != null) {
            mLogentriesLogger.log(createLogMessage(ERROR, tag, message, throwable));
        }

        return Log.e(tag, message, throwable);
    }

    public int e( String tag, String format, Throwable throwable, Object... objects ) {
        if (mLogentriesLogger != null) {
            // The pattern is formatted separately for the remote line and for Log, so a bad
            // pattern produces two w reports and two empty messages.
            mLogentriesLogger.log(createLogMessage(ERROR, tag, format(format,  objects), throwable));
        }

        return Log.e(tag, format(format, objects), throwable);
    }

    public int e( String tag, String format, Object... objects ) {
        if (mLogentriesLogger != null) {
            mLogentriesLogger.log(createLogMessage(ERROR, tag, format(format, objects)));
        }

        return Log.e(tag, format(format, objects));
    }

    public int i( String tag, String message, Throwable throwable){
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(INFO, tag, message, throwable));
        }

        return Log.i(tag, message, throwable);
    }

    public int i( String tag, String format, Throwable throwable, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(INFO, tag, format(format, objects), throwable));
        }

        return Log.i(tag, format(format, objects), throwable);
    }

    public int i( String tag, String format, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(INFO, tag, format(format, objects)));
        }

        return Log.i(tag, format(format, objects));
    }

    public int v( String tag, String message, Throwable throwable){
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(VERBOSE, tag, message, throwable));
        }

        return Log.v(tag, message, throwable);
    }

    public int v( String tag, String format, Throwable throwable, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(VERBOSE, tag, format(format, objects), throwable));
        }

        return Log.v(tag, format(format, objects), throwable);
    }

    public int v( String tag, String format, Object... objects ) {
        if (mLogInfo) {
            mLogentriesLogger.log(createLogMessage(VERBOSE, tag, format(format, objects)));
        }

        return Log.v(tag, format(format, objects));
    }

    public int w( String tag, String message, Throwable throwable){
        if (mLogentriesLogger != null) {
            mLogentriesLogger.log(createLogMessage(WARN, tag, message, throwable));
        }

        return Log.w(tag, message, throwable);
    }

    public int w( String tag, String format, Throwable throwable, Object... objects ) {
        if (mLogentriesLogger != null) {
            mLogentriesLogger.log(createLogMessage(WARN, tag, format(format, objects), throwable));
        }

        return Log.w(tag, format(format, objects), throwable);
    }

    public int w( String tag, String format, Object... objects ) {
        if (mLogentriesLogger != null) {
            mLogentriesLogger.log(createLogMessage(WARN, tag, format(format, objects)));
        }

        return Log.w(tag, format(format, objects));
    }
}

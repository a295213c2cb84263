/*
 * Thin static wrappers over android.util.Log at the d, e, i, v and w levels. Each level has three
 * overloads: a raw message with a throwable, a printf-style message with a throwable, and a
 * printf-style message alone. The formatted overloads pass through format, which turns a null or
 * malformed format into an empty message instead of throwing. Two private writeToFile methods
 * append a tagged line, and optionally a stack trace, to a per-day text file in external storage.
 */
package com.ralrodex.common;

import android.os.Environment;
import android.util.Log;

import com.ralrodex.common.utils.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Logger {

    private static final String EMPTY = "";
    private static final String TAG = "Logger";

    /**
     * A call with only tag, message and throwable resolves to this non-varargs overload, so the
     * message is logged as is and never formatted.
     */
    public static int d(String tag, String message, Throwable throwable) {
        return Log.d(tag, message, throwable);
    }

    public static int d(String tag, String message, Throwable throwable, Object... args) {
        return Log.d(tag, format(message, args), throwable);
    }

    public static int d(String tag, String message, Object... args) {
        return Log.d(tag, format(message, args));
    }

    public static int e(String tag, String message, Throwable throwable) {
        return Log.e(tag, message, throwable);
    }

    public static int e(String tag, String message, Throwable throwable, Object... args) {
        return Log.e(tag, format(message, args), throwable);
    }

    public static int e(String tag, String message, Object... args) {
        return Log.e(tag, format(message, args));
    }

    /**
     * A bad pattern, such as "%d" with the argument "x", throws inside String.format; the failure
     * is logged as a warning and an empty string is returned. The warning's own pattern is well
     * formed, so it does not fail again.
     */
    private static String format(final String format, final Object... args) {

        String message = format != null ? format : EMPTY;
        try {

            message = String.format(message, args);
        } catch (RuntimeException re) {

            w(TAG, "format error. reason=%s, format=%s", re.getMessage(), format);
            message = EMPTY;
        }

        return message;
    }

    public static int i(String tag, String message, Throwable throwable) {
        return Log.i(tag, message, throwable);
    }

    public static int i(String tag, String message, Throwable throwable, Object... args) {
        return Log.i(tag, format(message, args), throwable);
    }

    public static int i(String tag, String message, Object... args) {
        return Log.i(tag, format(message, args));
    }

    public static int v(String tag, String message, Throwable throwable) {
        return Log.v(tag, message, throwable);
    }

    public static int v(String tag, String message, Throwable throwable, Object... args) {
        return Log.v(tag, format(message, args), throwable);
    }

    public static int v(String tag, String message, Object... args) {
        return Log.v(tag, format(message, args));
    }

    public static int w(String tag, String message, Throwable throwable) {
        return Log.w(tag, message, throwable);
    }

    public static int w(String tag, String message, Throwable throwable, Object... args) {
        return Log.w(tag, format(message, args), throwable);
    }

    public static int w(String tag, String message, Object... args) {
        return Log.w(tag, format(message, args));
    }

    /**
     * The file name joins the folder, "/ralrodex_logs", the local date and ".txt", giving one file
     * per day that each write appends to. An IOException, including one caused by a failed mkdir,
     * is reported only to logcat.
     */
    private static void writeToFile(String tag, String message) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/BirdRalrodex");
            if (!folder.exists()) {
                folder.mkdir();
            }

            String logFilename = folder.toString() + "/ralrodex_logs" + DateUtils.getLocalDateOnly(new Date()) + ".txt";

            String fullMessage = tag + ": " + message;
            // true to append to the file
            FileWriter fileWriter = new FileWriter(logFilename, true);
            fileWriter.append(fullMessage);
            fileWriter.append('\n');
            fileWriter.close();
        } catch (IOException ioe) {
            e("Exception", "File write failed: " + ioe.toString());
        }
    }

    /**
     * Same as the two-argument version, with the throwable's stack trace written after the message
     * line.
     */
    private static void writeToFile(String tag, String message, Throwable throwable) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/BirdRalrodex");
            if (!folder.exists()) {
                folder.mkdir();
            }

            String logFilename = folder.toString() + "/ralrodex_logs" + DateUtils.getLocalDateOnly(new Date()) + ".txt";

            String fullMessage = tag + ": " + message;
            // true to append to the file
            FileWriter fileWriter = new FileWriter(logFilename, true);
            fileWriter.append(fullMessage);
            fileWriter.append('\n');
            fileWriter.append(Log.getStackTraceString(throwable));
            fileWriter.append('\n');
            fileWriter.close();
        } catch (IOException ioe) {
            e("Exception", "File write failed: " + ioe.toString());
        }
    }
}

package com.velrotor.reader.utilities;

import android.util.Log;

import com.velrotor.reader.Application;

/**
 * The logger: one method per level, each with a tag and a message and optionally a Throwable.
 */
public class L {

    private static final String TAG = "L";

    public static boolean isDebugEnabled() {
        return Application.isLoggingEnabled();
    }

    public static void verbose(final String tag, final String msg) {
        Log.v(tag, msg);
    }

    public static void debug(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    public static void debug(final String tag, final String msg, final Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void info(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void info(final String tag, final String msg, final Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    public static void warn(final String tag, final String msg, final Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    public static void error(final String tag, final String msg, final Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Reports an exception that was caught and not otherwise handled.
     */
    public static void logException(final Throwable t) {
        Log.e(TAG, "Caught exception", t);
    }

    public static void logException(final String tag, final String msg, final Throwable t) {
        Log.e(tag, msg, t);
    }
}

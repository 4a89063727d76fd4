package com.velrotor.reader.utilities;

import android.util.Log;

import com.velrotor.reader.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The logger: one method per level, each with a tag and a message and optionally a Throwable.
 * Besides logcat, each line goes to current.log in the app's external files folder (debug and
 * verbose lines only while debugging is enabled); at the start the last run's current.log becomes
 * previous.log.
 */
public class L {

    private static final String TAG = "L";

    private static final String CURRENT_LOG = "current.log";

    private static final String PREVIOUS_LOG = "previous.log";

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized append, so its
     * calls never overlap.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The app's external files folder, found when the app starts; null before that or when there is none.
     */
    private static File folder;

    public static boolean isDebugEnabled() {
        return Application.isLoggingEnabled();
    }

    public static void verbose(final String tag, final String msg) {
        Log.v(tag, msg);
        appendDebug("V", tag, msg, null);
    }

    public static void debug(final String tag, final String msg) {
        Log.d(tag, msg);
        appendDebug("D", tag, msg, null);
    }

    public static void debug(final String tag, final String msg, final Throwable t) {
        Log.d(tag, msg, t);
        appendDebug("D", tag, msg, t);
    }

    public static void info(final String tag, final String msg) {
        Log.i(tag, msg);
        append("I", tag, msg, null);
    }

    public static void info(final String tag, final String msg, final Throwable t) {
        Log.i(tag, msg, t);
        append("I", tag, msg, t);
    }

    public static void warn(final String tag, final String msg) {
        Log.w(tag, msg);
        append("W", tag, msg, null);
    }

    public static void warn(final String tag, final String msg, final Throwable t) {
        Log.w(tag, msg, t);
        append("W", tag, msg, t);
    }

    public static void error(final String tag, final String msg) {
        Log.e(tag, msg);
        append("E", tag, msg, null);
    }

    public static void error(final String tag, final String msg, final Throwable t) {
        Log.e(tag, msg, t);
        append("E", tag, msg, t);
    }

    /**
     * Reports an exception that was caught and not otherwise handled.
     */
    public static void logException(final Throwable t) {
        Log.e(TAG, "Caught exception", t);
        append("E", TAG, "Caught exception", t);
    }

    public static void logException(final String tag, final String msg, final Throwable t) {
        Log.e(tag, msg, t);
        append("E", tag, msg, t);
    }

    /**
     * Makes the last run's current.log the previous.log, so that this run logs to a new current.log.
     */
    public static synchronized void startNewLog() {
        // Until this has run, folder is null and append drops every line. The folder can also be
        // null when there is no external storage.
        folder = Application.getAppContext().getExternalFilesDir(null);
        if (folder != null) {
            // When there is no current.log yet, the rename does nothing, and the first append
            // creates a new file.
            new File(folder, CURRENT_LOG).renameTo(new File(folder, PREVIOUS_LOG));
        }
    }

    /**
     * Appends a debug or verbose line, but only while debugging is enabled, which can be asked once
     * the application is created.
     */
    private static void appendDebug(final String level, final String tag, final String msg, final Throwable t) {
        // The context is checked first so that isDebugEnabled is never asked before the
        // application exists.
        if (Application.getAppContext() != null && isDebugEnabled()) {
            append(level, tag, msg, t);
        }
    }

    /**
     * Appends the line (time, level, tag, message and the stack trace, if any) to current.log. Before
     * the application is created, or when the folder cannot be written, the line is not kept.
     */
    private static synchronized void append(final String level, final String tag, final String msg,
            final Throwable t) {
        // Set only by startNewLog, so lines logged earlier are kept in logcat alone.
        if (folder == null) {
            return;
        }
        // The writer is opened in append mode and closed for every line, so each line is on disk
        // when the call returns.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, CURRENT_LOG), true))) {
            out.println(TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (t != null) {
                // The stack trace follows the line it belongs to, inside the same lock, so lines
                // from other threads cannot fall between them.
                t.printStackTrace(out);
            }
        } catch (IOException e) {
            // The line is skipped.
        }
    }
}

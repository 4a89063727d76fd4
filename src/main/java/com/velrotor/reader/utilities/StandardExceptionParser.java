package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import java.util.Collection;

/**
 * Exception parser that describes a Throwable as its thread name in braces followed by its full stack trace.
 */
public class StandardExceptionParser extends com.google.android.gms.analytics.StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> customLoggerClassNames) {
        super(context, customLoggerClassNames);
    }

    /**
     * Puts the thread name in braces, then the full stack trace, for example "{main}
     * java.lang...".
     */
    @Override
    public String getDescription(String thread, Throwable t) {
        // Write the Throwable stack trace directly.
        return "{" + thread + "} " + Log.getStackTraceString(t);
    }

}

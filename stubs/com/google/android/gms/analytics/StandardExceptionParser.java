// Stand-in for com.google.android.gms.analytics.StandardExceptionParser (Google Play services analytics, not served
// on Maven Central): builds a short description of an exception. Only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(final Context context, final Collection<String> additionalPackages) {
    }

    /**
     * The exception's class name and message, followed by the thread name in braces.
     */
    public String getDescription(final String threadName, final Throwable t) {
        // The real parser shows the throw site, not the message.
        return t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "") + " {" + threadName + "}";
    }
}

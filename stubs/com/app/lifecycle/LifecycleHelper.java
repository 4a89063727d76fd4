// Stand-in for com.app.lifecycle.LifecycleHelper, an outside lifecycle library that no registry serves: the
// activity hands it its lifecycle steps and memory warnings. It keeps how many activities are started and
// resumed and the last trim level, and nothing else.
package com.app.lifecycle;

import android.content.Context;

public final class LifecycleHelper {

    private static LifecycleHelper instance;

    private int started;
    private int resumed;
    private int trimLevel;

    private LifecycleHelper() {
    }

    public static synchronized LifecycleHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new LifecycleHelper();
        }
        return instance;
    }

    public synchronized void onStart() {
        started++;
    }

    public synchronized void onResume() {
        resumed++;
    }

    public synchronized void onPause() {
        resumed = Math.max(0, resumed - 1);
    }

    public synchronized void onStop() {
        started = Math.max(0, started - 1);
    }

    public synchronized void onTrimMemory(final int level) {
        trimLevel = level;
    }
}

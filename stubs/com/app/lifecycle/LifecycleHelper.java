// Stand-in for com.app.lifecycle.LifecycleHelper, an outside lifecycle library that no registry serves: the
// activity hands it its lifecycle steps and memory warnings, and this stand-in takes them without doing more.
package com.app.lifecycle;

import android.content.Context;

public final class LifecycleHelper {

    private static LifecycleHelper instance;

    private LifecycleHelper() {
    }

    public static synchronized LifecycleHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new LifecycleHelper();
        }
        return instance;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onTrimMemory(final int level) {
    }
}

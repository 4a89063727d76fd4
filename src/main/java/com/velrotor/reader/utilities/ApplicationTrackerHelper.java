package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

/**
 * Reports the app's start and close to the trackers: whether it is the first start ever and the first start of this
 * version, and how the app was started.
 */
public final class ApplicationTrackerHelper {

    private static final String PREFERENCES = "reader_preferences";
    private static final String KEY_STARTED_VERSION = "tracking_started_version_code";

    private static ApplicationTrackerHelper instance;

    private ApplicationTrackerHelper() {
    }

    public static synchronized ApplicationTrackerHelper getInstance() {
        if (instance == null) {
            instance = new ApplicationTrackerHelper();
        }
        return instance;
    }

    /**
     * Reports an app start; TrackingUtilities times it until stopTracking.
     */
    public void startTracking(final AbstractTracker.StartingMethods startingMethod) {
        final SharedPreferences preferences =
                Application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final int versionCode = Application.getVersionCode();
        // A stored value of -1 means this app has never recorded a start.
        final int startedVersion = preferences.getInt(KEY_STARTED_VERSION, -1);
        final boolean firstTime = startedVersion == -1;
        // For example a stored code one below the current one gives a first start of this version
        // but not the first ever.
        final boolean firstTimeForVersion = startedVersion != versionCode;
        if (firstTimeForVersion) {
            // Stored before reporting, so only the first start of each version counts as first.
            preferences.edit().putInt(KEY_STARTED_VERSION, versionCode).apply();
        }
        // The first start ever is also the first for its version, because the stored -1 never
        // equals the current code.
        TrackingUtilities.getInstance().trackAppStart(firstTime, startingMethod, firstTimeForVersion);
    }

    /**
     * Reports that the app was closed, with the time since startTracking.
     */
    public void stopTracking() {
        TrackingUtilities.getInstance().trackAppEnd();
    }
}

package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Static helpers for activities: extras, the parent screen and closing the app.
 */
public final class ActivityUtility {

    private ActivityUtility() {
    }

    /**
     * Closes every activity of the app's task.
     */
    public static void closeApp(final Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Reads a value from the saved state if it holds the key, else from the intent's extras.
     *
     * @return the value, or null when neither holds the key
     */
    @SuppressWarnings("deprecation")
    public static Object getExtra(final Intent intent, final Bundle savedInstanceState, final String key) {
        // The saved state wins, so a value saved before recreation beats the intent's original
        // extra.
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            return savedInstanceState.get(key);
        }
        // An intent without extras gives null, the same as a missing key.
        if (intent != null && intent.getExtras() != null) {
            return intent.getExtras().get(key);
        }
        return null;
    }

    /**
     * Reads a boolean from the saved state if it holds the key, else from the intent's extras.
     */
    public static boolean getBooleanExtra(final Intent intent, final Bundle savedInstanceState, final String key,
                                          final boolean defaultValue) {
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            // A value of another type under the key yields the default.
            return savedInstanceState.getBoolean(key, defaultValue);
        }
        if (intent != null) {
            return intent.getBooleanExtra(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * The intent of the app's start screen, which is the parent of the reading screens.
     *
     * @return the launch intent, or null if the app has none
     */
    public static Intent getParentIntent(final Context context) {
        // Null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}

package com.velrotor.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;

import java.util.Locale;

/**
 * The application: keeps the context and the resources that the static helpers everywhere read.
 */
public class Application extends android.app.Application {

    private static final String TAG = "Application";

    private static Application instance;

    private static Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        L.startNewLog();
        resources = new VolatileResources(this, super.getResources());
        applyLanguage(resources);
        TrackingUtilities.getInstance().addTracker(GoogleTagManagerTracker.getInstance());
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * The application's resources, whose values the debug settings can override at runtime.
     */
    public static Resources getAppResources() {
        return resources;
    }

    /**
     * Puts the language chosen in the debug settings, if any, into the configuration of the given resources.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(final Resources res) {
        final String language = DebugPrefsUtil.getLanguage();
        if ("DEFAULT".equals(language)) {
            return;
        }
        final Configuration config = res.getConfiguration();
        config.locale = new Locale(language);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getAppId() {
        return instance.getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            L.error(TAG, "No package info", e);
            return new PackageInfo();
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static boolean isDebugBuild() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTestBuild() {
        return resources.getBoolean(R.bool.test_build);
    }

    public static boolean isDeveloperMode() {
        return resources.getBoolean(R.bool.developer_mode);
    }

    public static boolean isDebugMode() {
        return isDebugBuild() || isDeveloperMode() || isTestBuild();
    }

    public static boolean isLoggingEnabled() {
        return isDebugMode();
    }

    /**
     * True when editions open as dynamic articles rather than as page spreads.
     */
    public static boolean isDynamicArticleMode() {
        return resources.getBoolean(R.bool.dynamic_article_mode);
    }

    /**
     * LeakCanary's watcher of objects that should be garbage collected. This build takes no heap
     * dumps (LeakCanary's Android part is not in it), so it is the disabled watcher.
     */
    public static RefWatcher getRefWatcher(final Context context) {
        return RefWatcher.DISABLED;
    }
}

/*
 * Reads developer-settable overrides from the app's default shared preferences, one getter per
 * setting. Each getter looks up a fixed key and, when that key is unset, falls back either to a
 * resource value bundled with the build or to the sentinel string "DEFAULT". The two provider
 * match methods build on their getters and treat "DEFAULT" differently depending on the build
 * type. Webp support is decided by a resource switch and the device's year class, not by a
 * preference. The listener methods let callers react when a value in the default preferences
 * changes.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class DebugPrefsUtil {

    public static boolean enabled = false;

    // ************************** Analytics Key **************************

    public static String getAnalyticsKey() {
        // Uses the application-wide context, so it can be called from code that holds no Context;
        // the same holds for every getter here that has no Context parameter.
        final Context context = Application.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The sentinel "DEFAULT" is returned when no override is stored, so callers get this
        // string rather than null.
        final String defaultValue = "DEFAULT";
        return prefs.getString("analytics_key", defaultValue);
    }

    // ************************** Language **************************

    public static String getLanguage() {
        final Context context = Application.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "DEFAULT";
        return prefs.getString("language", defaultValue);
    }

    // ************************** Adprovider **************************

    public static String getAdProvider(final Context context) {
        // Unlike most getters here, this one reads through the caller's Context; isAdProviderMatch
        // passes its own context along.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "DEFAULT";
        return prefs.getString("ad_provider", defaultValue);
    }

    /**
     * Tells whether provider is the ad provider in effect. With no stored choice, release builds
     * accept any provider, so every provider counts as enabled at once. Debug and test builds fall
     * through to the exact comparison instead, so with no stored choice only a provider literally
     * named "DEFAULT" matches. Example: stored "DEFAULT" in a release build with provider "X"
     * gives true; the same call in a debug build gives false.
     */
    public static boolean isAdProviderMatch(final Context context, final String provider) {

        String current = getAdProvider(context);

        if ("DEFAULT".equals(current)) {

            if (!Application.isDebugBuild() && !Application.isTestBuild()) {

                return true;

            }

        }

        // A stored non-default value must equal provider exactly, including case, since
        // String.equals is used.
        return current.equals(provider);

    }

    // ************************** AuthProvider **************************

    public static String getAuthenticationProvider(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "DEFAULT";
        return prefs.getString("authentication_provider", defaultValue);
    }

    /**
     * Applies the same rule as isAdProviderMatch to the authentication provider key: in a release
     * build with no stored choice, every provider matches.
     */
    public static boolean isAuthenticationProviderMatch(final Context context, final String provider) {

        String current = getAuthenticationProvider(context);

        if ("DEFAULT".equals(current)) {

            if (!Application.isDebugBuild() && !Application.isTestBuild()) {

                return true;

            }

        }

        return current.equals(provider);

    }

    // ************************** Custom Region **************************

    public static String getCustomRegion() {
        final Context context = Application.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "";
        return prefs.getString("custom_region", defaultValue);
    }

    // ************************** Webp support **************************

    public static boolean isWebpSupported() {

        // The resource switch is checked first, so a build that disables webp never consults the
        // device class.
        if (!Application.getAppResources().getBoolean(R.bool.webp_support_enabled)) {

            return false;

        }

        // YearClass estimates the year in which the device's hardware would have counted as high
        // end. Devices classed before 2013 get false even when the switch is on; for example, a
        // class of 2012 returns false.
        if (YearClass.get(Application.getAppContext()) < 2013) {

            return false;

        }

        return true;

    }

    // ************************** Phone editions on tablets **************************
    public static boolean isUsePhoneEdition() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "use_phone_edition";

        // The fallback comes from a bool resource, so each build's resources can set their own
        // default, while a stored preference still takes precedence.
        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.use_phone_edition);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Preference listener **************************

    public static void registerPreferenceListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {

        // The default preferences keep registered listeners only weakly, so the caller must hold
        // its own reference to the listener for it to keep receiving changes.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);

    }

    public static void unregisterPreferenceListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {

        // Must be given the same listener instance that was passed to registerPreferenceListener,
        // or nothing is removed.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);

    }

    // ************************** Rate this app days until **************************

    public static String getRateThisAppDaysUntil() {
        final Context context = Application.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "DEFAULT";
        // Returned as a string rather than a number so that the "DEFAULT" sentinel can mark an
        // unset value; callers must parse the result and handle the sentinel.
        return prefs.getString("rate_this_app_days_until", defaultValue);
    }

    // ************************** Rate this app launches until **************************

    public static String getRateThisAppLaunchesUntil() {
        final Context context = Application.getAppContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String defaultValue = "DEFAULT";
        return prefs.getString("rate_this_app_launches_until", defaultValue);
    }

    // ************************** Spread landscape single page zoomed **************************

    public static boolean isSpreadLandscapeSinglePageZoomed() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "spread_landscape_single_page_zoomed";

        // Unlike the neighbouring flags, this default is fixed at false rather than taken from a
        // resource.
        final boolean defaultValue = false;

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Dynamic stage **************************
    public static boolean isDynamicStageEnabled() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "dynamic_stage_enabled";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.dynamic_stage_server);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Auto download frenzy test **************************
    public static boolean isAutoDownloadFrenzy() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "auto_download_frenzy";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.auto_download_frenzy);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Archive section **************************
    public static boolean isArchiveEnabled() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "archive";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.archive);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Search in the Archive section **************************
    public static boolean isArchiveSearchEnabled() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "archive_search";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.archive_search);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** Search in the Archive section across prefixes **************************
    public static String getArchiveSearchAcrossPrefixes() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "archive_search_across_prefixes";

        // Falls back to a string resource rather than a bool, so the value is returned as text for
        // the caller to interpret.
        final String defaultValue = Application.getAppResources().getString(R.string.archive_search_customers);

        return prefs.getString(key, defaultValue);

    }

    // ************************** Show provisionals in the Archive section from all folders **************************
    public static boolean isArchiveShowsProvisionalsFromAllFolders() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "archive_shows_provisionals_from_all_folders";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.archive_shows_provisionals_from_all_folders);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** RSS **************************

    public static boolean isRssEnabled() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "rss_enabled";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.rss_enabled);

        return prefs.getBoolean(key, defaultValue);

    }

    // ************************** RSS card inside Kiosk opens link **************************

    public static boolean isRssCardsInKioskOpensLink() {

        final Context context = Application.getAppContext();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String key = "rss_cards_in_kiosk_opens_link";

        final boolean defaultValue = Application.getAppResources().getBoolean(R.bool.rss_cards_in_kiosk_opens_link);

        return prefs.getBoolean(key, defaultValue);

    }

}

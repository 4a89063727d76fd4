package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Static helper to modify strings
 */
public final class StringHelper {

    private static final String TAG = StringHelper.class.getSimpleName();

    private StringHelper() {

    }

    /**
     * If this is a multi publication app, then we need to fetch the structure
     * to get its first entry. This request is timed out and will be
     * ignored in 10 seconds. So this method will block your current thread for
     * that period of time. Be careful, especially if it is Application main
     * thread
     *
     * @return newspaper name of the first entry in Library
     */
    public static synchronized String getStartEditionName() {
        String startEditionName = Provisional.getDefaultCustomerPrefix(R.id.nav_drawer_item_start);

        if (TextUtils.isEmpty(startEditionName)) {
            startEditionName = Application.getAppResources().getString(R.string.customer_prefix);
        }

        // The fetch only runs when no customer prefix is known and a main prefix is configured.
        // Otherwise an empty or null name is returned.
        if (TextUtils.isEmpty(startEditionName) && !TextUtils.isEmpty(Application.getAppResources().getString(R.string.main_prefix))) {
            AsyncTask<Void, Void, String> getStartEditionTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        List<Edition> edition = StructureParser.fetchEdition("").getEditions();

                        if (edition != null && edition.size() > 0) {
                            Edition firstEditionCover;

                            // An edition with child editions stands in for its first child. A
                            // childless first edition is used itself.
                            if (edition.get(0).getEditions().size() > 0) {
                                firstEditionCover = edition.get(0).getEditions().get(0);
                            } else {
                                firstEditionCover = edition.get(0);
                            }
                            Provisional.setDefaultCustomerPrefix(R.id.nav_drawer_item_start, firstEditionCover.getLabel());
                            Provisional.setDefaultFolderId(R.id.nav_drawer_item_start, firstEditionCover.getCode());
                            // Stored as "label/code", e.g. label "Daily" and code "12" give
                            // "Daily/12".
                            ReaderPreferenceUtilities.putString("push_titles", firstEditionCover.getLabel() + "/" + firstEditionCover.getCode());
                            return firstEditionCover.getLabel();
                        }

                    } catch (IOException e) {
                        L.debug(TAG, e.getMessage(), e);
                    }
                    return null;
                }
            };

            // The thread pool executor keeps this from queuing behind other AsyncTasks on the
            // serial executor, which could use up the timeout.
            getStartEditionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                // After a timeout the task keeps running and may still write the preferences
                // above. This call then leaves the previous empty value. A null result from the
                // task replaces it with null.
                startEditionName = getStartEditionTask.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }

        return startEditionName;
    }

    public static String buildUserUrl(int urlResource, String formatVersion, Bias bias, String theme, String axis) {

        String deviceId = ReaderPreferenceUtilities.getString("preference_unique_id");
        String userPreferencesName = "user_preferences";
        SharedPreferences sharedPreferences = Application.getAppContext().getSharedPreferences(userPreferencesName, Context.MODE_PRIVATE);
        String userPassword = sharedPreferences.getString("user_password", "");
        // Encoded so characters such as "@" or "&" in the credentials cannot break the query
        // string. The device id is inserted as read.
        userPassword = Uri.encode(userPassword);
        String userName = sharedPreferences.getString("user_email", "");
        userName = Uri.encode(userName);
        String subscriptionNumber = sharedPreferences.getString("user_subscription_number", "");
        subscriptionNumber = Uri.encode(subscriptionNumber);

        // Arguments are positional. The url resource must use this order: device id, format
        // version, bias, user name, password, subscription number, theme, axis.
        return Application.getAppResources().getString(urlResource, deviceId, formatVersion, bias, userName, userPassword, subscriptionNumber, theme, axis);
    }

    public static String getKioskUrl(Context context) {
        // May block for up to 10 seconds through getStartEditionName.
        String mainEditionName = getStartEditionName();
        return buildKioskSourceUrl(mainEditionName);
    }

    /**
     * Returns a MD5 hash of the string.
     *
     * @param textToHash string to hash
     * @return MD5 string
     */
    public static String md5(String textToHash) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(textToHash.getBytes());
            byte messageDigest[] = md.digest();

            StringBuilder hexString = new StringBuilder();
            // The mask undoes sign extension: byte 0xF0 widens to -16, and masking gives 240,
            // which prints as "f0".
            for (int b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                // Pads single digits so every byte gives two chars, e.g. 0x0A gives "0a". A
                // 16-byte digest gives 32 chars.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            L.error(TAG, "MD5 not available");
            // This fallback is decimal and may be negative, so its length differs from a hex
            // digest.
            result = "" + textToHash.hashCode(); // best we can do without MD5
        }
        return result;
    }

    /**
     * Replacements come before the originals in the arguments. Only the first occurrence of each
     * old string is replaced. Later pairs see text already changed by earlier ones.
     */
    public static String replaceEach(String text, String[] newstrings, String[] oldstrings) {
        assert oldstrings.length == newstrings.length;

        StringBuilder stringBuild = new StringBuilder(text);

        for (int i = 0; i < oldstrings.length; i++) {
            int pos = stringBuild.indexOf(oldstrings[i]);
            if (pos >= 0) { // -1 not found, 0 first char
                // A null replacement deletes the match.
                String newstring = newstrings[i] != null ? newstrings[i] : "";
                stringBuild.replace(pos, pos + oldstrings[i].length(), newstring);
            }
        }
        return stringBuild.toString();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Reads the default customer prefix from the preferences, falling back to
     * the customer prefix resource when the stored value is empty.
     *
     * @return default customer prefix, or null if none is configured
     */
    public static String getDefaultCustomerPrefix() {
        String key = "com.velrotor.reader.default_customer_prefix";
        String customerPrefix = ReaderPreferenceUtilities.getString(key);

        // Only an empty stored value falls back to the resource. A null stored value is returned
        // as null.
        if (customerPrefix != null && customerPrefix.length() == 0) {
            customerPrefix = Application.getAppResources().getString(R.string.customer_prefix);
            if (customerPrefix != null && customerPrefix.length() == 0) {
                customerPrefix = null; // null to be able to check for this
            }
        }
        return customerPrefix;
    }

    /**
     * Upper-cases the first character of the string.
     *
     * @param inString string to capitalize
     * @return the String with a capitalize first char
     */
    public static String capitalize(String inString) {
        if (inString != null && inString.length() != 0) {
            char first = Character.toUpperCase(inString.charAt(0));
            if (inString.length() == 1) {
                inString = Character.toString(first);
            } else {
                inString = Character.toString(first) + inString.subSequence(1, inString.length());
            }
        }
        return inString;
    }

    public static String getMainPrefix() {
        String mainPrefix = Application.getAppResources().getString(R.string.main_prefix);
        // Falls back to customer_prefix when main_prefix is empty.
        if (mainPrefix == null || mainPrefix.length() <= 0) {
            mainPrefix = Application.getAppResources().getString(R.string.customer_prefix);
        }
        return mainPrefix;
    }

    /**
     * Strip HTML from string. Handles null by returning empty string.
     *
     * @param string text that may contain HTML
     */
    public static String stripHtml(String string) {
        if (string != null) {
            string = Html.fromHtml(string).toString();
        } else {
            string = "";
        }
        return string;
    }

    /**
     * Returns the configured additional customers with ads.
     */
    public static String getAdditionalCustomersWithAds() {
        return Application.getAppResources().getString(R.string.additional_customers_with_ads);
    }

    /**
     * Removes all special characters, but leaves A-Z, 0-9 and dots.
     *
     * @param name String to format.
     * @return Formatted file name.
     */
    public static String removeSpecialCharacters(String name) {
        // ASCII only, so "Müller-Ztg.pdf" becomes "MllerZtg.pdf". A null name throws.
        return name.replaceAll("[^A-Za-z0-9.]", "");
    }

    /**
     * Helper to read folder id from resources or from setup
     *
     * @return folder id if do not exist it return empty string
     */
    public static String getFolderId() {
        String folderId = Application.getAppResources().getString(R.string.folder_id);
        // The resource value takes precedence over the stored setup value. The result is "" when
        // neither is set.
        if (folderId == null || folderId.length() == 0) {
            folderId = ReaderPreferenceUtilities.getString("com.velrotor.reader.default_folder_id", "");
        }
        return folderId;
    }

    /**
     * Returns an already prepared url for "Kiosk Source"
     */
    public static String buildKioskSourceUrl(String themeName) {
        // Only the seventh format slot (theme) is filled. It matches the theme position in
        // buildUserUrl's argument order.
        return Application.getAppResources().getString(R.string.url_kiosksource, "", "", "", "", "", "", themeName, "");
    }

    /**
     * Get search language
     */
    public static String getSearchLanguage() {
        boolean searchLanguageSet = false;
        String searchLanguage = Application.getAppResources().getString(R.string.search_language);

        // If search language is set.
        if (searchLanguage.length() > 0) {
            String[] searchableLanguages = Application.getAppResources().getStringArray(R.array.searchable_languages);

            for (String searchableLanguage : searchableLanguages) {
                if (searchLanguage.equals(searchableLanguage)) {
                    searchLanguageSet = true;
                    break;
                }
            }

            // A configured language missing from searchable_languages is a configuration error. No
            // language at all only logs a warning and returns "".
            if (searchLanguageSet) {
                return searchLanguage;
            } else {
                throw new InvalidConfigurationException(Application.getAppResources().getString(R.string.log_error_invalid_search_language) + searchLanguage);
            }
        } else {
            L.warn(TAG, Application.getAppResources().getString(R.string.log_warning_missing_search_language_set_up));
        }

        return "";
    }

    public static String getForgottenPasswordUrl(String appLanguage) {
        return Application.getAppResources().getString(R.string.forgotten_password_login_url, getMainPrefix(), appLanguage);
    }
}

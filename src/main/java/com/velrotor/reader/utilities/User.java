package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The signed-in user: credentials, login state and the user data the server sends with a login, kept in the
 * "user_preferences" SharedPreferences. The device id is the app's unique id, "preference_unique_id" in
 * "reader_preferences".
 */
public final class User {

    private static final String TAG = User.class.getSimpleName();

    private static final String USER_PREFERENCES = "user_preferences";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_PASSWORD = "user_password";
    private static final String KEY_SUBSCRIPTION_NUMBER = "user_subscription_number";
    private static final String KEY_VOUCHER = "user_voucher";
    private static final String KEY_DEVICE_TOKEN = "user_device_token";
    private static final String KEY_LOGGED_IN = "user_logged_in";
    private static final String KEY_USER_DATA = "user_data";
    private static final String KEY_SHOW_LOGIN_HELP = "user_show_login_help";

    private static final String READER_PREFERENCES = "reader_preferences";
    private static final String KEY_UNIQUE_ID = "preference_unique_id";

    private User() {
    }

    private static SharedPreferences getPreferences() {
        return Application.getAppContext().getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored user name (e-mail), or "" when none is stored
     */
    public static String getUsername() {
        return getPreferences().getString(KEY_EMAIL, "");
    }

    /**
     * @return the stored password, or "" when none is stored
     */
    public static String getPassword() {
        return getPreferences().getString(KEY_PASSWORD, "");
    }

    /**
     * Stores the user name and password.
     *
     * @return true if they were written to storage
     */
    public static boolean saveCredentials(final String username, final String password) {
        // commit writes synchronously and reports success, unlike the apply calls elsewhere, so
        // the return value means the data was stored. A null value is stored as "".
        return getPreferences().edit()
                .putString(KEY_EMAIL, username != null ? username : "")
                .putString(KEY_PASSWORD, password != null ? password : "")
                .commit();
    }

    public static void setSubscriptionNumber(final String subscriptionNumber) {
        // With SharedPreferences, putString with null removes the key. isRemembered then reads it
        // as "".
        getPreferences().edit().putString(KEY_SUBSCRIPTION_NUMBER, subscriptionNumber).apply();
    }

    public static void setVoucher(final String voucher) {
        getPreferences().edit().putString(KEY_VOUCHER, voucher).apply();
    }

    /**
     * @return true when credentials or a subscription number are stored for the user
     */
    public static boolean isRemembered() {
        // A subscription number alone is enough, even with no user name.
        return getUsername().length() > 0 || getPreferences().getString(KEY_SUBSCRIPTION_NUMBER, "").length() > 0;
    }

    /**
     * @return the signed-in users: the stored user name, if any
     */
    public static List<String> getUsers() {
        // Holds at most one entry.
        final List<String> users = new ArrayList<>();
        final String username = getUsername();
        if (username.length() > 0) {
            users.add(username);
        }
        return users;
    }

    /**
     * The app's unique id, made and stored on first use.
     *
     * @return the device id
     */
    public static synchronized String getDeviceId() {
        // Synchronized so that two first calls in this process cannot each create and store a
        // different id.
        final SharedPreferences readerPreferences =
                Application.getAppContext().getSharedPreferences(READER_PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = readerPreferences.getString(KEY_UNIQUE_ID, null);
        // A stored empty string counts as no id, and a new one is made.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once, so later calls in this process
            // return this id even before it reaches disk.
            readerPreferences.edit().putString(KEY_UNIQUE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * @return the stored device token, or "" when none is stored
     */
    public static String getDeviceToken() {
        return getPreferences().getString(KEY_DEVICE_TOKEN, "");
    }

    public static boolean isLoggedIn() {
        return getPreferences().getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(final boolean loggedIn) {
        getPreferences().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    /**
     * Stores the user data of a login or validation reply; null removes the stored data.
     */
    public static void setUserData(final JSONObject userData) {
        if (userData == null) {
            getPreferences().edit().remove(KEY_USER_DATA).apply();
        } else {
            // Kept as JSON text and parsed again on every getUserData call.
            getPreferences().edit().putString(KEY_USER_DATA, userData.toString()).apply();
        }
    }

    /**
     * @param key the user data key
     * @return the stored value for the key, or "" when there is none
     */
    public static String getUserData(final String key) {
        final String userData = getPreferences().getString(KEY_USER_DATA, null);
        if (userData == null) {
            return "";
        }
        try {
            // A missing key gives "". A value that is not a string is returned in its text form.
            return new JSONObject(userData).optString(key, "");
        } catch (JSONException e) {
            // Unreadable data is logged and treated as absent, but it stays stored.
            L.error(TAG, "Stored user data is not JSON: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * @return true until the login help has been shown once
     */
    public static Boolean shouldShowLoginHelp() {
        // Defaults to true, so the help is shown until onLoginHelpShown has stored false.
        return getPreferences().getBoolean(KEY_SHOW_LOGIN_HELP, true);
    }

    public static void onLoginHelpShown() {
        getPreferences().edit().putBoolean(KEY_SHOW_LOGIN_HELP, false).apply();
    }
}

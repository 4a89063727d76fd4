/*
 * Provides the standard login and buy fragments and performs authentication as one no-cache HTTP
 * GET. authenticate reads the unique id from the reader preferences and fills the URL template
 * with the caller's values, app and OS details, and an extra piece built by formatExtraUrl. It
 * parses a successful response body into an AuthenticateResponse, while a non-success status or
 * network error is logged and thrown as an IOException. isAuthenticated asks User whether someone
 * is logged in. If so, it reports a subscription login and a user-status update to tracking on
 * every call.
 */
package com.velrotor.reader.model.network;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.ui.BuyFragment;
import com.velrotor.reader.ui.LoginFragment;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.util.MissingFormatArgumentException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StandardAuthenticationProvider implements AuthenticationProvider {
    private static final String logTag = Authenticate.class.getSimpleName();

    @Override
    public Fragment getLoginFragment() {
        return new LoginFragment();
    }

    @Override
    public AuthenticateResponse authenticate(String customer, int catalogNumber, String user,
                                                      String password, String deviceId, String deviceToken, String extraArgument, String screenQuality) throws IOException {
        final Context context = Application.getAppContext();
        final Resources resources = Application.getAppResources();

        final String appId = Application.getAppId();

        SharedPreferences prefs = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // uniqueId is null when the preference was never set, and it is then formatted into the
        // URL as "null".
        String uniqueId = prefs.getString("preference_unique_id", null);
        String extra = formatExtraUrl(extraArgument);

        final String urlFormat = resources.getString(R.string.url_authenticate);
        // Format argument order must match the template: customer, number, user, password, device id,
        // device token, app id, unique id, screen quality, OS release, "android", extra. The values given by
        // the caller are URL-encoded; extra is already a piece of the URL.
        final String urlString = String.format(
                urlFormat,
                Uri.encode(customer),
                catalogNumber,
                Uri.encode(user),
                Uri.encode(password),
                Uri.encode(deviceId),
                Uri.encode(deviceToken),
                appId,
                uniqueId,
                screenQuality,
                Build.VERSION.RELEASE,
                "android",
                extra);

        // The filled-in url carries the credentials, so only the template is logged
        L.debug(logTag, "Auth with url: " + urlFormat);

        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(urlString)
                .build();

        OkHttpClient okHttpClient = OkHttpClientFactory.getClient();

        Response response = null;

        try {
            response = okHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            // The response is parsed from the body stream before finally closes the response, so
            // the body is read while it is still open.
            return new AuthenticateResponse(response.body().byteStream());
        } catch (IOException e) {
            // Logged here and rethrown, so callers still receive the failure.
            L.error(logTag, e.getMessage(), e);
            throw e;
        } finally {
            Utils.closeQuietly(response);
        }
    }

    /**
     * Returns "" for a null argument, and the argument unchanged when the extra template is empty.
     * Otherwise it returns the template filled with the argument; for example, template "&x=%s"
     * with "abc" gives "&x=abc". A template that needs more than one argument throws
     * MissingFormatArgumentException, which also yields "".
     */
    protected String formatExtraUrl(String arg) {
        final Resources resources = Application.getAppResources();
        final String urlFormat;
        try {
            urlFormat = resources.getString(R.string.url_authenticate_extra);
            if (arg != null) {
                if (!TextUtils.isEmpty(urlFormat)) {
                    arg = String.format(urlFormat, arg);
                }
            } else {
                arg = "";
            }
        } catch (MissingFormatArgumentException e) {
            L.error(logTag, "Missing format exception: " + e.getMessage());
            arg = "";
        }
        return arg;
    }

    @Override
    public Fragment getBuyFragment() {
        return new BuyFragment();
    }

    /**
     * Each true result sends both tracking calls again, so repeated checks report the login again.
     */
    @Override
    public boolean isAuthenticated() {
        boolean isLoggedIn = User.isLoggedIn();
        if (isLoggedIn) {
            TrackingUtilities.getInstance().trackLogin(null, AbstractTracker.LoginMethod.Subscription, true);
            TrackingUtilities.getInstance().updateUserStatus();
        }
        return isLoggedIn;
    }
}

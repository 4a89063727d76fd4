/*
 * Static helpers for outgoing HTTP. Two methods run a request through the client from
 * OkHttpClientFactory and return only successful responses. buildUrl fills the named tokens of a
 * template string with edition, folder, app version, platform, device type and the encoded
 * user-data query that buildUserDataParams assembles. A non-success response becomes an
 * HttpException, which is logged, closed and rethrown. Any Response that is returned stays open,
 * and the caller must close it.
 */
package com.velrotor.reader.model.network;

import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class URLHelper {

    private static final String tag = URLHelper.class.getSimpleName();

    /**
     * This class contains static helper methods only.
     */
    private URLHelper() {
    }

    /**
     * Returns the response still open when the status is 2xx. An IOException from execute() itself
     * propagates unlogged while response is still null.
     */
    public static Response executeRequest(Request request) throws IOException {
        OkHttpClient client = OkHttpClientFactory.getClient();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new HttpException(response.code(), "Unexpected code " + response);

            return response;

        } catch (HttpException up) {
            // A 404 is logged at verbose level without the stack trace, while other status codes
            // are logged at info level with it.
            if (up.getStatusCode() != 404)
                L.info(tag, up.getMessage(), up);
            else
                L.verbose(tag, up.getMessage());
            // The failed response is closed here because it never reaches the caller, so nothing
            // else would release its connection.
            Utils.closeQuietly(response);
            throw up;
        }
    }

    /**
     * Behaves the same as executeRequest, but first builds a GET request from the string.
     */
    public static Response executeUrl(String url) throws IOException {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            OkHttpClient client = OkHttpClientFactory.getClient();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                if (!response.isSuccessful())
                    throw new HttpException(response.code(), "Unexpected code " + response);

                return response;

            } catch (HttpException up) {
                if (up.getStatusCode() != 404)
                    L.info(tag, up.getMessage(), up);
                else
                    L.verbose(tag, up.getMessage());
                Utils.closeQuietly(response);
                throw up;
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds an ampersand-joined query fragment with one user_data_<key>=<value> pair for each key
     * in the authenticate_user_data_custom array. For example, keys a and b with values "x y" and
     * "z" give "user_data_a=x%20y&user_data_b=z". Only the values are URI-encoded, and an empty
     * array gives "".
     */
    public static String buildUserDataParams() {
        StringBuilder userDataParameterBuilder = new StringBuilder();

        String[] arrayUserData = Application.getAppResources().getStringArray(R.array.authenticate_user_data_custom);

        final int userDataSize = arrayUserData.length;

        for (int i = 0; i < userDataSize; i++) {
            String key = arrayUserData[i];
            String value = User.getUserData(key);
            userDataParameterBuilder.append("user_data_").append(key).append("=").append(Uri.encode(value));

            // The separator goes only between pairs, so there is never a trailing ampersand.
            if (i < userDataSize - 1)
                userDataParameterBuilder.append("&");
        }

        return userDataParameterBuilder.toString();
    }

    public static boolean isValidUrl(String url) {
        return !(url == null || url.length() == 0 || url.equals("http://") || url.equals("https://")) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String buildUrl(String key) {
        String customer = StringHelper.getStartEditionName();
        String primaryCustomer = StringHelper.getMainPrefix();
        String folder = StringHelper.getFolderId();
        String deviceType = Screen.getDeviceType().getLabel();
        String userDataParams = buildUserDataParams();

        // Each put pairs a token name with its value, and format performs the substitution.
        // USER_DATA receives the whole fragment from buildUserDataParams.
        return Replace.from(key)
                .put("CUSTOMER", customer)
                .put("FOLDER", folder)
                .put("VERSION", Application.getVersionName())
                .put("PLATFORM", "android")
                .put("DEVICE_TYPE", deviceType)
                .put("PRIMARY_CUSTOMER", primaryCustomer)
                .put("MAIN_PREFIX", Application.getAppResources().getString(R.string.main_prefix))
                .put("USER_DATA", userDataParams)
                .format().toString();
    }

}

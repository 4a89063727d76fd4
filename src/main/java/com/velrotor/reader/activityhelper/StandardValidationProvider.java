/*
 * Checks a user's access with one HTTP request and turns the JSON reply into a ValidationResponse.
 * validate builds the request URL from a string resource, with the extra value first shaped by
 * formatExtra, and reads access_granted, reason, message and user_data from the reply. Network,
 * I/O and JSON failures become a status and a localized message. The status stays NONE when the
 * reply was parsed, so callers tell outcomes apart by status and access flag.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.MissingFormatArgumentException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {

  private static final String TAG = ValidateUser.class.getSimpleName();

  /**
   * Returns null instead of throwing when the key is missing, logging the identifier at debug
   * level.
   */
  private String getJsonString(final JSONObject jsonObj, final String identifier) {
    String result = null;

    try {
      result = jsonObj.getString(identifier);
    } catch (JSONException e) {
      L.debug(TAG, Application.getAppResources().getString(R.string.log_debug_invalid_json_identifier, identifier));
    }

    return result;
  }

  @Override
  public ValidationResponse validate(final String customer, final String username, final String password, final String deviceId, String extra) {
    StringBuilder errorMessageBuilder = new StringBuilder();
    final Resources resources = Application.getAppResources();

    String adContentId = null;
    boolean subscriptionAccess = false;

    InputStream in = null;
    Response response = null;
    ValidationResponse.ValidationStatus validationStatus = ValidationResponse.ValidationStatus.NONE;

    try {
      final String edition = StringHelper.getStartEditionName();
      final String uniqueDeviceId = ReaderPreferenceUtilities.getString("preference_unique_id");
      extra = formatExtra(extra);
      // The resource is a format string whose arguments are edition, customer, username, password,
      // device id, the platform name resource, the stored unique id and the formatted extra, in
      // that order. ValidateUser passes these values already URL-encoded.
      final String url = resources.getString(R.string.url_validate_user, edition, customer, username, password, deviceId, resources.getString(R.string.android), uniqueDeviceId, extra);
      L.debug(TAG, "Validate user for customer: " + customer);

      try {
        response = URLHelper.executeUrl(url);
        in = response.body().byteStream();

        final JSONObject jsonObj = new JSONObject(StreamHandling.readStreamToString(in));

        // getBoolean throws when access_granted is missing, so such a reply ends as JSON_ERROR
        // with access denied and the remaining fields unread.
        subscriptionAccess = jsonObj.getBoolean("access_granted");

        // A missing reason leaves the ad content id null; a missing message adds nothing to the
        // message.
        adContentId = getJsonString(jsonObj, "reason");
        final String message = getJsonString(jsonObj, "message");
        if (message != null) {
          errorMessageBuilder.append(message);
        }

        // Do we have any user data?
        final JSONObject userData = jsonObj.optJSONObject("user_data");
        // optJSONObject yields null when user_data is absent, and that null is passed on too.
        User.setUserData(userData);
      } catch (UnknownHostException uhe) {
        L.error(TAG, uhe.getMessage(), uhe);
        errorMessageBuilder.append(resources.getString(R.string.network_error));
        validationStatus = ValidationResponse.ValidationStatus.NETWORK_ERROR;
      } catch (IOException ioe) {
        L.error(TAG, ioe.getMessage(), ioe);
        errorMessageBuilder.append(resources.getString(R.string.error_logging_in));
        validationStatus = ValidationResponse.ValidationStatus.IO_ERROR;
      } catch (JSONException jsone) {
        L.error(TAG, jsone.getMessage(), jsone);
        errorMessageBuilder.append(resources.getString(R.string.error_parsing_xml_data));
        validationStatus = ValidationResponse.ValidationStatus.JSON_ERROR;
      }
    } finally {
      // Closes the response on success and failure alike; response is still null here if
      // executeUrl threw.
      Utils.closeQuietly(response);
    }

    return new ValidationResponse(subscriptionAccess, errorMessageBuilder.toString(), adContentId, validationStatus);
  }

  /**
   * A null extra becomes an empty string, and an empty format resource leaves the extra as it is;
   * otherwise the extra is put into the format. A format with more placeholders than the one
   * argument logs an error and yields an empty string. Example: with a format "&x=%s", "abc"
   * becomes "&x=abc".
   */
  protected String formatExtra(String extra) {
    Resources resources = Application.getAppResources();
    try {
      String urlFormat = resources.getString(R.string.url_validate_extra);
      if (extra == null)
        extra = "";
      else
        extra = (TextUtils.isEmpty(urlFormat) ? extra : String.format(urlFormat, extra));
    } catch (MissingFormatArgumentException e) {
      L.error(TAG, "Missing format exception: " + e.getMessage());
      extra = "";
    }
    return extra;
  }
}

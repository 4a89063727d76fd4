/*
 * Runs a user validation off the main thread and hands the result to a callback on the main
 * thread. doInBackground calls validateInBackground, which skips the check when the
 * use_validate_user resource is false, or else URL-encodes the inputs and passes them to the
 * provider from ValidateFactory. onPostExecute passes the result to deliverResponse.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

public class ValidateUser extends AsyncTask {

  private final static String TAG = ValidateUser.class.getSimpleName();

  private final String customer;
  private final String username;
  private final String password;
  private final String deviceId;
  private final ValidateUserResponse callback;

  public ValidateUser(final String customer, final String username, final String password, final String deviceId, final ValidateUserResponse callback) {
    this.customer = customer;
    this.username = username;
    this.password = password;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  protected ValidationResponse validateInBackground(Void... voids) {
    final Resources resources = Application.getAppResources();
    ValidationResponse response = null;
    User.setLoggedIn(false); // Always mark not logged in initially
    // With validation turned off every user is granted access and no network call is made.
    if (! resources.getBoolean(R.bool.use_validate_user)) {
      response = new ValidationResponse(true, "", "", ValidationResponse.ValidationStatus.NONE);
    } else {
      // StandardValidationProvider places these values straight into its URL format, so they
      // arrive at the provider already encoded.
      final String encodedCustomer = Uri.encode(customer);
      final String encodedUsername = Uri.encode(username);
      final String encodedPassword = Uri.encode(password);
      final String encodedDeviceId = Uri.encode(deviceId);
      final ValidationProvider validationProvider = ValidateFactory.create();
      response = validationProvider.validate(encodedCustomer, encodedUsername, encodedPassword, encodedDeviceId, "");
      L.debug(TAG, "Validation response: " + response);
    }
    return response;
  }

  protected void deliverResponse(final ValidationResponse validationResponse) {
    // Just react on the response if not null and listener available
    if (validationResponse != null && callback != null) {
      callback.onValidated(validationResponse);
    }
  }

  public interface ValidateUserResponse {
    void onValidated(ValidationResponse validationResponse);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return validateInBackground((Void[]) params);
  }

  @Override
  protected void onPostExecute(Object o) {
    deliverResponse((ValidationResponse) o);
  }
}

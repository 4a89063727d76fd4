package com.velrotor.reader.activityhelper;

/**
 * Checks a user's credentials for a customer against a validation service.
 */
public interface ValidationProvider {

  /**
   * Validates the given, already URL-encoded, credentials. Runs on a background thread.
   *
   * @return the response, never null
   */
  ValidationResponse validate(final String customer, final String username, final String password, final String deviceId, String extra);
}

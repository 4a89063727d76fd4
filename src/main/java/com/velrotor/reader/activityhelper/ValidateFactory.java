/*
 * Chooses the ValidationProvider used for login checks. A class named in the validate_class
 * resource takes precedence and must load and construct, or a RuntimeException is thrown.
 * Otherwise the debug preferences may select the SPID or Infosoft wrapper, each tried by class
 * name and skipped if it cannot be loaded, with StandardValidationProvider as the fallback.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class ValidateFactory {

  private final static String TAG = ValidateFactory.class.getSimpleName();

  public static ValidationProvider create() {
    ValidationProvider validator = null;
    final String validateClass = Application.getAppResources().getString(R.string.validate_class);
    if (validateClass.length() > 0) {
      try {
        Class clazz = Class.forName(validateClass);
        // newInstance needs an accessible no-argument constructor, and a class that does not
        // implement ValidationProvider fails the cast into the catch below.
        validator = (ValidationProvider) clazz.newInstance();
      } catch (Exception e) {
        throw new RuntimeException("Custom validation provider could not be instantiated: " + validateClass);
      }
    } else {
      // SPID is checked before Infosoft, so when both match the SPID wrapper is used if it loads.
      if (DebugPrefsUtil.isAuthenticationProviderMatch(Application.getAppContext(), "SPID")) {
        try {
          Class clazz = Class.forName("com.velrotor.reader.spid.ValidateWrapper");
          return (ValidationProvider) clazz.newInstance();
        } catch (Exception e) {
          L.debug(TAG, "No SPiD validation wrapper available");
          // Try Infosoft below
        }
      }
      if (DebugPrefsUtil.isAuthenticationProviderMatch(Application.getAppContext(), "INFOSOFT")) {
        try {
          Class clazz = Class.forName("com.velrotor.reader.infosoft.ValidateWrapper");
          return (ValidationProvider) clazz.newInstance();
        } catch (Exception e) {
          L.debug(TAG, "No Infosoft validation wrapper available");
          // Use standard validation below
        }
      }
      validator = new StandardValidationProvider();
    }
    return validator;
  }
}

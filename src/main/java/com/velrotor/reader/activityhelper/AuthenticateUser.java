/*
 * Runs a login against the server off the main thread and reports the result to a callback on the
 * main thread. doInBackground calls authenticate, which fills a missing customer or catalog from
 * the first default provisional and, when the login fails, looks for a matching provisional;
 * onPostExecute then calls deliverResponse. When a login that used the cache fails and a
 * provisional is known, retryWithProvisional registers it and starts a second task with the cache
 * bypassed. That task delivers its result as is, so a chain retries at most once.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.purchase.ProductHandler;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.util.List;

public class AuthenticateUser extends AsyncTask {

  private final static String TAG = AuthenticateUser.class.getSimpleName();

  private final AuthenticateUserResponse callback;

  private String customer;
  private int catalogId;
  private final String user;
  private final String password;
  private final String deviceId;
  private final String deviceToken;
  private boolean useCache;
  /**
   * Default provisional taken either to supply a missing customer and catalog or because it
   * matches them after a failed login; non-null means deliverResponse may retry through
   * registration.
   */
  private Provisional matchedProvisional;

  public AuthenticateUser(final String customer, final int catalog, final String user, final String password, final String deviceId, final String deviceToken, final AuthenticateUserResponse callback) {
    L.debug(TAG, "AuthenticateUser for " + customer + "/" + catalog);
    this.customer = customer;
    this.catalogId = catalog;
    this.user = user;
    this.password = password;
    this.deviceId = deviceId;
    this.deviceToken = deviceToken;
    this.useCache = true;
    this.callback = callback;
  }

  /**
   * Clears the logged-in flag first so it stays false until deliverResponse sees a success.
   * Returns null only when the login call itself returns null.
   */
  protected AuthenticateResponse authenticate(Void... voids) {
    AuthenticateResponse authenticateResponse = null;
    User.setLoggedIn(false);
    try {
      // A null customer or a catalog id below 1 is replaced by the first default provisional, if
      // there is one, and that provisional becomes the retry candidate.
      if (customer == null || catalogId < 1) {
        List<Provisional> list = Provisional.loadDefaultProvisionals();
        if (!list.isEmpty()) {
          this.matchedProvisional = list.get(0);
          this.customer = matchedProvisional.getCustomer();
          this.catalogId = matchedProvisional.getCatalog();
        }
      }
      if (customer != null && catalogId > 0) {
        // Adds forcenew=true to the request when useCache is false, as on the retry task.
        final String cacheBuster = useCache ? "" : "&forcenew=true";
        authenticateResponse = Authenticate.authenticate(customer, catalogId, user, password, deviceId, deviceToken, cacheBuster, Screen.getScreenType().getQuality());
        // A failed or missing result searches the defaults for one with the same customer and
        // catalog, unless one was already taken above.
        if ((authenticateResponse == null || !authenticateResponse.isSuccess()) && matchedProvisional == null) {
          List<Provisional> list = Provisional.loadDefaultProvisionals();
          if (!list.isEmpty()) {
            for (Provisional p : list) {
              if (p.getCustomer().equals(customer) && p.getCatalog() == catalogId) {
                this.matchedProvisional = p;
                break;
              }
            }
          }
        }
      } else {
        final Resources resources = Application.getAppResources();
        final String errorMessage = resources.getString(R.string.error_parsing_xml_data);
        // Reached when no default provisional could supply the customer and catalog.
        authenticateResponse = new AuthenticateResponse(errorMessage, errorMessage, "Customer or catalog was empty");
      }
    } catch (IOException e) {
      L.error(TAG, "IOException from auth: " + e.getMessage(), e);
      String networkError = Application.getAppResources().getString(R.string.network_error);
      authenticateResponse = new AuthenticateResponse(networkError, networkError, null);
    }
    return authenticateResponse;
  }

  /**
   * Registration ends asynchronously. On success, a new task with the same credentials, but with
   * the device id and token read from User at that moment, runs with the cache bypassed and
   * reports to the same callback. On failure the original failed response is delivered.
   */
  protected void retryWithProvisional(Provisional provisional, final AuthenticateResponse authResponse) {
    ProductHandler productHandler = new ProductHandler();
    productHandler.startRegistration(provisional, new ProductHandler.OnRegistrationFinishedListener() {
      @Override
      public void onRegistrationFinished(boolean success) {
        if (success) {
          AuthenticateUser au = new AuthenticateUser(customer, catalogId, user, password, User.getDeviceId(), User.getDeviceToken(), callback);
          au.setUseCache(false);
          au.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
          L.debug(TAG, "AuthenticateUser responding " + ((authResponse != null) ? authResponse.isSuccess() : null));
          callback.onAuthenticated(authResponse);
        }
      }
    });
  }

  protected void deliverResponse(final AuthenticateResponse authenticateResponse) {
    boolean success = authenticateResponse != null && authenticateResponse.isSuccess();
    User.setLoggedIn(success);
    // With no callback the result only sets the logged-in flag and no retry is made.
    if (callback != null) {
      // A success, or any result of a no-cache retry, goes straight to the callback; only a failed
      // cached attempt with a known provisional is retried.
      if ((authenticateResponse != null && authenticateResponse.isSuccess()) || !useCache) {
        L.debug(TAG, "AuthenticateUser responding " + ((authenticateResponse != null) ? authenticateResponse.isSuccess() : null));
        callback.onAuthenticated(authenticateResponse);
      } else {
        if (matchedProvisional != null) {
          retryWithProvisional(matchedProvisional, authenticateResponse);
        } else {
          L.debug(TAG, "AuthenticateUser responding " + ((authenticateResponse != null) ? authenticateResponse.isSuccess() : null));
          callback.onAuthenticated(authenticateResponse);
        }
      }
    }
  }

  public void setUseCache(boolean useCache) {
    this.useCache = useCache;
  }

  public interface AuthenticateUserResponse {
    void onAuthenticated(AuthenticateResponse authenticateResponse);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return authenticate((Void[]) params);
  }

  @Override
  protected void onPostExecute(Object o) {
    deliverResponse((AuthenticateResponse) o);
  }
}

package com.velrotor.reader.model.network;

import android.app.Fragment;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

/**
 * A way of giving the user access to an edition: its login and buy screens and the access check itself.
 */
public interface AuthenticationProvider {

    /**
     * Each provider supplies its own login and buy screens, so callers need not know which
     * provider is in use.
     */
    Fragment getLoginFragment();

    /**
     * Asks the server for access to an edition.
     *
     * @param customer the edition's customer
     * @param catalogNumber the edition's catalog number
     * @param user the user name
     * @param password the password
     * @param deviceId the device id
     * @param deviceToken the device token
     * @param extra "" or the cache buster "&amp;forcenew=true"
     * @param screenQuality "high" or "low"
     */
    AuthenticateResponse authenticate(String customer, int catalogNumber, String user, String password, String deviceId,
                                      String deviceToken, String extra, String screenQuality) throws IOException;

    Fragment getBuyFragment();

    boolean isAuthenticated();
}

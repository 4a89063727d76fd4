/*
 * Static entry points for an access check. The one-argument form fills in the stored user's name,
 * password, device id and token and the screen quality. Both forms hand the call to the provider
 * that AuthenticationFactory holds.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.User;

import java.io.IOException;

/**
 * Asks the authentication provider in use for access to an edition.
 */
public final class Authenticate {

    private Authenticate() {
    }

    /**
     * Access to the edition for the stored user.
     */
    public static AuthenticateResponse authenticate(final Provisional provisional) throws IOException {
        // Passes "" as extra, which the provider contract lists as the value without the forcenew
        // cache buster.
        return authenticate(provisional.getCustomer(), provisional.getCatalog(), User.getUsername(), User.getPassword(),
                User.getDeviceId(), User.getDeviceToken(), "", Screen.getScreenType().getQuality());
    }

    public static AuthenticateResponse authenticate(final String customer, final int catalogNumber, final String user,
                                                    final String password, final String deviceId, final String deviceToken,
                                                    final String extra, final String screenQuality) throws IOException {
        // The provider is created on first use and then reused, so a call made after
        // AuthenticationFactory.reset gets a newly made provider.
        return AuthenticationFactory.getInstance().getProvider()
                .authenticate(customer, catalogNumber, user, password, deviceId, deviceToken, extra, screenQuality);
    }
}

package com.velrotor.reader.model.network;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

/**
 * Holds the authentication provider in use.
 */
public final class AuthenticationFactory {

    private static final String TAG = AuthenticationFactory.class.getSimpleName();

    private static AuthenticationFactory instance;

    private AuthenticationProvider provider;

    private AuthenticationFactory() {
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two factories.
     */
    public static synchronized AuthenticationFactory getInstance() {
        if (instance == null) {
            instance = new AuthenticationFactory();
        }
        return instance;
    }

    public synchronized AuthenticationProvider getProvider() {
        if (provider == null) {
            // This is the only provider this class creates; after reset the same kind is made
            // again.
            provider = new StandardAuthenticationProvider();
        }
        return provider;
    }

    /**
     * Forgets the provider, so the next use picks it again (after the debug setting changed).
     */
    public synchronized void reset() {
        provider = null;
    }

    /**
     * Logs the user out and forgets the stored credentials.
     */
    public void signOut() {
        // The provider is left as it is. Only the login flag and the stored credentials change,
        // and the credentials are set to empty strings.
        L.debug(TAG, "Signing out");
        User.setLoggedIn(false);
        User.saveCredentials("", "");
    }
}

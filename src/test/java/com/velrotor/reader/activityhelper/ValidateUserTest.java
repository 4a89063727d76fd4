/*
 * Checks that user validation against the local test content server accepts only the credentials
 * that server knows, and that a failed request comes back as an invalid response carrying a fixed
 * message. Both tests go through one helper that calls validateInBackground directly, so the
 * response is returned on the test thread. The server is static, process-wide state, so the second
 * test restarts it in a finally block.
 */
package com.velrotor.reader.activityhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ValidateUserTest {

    /**
     * Builds a validator with fixed app and device arguments and null as the last argument, then
     * returns its response without any background thread.
     */
    private static ValidationResponse validate(final String user, final String password) {
        return new ValidateUser("reader", user, password, "device-1", null).validateInBackground();
    }

    @Test
    public void subscriptionIsGrantedOnlyForKnownCredentials() {
        ContentServer.start();
        assertTrue(validate("reader@example.org", "harbour42").isValid());
        assertFalse(validate("reader@example.org", "wrong").isValid());
    }

    @Test
    public void failedRequestIsReportedAsNotValid() {
        // With the server stopped the request cannot succeed; the restart in finally keeps later
        // tests, which expect a running server, from failing as well.
        ContentServer.stop();
        try {
            final ValidationResponse response = validate("reader@example.org", "harbour42");
            assertFalse(response.isValid());
            assertEquals("Could not log in", response.getMessage());
        } finally {
            ContentServer.start();
        }
    }
}

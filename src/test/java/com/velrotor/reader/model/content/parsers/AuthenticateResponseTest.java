/*
 * Checks parsing of an authentication reply read from a stream. A successful JSON reply gives
 * download URLs, an access reason and user data, which the test reads back through the static User
 * utility. A reply with an error key, or one that is not JSON at all, counts as a failure. Because
 * the user data is shared static state, the second test resets it before checking what a failed
 * reply leaves behind.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.utilities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateResponseTest {

    @Test
    public void successfulReplyGivesUrlsReasonAndUserData() throws IOException {
        // Building the response is expected to store the reply's user_data in User as well, which
        // the last assertion reads back.
        final AuthenticateResponse response = new AuthenticateResponse(getClass().getResourceAsStream("/model/authenticate.json"));

        assertTrue(response.isSuccess());
        assertNull(response.getError());
        assertEquals("http://h/teaser.zip", response.getTeaserUrl());
        assertEquals("http://h/bd.zip", response.getBackdropUrl());
        assertEquals("http://h/vec.zip", response.getVectorUrl());
        assertEquals("http://h/arch.zip", response.getArchiveUrl());
        // access_type in user_data replaces the top-level reason
        assertEquals("subscription", response.getReason());
        assertEquals("north", User.getUserData("region"));
    }

    @Test
    public void replyWithAnErrorKeyFailsAndClearsUserData() throws IOException {
        // Starting from empty user data keeps the region stored by the successful-reply test,
        // which uses the same static store, out of this check.
        User.setUserData(new org.json.JSONObject());
        final String json = "{\"error\":\"no_access\",\"message\":\"Please log in\"}";

        final AuthenticateResponse response = new AuthenticateResponse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

        assertFalse(response.isSuccess());
        assertEquals("no_access", response.getError());
        assertEquals("Please log in", response.getMessage());
        // A failed reply leaves the URL fields null.
        assertNull(response.getVectorUrl());
        assertEquals("", User.getUserData("region"));

        // A reply that is not JSON at all fails too
        final String page = "<html><body>Bad gateway</body></html>";
        // Non-JSON input such as an HTML error page is expected to come back as a failed response
        // rather than as a thrown exception.
        assertFalse(new AuthenticateResponse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))).isSuccess());
    }
}

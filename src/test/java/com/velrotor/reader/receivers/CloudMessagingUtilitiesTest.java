package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingUtilitiesTest {

    /**
     * ReaderPreferenceUtilities keeps the preferences of the first app it sees, while each test has
     * its own app: tests that write through it start and end without them.
     */
    public static void forgetReaderPreferences() throws Exception {
        // Set through reflection because the field is static and not reachable otherwise; once it
        // is null, the next use loads the current app's preferences.
        final Field preferences = ReaderPreferenceUtilities.class.getDeclaredField("sPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /**
     * Run both before and after, so nothing from an earlier test leaks in and this test leaves
     * nothing behind.
     */
    @Before
    @After
    public void startWithoutPreferences() throws Exception {
        forgetReaderPreferences();
    }

    @Test
    public void firstAskRegistersWithThePushServiceAndTheServer() throws Exception {
        ContentServer.start();
        ReaderPreferenceUtilities.putString("push_titles", "reader/north");

        // The first call answers empty and starts the registration, which completes only once the
        // work has settled.
        assertEquals("", CloudMessagingUtilities.getRegistrationId());
        Start.settle();
        final String registrationId = CloudMessagingUtilities.getRegistrationId();
        assertFalse(registrationId.isEmpty());

        // The server now sends a test push for the titles to this device
        final Request request = new Request.Builder().url(ContentServer.BASE + "/push/test")
                .post(new FormBody.Builder().add("token", registrationId).add("message", "Hi").build()).build();
        try (Response response = OkHttpClientFactory.getClient().newCall(request).execute()) {
            // The reply names the titles stored in push_titles above, which shows the server
            // received them with the token.
            assertEquals("Sent to the device registered for reader/north", response.body().string());
        }
    }
}

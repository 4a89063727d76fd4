/*
 * Tests that User keeps the device id and saved credentials in the shared preference files that
 * the rest of the app reads.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void deviceIdIsMadeOnceAndStoredAsTheUniqueId() {
        final String deviceId = User.getDeviceId();

        assertFalse(deviceId.isEmpty());
        // A second call returns the same id, and that id is the one stored under
        // "preference_unique_id" in "reader_preferences".
        assertEquals(deviceId, User.getDeviceId());
        assertEquals(deviceId, RuntimeEnvironment.getApplication()
                .getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).getString("preference_unique_id", null));
    }

    @Test
    public void credentialsAreKeptWhereTheUrlBuildersReadThem() {
        // Saving returns true, stores the address as "user_email" in "user_preferences", and lists
        // it first in getUsers().
        assertTrue(User.saveCredentials("reader@example.com", "secret"));
        assertEquals("reader@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("user_email", null));
        assertEquals("reader@example.com", User.getUsers().get(0));
    }
}

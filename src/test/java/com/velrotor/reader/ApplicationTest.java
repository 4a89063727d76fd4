package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.velrotor.reader.utilities.android.VolatileResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestApplicationServesItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertEquals("Reader", Application.getAppResources().getString(R.string.app_name));
    }

    @Test
    public void debugSettingsOverrideAResourceByName() {
        final VolatileResources resources = (VolatileResources) Application.getAppResources();
        resources.putValue("rss_enabled", false);
        try {
            assertEquals(false, resources.getBoolean(R.bool.rss_enabled));
            assertEquals(true, resources.getBoolean(R.bool.archive));
        } finally {
            resources.putValue("rss_enabled", true);
        }
    }
}

/*
 * Checks under Robolectric that the application built from the manifest is this app's Application
 * class, and that its static resource accessor returns the app's own strings.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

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
}

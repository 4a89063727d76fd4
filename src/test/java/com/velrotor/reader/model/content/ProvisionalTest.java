/*
 * Checks fetching provisional issues from the kiosk source that the local test content server
 * serves. The test lists a region's issues, narrows the list with a date and a bias, and fetches
 * single issues by catalog number. The server is started before each test so every fetch has
 * something to answer it.
 */
package com.velrotor.reader.model.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velrotor.reader.model.Bias;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ProvisionalTest {

    @Before
    public void setUp() {
        ContentServer.start();
    }

    @Test
    public void kioskSourceListsTheIssuesOfARegion() throws IOException {
        // With an empty date and Bias.EMPTY the test expects all three north issues, and each one
        // carries the region name as its folder id.
        final List<Provisional> north = Provisional.fetchProvisionals("reader", "north", "", Bias.EMPTY);
        assertEquals(3, north.size());
        for (Provisional provisional : north) {
            assertEquals("north", provisional.getFolderId());
        }

        // The bias picks the issues before the given date
        final String newest = Provisional.fetchProvisional("reader", 1003).getPublished();
        // With the published date of issue 1003, the test expects two of the three north issues,
        // so the issue published on that date is itself left out.
        assertEquals(2, Provisional.fetchProvisionals("reader", "north", newest, Bias.PAST).size());

        assertEquals("south", Provisional.fetchProvisional("reader", 2001).getFolderId());
        // An unknown catalog number surfaces as an IOException rather than as a null result.
        try {
            Provisional.fetchProvisional("reader", 9999);
            fail("an issue the kiosk source does not list");
        } catch (IOException expected) {
            // not listed
        }
    }
}

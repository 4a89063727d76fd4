/*
 * Tests that tracking events reach the Tag Manager DataLayer. It covers an app start sent through
 * ApplicationTrackerHelper and a publication view sent through SpreadTrackerHelper for a catalog
 * stored in the database. The values are read back from the DataLayer after pending work has
 * settled, and the database helper is closed after each test.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Start;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @After
    public void forgetDatabase() throws Exception {
        // The catalog inserted by the test goes into this database, so the helper is closed after
        // every test.
        DatabaseHelperTest.closeDatabaseHelper();
    }

    @Test
    public void appStartAndOpenedEditionLandInTheDataLayer() throws Exception {
        ContentServer.start();
        final DataLayer dataLayer = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer();
        final ApplicationTrackerHelper helper = ApplicationTrackerHelper.getInstance();
        // An app start of an earlier test may still be open in the process-wide TrackingUtilities
        helper.stopTracking();
        // A start with the Background method must push the app event, the method name, and a
        // first-time flag of true.
        helper.startTracking(AbstractTracker.StartingMethods.Background);
        Start.settle();
        assertEquals("vl_event_app", dataLayer.get("event"));
        assertEquals("Background", dataLayer.get("vl_value_app_opened_via"));
        assertEquals(true, dataLayer.get("vl_value_app_first_time"));

        final Catalog catalog = new Catalog(-1, "reader", null, "2016-09-01", 1001, 4, 1, 1024, 1448, 0, "Reader North",
                "north", false, false, null, "Limited", null);
        // The catalog is stored in the database before its view is tracked.
        DatabaseHelper.getInstance().insertContainer(catalog);
        SpreadTrackerHelper.getInstance(catalog).trackCatalogView();
        // Moves the main looper's clock two seconds forward, running the tasks due by then, before
        // letting the remaining work settle and reading the publication event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Start.settle();
        assertEquals("vl_event_publication", dataLayer.get("event"));
        // The id and title pushed are the catalog number 1001 and the name given to the Catalog
        // constructor.
        assertEquals(1001, dataLayer.get("id"));
        assertEquals("Reader North", dataLayer.get("title"));
    }
}

/*
 * Takes the ad update from alarm to stored rows. register() schedules an alarm, and the test fires
 * that alarm's PendingIntent by hand. After Start.settle() the database is queried by customer,
 * region, catalog and page. unregister() must then leave no alarm scheduled.
 */
package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.velrotor.reader.Start;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AdsUpdateReceiverTest {

    @After
    public void forgetDatabase() throws Exception {
        // Runs after every test, pass or fail, so ads stored here are not seen by later tests.
        DatabaseHelperTest.closeDatabaseHelper();
    }

    @Test
    public void registeredReceiverStoresTheServedAdsForAnEditionsPage() throws Exception {
        ContentServer.start();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));

        AdsUpdateReceiver.register();
        // operation is the PendingIntent the alarm would fire; send() delivers it now instead of
        // at the trigger time.
        alarms.getNextScheduledAlarm().operation.send();
        Start.settle();

        final DatabaseHelper database = DatabaseHelper.getInstance();
        // Page 3 of north 1001: the ferry ad; the other ad for the page has run out
        final List<Ad> onPage = database.getAds(null, null, "reader", "north", 1001, 3, true);
        assertEquals(1, onPage.size());
        assertEquals(AdTypes.INTERSTITIAL, onPage.get(0).getType());
        assertEquals("http://www.reader.example/ferries", onPage.get(0).getTarget());
        // The same page of the next north edition has no ad.
        assertEquals(0, database.getAds(null, null, "reader", "north", 1002, 3, true).size());
        // The kiosk-square ad of south 2001 is found by type, with no page given.
        assertEquals(1, database.getAds(AdTypes.KIOSK_SQUARE, null, "reader", "south", 2001, null, false).size());

        AdsUpdateReceiver.unregister();
        assertNull(alarms.getNextScheduledAlarm());
    }
}

/*
 * Sends the auto-download broadcast straight to AutoDownloadReceiver on Wi-Fi, with a start folder
 * that holds no edition. After Start.settle() it checks three effects: a next alarm is scheduled,
 * DownloadService was started, and no Wi-Fi lock is still held.
 */
package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelperTest;
import com.velrotor.reader.model.network.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadReceiverTest {

    @After
    public void forgetDatabaseAndPreferences() throws Exception {
        // Both the database and the cached preferences are dropped after each test, pass or fail.
        DatabaseHelperTest.closeDatabaseHelper();
        CloudMessagingUtilitiesTest.forgetReaderPreferences();
    }

    @Test
    public void alarmWithNoDefaultEditionSchedulesTheNextOneAndReleasesItsLocks() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Dropping the preferences before the test too makes setDefaultFolderId write into this
        // test's application.
        CloudMessagingUtilitiesTest.forgetReaderPreferences();
        ContentServer.start();
        // The active network is a connected Wi-Fi network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The start folder chosen holds no edition, so the kiosk source lists none
        Provisional.setDefaultFolderId(R.id.nav_drawer_item_start, "empty");

        new AutoDownloadReceiver().onReceive(context, new Intent("com.velrotor.reader.AUTO_DOWNLOAD"));
        Start.settle();

        assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Zero held locks after settling means any Wi-Fi lock taken on this no-edition path was
        // released.
        assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }
}

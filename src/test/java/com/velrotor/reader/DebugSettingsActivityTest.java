/*
 * Exercises the debug settings screen. It opens the activity's PreferenceFragment with
 * ContentServer running and checks that each override takes effect where the rest of the app reads
 * it. Preferences are changed through their own objects, and click() calls a preference's click
 * listener directly, then lets background work settle. Reader preferences are forgotten before and
 * after each test, and the database helper is closed afterwards, so stored state does not carry
 * from one test into the next.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.receivers.CloudMessagingUtilitiesTest;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.VolatileResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsActivityTest {

    private PreferenceFragment settings;

    @Before
    public void open() throws Exception {
        CloudMessagingUtilitiesTest.forgetReaderPreferences();
        ContentServer.start();
        final DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        // The preferences sit in the fragment placed in R.id.container, and findPreference looks
        // them up by key.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void forgetDatabaseAndPreferences() throws Exception {
        DatabaseHelperTest.closeDatabaseHelper();
        CloudMessagingUtilitiesTest.forgetReaderPreferences();
    }

    private void click(final String key) throws InterruptedException {
        final Preference preference = settings.findPreference(key);
        // Calls the listener directly instead of clicking a list row, so no row has to be laid
        // out. A preference without a click listener gives a NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Start.settle();
    }

    @Test
    public void overridesAreAppliedAsTheScreenSetsThem() throws Exception {
        ((ListPreference) settings.findPreference("ad_provider")).setValue("DFP");
        // Setting the value takes effect at once: DebugPrefsUtil matches the provider and the
        // summary shows the chosen value.
        assertTrue(DebugPrefsUtil.isAdProviderMatch(RuntimeEnvironment.getApplication(), "DFP"));
        assertEquals("DFP", settings.findPreference("ad_provider").getSummary());
        ((EditTextPreference) settings.findPreference("custom_region")).setText("south");
        assertEquals("south", DebugPrefsUtil.getCustomRegion());
        ((EditTextPreference) settings.findPreference("analytics_key")).setText("UA-12345-6");
        // The analytics key ends up in the Tag Manager data layer under
        // vl_analytics_code_production.
        assertEquals("UA-12345-6", TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer()
                .get("vl_analytics_code_production"));

        // add_setting opens a dialog with a key field and a value field, and its positive button
        // overrides the resource of that name.
        click("add_setting");
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_setting_key)).setText("rate_this_app_enabled");
        ((EditText) dialog.findViewById(R.id.add_setting_value)).setText("true");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the boolean
        // resource is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The finally block sets the resource back to false even when the assertion fails, so the
        // override does not leak into other tests.
        try {
            assertTrue(Application.getAppResources().getBoolean(R.bool.rate_this_app_enabled));
        } finally {
            ((VolatileResources) Application.getAppResources()).putValue("rate_this_app_enabled", false);
        }
    }

    @Test
    public void autoDownloadFrenzySchedulesTheAlarmWhoseReceiverDownloadsTheNewestEdition() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Auto download is switched on, a user is signed in and Wi-Fi is connected, all before the
        // frenzy box is ticked.
        ReaderPreferenceUtilities.putBoolean("com.velrotor.reader.use_auto_download", true);
        User.saveCredentials("tv@example.org", "valley7");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        ((CheckBoxPreference) settings.findPreference("auto_download_frenzy")).setChecked(true);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Ticking the box schedules the alarm at once, and the alarm's PendingIntent targets
        // AutoDownloadReceiver.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AutoDownloadReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the PendingIntent delivers the broadcast the same way the alarm firing would.
        alarm.operation.send();
        Start.settle();
        // The newest edition (south 2002, out today) is fetched until 23:01 Copenhagen time of its day
        final boolean due = ZonedDateTime.now().isBefore(LocalDate.now().atTime(23, 1).atZone(ZoneId.of("Europe/Copenhagen")));
        // For example, at 22:00 in that zone `due` is true and catalog 2002 must be stored, while
        // at 23:30 `due` is false and the catalog must be absent.
        assertEquals(due, DatabaseHelper.getInstance().findCatalog("reader", 2002) != null);
        // In both cases the receiver must have started DownloadService.
        assertEquals(DownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deletePurchasesAndTestPushShowTheServersReplies() throws Exception {
        // A push title is set and a registration id fetched and settled first, so the test push
        // later has a registration to go to.
        ReaderPreferenceUtilities.putString("push_titles", "reader/north");
        CloudMessagingUtilities.getRegistrationId();
        Start.settle();
        click("delete_purchase");
        // The dialog reports a count of zero for each of the three purchase entries.
        assertEquals("Purchase history:0\nPurchase item: 0\nPurchase log: 0",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click("send_plain_text_push");
        boolean replied = false;
        // The server's reply shows up only in the log under the activity's tag, so the test scans
        // those entries. The |= keeps `replied` true once any entry matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugSettingsActivity")) {
            replied |= item.msg.equals("Push response: Sent to the device registered for reader/north");
        }
        assertTrue(replied);
    }
}

/*
 * Drives the TV kiosk on a landscape television configuration. start() builds KioskTvActivity with
 * an optional intent and settles. browse() finds its TvBrowseFragment by tag. rows() turns that
 * fragment's adapter into header names with their items, and click() hands one item to the
 * fragment's click listener. The tests cover the teaser and region rows and opening articles and
 * editions by click or deep link. They also cover the login and mobile-data prompts, errors
 * without a server or network, the pull notification and the push registration.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.tvleanback.TvBrowseFragment;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.VolatileResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.ContentServer;

/**
 * The TV kiosk against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class KioskTvActivityTest {

    /**
     * The preferences outlive a test in a static holder: each test starts in the first region,
     * with no pull notification seen and no push registration.
     */
    @Before
    public void setUp() {
        ReaderPreferenceUtilities.remove("push_titles");
        ReaderPreferenceUtilities.remove("push_registration_id");
        // Both keys for the start item end in the id of R.id.nav_drawer_item_start, so removing
        // them drops the chosen customer and folder.
        ReaderPreferenceUtilities.remove("com.velrotor.reader.default_customer_prefix_" + R.id.nav_drawer_item_start);
        ReaderPreferenceUtilities.remove("com.velrotor.reader.default_folder_id_" + R.id.nav_drawer_item_start);
        ReaderPreferenceUtilities.remove("PULL_NOTIFICATION_ID");
    }

    /**
     * Starts ContentServer every time, including after a test stopped it. setup() runs the
     * activity through create, start and resume before settling. The controller is returned so
     * tests can pause, stop and destroy the activity.
     */
    public static ActivityController<KioskTvActivity> start(Intent intent) throws InterruptedException {
        ContentServer.start();
        ActivityController<KioskTvActivity> controller = Robolectric.buildActivity(KioskTvActivity.class, intent).setup();
        Start.settle();
        return controller;
    }

    public static TvBrowseFragment browse(Activity activity) {
        return (TvBrowseFragment) activity.getFragmentManager().findFragmentByTag("com.velrotor.areader.kiosk.tvbrowse");
    }

    /**
     * The browse screen's rows by header, each with its items.
     */
    static Map<String, List<Object>> rows(Activity activity) {
        // A LinkedHashMap keeps the rows in adapter order, so keySet() can be compared with a
        // list.
        Map<String, List<Object>> rows = new LinkedHashMap<>();
        ObjectAdapter adapter = browse(activity).getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            ListRow row = (ListRow) adapter.get(i);
            List<Object> items = new ArrayList<>();
            for (int j = 0; j < row.getAdapter().size(); j++) {
                items.add(row.getAdapter().get(j));
            }
            // A later row with the same header would replace the earlier one's items.
            rows.put(row.getHeaderItem().getName(), items);
        }
        return rows;
    }

    static void click(Activity activity, Object item) throws InterruptedException {
        // Only the item is passed; the view holder, the row view holder and the row are null.
        browse(activity).getOnItemViewClickedListener().onItemClicked(null, item, null, null);
        Start.settle();
    }

    /**
     * A television's network: downloads start without the mobile-data question.
     */
    static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void kioskShowsTheTeaserRowsAndOpensAClickedArticle() throws Exception {
        // A null intent starts the kiosk with no deep link.
        KioskTvActivity activity = start(null).get();
        assertEquals("Reader North", browse(activity).getTitle());
        Map<String, List<Object>> rows = rows(activity);
        assertEquals(Arrays.asList("News", "Sport", "Regions"), new ArrayList<>(rows.keySet()));

        // Saved credentials and Wi-Fi are set before the click, the two conditions the other tests
        // show leading to a login prompt or a mobile-data question.
        User.saveCredentials("tv@example.org", "valley7");
        useWifi();
        Teaser teaser = (Teaser) rows.get("News").get(0);
        click(activity, teaser);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(teaser.getRefId(), opened.getStringExtra("extra_article_ref"));
        // The catalog id from the started intent must now be found in the database.
        assertNotNull(DatabaseHelper.getInstance().findCatalog("reader", opened.getIntExtra("extra_catalog_id", 0)));
    }

    @Test
    public void anUnknownUserIsAskedToLogInOrBuy() throws Exception {
        KioskTvActivity activity = start(null).get();
        // An edition stored by an earlier test would open without asking.
        Catalog stored = DatabaseHelper.getInstance().findCatalog("reader", 1003);
        if (stored != null) {
            DatabaseHelper.getInstance().deleteCatalog(stored);
        }
        // These credentials lead to the login-or-buy screen instead of the article.
        User.saveCredentials("someone@example.org", "guess");
        useWifi();
        click(activity, rows(activity).get("News").get(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginBuyActivity.class.getName(), opened.getComponent().getClassName());
        // The Provisional passed along is the edition of catalog 1003, whose stored copy was
        // removed above.
        assertEquals(1003, ((Provisional) opened.getSerializableExtra("catalog_id_key")).getCatalog());
    }

    @Test
    public void anotherRegionLoadsItsEditionsAndStaysChosen() throws Exception {
        KioskTvActivity activity = start(null).get();
        // Index 1 of the Regions row is cast to Edition and clicked.
        Edition south = (Edition) rows(activity).get("Regions").get(1);
        click(activity, south);
        assertEquals("Reader South", browse(activity).getTitle());
        // getFolderId() reports the chosen region's code.
        assertEquals("south", activity.getFolderId());

        // The next start keeps the region, a child of the structure's first folder.
        assertEquals("Reader South", browse(start(null).get()).getTitle());
    }

    static Intent deepLink(String query) {
        // Every link uses the reader scheme with argument=open followed by the given query;
        // callers write the e-mail's @ as %40.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("reader://open?argument=open&" + query));
    }

    @Test
    public void aDeepLinkOpensTheEditionOfItsDate() throws Exception {
        useWifi();
        String yesterday = DateHelper.getYesterday();
        // The date picks the edition. The username and password in the link are stored, as
        // getUsername() shows afterwards.
        KioskTvActivity activity = start(deepLink("date=" + yesterday + "&username=tv%40example.org&password=valley7")).get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(yesterday, ((Catalog) opened.getSerializableExtra(SpreadActivity.EXTRA_CATALOG)).getPublished());
        assertEquals("tv@example.org", User.getUsername());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDeepLinkOpensItsCatalogAtThePageOrTellsThatNoneMatches() throws Exception {
        useWifi();
        SpreadActivityTest.forgetEdition(2001);
        KioskTvActivity activity = start(deepLink("catalog=2001&page=2&username=tv%40example.org&password=valley7")).get();
        // The started intent and the page 2 from the link go to the SpreadActivityTest helper,
        // which checks the pages.
        SpreadActivityTest.readsThePagesAsTheyLand(shadowOf(activity).getNextStartedActivity(), 2);

        // A date with no edition starts nothing and shows a toast; this link carries no
        // credentials.
        activity = start(deepLink("date=2000-01-01")).get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No matching edition was found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeepLinkWithAWordForPageOrAnArticleWithOneSlashStillOpens() throws Exception {
        useWifi();
        // page=first is not a number, yet SpreadActivity still opens.
        KioskTvActivity activity = start(deepLink("catalog=1003&page=first&username=tv%40example.org&password=valley7")).get();
        assertEquals(SpreadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = start(deepLink("catalog=1003&article=reader/n1003-a1&username=tv%40example.org&password=valley7")).get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        // The reference keeps its customer prefix and slash unchanged in the extra.
        assertEquals("reader/n1003-a1", opened.getStringExtra("extra_article_ref"));
    }

    @Test
    public void onMobileDataADeepLinkAsksBeforeItDownloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        KioskTvActivity activity = start(deepLink("catalog=1001")).get();
        // No activity starts; a shown AlertDialog must carry the mobile-network warning instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        boolean asked = false;
        // Every dialog shown so far is scanned, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            asked |= dialog instanceof AlertDialog && activity.getString(R.string.warning_download_on_mobile_network)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(asked);
    }

    @Test
    public void withoutTheServerTheNetworkErrorShows() throws Exception {
        // The server is restarted in finally, so later tests find it up even if an assertion
        // fails.
        ContentServer.stop();
        try {
            KioskTvActivity activity = Robolectric.buildActivity(KioskTvActivity.class).setup().get();
            Start.settle();
            assertNotNull(activity.getFragmentManager().findFragmentByTag("ERROR_DIALOG"));
            // No browse fragment is added when the load fails.
            assertNull(browse(activity));
        } finally {
            ContentServer.start();
        }
    }

    @Test
    public void startedWithoutANetworkTheKioskWaitsAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<KioskTvActivity> controller = start(null);
        assertNull(browse(controller.get()));
        // The full teardown runs while the kiosk is still waiting and must not throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingRightAfterSelectingATeaserLoadsNoBackground() throws Exception {
        ActivityController<KioskTvActivity> controller = start(null);
        Object teaser = rows(controller.get()).get("News").get(0);
        browse(controller.get()).getOnItemViewSelectedListener().onItemSelected(null, teaser, null, null);
        // The activity is destroyed right after the selection, before any background is loaded.
        controller.pause().stop().destroy();
        // Sleeping 600 ms and then settling lets work queued by the selection run after the
        // activity is gone. The test has no assertion and passes only if nothing throws.
        Thread.sleep(600);
        Start.settle();
    }

    @Test
    public void withoutTeaserCardsOnlyTheRegionRowShows() throws Exception {
        VolatileResources resources = (VolatileResources) Application.getAppResources();
        // The flag is restored in finally, so later tests get the teaser rows again.
        resources.putValue("use_teaser_cards_in_kiosk", false);
        try {
            assertEquals(Arrays.asList("Regions"), new ArrayList<>(rows(start(null).get()).keySet()));
        } finally {
            resources.putValue("use_teaser_cards_in_kiosk", true);
        }
    }

    @Test
    public void thePullNotificationShowsOncePerId() throws Exception {
        ActivityController<KioskTvActivity> controller = start(null);
        // setUp removed PULL_NOTIFICATION_ID, so the notification shows on this start. Once it is
        // dismissed, a pause and resume must not bring it back.
        DialogFragment pull = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("PULL_NOTIFICATION");
        pull.dismiss();
        controller.pause().resume();
        Start.settle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("PULL_NOTIFICATION"));
    }

    /**
     * Posts only the token to the server's /push/test endpoint and returns the response body. Each
     * call uses a new OkHttpClient.
     */
    static String testPush(String token) throws IOException {
        Request request = new Request.Builder().url(ContentServer.BASE + "/push/test")
                .post(new FormBody.Builder().add("token", token).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void thePushRegistrationIsSentOnce() throws Exception {
        ReaderPreferenceUtilities.putString("push_registration_id", "tv-token");
        start(null);
        // Starting the kiosk sent the stored id to the server, which now has a device for
        // tv-token.
        assertTrue(testPush("tv-token").startsWith("Sent to the device"));

        ReaderPreferenceUtilities.putString("push_registration_id", "tv-token-2");
        start(null);
        // A later start with a changed id sends nothing, so the server knows no device for
        // tv-token-2.
        assertEquals("No device registered with this token", testPush("tv-token-2"));
    }
}

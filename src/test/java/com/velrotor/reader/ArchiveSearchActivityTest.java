/*
 * Drives the archive search screen against a locally started ContentServer. Typing a query and
 * firing the search action fills a RecyclerView of hits, and clicking a hit either asks the user
 * to sign in or opens the reader. setUp starts the server, reports a connected Wi-Fi network and
 * forgets edition 1003, so each test sees that edition as not yet stored. Start.settle follows
 * every action so background work and posted UI work finish before the assertions run. The tests
 * cover listing, paging, opening from the TV kiosk, the sign-in round trip and the errors shown
 * once the server is stopped.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.KioskTvActivity;
import com.velrotor.reader.ui.KioskTvActivityTest;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {

    private ArchiveSearchActivity activity;

    @Before
    public void setUp() {
        ContentServer.start();
        // On Wi-Fi, so that an edition downloads without the mobile network question.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() runs create, start and resume, so the query field and result list exist before
        // search() looks them up.
        activity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
        // The hits' edition, as an earlier test may have stored it, is not stored.
        SpreadActivityTest.forgetEdition(1003);
    }

    @After
    public void tearDown() {
        // Starts the server again, because the error test stops it partway through.
        ContentServer.start();
    }

    /**
     * Searches the way a user does: it sets the text and fires IME_ACTION_SEARCH on the field,
     * waits for the results, and returns the list whose adapter and laid-out children the tests
     * read.
     */
    private RecyclerView search(final String query) throws InterruptedException {
        final TextView field = (TextView) activity.findViewById(R.id.archive_search_query);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Start.settle();
        return (RecyclerView) activity.findViewById(R.id.archive_search_results);
    }

    /**
     * Clicks the card in the first laid-out row, so the list must already show at least one child
     * or getChildAt(0) is null.
     */
    private static void openFirstHit(final RecyclerView list) throws InterruptedException {
        list.getChildAt(0).findViewById(R.id.archive_search_cardview).performClick();
        Start.settle();
    }

    @Test
    public void searchListsTheHitsWithTitleDateAndPage() throws Exception {
        final RecyclerView list = search("bridge");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("New bridge opens over the north harbour",
                ((TextView) list.getChildAt(0).findViewById(R.id.archive_search_title)).getText().toString());
        final String datePage = ((TextView) list.getChildAt(0).findViewById(R.id.archive_search_date)).getText().toString();
        // Matches "Page 1, " followed by a day number, a month word and a four-digit year, so the
        // test does not depend on which date the hit carries.
        assertTrue(datePage, datePage.matches("Page 1, \\d+ \\w+ \\d{4}"));

        // A word that stands nowhere lists nothing.
        assertEquals(0, search("zeppelin").getAdapter().getItemCount());
    }

    @Test
    public void moreHitsLoadWhenTheListIsScrolledToItsLoadingRow() throws Exception {
        // "the" stands in 11 articles: a page of 10 and the loading row, then the last one.
        final RecyclerView list = search("the");
        // Eleven rows: ten hits plus a row of view type 1 at index 10, the loading row.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(10));

        // Scrolling the loading row into view fetches the next page. Afterwards index 10 is a hit
        // row of type 0 and the count is still 11: the eleventh hit has taken the loading row's
        // place.
        list.scrollToPosition(10);
        Start.settle();
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(10));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void fromTheTvKioskASignedInUserReadsTheHitsEditionAsItDownloads() throws Exception {
        // Credentials are saved first, so the hit opens the reader directly instead of the login
        // screen that the unknown-user test runs into.
        User.saveCredentials("reader@example.org", "harbour42");
        final KioskTvActivity kiosk = KioskTvActivityTest.start(null).get();
        // The search affordance in the browse title view launches the archive search, and that
        // started intent builds the activity, so it carries whatever the kiosk put into it.
        KioskTvActivityTest.browse(kiosk).getTitleViewAdapter().getSearchAffordanceView().performClick();
        final Intent searchScreen = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(ArchiveSearchActivity.class.getName(), searchScreen.getComponent().getClassName());
        activity = Robolectric.buildActivity(ArchiveSearchActivity.class, searchScreen).setup().get();

        final RecyclerView list = search("harbour");
        openFirstHit(list);
        // The first open starts the download. The started reader intent and page 1 go to
        // SpreadActivityTest.readsThePagesAsTheyLand.
        SpreadActivityTest.readsThePagesAsTheyLand(shadowOf(activity).getNextStartedActivity(), 1);

        // Once its pages are stored, the edition opens straight from the database.
        openFirstHit(list);
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
        // The stored catalog is looked up by customer "reader" and number 1003, the same edition
        // that setUp forgot.
        assertTrue(DatabaseHelper.getInstance().findCatalog("reader", 1003).isDownloadComplete());
    }

    @Test
    public void anUnknownUserSignsInFirstAndThenTheEditionOpens() throws Exception {
        openFirstHit(search("bridge"));

        // With no credentials, the hit starts LoginBuyActivity for a result with request code
        // 9001, carrying the edition as a Provisional under catalog_id_key.
        final IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginBuyActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(9001, login.requestCode);
        assertEquals(1003, ((Provisional) login.intent.getSerializableExtra("catalog_id_key")).getCatalog());

        // Signed in: the login screen hands its extras back.
        User.saveCredentials("reader@example.org", "harbour42");
        // The result returns the login intent's own extras, so the activity finds the edition
        // again and can now open it.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtras(login.intent));
        Start.settle();

        final IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SpreadActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.intent.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
    }

    @Test
    public void withoutTheStandInTheActivityShowsItsErrors() throws Exception {
        final RecyclerView list = search("bridge");
        // The server is stopped only after the list is filled, so the shown hits stay in place.
        // The click then fails with the publication-not-found toast, and a fresh search shows the
        // ERROR_DIALOG fragment and leaves the list empty.
        ContentServer.stop();

        openFirstHit(list);
        assertEquals(activity.getString(R.string.publication_not_found), ShadowToast.getTextOfLatestToast());

        search("bridge");
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.archive_search_results)).getAdapter().getItemCount());
    }
}

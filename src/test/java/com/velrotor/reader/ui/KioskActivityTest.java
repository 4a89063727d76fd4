/*
 * Runs the phone kiosk activities against ContentServer. With the server up, it checks the welcome
 * dialog, the tab titles and which tab is selected. It then checks the card view types of today's
 * tab, the section filter and the archive grid. With the server stopped, it checks the error
 * dialog. A last test fills a stopped-server kiosk with an edition structure and a list of
 * editions, then reads the tab titles on a tablet and on a phone.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.areader.ui.NdcKioskActivity;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskPhoneContentFragment;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.android.VolatileResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ContentServer;

/**
 * The phone kiosk against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /**
     * Collects the page titles in order, so whole tab lists can be compared.
     */
    private static List<String> titles(KioskFragmentAdapter pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getCount(); i++) {
            titles.add(pager.getPageTitle(i).toString());
        }
        return titles;
    }

    @Test
    public void kioskShowsTheServedEditionsWithTheirCards() throws Exception {
        ContentServer.start();
        NdcKioskActivity activity = Robolectric.buildActivity(NdcKioskActivity.class).setup().get();
        Start.settle();

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());

        // The region picker, the editions of the first region by day, the archive.
        KioskFragmentAdapter pager = activity.pagerAdapter;
        assertEquals(Arrays.asList("Regions", "Today", "Yesterday", "Archive"), titles(pager));
        // Index 1, the first day tab, is selected, not the region picker at 0.
        assertEquals(1, activity.viewPager.getCurrentItem());

        KioskPhoneContentFragment today = (KioskPhoneContentFragment) pager.getFragment(1);
        RecyclerView list = (RecyclerView) today.getView().findViewById(R.id.kiosk_content_recycler_view);
        RecyclerView.Adapter cards = list.getAdapter();
        // Position 0 may hold either of two view types. The later positions are only checked for
        // which types occur, so their order is free.
        int coverType = cards.getItemViewType(0);
        assertTrue(coverType == 13 || coverType == 14);
        List<Integer> types = new ArrayList<>();
        for (int i = 1; i < cards.getItemCount(); i++) {
            types.add(cards.getItemViewType(i));
        }
        assertTrue(types.contains(11));
        assertTrue(types.contains(15));
        // Today's video of the playlist
        assertTrue(types.contains(4));

        // The filter menu narrows the cards to one section.
        Menu menu = new PopupMenu(activity, list).getMenu();
        today.onCreateOptionsMenu(menu, activity.getMenuInflater());
        SubMenu filter = menu.findItem(R.id.menu_filter).getSubMenu();
        MenuItem sport = null;
        // If no entry is titled Sport, sport stays null when passed on; if several are, the last
        // one wins.
        for (int i = 0; i < filter.size(); i++) {
            if ("Sport".equals(filter.getItem(i).getTitle().toString())) {
                sport = filter.getItem(i);
            }
        }
        assertTrue(today.onOptionsItemSelected(sport));
        assertEquals(1, cards.getItemCount());
        assertEquals(11, cards.getItemViewType(0));

        // The archive lists the editions from the last tab's date back.
        activity.viewPager.setCurrentItem(3);
        Start.settle();
        RecyclerView archive = (RecyclerView) pager.getFragment(3).getView().findViewById(R.id.kiosk_grid_recycler_view);
        assertEquals(1, archive.getAdapter().getItemCount());
    }

    /**
     * A kiosk started while the stand-in is stopped, settled.
     */
    private static KioskPhoneActivity offlineKiosk() throws InterruptedException {
        ContentServer.stop();
        try {
            KioskPhoneActivity activity = Robolectric.buildActivity(KioskPhoneActivity.class).setup().get();
            Start.settle();
            return activity;
        } finally {
            // The finally block starts the server again even if building the activity throws, so
            // later tests find it running.
            ContentServer.start();
        }
    }

    @Test
    public void withoutTheServerTheKioskShowsItsNetworkError() throws Exception {
        KioskPhoneActivity activity = offlineKiosk();
        // The error dialog fragment is looked up by tag; no pager adapter was created.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertNull(activity.pagerAdapter);
    }

    private static Provisional edition(String published) {
        return new Provisional("reader", "Reader North", "", published, 1, 4, 1, 1024, 1448, 0, "north", false,
                "Morning", new ArrayList<Provisional.FrontPage>());
    }

    @Test
    public void tabsNameTheEditionsByDay() throws Exception {
        // The kiosk started offline holds no structure or editions, so the test sets both fields
        // and asks for the adapter itself.
        KioskPhoneActivity activity = offlineKiosk();
        // An unnamed root holds one top folder "reader", whose children are the regions north and
        // south, each labelled "reader".
        Edition structure = new Edition("");
        Edition top = new Edition("reader");
        structure.addEdition(top);
        for (String code : new String[]{"north", "south"}) {
            Edition region = new Edition(code);
            region.setLabel("reader");
            region.setName(code);
            top.addEdition(region);
        }
        activity.structure = structure;
        // The editions run newest first: tomorrow, today, yesterday, then two fixed past dates.
        // Older dates are titled by getLibraryDate(). 2020-01-01 gets a tab in neither layout.
        activity.provisionals = Arrays.asList(edition(DateHelper.getTomorrow()), edition(DateHelper.getToday()),
                edition(DateHelper.getYesterday()), edition("2020-01-02"), edition("2020-01-01"));

        VolatileResources resources = (VolatileResources) Application.getAppResources();
        // is_tablet is changed on the shared resources and always reset in finally, so later tests
        // see the phone value.
        resources.putValue("is_tablet", true);
        try {
            KioskFragmentAdapter pager = activity.getKioskFragmentPagerAdapter();
            // Tablets show five editions; a phone shows three.
            assertEquals(Arrays.asList("Regions", "Tomorrow", "Today", "Yesterday", edition("2020-01-02").getLibraryDate(),
                    "Archive"), titles(pager));
            // A new adapter is requested after the switch back to phone.
            resources.putValue("is_tablet", false);
            assertEquals(Arrays.asList("Regions", "Tomorrow", "Today", "Archive"), titles(activity.getKioskFragmentPagerAdapter()));
        } finally {
            resources.putValue("is_tablet", false);
        }
    }
}

/*
 * Tests the card list of KioskPhoneContentAdapter, built from three teasers and one RSS item made
 * in place. Positions are checked through the integer view types from getItemViewType. RSS cards
 * take their priority from the app's resources, and the test changes that value through
 * VolatileResources and then restores it. Section filtering is checked by narrowing to one
 * category, to the RSS list alone, and back to everything.
 */
package com.velrotor.reader.ui.kioskcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.utilities.android.VolatileResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of an edition's card list: which cards, in what order, and the section filter.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskPhoneContentAdapterTest {

    /**
     * A bare BaseActivity subclass that only gives the adapter a host activity.
     */
    public static class CardsActivity extends BaseActivity {
    }

    private BaseActivity activity;

    @Before
    public void setUp() {
        // A fresh host activity is built for each test.
        activity = Robolectric.buildActivity(CardsActivity.class).setup().get();
    }

    /**
     * Fills the long Teaser constructor with fixed values for edition "reader" 1003. Only page,
     * priority, category, image and image size vary, and the reference is made unique from page
     * and priority, for example "ref-1-50".
     */
    private static Teaser teaser(int page, int priority, String category, String image, int width, int height) {
        return new Teaser("reader", 1003, page, "ref-" + page + "-" + priority, "north", "Title " + page, "Blurb", "ext",
                image, 1, "2020-01-01", width, height, priority, category, "", 0);
    }

    private KioskPhoneContentAdapter adapter(int coverWidth, int coverHeight) {
        // Two News teasers on page 1, one of them with an image whose size decides the cover type,
        // plus one Sport teaser on page 3 without an image.
        List<Teaser> teasers = new ArrayList<>(Arrays.asList(
                teaser(3, 10, "Sport", "", 0, 0),
                teaser(1, 20, "News", "", 0, 0),
                teaser(1, 50, "News", "http://127.0.0.1/images/a.png", coverWidth, coverHeight)));
        List<FullRSS> rss = Arrays.asList(new FullRSS("rss-1", "Item", "", "", "http://127.0.0.1/rss/1.html",
                "2020-01-01 08:00", "", ""));
        return new KioskPhoneContentAdapter(activity, null, teasers, null, rss, true, null, false);
    }

    /**
     * Collects the view type of every position in order, for comparing whole lists at once.
     */
    private static List<Integer> types(KioskPhoneContentAdapter adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @Test
    public void coverFirstThenCardsByPriority() {
        // A wide cover image is shown above its text (14); then the teaser categories (priority 1)
        // and the RSS list (priority 2) take turns.
        assertEquals(Arrays.asList(14, 11, 15, 11), types(adapter(400, 300)));
        // A tall one carries its text over the image (13).
        assertEquals(13, adapter(300, 400).getItemViewType(0));

        // With RSS raised to priority 1, level with the teaser categories, the RSS list moves
        // ahead of both category cards. The finally block puts back 2 so later tests see the usual
        // order.
        VolatileResources resources = (VolatileResources) Application.getAppResources();
        resources.putValue("card_priority_rss", 1);
        try {
            assertEquals(Arrays.asList(14, 15, 11, 11), types(adapter(400, 300)));
        } finally {
            resources.putValue("card_priority_rss", 2);
        }
    }

    @Test
    public void filterShowsOneSectionAndAllBringsTheCardsBack() {
        KioskPhoneContentAdapter adapter = adapter(400, 300);
        // News comes before Sport here, although the Sport teaser is first in the list given to
        // the adapter.
        assertEquals(Arrays.asList("News", "Sport"), adapter.getSectionNames());

        // Only the Sport card is left. It has index 1 and shows its header.
        adapter.filterBySection("Sport");
        assertEquals(Arrays.asList(11), types(adapter));
        assertEquals(1, adapter.items.get(0).index);
        assertTrue(adapter.items.get(0).showHeader);

        // Only the RSS list card remains.
        adapter.showRssListOnly();
        assertEquals(Arrays.asList(15), types(adapter));

        // A null section brings back the full list in its original order.
        adapter.filterBySection(null);
        assertEquals(Arrays.asList(14, 11, 15, 11), types(adapter));
    }
}

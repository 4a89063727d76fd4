/*
 * Tests how SpreadHelper maps pages to spreads in landscape, and how it maps pages to page bar
 * items in page bar mode. Sections are built from pairs of first and last page numbers.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpreadHelperTest {

    /**
     * Sections given as first and last page pairs.
     */
    private static SpreadHelper helper(int... bounds) {
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < bounds.length; i += 2) {
            // Each pair becomes one section of 1024 by 1448 pages named "s" plus the bound index,
            // numbered from 1. For example, helper(1, 1, 2, 6) gives sections 1 to 1 and 2 to 6.
            // The bounds must come in pairs.
            sections.add(new Section(null, bounds[i], bounds[i + 1], 1024, 1448, "s" + i, i / 2 + 1));
        }
        return new SpreadHelper(sections, null);
    }

    private static String pages(Spread spread) {
        // Gives "left-right"; a single page shows the same number on both sides, as in "1-1".
        return spread.pages.leftPage + "-" + spread.pages.rightPage;
    }

    /**
     * In landscape the cover stands alone and later pages pair up. Pages 1 to 4 give 1, 2-3 and 4,
     * which is three spreads, so page 3 is in spread 1 and page 4 in spread 2. Pages 1 to 5 also
     * give three spreads, ending in 4-5.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapePairsThePagesAfterTheCover() {
        SpreadHelper even = helper(1, 4);
        assertEquals(3, even.getSpreadCount());
        assertEquals("1-1", pages(even.getSpread(0)));
        assertEquals("2-3", pages(even.getSpread(1)));
        assertEquals("4-4", pages(even.getSpread(2)));
        assertEquals(1, even.getSpreadForPage(3));
        assertEquals(2, even.getSpreadForPage(4));

        SpreadHelper odd = helper(1, 5);
        assertEquals(3, odd.getSpreadCount());
        assertEquals("4-5", pages(odd.getSpread(2)));
    }

    @Test
    public void pageBarModeCountsTheItemsOfThePageBar() {
        // Items: 1 | 2 | 3+4 | 5+6 | 7 | 8 (each section starts and ends single, inner pages pair).
        SpreadHelper helper = helper(1, 1, 2, 6, 7, 8);
        helper.setPageBarMode(true);
        // Entry page-1 holds the bar item expected for that page, following the layout in the
        // comment above.
        int[] items = {0, 1, 2, 2, 3, 3, 4, 5};
        for (int page = 1; page <= items.length; page++) {
            assertEquals("page " + page, items[page - 1], helper.getSpreadForPage(page));
        }
        // Page 9, past the last page 8, maps to the last item, 5.
        assertEquals(5, helper.getSpreadForPage(9));
    }
}

package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;

import java.util.List;

/**
 * Maps pages to spreads, the units the reader pages through: one page in portrait; in landscape the
 * cover alone, then pairs (2,3), (4,5), ... In page-bar mode it maps a page to the item of the page
 * bar instead, where each section starts and ends with a single page and pairs its inner pages.
 */
public class SpreadHelper {

    private final List<Section> sections;
    private final int pageCount;
    private final boolean landscape;
    private boolean pageBarMode;

    /**
     * @param sections the sections of the catalog
     * @param catalog the catalog, whose page count the reader spreads cover; null to take the last
     *                page of the sections
     */
    public SpreadHelper(List<Section> sections, Catalog catalog) {
        this.sections = sections;
        this.landscape = Screen.isLandscape();
        if (catalog != null) {
            pageCount = catalog.getPages();
        } else {
            // An empty section list gives a page count of 0.
            pageCount = sections.isEmpty() ? 0 : sections.get(sections.size() - 1).getLastPage();
        }
    }

    public void setPageBarMode(boolean pageBarMode) {
        this.pageBarMode = pageBarMode;
    }

    public int getSpreadCount() {
        // The cover, then pairs. For example, 10 pages give 10/2+1 = 6 spreads: 1, 2-3, 4-5, 6-7,
        // 8-9, 10. 9 pages give 5 spreads, ending with 8-9.
        return landscape ? pageCount / 2 + 1 : pageCount;
    }

    /**
     * The index of the spread, or of the page bar item, that shows the page.
     */
    public int getSpreadForPage(int page) {
        if (pageBarMode) {
            return getPageBarItem(page);
        }
        // Landscape: page 1 gives 0, pages 2 and 3 give 1. Portrait indexes are zero-based.
        return landscape ? page / 2 : page - 1;
    }

    /**
     * The pages of a spread; a single page has the same left and right page.
     */
    public Spread getSpread(int index) {
        if (!landscape) {
            return new Spread(index + 1, index + 1);
        }
        if (index == 0) {
            return new Spread(1, 1);
        }
        int left = index * 2;
        // With an even page count, the last spread has only its left page. For example, with 10
        // pages, index 5 gives (10, 10).
        return new Spread(left, left + 1 <= pageCount ? left + 1 : left);
    }

    /**
     * Walks the sections as the page bar builds its items; a page past the last item gives the last.
     */
    private int getPageBarItem(int page) {
        int index = 0;
        for (Section section : sections) {
            for (int p = section.getFirstPage(); p <= section.getLastPage(); p++) {
                // An item ends at its own page, or at the next one when it pairs inner pages.
                int end = p;
                if (p != section.getFirstPage() && p != section.getLastPage()) {
                    end = p + 1;
                }
                // A page that lies before this item, such as one in a gap between sections, maps
                // to this item.
                if (page <= end) {
                    return index;
                }
                // Together with the loop's p++, this skips the second page of a pair. A section of
                // pages 1 to 4 gives the items 1, 2-3 and 4.
                p = end;
                index++;
            }
        }
        // A page past every item gives the last item. With no sections this gives 0.
        return Math.max(0, index - 1);
    }
}

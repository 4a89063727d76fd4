package com.velrotor.reader.model.content;

/**
 * What the reader shows at once: one page, or a left and a right page side by side.
 */
public class Spread {

    /**
     * The page numbers of a spread; a single page has the same left and right page.
     */
    public static class SpreadPages {
        public final int leftPage;
        public final int rightPage;

        public SpreadPages(final int leftPage, final int rightPage) {
            this.leftPage = leftPage;
            this.rightPage = rightPage;
        }
    }

    public final SpreadPages pages;

    /**
     * A single page passes the same number twice, as Spread(1, 1); a pair passes two different
     * numbers.
     */
    public Spread(final int leftPage, final int rightPage) {
        this.pages = new SpreadPages(leftPage, rightPage);
    }
}

package com.velrotor.reader.ui.kioskcontent;

/**
 * Kiosk page callbacks to the hosting activity.
 */
public class KioskFragment {

    /**
     * The host of the kiosk pages, told when a page's content scrolls.
     */
    public interface OnScrolledListener {
        /**
         * @param position the pager position of the page that scrolled
         * @param absY     the content's vertical scroll offset
         * @param dy       the change of this scroll step
         */
        void scrollContent(int position, int absY, int dy);
    }
}

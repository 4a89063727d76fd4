package com.velrotor.reader.ui.kioskcontent;

/**
 * A kiosk page that the pager tells about read marks and about its selection.
 */
public interface NotifyKioskContent {

    /**
     * Refreshes the read marks of the teaser and category cards.
     */
    void notifyCoverCards();

    /**
     * Refreshes the read marks of the RSS cards.
     */
    void notifyRssCards();

    /**
     * The page became the selected one.
     */
    default void onKioskContentSelected() {
    }

    /**
     * The page is next to the selected one.
     */
    default void onKioskContentDeselected() {
    }
}

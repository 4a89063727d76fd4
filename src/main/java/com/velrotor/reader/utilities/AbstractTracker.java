package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

/**
 * Base class for instrumentation helper classes which does nothing in its default implementation.
 */
public abstract class AbstractTracker {

    /**
     * Every hook has an empty body, so a subclass overrides only the events it reports and the
     * rest stay no-ops.
     */
    public void trackSession() {
        // Nothing here.
    }

    public void trackLoadTime(long duration) {
        // Nothing here.
    }

    public void trackCatalogOpened(Catalog catalog) {
        // Nothing here.
    }

    public void trackCatalogLoadTime(Catalog catalog, long duration) {
        // Nothing here.
    }

    /**
     * Called after a catalog download; downloadTime and sizeInBytes come from the caller, and no unit or
     * range is enforced here.
     */
    public void trackCatalogDownload(final Catalog catalog, final long downloadTime, final boolean incomplete, final long sizeInBytes) {
        // Nothing here.
    }

    public void trackAdInArticle(Catalog catalog, Ad ad, Article article, int position) {
        // Nothing here.
    }

    public void trackAdDuration(Catalog catalog, Ad ad, Article article, long duration) {
        // Nothing here.
    }

    public void trackArticleOpened(Catalog catalog, Article article) {
        // Nothing here.
    }

    public void trackArticleViewTime(Catalog catalog, Article article, long time) {
        // Nothing here.
    }

    /**
     * onDetailPage is a Type, not a boolean, so the caller passes which kind of content the share
     * came from.
     */
    public void trackArticleShared(Catalog catalog, Article article, FullRSS rss, Type onDetailPage, SharingTarget network) {
        // Nothing here.
    }

    public void trackArticleAction(Catalog catalog, Article article, Type inArticle, String action) {
        // Nothing here.
    }

    public void trackEnrichmentOpened(Catalog catalog, Enrichment enrichment) {
        // Nothing here.
    }

    public void trackSectionOpened(Catalog catalog, Section section) {
        // Nothing here.
    }

    public void trackSectionPage(Catalog catalog, Section section, int page) {
        // Nothing here.
    }

    public void trackSectionPageTime(Catalog catalog, Section section, int page, long time) {
        // Nothing here.
    }

    public void trackSectionTime(Catalog catalog, Section section, long time) {
        // Nothing here.
    }

    /**
     * The result count is passed as is; this base class gives no meaning to it or to the query.
     */
    public void trackAction(Catalog catalog, String query, Action action, int resultCount) {
        // Nothing here.
    }

    public void trackCatalogFlag(Catalog catalog, String authenticationType, boolean automatic) {
        // Nothing here.
    }

    public void trackCatalogState(Catalog catalog, boolean automatic) {
        // Nothing here.
    }

    /**
     * The bounding box, centre and factor are raw values from the caller, and method is the zoom
     * gesture used.
     */
    public void trackZoom(Catalog catalog, boolean onSpread, int pageNumber, int boundingBoxLeft, int boundingBoxTop, int boundingBoxRight, int boundingBoxBottom, int zoomCenterX, int zoomCenterY, int zoomFactor, ZoomMethod method) {
        // Nothing here.
    }

    public void trackRssOpened(FullRSS fullRSS) {
        // Nothing here.
    }

    /**
     * rssTime is a boxed Long, so a caller may pass null, and an override must handle that before
     * unboxing it.
     */
    public void trackRssTime(FullRSS fullRSS, Long rssTime) {
        // Nothing here.
    }

    public void trackLogin(Provisional provisional, LoginMethod loginMethod, boolean success) {
        // Nothing here.
    }

    public void trackProvisional(Provisional provisional, String productId, boolean success) {
        // Nothing here.
    }

    public void trackUserStatus(boolean loggedIn) {
        // Nothing here.
    }

    public void trackScreen(String name) {
        // Nothing here.
    }

    public void trackOrientation(boolean landscape) {
        // Nothing here.
    }

    public void trackStart(boolean firstTime, StartingMethods method, boolean firstTimeForVersion) {
        // Nothing here.
    }

    public void trackFlag(boolean internetAvailable, boolean wifiAvailable) {
        // Nothing here.
    }

    public void trackStop() {
        // Nothing here.
    }

    /**
     * Closing hooks such as this one pair with their opening hooks only by convention; nothing
     * here checks the pairing.
     */
    public void trackAdClose(Catalog catalog, Ad ad, Article article, long duration) {

    }

    public void trackArticleActionEnd(final Catalog catalog, final Article article, final Type type, final String actionName) {

    }

    public void trackArticleEnd(Catalog catalog, Article article, long previousTime) {
    }

    public void trackEnrichmentClosed(Catalog catalog, Enrichment enrichment) {
    }

    /**
     * Provisional login/logout method.
     */
    public enum LoginMethod {
        /**
         * Each constant carries a label string that can differ from its name, so getLabel() is the
         * text to report, not name().
         */
        Subscription("Subscription"),
        Voucher("Voucher"),
        SPID("SPID"),
        OAuth("OAuth");

        final String label;

        LoginMethod(String actionLabel) {
            label = actionLabel;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Actions for event.
     */
    public enum Action {
        Click("Click"),
        Impression("Impression"),
        Normal("Normal"),
        Limited("Limited"),
        Current("Current"),
        Archive("Archive"),
        Local("Local"),
        Cloud("Cloud"),
        Viewed("Viewed"),
        /**
         * The label "Unknown android" differs from the constant name, so anything reporting this
         * value must use getLabel().
         */
        Unknown("Unknown android");

        final String label;

        Action(String action) {
            label = action;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Kind of content being tracked.
     */
    public enum Type {
        Ad("Ad"),
        Interstitial("Interstitial"),
        Splash("Splash"),
        /**
         * The label contains spaces and a dash, so code that turns labels back into constants
         * cannot use valueOf.
         */
        HotspotExternal("Hotspot - External"),
        RSS("RSS"),
        Article("Article");

        final String label;

        Type(String sharingType) {
            label = sharingType;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Means of sharing.
     */
    public enum SharingTarget {
        GooglePlus("GooglePlus"),
        Facebook("Facebook"),
        SMS("SMS"),
        LinkedIn("LinkedIn"),
        Twitter("Twitter"),
        Mail("Mail"),
        Print("Print"),
        Unknown("Unknown");

        final String label;

        SharingTarget(String sharingTarget) {
            label = sharingTarget;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum StartingMethods {
        User("User"),
        Push("Push"),
        /**
         * The label "Deep Linking" has a space while the constant name has none.
         */
        DeepLinking("Deep Linking"),
        Background("Background");

        final String label;

        StartingMethods(String startingMethod) {
            label = startingMethod;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Used for tracking what method user used for zooming in app
     */
    public enum ZoomMethod {
        Pinch("Pinch"),
        Pan("Pan"),
        Doubletap("Doubletap");

        final String label;

        ZoomMethod(String zoomMethod) {
            label = zoomMethod;
        }

        public String getLabel() {
            return label;
        }
    }

}

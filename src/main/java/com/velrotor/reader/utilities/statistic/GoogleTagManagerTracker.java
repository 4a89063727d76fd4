/*
 * Sends the reader's usage events to the Google Tag Manager data layer. getInstance creates a
 * single instance, and building it starts an asynchronous container load. If that load succeeds,
 * the callback registers a function-call macro that picks the production or debug analytics code
 * and pushes the client configuration. Each track method builds a map from the helper methods for
 * publication, article, ad, page, section, feed and provisional data. It then pushes that map
 * either as a named event or as plain data layer values. Helpers return
 * DataLayer.OBJECT_NOT_PRESENT, or null for publicationData and feedData, when their input is
 * null.
 */
package com.velrotor.reader.utilities.statistic;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Tracker implementation that sends all tracking data to Google Tag Manager.
 *
 * This class is implemented as a singleton.
 */
public class GoogleTagManagerTracker extends AbstractTracker {
    /**
     * Log tag for the debug message in sendClientConfiguration and the verbose screen log in
     * trackScreen.
     */
    private final static String tag = GoogleTagManagerTracker.class.getSimpleName();

    /**
     * Registered in loadContainer under the macro name "vl_analytics_code". It resolves that key
     * from the parameters the container passes in and returns null for any other key.
     */
    private static class vlAnalyticsCodeCallback implements Container.FunctionCallMacroCallback {

        @Override
        public Object getValue( String key, Map<String, Object> params ) {

            if ("vl_analytics_code".equals(key)) {
                String value = (String) params.get("vl_analytics_code_production");
                String debugValue = (String) params.get("vl_analytics_code_debug");

                // The cast unboxes the parameter. A missing vl_value_debug_mode entry therefore
                // throws a NullPointerException instead of falling back to production. With
                // production "A", debug "B" and mode true, the result is "B".
                if ( (Boolean) params.get("vl_value_debug_mode") ) {
                    value = debugValue;
                }
                return value;
            }
            return null;
        }
    }

    /**
     * Set on the first getInstance call and reused afterwards.
     */
    static GoogleTagManagerTracker instance;

    /**
     * Read during class initialization, so Application resources must already be available when
     * this class is first touched.
     */
    private static final String containerId = Application.getAppResources().getString(R.string.tag_manager_container_id);

    /**
     * Private so that getInstance is the only way to build the tracker, and the container load
     * runs once per instance.
     */
    private GoogleTagManagerTracker() {
        loadContainer();
    }

    /**
     * Check-then-create: only the first call builds the instance and starts loadContainer, and
     * later calls return the same object.
     */
    public static GoogleTagManagerTracker getInstance() {
        if(instance == null) {
            instance = new GoogleTagManagerTracker();
        }
         return instance;
    }

    /**
     * Looks up the data layer through TagManager on every call instead of caching it in a field.
     */
    private DataLayer getDataLayer() {
        return TagManager.getInstance(Application.getAppContext()).getDataLayer();
    }

    /**
     * We register a callback that will provide the actual version of the google analytics ID used by GTM
     * to dispatch data
     */
    protected void loadContainer() {

        Context context = Application.getAppContext();
        TagManager api = TagManager.getInstance(context);
        // The bundled raw container resource is passed as the default container. The result
        // arrives later through the callback set below, not from this call.
        PendingResult<ContainerHolder> container = api.loadContainerPreferNonDefault(containerId, R.raw.gtm_nw3fln_v27);
        // Tag Manager's verbose logging follows the app's own debug logging flag.
        api.setVerboseLoggingEnabled(L.isDebugEnabled());


        // The callback waits at most 10 seconds for the container result.
        container.setResultCallback( new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder container) {
                // The holder is stored before the status check, so it is kept even when loading
                // failed. The success branch stores the same holder again.
                ContainerHolderSingleton.setContainer(container);
                Container tm = container.getContainer();
                // The macro callback and the client configuration only happen on success. After a
                // failed load nothing sends the configuration until resendClientConfiguration is
                // called.
                if (container.getStatus().isSuccess()) {
                    tm.registerFunctionCallMacroCallback("vl_analytics_code", new vlAnalyticsCodeCallback());
                    ContainerHolderSingleton.setContainer(container);

                    sendClientConfiguration(); // send details about application etc

                }
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Pushes the values as a plain data layer map with no event. The keys vl_value_debug_mode and
     * vl_analytics_code_production match the parameter names vlAnalyticsCodeCallback reads.
     */
    protected void sendClientConfiguration() {
        DataLayer dl = getDataLayer();
        String propertyId = Application.getAppResources().getString(R.string.google_analytics_property_id);
        String debugPropertyId = DebugPrefsUtil.getAnalyticsKey();
        // The literal is on the left, so a null key from DebugPrefsUtil also counts as different
        // from "DEFAULT" and replaces the resource property id.
        if ( !"DEFAULT".equals(debugPropertyId)) {
            propertyId = debugPropertyId;
            L.debug(tag, "Using GA debug id " + propertyId);
        }

        // The version value joins the package name, a space, the version name and a fixed suffix
        // string.
        dl.push(DataLayer.mapOf(
                "vl_value_client",
                "Android",
                "vl_value_version",
                Application.getAppContext().getPackageName() + " " + Application.getVersionName() + " v2.16.09-1-g13cd188",
                "vl_value_debug_mode",
                Application.isDebugMode(),
                "vl_value_customer",
                StringHelper.getMainPrefix(),
                "vl_analytics_code_production",
                propertyId
        ));
    }

    /*
    Pushes the client configuration to the data layer again.
     */
    public void resendClientConfiguration() {
        // Does not check whether the container has loaded; it simply pushes the configuration
        // again.
        sendClientConfiguration();
    }


    /**
     * Returns OBJECT_NOT_PRESENT for a null ad, so adType below is only reached with a non-null
     * ad. is_clickable is true when URLHelper accepts the ad target as a URL.
     */
    public Object adData(Ad ad) {
        if (ad == null) {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        return DataLayer.mapOf(
                "id",ad.getAdId(),
                "target" ,ad.getTarget(),
                "type",adType(ad),
                "is_clickable",URLHelper.isValidUrl( ad.getTarget())
        );
    }

    public Object articleData(Article article) {
        if (article == null) {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        return DataLayer.mapOf(
                "id",article.getArticleId(),
                "title",article.getTitle(),
                "category", article.getCategoryName(),
                "page_number" ,article.getPage(),
                "external_id",article.getExternalId()
        );
    }

    /**
     * Unlike pageData, the category comes from a DatabaseHelper lookup for the catalog and page
     * number, so it works without an Article.
     */
    public Object pageDataForNumber(Catalog catalog, int number) {
        if( catalog == null)  {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        return DataLayer.mapOf( "number" ,number,"category", DatabaseHelper.getInstance().getCategory(catalog,number));
    }


    public Object provisionalData(Provisional provisional) {
        if (provisional == null) {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        // number_of_sections reads getSections().length, so getSections must return a non-null
        // array here.
        return DataLayer.mapOf("id",provisional.getCatalog(),"title",provisional.getTitle(), "date",provisional.getPublished(), "customer",provisional.getCustomer(),
                "number_of_pages",provisional.getPages(),
                "number_of_sections",provisional.getSections().length);
    }

    public Object sectionData(Section section) {
        if (section == null) {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        // Reports the section number and its name as the title.
        return DataLayer.mapOf( "number",section.getNumber(),"title",section.getName());
    }

    @Override
    public void trackLoadTime(long duration) {
        DataLayer dl = getDataLayer();
        // Reports the given duration under the event name vl_event_app_closed.
        dl.pushEvent( "vl_event_app_closed", DataLayer.mapOf("vl_value_duration",duration));
    }

    @Override
    public void trackCatalogOpened(Catalog catalog) {
        DataLayer dl = getDataLayer();
        // publicationData returns null for a null catalog, and that null map is what gets pushed
        // as the event data.
        Map<String, Object> publicationData = publicationData(catalog);
        dl.pushEvent("vl_event_publication", publicationData);
    }

    @Override
    public void trackCatalogLoadTime(Catalog catalog, long duration) {
        DataLayer dl = getDataLayer();
        dl.pushEvent("vl_event_publication_closed", DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_duration",duration));
    }

    @Override
    public void trackCatalogDownload(Catalog catalog, long duration, boolean incomplete, long averageSpeed) {
        DataLayer dl = getDataLayer();

        dl.pushEvent("vl_event_download_completed",
                DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_duration",duration,
                        "vl_value_download_incomplete", incomplete,
                        "vl_value_download_avg_speed",averageSpeed));
    }

    @Override
    public void trackAdInArticle(Catalog catalog, Ad ad, Article article, int pageNumber) {
        DataLayer dl = getDataLayer();
        // Absent inputs are marked differently: a null ad or article becomes OBJECT_NOT_PRESENT,
        // while a null catalog leaves vl_value_publication null.
        Map<String, Object> eventValues = DataLayer.mapOf("vl_value_ad",adData(ad));
        eventValues.put("vl_value_publication",publicationData(catalog));
        eventValues.put("vl_value_article",articleData(article));
        dl.pushEvent("vl_event_ad", eventValues);
    }

    @Override
    public void trackAdDuration(Catalog catalog, Ad ad, Article article, long duration) {
        DataLayer dl = getDataLayer();
        Map<String, Object> eventValues = DataLayer.mapOf("vl_value_ad",adData(ad));
        eventValues.put("vl_value_publication",publicationData(catalog));
        eventValues.put("vl_value_article",articleData(article));
        eventValues.put("vl_value_duration",duration);
        // Same payload shape as trackAdInArticle plus the duration, pushed under
        // vl_event_ad_clicked.
        dl.pushEvent("vl_event_ad_clicked", eventValues);
    }

    @Override
    public void trackArticleOpened(Catalog catalog, Article article) {
        DataLayer dl = getDataLayer();
        dl.pushEvent("vl_event_article", DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_article",articleData(article)));
    }

    @Override
    public void trackArticleViewTime(Catalog catalog, Article article, long duration) {
        DataLayer dl = getDataLayer();
        dl.pushEvent("vl_event_article_closed",
                DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_article",articleData(article),"vl_value_duration",duration));
    }

    @Override
    public void trackArticleShared(Catalog catalog, Article article, FullRSS rss, Type type, SharingTarget target) {
        DataLayer dl = getDataLayer();
        // type and target must be non-null because their labels are read directly.
        Map<String, Object> eventValues = DataLayer.mapOf(
                "vl_value_sharing_type",type.getLabel(),
                "vl_value_sharing_target",target.getLabel());

        eventValues.put("vl_value_publication",publicationData(catalog));
        eventValues.put("vl_value_article",articleData(article));
        // The page entry is built from the article's own page number and category. A null rss
        // gives a null feed value.
        eventValues.put("vl_value_page",pageData(article));
        eventValues.put("vl_value_feed",feedData(rss));

        dl.pushEvent("vl_event_sharing",eventValues);
    }


    @Override
    public void trackArticleAction(Catalog catalog, Article article, Type type, String mediaUrl) {
        DataLayer dl = getDataLayer();
        // Recorded as a bookmark event whose type is the Type label and whose medium is the media
        // URL as given.
        dl.pushEvent("vl_event_bookmark",
                DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_article",articleData(article),"vl_value_page",pageData(article),
                        "vl_value_bookmark_type",type.getLabel(),
                        "vl_value_bookmark_medium",mediaUrl));
    }

    @Override
    public void trackEnrichmentOpened(Catalog catalog, Enrichment enrichment) {
        DataLayer dl = getDataLayer();

        // enrichment must be non-null because its page and URL are read directly. The hotspot type
        // is always the literal "External".
        Map<String, Object> enrichmentData = DataLayer.mapOf(
                "vl_value_publication",publicationData(catalog),
                "vl_value_page",pageDataForNumber(catalog, enrichment.getPage()),
                "vl_value_hotspot_target",enrichment.getUrl(),
                "vl_value_hotspot_type","External"
        );
        dl.pushEvent("vl_event_hotspot",enrichmentData);
    }


    @Override
    public void trackSectionOpened(Catalog catalog, Section section) {
        DataLayer dl = getDataLayer();
        Map<String, Object> sectionData = DataLayer.mapOf("vl_value_publication", publicationData(catalog),
                "vl_value_section",sectionData(section));
        dl.pushEvent("vl_event_section",sectionData);
    }


    @Override
    public void trackSectionPage(Catalog catalog, Section section, int pageNumber) {
        DataLayer dl = getDataLayer();
        // The page entry comes from pageDataForNumber, so the category is looked up in the
        // database for the given page number.
        Map<String, Object> sectionData = DataLayer.mapOf("vl_value_publication", publicationData(catalog),
                "vl_value_page",pageDataForNumber(catalog, pageNumber),
                "vl_value_section",sectionData(section));
        dl.pushEvent("vl_event_page",sectionData);
    }

    @Override
    public void trackSectionPageTime(Catalog catalog, Section section, int pageNumber, long duration) {
        DataLayer dl = getDataLayer();
        // Same shape as trackSectionPage plus the duration, pushed under the page-closed event.
        Map<String, Object> sectionData = DataLayer.mapOf("vl_value_publication", publicationData(catalog),
                "vl_value_page",pageDataForNumber(catalog, pageNumber),
                "vl_value_duration",duration,
                "vl_value_section",sectionData(section));
        dl.pushEvent("vl_event_page_closed",sectionData);
    }

    @Override
    public void trackSectionTime(Catalog catalog, Section section, long duration) {
        DataLayer dl = getDataLayer();
        Map<String, Object> sectionData = DataLayer.mapOf("vl_value_publication", publicationData(catalog),
                "vl_value_duration",duration,
                "vl_value_section",sectionData(section));
        dl.pushEvent("vl_event_section_closed",sectionData);
    }


    @Override
    public void trackAction(Catalog catalog, String query, Action action, int resultCount) {
        DataLayer dl = getDataLayer();
        // The action label is sent as the search scope, together with the raw query and the result
        // count.
        Map<String, Object> searchData = DataLayer.mapOf("vl_value_search_scope",action.getLabel(), "vl_value_search_query",query,
                        "vl_value_search_results",resultCount);
        searchData.put("vl_value_publication",publicationData(catalog));
        dl.pushEvent("vl_event_search",searchData);
    }

    @Override
    public void trackCatalogFlag(Catalog catalog, String flag, boolean automatic) {
        DataLayer dl = getDataLayer();
        // The flag string is reported as the download authentication type.
        dl.pushEvent("vl_event_download",
                DataLayer.mapOf("vl_value_publication",publicationData(catalog),
                        "vl_value_download_authentication_type",flag,
                        "vl_value_download_was_automatic", automatic
                ));
    }

    @Override
    public void trackCatalogState(Catalog catalog, boolean automatic) {
        DataLayer dl = getDataLayer();
        // Uses publicationSummary, which skips the article data load and the section count. The
        // delete mode is "Automatic" or "Manual" depending on the flag.
        Map<String, Object> deleteData = DataLayer.mapOf("vl_value_publication",publicationSummary(catalog),"vl_value_delete_mode",automatic ? "Automatic" : "Manual");
        // The delete setting is the auto-delete default resource string in automatic mode,
        // otherwise OBJECT_NOT_PRESENT.
        deleteData.put( "vl_value_delete_setting",automatic ? Application.getAppResources().getString(R.string.auto_delete_default_value)  : DataLayer.OBJECT_NOT_PRESENT);

        dl.pushEvent("vl_event_delete",deleteData);
    }

    @Override
    public void trackZoom(Catalog catalog, boolean onSpread, int pageNumber, int boundingBoxLeft, int boundingBoxTop, int boundingBoxRight, int boundingBoxBottom, int zoomCenterX, int zoomCenterY, int zoomFactor, ZoomMethod zoomMethod) {
        DataLayer dl = getDataLayer();

        Map<String, Object> zoomData = DataLayer.mapOf("vl_value_publication",publicationData(catalog),
                                                "vl_value_page",pageDataForNumber(catalog, pageNumber));

        // The box is sent as one comma-joined string: left 10, top 20, right 300 and bottom 400
        // become "10,20,300,400".
        zoomData.put("vl_value_zoom_bounding_box",boundingBoxLeft + "," + boundingBoxTop + "," + boundingBoxRight + "," + boundingBoxBottom);
        zoomData.put("vl_value_zoom_on_spread",onSpread);
        // The center is sent as "x,y", so 150 and 200 become "150,200".
        zoomData.put("vl_value_zoom_center",zoomCenterX + "," + zoomCenterY);
        zoomData.put("vl_value_zoom_factor",zoomFactor);
        zoomData.put("vl_value_zoom_method",zoomMethod.getLabel());
        dl.pushEvent("vl_event_zoom",zoomData);
    }


    @Override
    public void trackRssOpened(FullRSS feed) {
        DataLayer dl = getDataLayer();
        // Opening a feed always reports a duration of 0.
        dl.pushEvent("vl_event_feed_clicked",
                DataLayer.mapOf("vl_value_feed",feedData(feed), "vl_value_duration",0));
    }

    @Override
    public void trackRssTime(FullRSS feed, Long duration) {
        DataLayer dl = getDataLayer();
        // The Long duration goes into the map as given, so a null duration is pushed as null.
        dl.pushEvent("vl_event_feed_closed",
                DataLayer.mapOf("vl_value_feed",feedData(feed),"vl_value_duration",duration));
    }

    @Override
    public void trackLogin(Provisional provisional, LoginMethod method,boolean success) {
        DataLayer dl = getDataLayer();
        // method must be non-null because its label is read.
        Map<String, Object> loginData = DataLayer.mapOf( "vl_value_login_method",method.getLabel(),
                                             "vl_value_login_success",success);
        loginData.put("vl_value_publication",provisionalData(provisional));
        // This is true only when a provisional was passed. A null provisional also makes
        // vl_value_publication OBJECT_NOT_PRESENT.
        loginData.put("vl_value_login_with_publication",provisional != null);
        dl.pushEvent("vl_event_login",loginData);
    }

    @Override
    public void trackProvisional(Provisional provisional, String productId, boolean success) {
        DataLayer dl = getDataLayer();
        // A null provisional is recorded as OBJECT_NOT_PRESENT while the product id and the
        // success flag are still sent.
        dl.pushEvent("vl_event_purchase",
                DataLayer.mapOf("vl_value_publication",provisionalData(provisional),
                        "vl_value_purchase_product_id",productId,
                        "vl_value_purchase_success" , success));
    }

    @Override
    public void trackUserStatus(boolean loggedIn) {
        DataLayer dl = getDataLayer();
        // Sets a data layer value without an event, so no event-triggered tag fires from this
        // call.
        dl.push("vl_value_user_logged_in", loggedIn);
    }

    @Override
    public void trackScreen(String screenName) {
        L.verbose(tag, "Screen: " + screenName);
        DataLayer dl = getDataLayer();
        // Pushes the event "openScreen" with the screen name under the key "screenName".
        dl.pushEvent("openScreen", DataLayer.mapOf("screenName", screenName));
    }

    @Override
    public void trackOrientation(boolean landscape) {
        DataLayer dl = getDataLayer();
        // true maps to "Landscape" and false to "Portrait".
        dl.push("vl_value_orientation",landscape ? "Landscape" : "Portrait");
    }

    @Override
    public void trackStart(boolean firstTime, StartingMethods howIGotHere,boolean firstTimeForVersion) {
        DataLayer dl = getDataLayer();
        // howIGotHere must be non-null because its label is read.
        dl.pushEvent("vl_event_app",
                DataLayer.mapOf(
                        "vl_value_app_first_time", firstTime,
                        "vl_value_app_opened_via", howIGotHere.getLabel(),
                        "vl_value_app_first_time_for_version", firstTimeForVersion));
    }

    @Override
    public void trackFlag(boolean internetAvailable, boolean wifiAvailable) {
        DataLayer dl = getDataLayer();
        // Pushes the two connectivity flags as plain data layer values with no event name.
        dl.push(
                DataLayer.mapOf("vl_value_internet_available", internetAvailable,"vl_value_wifi_available",wifiAvailable)
        );
    }

    /**
     * Helpers for different objects
     */

    public Object pageData(Article article) {
        if (article == null) {
            return DataLayer.OBJECT_NOT_PRESENT;
        }
        // Both the number and the category come from the Article itself, with no database lookup,
        // unlike pageDataForNumber.
        return DataLayer.mapOf( "number" ,article.getPage(), "category", article.getCategoryName());
    }

    public String adType(Ad ad) {
        // INTERSTITIAL maps to "Interstitial", the four splash kinds map to "Splash", and every
        // other type maps to "Ad". A null ad throws here.
        if( ad.getType() == AdTypes.INTERSTITIAL) return "Interstitial";
        if( ad.getType() == AdTypes.SPLASH ||  ad.getType() == AdTypes.SPLASH_PHONE ||  ad.getType() == AdTypes.SPLASH_TABLET || ad.getType() == AdTypes.PUBLICATIONSPLASH) return "Splash";
        return "Ad";

    }


    /**
     * Returns null for a null catalog rather than OBJECT_NOT_PRESENT. Otherwise it loads the
     * catalog's article data to count its sections.
     */
    public Map<String,Object> publicationData(Catalog catalog) {

        Map<String, Object> ret = null;
        if (catalog != null) {
            // The shared ArticleDataHolder is filled and then read inside one lock on its class,
            // so the section count belongs to this catalog's load.
            synchronized (ArticleDataHolder.class) {
                ArticleDataHolder articleDataHolder = ArticleDataHolder.getInstance();

                // Fills the holder for this catalog's customer, folder id and catalog id. The
                // remaining arguments are fixed values.
                articleDataHolder.loadArticleData (catalog.getCustomer(), catalog.getFolderId(), catalog.getCatalog(),
                        false, 1, false, true,
                        false, null);
                ret = DataLayer.mapOf("id",catalog.getCatalog(),"title",catalog.getTitle(), "date",catalog.getPublished(), "customer",catalog.getCustomer(),
                        "number_of_pages",catalog.getPages(),
                        "number_of_sections",  articleDataHolder.getSections() != null ? articleDataHolder.getSections().size() : 0);
            }
        }
        return ret;
    }

    /**
     * A null feed gives null, and every non-null feed is reported with type "Normal".
     */
    public Map<String,Object> feedData(FullRSS rss) {
        if (rss == null) {
            return null;
        }
        return DataLayer.mapOf("target",rss.getLink(),
                "title",rss.getTitle(),
                "type","Normal");
    }


    @Override
    public void trackAdClose(Catalog catalog, Ad ad, Article article, long duration) {
        DataLayer dl = getDataLayer();
        // Same payload as trackAdDuration, pushed under the ad-closed event.
        Map<String, Object> eventValues = DataLayer.mapOf("vl_value_ad",adData(ad));
        eventValues.put("vl_value_publication",publicationData(catalog));
        eventValues.put("vl_value_article",articleData(article));
        eventValues.put("vl_value_duration",duration);


        dl.pushEvent("vl_event_ad_closed", eventValues);
    }



    @Override
    public void trackArticleEnd(Catalog catalog, Article article, long duration) {
        DataLayer dl = getDataLayer();
        // Publication, article and duration are pushed under the gallery interaction event name.
        Map<String, Object> articleData = DataLayer.mapOf(
                "vl_value_publication", publicationData(catalog),
                "vl_value_article", articleData(article),
                "vl_value_duration", duration
        );
        dl.pushEvent("vl_event_gallery_interaction", articleData);
    }


    @Override
    public void trackArticleActionEnd(Catalog catalog, Article article, Type type, String mediaUrl) {
        DataLayer dl = getDataLayer();
        // Same payload as trackArticleAction, pushed under the bookmark-opened event.
        dl.pushEvent("vl_event_bookmark_opened",
                DataLayer.mapOf("vl_value_publication",publicationData(catalog),"vl_value_article",articleData(article),"vl_value_page",pageData(article),
                        "vl_value_bookmark_type",type.getLabel(),
                        "vl_value_bookmark_medium",mediaUrl));
    }

    @Override
    public void trackEnrichmentClosed(Catalog catalog, Enrichment enrichment) {
        DataLayer dl = getDataLayer();
        // Same payload as trackEnrichmentOpened, pushed under the hotspot-clicked event.
        Map<String, Object> enrichmentData = DataLayer.mapOf(
                "vl_value_publication",publicationData(catalog),
                "vl_value_page",pageDataForNumber(catalog, enrichment.getPage()),
                "vl_value_hotspot_target",enrichment.getUrl(),
                "vl_value_hotspot_type","External"
        );
        dl.pushEvent("vl_event_hotspot_clicked",enrichmentData);
    }

    /**
     * A lighter form of publicationData: it does not load article data and leaves out
     * number_of_sections. It returns OBJECT_NOT_PRESENT instead of null for a null catalog.
     */
    public Object publicationSummary(Catalog catalog) {
        Object ret;
        if (catalog == null) {
            ret = DataLayer.OBJECT_NOT_PRESENT;
        } else {
            // Takes the same lock as publicationData, though only Catalog getters are read inside
            // it.
            synchronized (ArticleDataHolder.class) {
                ret = DataLayer.mapOf("id", catalog.getCatalog(), "title",catalog.getTitle(), "date",catalog.getPublished(), "customer",catalog.getCustomer(),
                        "number_of_pages",catalog.getPages());
            }
        }
        return ret;
    }


}

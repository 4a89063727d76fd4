/*
 * onCreate restores the region and page, then loadKioskData runs an AsyncTask that fills the
 * shared fields (structure, provisionals, RSS, YouTube and demo items, and possibly the region)
 * off the main thread. On success onPostExecute calls showKioskPager, which gets a new adapter
 * from the subclass; KioskFragmentPagerAdapterArguments copies the fields at that moment. A region
 * chosen in RegionPickerFragment is stored and the data is reloaded without the structure.
 * currentPosition ties together the pager, the scroll callbacks, onResume and the saved state.
 */
package com.velrotor.reader.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kiosk screen: loads the region structure, the edition list, RSS, YouTube and the demo issue,
 * and shows them in a tab pager that the subclass supplies. The TV twin is KioskTvActivity.
 */
public abstract class KioskActivity extends BaseActivity implements KioskFragment.OnScrolledListener,
        RegionPickerFragment.RegionPickerCallBack {

    private static final String logTag = KioskActivity.class.getSimpleName();

    /**
     * Read in onCreate: while false, the action bar starts hidden.
     */
    protected boolean mInitialToolbarVisibility = false;

    protected ViewPager viewPager;
    protected KioskFragmentAdapter pagerAdapter;
    private ProgressBar progressBar;
    private View tabStrip;

    /**
     * Kept so that a new load or onDestroy can cancel the load still running.
     */
    protected AsyncTask<Void, Void, Boolean> loadDataTask;

    // Customer prefix and folder id of the current region
    protected String customerPrefix = "";
    protected String folderId = "";

    /**
     * Empty lists rather than null until the first load fills them.
     */
    protected List<Provisional> provisionals = Collections.emptyList();
    protected Provisional demoProvisional = null;
    /**
     * Stays as it is when RSS cards are turned off.
     */
    protected List<FullRSS> rssItems = Collections.emptyList();
    protected List<YoutubeContentItem> youtubeItems = Collections.emptyList();
    protected Edition structure = null;

    // The selected pager page; -1 until the pager is first shown
    protected int currentPosition = -1;

    /**
     * The arguments of the tab pager, taken from the kiosk's state when made.
     */
    public class KioskFragmentPagerAdapterArguments {
        /**
         * Each field copies the activity's value when the object is made; later reassignments of
         * the activity's fields do not change it.
         */
        public final String customerPrefix;
        public final String folder;
        public final String customTabPrefix;
        public final String customTabTitle;
        public final boolean hasRegionPicker;
        public final boolean hasManyTabs;
        public final boolean sectionsUnderCoverCard;
        public final List<Provisional> provisionals;
        public final List<FullRSS> rssItems;
        public final List<YoutubeContentItem> youtubeItems;
        public final int firstItemOffset;
        public final int currentPosition;
        public final Provisional demoProvisional;
        public final Edition edition;

        public KioskFragmentPagerAdapterArguments() {
            customerPrefix = KioskActivity.this.customerPrefix;
            folder = folderId;
            // No custom tab
            customTabPrefix = "";
            customTabTitle = "";
            // Depends on structure, so it is only right after the region structure has loaded.
            hasRegionPicker = hasRegionPicker();
            // One tab per edition when the editions have teaser cards to show, else one tab for
            // all publications (unless RSS items match the edition dates).
            hasManyTabs = mResources.getBoolean(R.bool.use_teaser_cards_in_kiosk);
            sectionsUnderCoverCard = false;
            provisionals = KioskActivity.this.provisionals;
            rssItems = KioskActivity.this.rssItems;
            youtubeItems = KioskActivity.this.youtubeItems;
            firstItemOffset = 0;
            currentPosition = KioskActivity.this.currentPosition;
            demoProvisional = KioskActivity.this.demoProvisional;
            edition = structure;
        }
    }

    /**
     * The tab pager of the kiosk.
     */
    protected abstract KioskFragmentAdapter getKioskFragmentPagerAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk);

        viewPager = (ViewPager) findViewById(R.id.kiosk_view_pager);
        progressBar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);
        tabStrip = findViewById(R.id.kiosk_pager_tab_strip);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !mInitialToolbarVisibility) {
            actionBar.hide();
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Kept current so scroll events from other pages can be ignored and so the page
                // survives onResume and a saved state.
                currentPosition = position;
                if (pagerAdapter != null) {
                    pagerAdapter.setCurrentPosition(position);
                    pagerAdapter.onPageSelected();
                    pagerAdapter.showToolbarIfNeeded();
                }
            }
        });

        // The defaults stored for this kiosk id; a saved state below replaces the prefix.
        customerPrefix = Provisional.getDefaultCustomerPrefix(getKioskId());
        folderId = Provisional.getDefaultFolderId(getKioskId());
        if (savedInstanceState != null) {
            customerPrefix = savedInstanceState.getString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);
            // -1 when absent, so showKioskPager chooses the start page.
            currentPosition = savedInstanceState.getInt("com.velrotor.areader.kiosk.ui.current_position", -1);
        }

        // The first load on create always fetches the region structure.
        loadKioskData(true);
    }

    /**
     * Loads the region structure (when refreshRegionContent), the editions of the current region,
     * YouTube, RSS and the demo issue in the background, then shows the pager. A network error
     * shows the error dialog; editions loaded before stay on screen.
     */
    protected void loadKioskData(final boolean refreshRegionContent) {
        // cancel(false) does not interrupt the thread; doInBackground checks isCancelled between
        // steps, and AsyncTask skips onPostExecute for a cancelled task.
        if (loadDataTask != null) {
            loadDataTask.cancel(false);
        }
        // Shows the progress bar until onPostExecute hides it.
        onDownloadDone(true);

        loadDataTask = new AsyncTask<Void, Void, Boolean>() {
            boolean hadError;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean newProvisionals = false;

                if (refreshRegionContent) {
                    try {
                        structure = StructureParser.fetchEdition("");
                        List<Edition> regions = RegionPickerFragment.getRegions(structure);
                        // With no regions at all, the current prefix and folder stay as they are.
                        if (regions.size() > 0 && findRegion(regions) == null) {
                            // The stored region is not in the structure: take the first one and
                            // keep it as the default.
                            Edition region = regions.get(0);
                            customerPrefix = region.getLabel();
                            folderId = region.getCode();
                            // Stored so the next onCreate starts in this region.
                            Provisional.setDefaultCustomerPrefix(getKioskId(), region.getLabel());
                            Provisional.setDefaultFolderId(getKioskId(), region.getCode());
                        }
                    } catch (IOException ioe) {
                        L.error(logTag, ioe.getMessage(), ioe);
                        hadError = true;
                    }
                }

                // Stops before the next fetch; the return value is not used once the task is
                // cancelled.
                if (isCancelled()) {
                    return false;
                }
                try {
                    List<Provisional> provisionalPages = Provisional.getProvisionals(customerPrefix, folderId, "", Bias.EMPTY);
                    // A failed or empty fetch keeps the last good list on screen.
                    if (provisionalPages.size() > 0) {
                        provisionals = provisionalPages;
                        newProvisionals = true;
                    }
                } catch (IOException ioe) {
                    L.error(logTag, "IOException: " + ioe.getMessage(), ioe);
                    hadError = true;
                }

                if (isCancelled()) {
                    return false;
                }
                // Reloaded on every run, with no error flag for this step.
                youtubeItems = new YoutubeContentLoader().loadItems(null);

                // Both flags must be set; otherwise rssItems keeps its previous value.
                if (mResources.getBoolean(R.bool.rss_enabled) && mResources.getBoolean(R.bool.show_rss_cards_in_kiosk)) {
                    try {
                        rssItems = FullRSS.loadFromDefaultUrl().getItems();
                    } catch (IOException ioe) {
                        L.error(logTag, "IOException: " + ioe.getMessage(), ioe);
                        hadError = true;
                    }
                }

                // The demo issue is offered only until it has been downloaded once; after that it
                // is cleared.
                if (mResources.getBoolean(R.bool.demo_issue)
                        && !ReaderPreferenceUtilities.getBoolean("has_demo_catalog_been_downloaded", false)) {
                    loadDemoProvisional();
                } else {
                    demoProvisional = null;
                }
                // true only when a non-empty edition list replaced the old one, so the pager is
                // rebuilt only then.
                return newProvisionals;
            }

            @Override
            protected void onPostExecute(Boolean newProvisionals) {
                onDownloadDone(false);
                if (hadError) {
                    showErrorDialog(R.string.network_error);
                }
                // The title only changes when the current prefix and folder match a region of the
                // structure.
                Edition region = findRegion(RegionPickerFragment.getRegions(structure));
                if (region != null) {
                    setTitle(region.getName());
                }
                if (newProvisionals) {
                    showKioskPager();
                } else {
                    L.warn(logTag, "Unable to load provisionals");
                }
            }
        };
        // Runs on the shared thread pool rather than the default serial executor.
        loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadDemoProvisional() {
        // The demo url is the url_demo format filled with the demo customer.
        String demoUrl = mResources.getString(R.string.url_demo, mResources.getString(R.string.demo_customer));
        Response response = null;
        try {
            response = URLHelper.executeUrl(demoUrl);
            JSONArray contentArray = new JSONObject(StreamHandling.readStreamToString(response.body().byteStream()))
                    .getJSONArray("items");
            // Only the first item is used; an empty list or an error leaves demoProvisional as it
            // was.
            if (contentArray.length() > 0) {
                demoProvisional = new Provisional(contentArray.getJSONObject(0));
            }
        } catch (IOException | JSONException e) {
            L.error(logTag, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
    }

    /**
     * The region of the current customer prefix and folder, or null.
     */
    protected Edition findRegion(List<Edition> regions) {
        for (Edition region : regions) {
            // A region matches only when both its label and its code match.
            if (customerPrefix.equals(region.getLabel()) && folderId.equals(region.getCode())) {
                return region;
            }
        }
        return null;
    }

    protected boolean hasRegionPicker() {
        // With more than one region, the pager gets a region picker page.
        return RegionPickerFragment.getRegions(structure).size() > 1;
    }

    /**
     * Sets a new pager over the loaded editions, on the page shown before or else on the first
     * edition.
     */
    protected void showKioskPager() {
        if (currentPosition < 0) {
            // With a picker, page 0 is the picker, so the first edition is page 1.
            currentPosition = hasRegionPicker() ? 1 : 0;
        }
        pagerAdapter = getKioskFragmentPagerAdapter();
        // Clamps a page saved from a longer list: position 5 with 3 pages becomes 2.
        if (currentPosition >= pagerAdapter.getCount()) {
            currentPosition = pagerAdapter.getCount() - 1;
        }
        // The adapter learns its page before it is attached to the pager.
        pagerAdapter.setCurrentPosition(currentPosition);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition, false);
        // Posted so it runs after the pager has taken the new adapter and item, for the page now
        // on screen.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null) {
                    pagerAdapter.onPageSelected();
                }
            }
        });
    }

    /**
     * true shows the progress bar, false hides it.
     */
    public void onDownloadDone(boolean isDownloading) {
        if (progressBar != null) {
            progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void scrollContent(int position, int absY, int dy) {
        // Only the page on screen moves the bars.
        if (position != currentPosition || pagerAdapter == null) {
            return;
        }
        // Scrolling down away from the top hides the title; any upward scroll lets the adapter
        // bring the toolbar back.
        if (dy > 0 && absY > 0) {
            fadeoutActionbarTitle();
        } else if (dy < 0) {
            pagerAdapter.showToolbarIfNeeded();
        }
    }

    /**
     * Hides the action bar title while the content scrolls down.
     */
    protected void fadeoutActionbarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void animateShowToolbarAlpha() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Fades the tab strip in, or out while the region picker is selected.
     */
    public void animateHeaderViewsOnKioskSelection(boolean show) {
        if (tabStrip != null) {
            // Only alpha changes over 250 ms, so the strip keeps its place in the layout.
            tabStrip.animate().alpha(show ? 1f : 0f).setDuration(250);
        }
    }

    /**
     * Shows the action bar with its title; this layout has no top photo to keep it hidden for.
     */
    public void animateShowToolbarIfNotShowingTopPhoto() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.show();
        }
    }

    @Override
    public void newRegionSelected(Edition region) {
        // Stored first so the region is kept across restarts.
        Provisional.setDefaultCustomerPrefix(getKioskId(), region.getLabel());
        Provisional.setDefaultFolderId(getKioskId(), region.getCode());

        customerPrefix = region.getLabel();
        folderId = region.getCode();
        setTitle(region.getName());
        // The new region opens on its first edition.
        currentPosition = -1;

        // When the RSS url depends on the region, the stored download time is removed so the feed
        // is fetched again.
        String rssUrl = mResources.getString(R.string.rss_url);
        // These markers suggest the url carries the customer, so the feed of the old region must
        // not be reused.
        if (rssUrl.contains("customer") || rssUrl.contains("%s") || rssUrl.contains("%1$s")) {
            ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getAppPackageName());
        }

        // false keeps the region structure already loaded and reloads only the region's content.
        loadKioskData(false);
    }

    @Override
    public void sameRegionSelected() {
        // Do nothing
    }

    @Override
    public String getCustomerPrefix() {
        return customerPrefix;
    }

    @Override
    public String getFolderId() {
        return folderId;
    }

    @Override
    public int getKioskId() {
        // The id that keys this kiosk's stored region defaults.
        return R.id.nav_drawer_item_start;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read marks may have changed while another screen was open.
        if (pagerAdapter != null) {
            // Only the fragment of the page on screen is told to refresh.
            Fragment fragment = pagerAdapter.getFragment(currentPosition);
            if (fragment instanceof NotifyKioskContent) {
                ((NotifyKioskContent) fragment).notifyCoverCards();
                ((NotifyKioskContent) fragment).notifyRssCards();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate.
        outState.putString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);
        outState.putInt("com.velrotor.areader.kiosk.ui.current_position", currentPosition);
    }

    @Override
    protected void onDestroy() {
        // Cancelled so a load that ends after destruction does not run onPostExecute on this
        // activity.
        if (loadDataTask != null) {
            loadDataTask.cancel(false);
        }
        super.onDestroy();
    }
}

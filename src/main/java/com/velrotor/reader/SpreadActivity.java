package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.velrotor.reader.adapters.SpreadAdapter;
import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadCatalogTask;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ExtendedViewPager;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;

/**
 * The page reader of an edition, opened with the Serializable catalog in the extra
 * "com.velrotor.reader.catalog" (the download notification's content intent). It pages through the
 * spreads of the edition, shows pages as their download lands, hosts the page bar, and keeps the page
 * last read in the catalog's bookmark.
 */
public class SpreadActivity extends BaseActivity implements SpreadNavigationInterface {

    public static final String EXTRA_CATALOG = "com.velrotor.reader.catalog";

    /**
     * The page to open at, counting from 1; none (or 0) opens at the page last read.
     */
    public static final String EXTRA_PAGE = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";

    private static final String ACTION_HIDE_PAGE_BAR = "com.velrotor.reader.action.HIDE_PAGE_BAR";
    private static final String ACTION_SHOW_PAGE_BAR = "com.velrotor.reader.action.SHOW_PAGE_BAR";
    private static final String ACTION_ZOOMED_SPREAD = "com.velrotor.reader.action.ZOOMED_SPREAD";
    private static final String ACTION_PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD";
    private static final String ACTION_NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD";

    private Catalog catalog;
    private SpreadHelper spreadHelper;
    private SpreadAdapter adapter;
    private ExtendedViewPager pager;
    private PageBarFragment pageBar;

    /**
     * The broadcasts of the spread views: zoom hides the page bar, taps beside the edges page.
     */
    private final BroadcastReceiver spreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_HIDE_PAGE_BAR.equals(action)) {
                if (pageBar != null) {
                    pageBar.hide();
                }
            } else if (ACTION_SHOW_PAGE_BAR.equals(action)) {
                if (pageBar != null) {
                    pageBar.showIfHidden();
                }
            } else if (ACTION_PREVIOUS_SPREAD.equals(action)) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            } else if (ACTION_NEXT_SPREAD.equals(action)) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            } else if (ACTION_ZOOMED_SPREAD.equals(action)) {
                int left = intent.getIntExtra("extra_top_left_x_percentage", 0);
                int top = intent.getIntExtra("extra_top_left_y_percentage", 0);
                int right = intent.getIntExtra("extra_bottom_right_x_percentage", 100);
                int bottom = intent.getIntExtra("extra_bottom_right_y_percentage", 100);
                TrackingUtilities.getInstance().trackZoom(catalog, intent.getBooleanExtra("extra_zoom_on_spread", false),
                        getSpread().pages.leftPage, left, top, right, bottom, (left + right) / 2, (top + bottom) / 2,
                        intent.getIntExtra("extra_zoom_scale", 100),
                        (AbstractTracker.ZoomMethod) intent.getSerializableExtra("extra_zoom_method"));
            } else if (DownloadCatalogTask.ACTION_DOWNLOAD_ACKNOWLEDGED.equals(action)
                    && catalog.getCustomer().equals(intent.getStringExtra("customer"))
                    && catalog.getCatalog() == intent.getIntExtra("catalog", 0)) {
                // Pages of this edition landed: the spreads and thumbnails that lacked them load.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof SpreadPageFragment) {
                        ((SpreadPageFragment) fragment).loadSpread();
                    }
                }
                if (pageBar != null) {
                    pageBar.reloadThumbnails();
                }
            }
        }
    };

    private static Intent createIntent(Activity activity, Catalog catalog, int page) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalog);
        intent.putExtra(EXTRA_PAGE, page);
        return intent;
    }

    /**
     * Opens the reader on the given page (from 1; 0 for the page last read) of an edition; the result
     * comes back with the request code. Pages not stored yet are downloaded, the opened page first,
     * with the authentication the provisional carries when no download of them is under way.
     */
    public static void start(Activity activity, Catalog catalog, Provisional provisional, int page, int requestCode) {
        if (!catalog.isDownloadComplete()) {
            DownloadManager downloadManager = new DownloadManager();
            DownloadInfo info = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
            if (info == null || info.status == 200) {
                downloadManager.downloadPages(catalog, provisional.getAuthenticateResponse(), false);
            }
            downloadManager.setPrioritizePage(catalog, page);
        }
        activity.startActivityForResult(createIntent(activity, catalog, page), requestCode);
    }

    /**
     * Opens the reader on the page of a search hit in a downloaded edition.
     */
    public static void openCatalog(Activity activity, Catalog catalog, int page, SearchResultSet resultSet) {
        activity.startActivity(createIntent(activity, catalog, page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);

        Catalog extra = (Catalog) getIntent().getSerializableExtra(EXTRA_CATALOG);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
        // The stored row holds the bookmark of the page last read.
        catalog = databaseHelper.findCatalog(extra.getCustomer(), extra.getCatalog());
        spreadHelper = new SpreadHelper(databaseHelper.getSections(catalog), catalog);
        adapter = new SpreadAdapter(getSupportFragmentManager(), catalog, spreadHelper);
        pager = (ExtendedViewPager) findViewById(R.id.spread_pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(spreadHelper.getSpreadForPage(getStartPage(savedInstanceState)), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageBar != null) {
                    pageBar.onPageChanged(position);
                }
            }
        });

        if (mResources.getBoolean(R.bool.use_page_bar)) {
            pageBar = (PageBarFragment) getFragmentManager().findFragmentById(R.id.page_bar_container);
            if (pageBar == null) {
                pageBar = PageBarFragment.newInstance(catalog, true);
                getFragmentManager().beginTransaction().add(R.id.page_bar_container, pageBar).commit();
            }
        } else {
            findViewById(R.id.page_bar_container).setVisibility(View.GONE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_HIDE_PAGE_BAR);
        filter.addAction(ACTION_SHOW_PAGE_BAR);
        filter.addAction(ACTION_ZOOMED_SPREAD);
        filter.addAction(ACTION_PREVIOUS_SPREAD);
        filter.addAction(ACTION_NEXT_SPREAD);
        filter.addAction(DownloadCatalogTask.ACTION_DOWNLOAD_ACKNOWLEDGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(spreadReceiver, filter);
    }

    /**
     * The page asked for, else the page last read, else the first.
     */
    private int getStartPage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState.getInt(EXTRA_PAGE, 1);
        }
        int page = getIntent().getIntExtra(EXTRA_PAGE, 0);
        if (page < 1) {
            page = catalog.getBookmarkPage(Catalog.Bookmark.Page);
        }
        return page < 1 ? 1 : page;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpreadTrackerHelper.getInstance(catalog).trackCatalogView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpreadTrackerHelper.getInstance(catalog).trackCatalogClose();
        catalog.setBookmarkPage(getSpread().pages.leftPage, Catalog.Bookmark.Page);
        DatabaseHelper.getInstance(this).updateBookmark(catalog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_PAGE, getSpread().pages.leftPage);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(spreadReceiver);
        super.onDestroy();
    }

    @Override
    public Spread getSpread() {
        return adapter.getSpread(pager.getCurrentItem());
    }

    @Override
    public int getSpreadIndex() {
        return pager.getCurrentItem();
    }

    @Override
    public boolean isSpreadIndexValid(int spreadIndex) {
        return spreadIndex >= 0 && spreadIndex < adapter.getCount();
    }

    /**
     * Moves the reader to the spread that shows the page.
     */
    public void showPage(int page) {
        pager.setCurrentItem(spreadHelper.getSpreadForPage(page), true);
    }

    /**
     * A click on the page bar's handle opens or closes the bar.
     */
    public void onPageBarClicked(boolean fromUser, boolean expanded) {
        if (fromUser) {
            pageBar.show();
        }
    }
}

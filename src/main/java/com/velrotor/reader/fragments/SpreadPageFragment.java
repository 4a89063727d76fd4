/*
 * Shows one spread of a catalog in a SpreadRecyclingImageView. newInstance packs the catalog,
 * spread index and page numbers into the fragment arguments. onCreate reads them back and loads
 * the spread's section and hit zones from the database. onViewCreated puts its own tap handling in
 * front of the view's and calls loadSpread, which starts a LoadSpreadTask once both pages are
 * stored. The task draws the bitmap on a pool thread and then gives the bitmap, the page sources
 * and the zones to the view; visibility changes are reported to the catalog's SpreadTrackerHelper.
 */
package com.velrotor.reader.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.image.SpreadFetcher;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.storage.Storage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One spread of the reader: the page images with their text drawn over them, tiles when zoomed in,
 * and the hit zones of the pages, a tap on which opens the article it points to.
 */
public class SpreadPageFragment extends AbstractSpreadFragment {

    private static final String TAG = SpreadPageFragment.class.getSimpleName();

    private static final String ARG_CATALOG = "com.velrotor.reader.catalog";
    private static final String ARG_SPREAD_INDEX = "com.velrotor.reader.spread_index";
    private static final String ARG_LEFT_PAGE = "com.velrotor.reader.left_page";
    private static final String ARG_RIGHT_PAGE = "com.velrotor.reader.right_page";

    private Catalog catalog;
    private int spreadIndex;
    private int leftPage;
    private int rightPage;
    private Section section;
    private List<Zone> zones;
    private SpreadRecyclingImageView imageView;
    /**
     * Guards loadSpread so that repeated calls start at most one LoadSpreadTask for this instance.
     */
    private boolean loadStarted;

    public static SpreadPageFragment newInstance(Catalog catalog, int spreadIndex, Spread spread) {
        SpreadPageFragment fragment = new SpreadPageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATALOG, catalog);
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        // A one-page spread carries the same number on both sides; loadSpread and findZone treat
        // leftPage == rightPage as that case.
        args.putInt(ARG_LEFT_PAGE, spread.pages.leftPage);
        args.putInt(ARG_RIGHT_PAGE, spread.pages.rightPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalog = (Catalog) getArguments().getSerializable(ARG_CATALOG);
        spreadIndex = getArguments().getInt(ARG_SPREAD_INDEX);
        leftPage = getArguments().getInt(ARG_LEFT_PAGE);
        rightPage = getArguments().getInt(ARG_RIGHT_PAGE);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
        // Null when no section covers the left page; it is passed to the tracker as it is.
        section = Section.findSection(databaseHelper.getSections(catalog), leftPage);
        // The range start..end covers both pages of the spread, or one page when both numbers are
        // equal.
        Pages pages = new Pages();
        pages.start = leftPage;
        pages.end = rightPage;
        zones = new ArrayList<Zone>(databaseHelper.getHitZones(catalog, pages));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new SpreadRecyclingImageView(getActivity());
        imageView.setBackgroundColor(Color.BLACK);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taps beside the edges page through the spreads as the view itself handles them.
        final PhotoViewAttacher.OnViewTapListener edgeTaps = imageView.getOnViewTapListener();
        imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                int threshold = imageView.getTabThreshold();
                // Taps within the threshold of either edge skip the zone lookup. For example, with
                // a width of 1080 and a threshold of 100, only x between 100 and 980 is tested.
                Zone zone = x > threshold && x < view.getWidth() - threshold ? findZone(x, y) : null;
                if (zone != null) {
                    imageView.setHighlightZone(zone);
                    openZone(zone);
                } else {
                    edgeTaps.onViewTap(view, x, y);
                }
            }
        });
        loadSpread();
    }

    /**
     * Draws the spread once its pages are stored; the reader calls it again as downloaded pages land.
     */
    public void loadSpread() {
        // Returns early if a load has already started, there is no view yet, or either page is not
        // stored yet; a later call can then proceed.
        if (loadStarted || getView() == null || !catalog.isPageAvailable(leftPage) || !catalog.isPageAvailable(rightPage)) {
            return;
        }
        loadStarted = true;
        // Builds "+"-joined path strings, one entry per page. LoadSpreadTask splits them on "+" to
        // count the pages.
        String images = getFilePath(pageImageType(leftPage), leftPage);
        String vectors = getFilePath(FileType.VECTOR_FORMAT, leftPage);
        if (rightPage != leftPage) {
            images += "+" + getFilePath(pageImageType(rightPage), rightPage);
            vectors += "+" + getFilePath(FileType.VECTOR_FORMAT, rightPage);
        }
        // The pool executor lets several spreads load in parallel instead of queueing on the
        // default serial executor.
        new LoadSpreadTask(this, images, vectors).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getSpreadIndex() {
        return spreadIndex;
    }

    @Override
    protected void onVisibilityChanged(boolean nowVisible) {
        SpreadTrackerHelper tracker = SpreadTrackerHelper.getInstance(catalog);
        if (nowVisible) {
            tracker.trackSpreadView(section, leftPage);
        } else {
            tracker.trackSpreadEnd(section, leftPage);
        }
    }

    private String getFilePath(FileType fileType, int page) {
        return catalog.getFilePath(fileType, page);
    }

    /**
     * The downloaded page image: the background without text (png, else webp), else the archive
     * image of an archived edition.
     */
    private FileType pageImageType(int page) {
        // Checks the png background first, then webp. ARCHIVE_LARGE is returned without checking
        // that it is stored.
        Storage storage = Storage.getStorage();
        if (storage.hasContent(getFilePath(FileType.BACKGROUND, page))) {
            return FileType.BACKGROUND;
        }
        if (storage.hasContent(getFilePath(FileType.BACKGROUND_WEBP, page))) {
            return FileType.BACKGROUND_WEBP;
        }
        return FileType.ARCHIVE_LARGE;
    }

    /**
     * The topmost hit zone under a point of the view. Right-hand pages of a spread sit one page width
     * further right, as the view draws them.
     */
    private Zone findZone(float x, float y) {
        float scale = imageView.getZoneScale();
        // With no zones or a negative scale, every tap misses and falls through to the edge
        // handling.
        if (zones == null || scale < 0) {
            return null;
        }
        for (Zone zone : zones) {
            // Only odd page numbers on a two-page spread are shifted. For example, with a catalog
            // width of 800, a point at x=100 on page 3 becomes 900 before scaling, while page 2 is
            // not moved.
            float offset = rightPage != leftPage && zone.getPage() % 2 > 0 ? catalog.getWidth() : 0;
            List<PointF> polygon = zone.getPolygon();
            boolean inside = false;
            // Even-odd ray casting. j trails i, so each edge from polygon[j] to polygon[i] is
            // tested once, including the closing edge from the last point to the first. Each edge
            // that crosses the horizontal line through y to the right of the tap flips inside. The
            // y comparison ensures a.y != b.y before the division. An empty polygon leaves inside
            // false.
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                PointF a = imageView.scalePoint(polygon.get(i).x + offset, polygon.get(i).y, scale);
                PointF b = imageView.scalePoint(polygon.get(j).x + offset, polygon.get(j).y, scale);
                if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
            // The first zone in list order that contains the point wins.
            if (inside) {
                return zone;
            }
        }
        return null;
    }

    private void openZone(Zone zone) {
        L.debug(TAG, "Opening hit zone " + zone.getName() + " on page " + zone.getPage());
        Intent intent = new Intent(getActivity(), DynamicArticleActivity.class);
        intent.putExtra("extra_customer", catalog.getCustomer());
        intent.putExtra("extra_catalog_id", catalog.getCatalog());
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", zone.getName());
        startActivity(intent);
    }

    /**
     * Draws the spread in the background, then hands it, the page sources for the tiles and the
     * zones to the view.
     */
    private static class LoadSpreadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * A weak reference keeps the task from holding the fragment alive; onPostExecute checks
         * that the fragment is still there.
         */
        private final WeakReference<SpreadPageFragment> fragmentRef;
        private final SpreadFetcher fetcher;
        private final String images;
        private final String vectors;

        LoadSpreadTask(SpreadPageFragment fragment, String images, String vectors) {
            this.fragmentRef = new WeakReference<>(fragment);
            DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();
            // The screen width is shared among the pages. For example, a width of 1080 with two
            // pages gives 540 per page at full screen height.
            int pageCount = images.split("\\+").length;
            this.fetcher = new SpreadFetcher(fragment.getActivity(), metrics.widthPixels / pageCount, metrics.heightPixels);
            this.images = images;
            this.vectors = vectors;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return fetcher.processBitmap(images, vectors);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            SpreadPageFragment fragment = fragmentRef.get();
            // When the fragment is gone or its view has been destroyed, the drawn bitmap is
            // dropped.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            // The view keeps its black background, and loadStarted stays set, so later loadSpread
            // calls do not start another task.
            if (bitmap == null) {
                L.warn(TAG, "No page images for " + images);
                return;
            }
            SpreadRecyclingImageView view = fragment.imageView;
            view.setImageBitmap(bitmap);
            // The view gets the joined sources for tiles when zoomed, and the zones with the
            // catalog's page size so it can scale them to the view.
            view.setImageSources(images, vectors);
            view.setZones(fragment.zones, fragment.catalog.getWidth(), fragment.catalog.getHeight());
        }
    }
}

/*
 * Delays catalog and page view events by two seconds before reporting them to TrackingUtilities,
 * so that a later call can still cancel a short-lived view. One shared instance is kept for the
 * current catalog and is replaced when a different catalog is requested. Page starts are recorded
 * in viewStartTimes and consumed by the matching page end, which reports the elapsed seconds.
 * pendingRunnables holds each page's pending end report so that a new view of that page can cancel
 * it. All reports run on the Handler's thread.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;

import java.util.HashMap;
import java.util.Iterator;

public class SpreadTrackerHelper {

    private static SpreadTrackerHelper instance = null;

    /**
     * Number of catalog views that have not been closed yet; the catalog end is scheduled only
     * when this count drops below one.
     */
    private int activeCount = 0;

    private Catalog catalog;

    private Runnable hideRunnable = null;

    private final HashMap<Integer, Long> viewStartTimes = new HashMap<Integer, Long>();

    private final HashMap<Integer, Runnable> pendingRunnables = new HashMap<Integer, Runnable>();

    private final Handler handler;

    private SpreadTrackerHelper(Catalog catalog) {
        // Bound to the Looper of the thread that creates the instance inside getInstance, so that
        // thread must have a Looper, and every delayed report runs on it.
        handler = new Handler();
        this.catalog = catalog;
    }

    public static SpreadTrackerHelper getInstance(Catalog catalog) {
        // catalog must not be null, because equals is called on it; requesting a different catalog
        // replaces the instance, and the old instance's recorded start times go with it.
        if (instance == null || !catalog.equals(instance.getCatalog())) {
            synchronized (SpreadTrackerHelper.class) {
                if (instance == null || !catalog.equals(instance.getCatalog())) {
                    instance = new SpreadTrackerHelper(catalog);
                }
            }
        }
        return instance;
    }

    public void trackCatalogView() {
        ++activeCount;
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackingUtilities.getInstance().trackCatalogStart(catalog);
            }
        }, 2000);
    }

    public void trackSpreadView(final Section section, final int page) {
        if (page > 0) {
            Runnable runnable = pendingRunnables.get(page);
            // If the page is shown again within two seconds of leaving it, its pending end is
            // cancelled, so the page keeps its original start time.
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (viewStartTimes) {
                        // A page that already holds a start time is not reported again until its
                        // end has been handled.
                        if (page > 0 && !viewStartTimes.containsKey(page)) {
                            TrackingUtilities.getInstance().trackSectionPage(catalog, section, page);
                            viewStartTimes.put(page, System.currentTimeMillis());
                        }
                    }
                }
            }, 2000);
        }
    }

    public void trackCatalogClose() {
        --activeCount;
        // Extra closes are clamped to zero. Example: two views followed by one close leave the
        // count at 1 and schedule nothing.
        if (activeCount < 1) {
            activeCount = 0;
            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    TrackingUtilities.getInstance().trackCatalogEnd(catalog);
                }
            };
            handler.postDelayed(hideRunnable, 2000);
        }
    }

    public void trackSpreadEnd(final Section section, final int page) {
        if (page > 0) {
            Runnable runnable = pendingRunnables.get(page);
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            pendingRunnables.put(page, new Runnable() {
                @Override
                public void run() {
                    synchronized (viewStartTimes) {
                        Iterator<Integer> it = viewStartTimes.keySet().iterator();
                        while (it.hasNext()) {
                            int p = it.next();
                            if (page > 0 && page == p) {
                                Long startTime = viewStartTimes.get(page);
                                // Whole seconds by integer division: a start 4500 ms earlier
                                // reports 4.
                                long trackTime = (System.currentTimeMillis() - startTime) / 1000;
                                TrackingUtilities.getInstance().trackSectionPageTime(catalog, section, page, trackTime);
                                it.remove();
                            }
                        }
                    }
                }
            });
            handler.postDelayed(pendingRunnables.get(page), 2000);
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }
}

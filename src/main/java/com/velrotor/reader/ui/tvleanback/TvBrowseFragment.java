/*
 * Shows a set of teasers as Leanback rows, one row per distinct teaser key, plus an optional row
 * of region tiles. onAttach requires the host to implement the region picker callback, and
 * onCreate reads the provisional, structure and teasers from the arguments and derives the regions
 * and keys. onActivityCreated then sets up the background, title, listeners and rows from those
 * fields. Selecting a teaser stores its image URL and restarts a 300 ms Timer whose task posts to
 * the handler, where Glide loads the picture as the window background. Clicking a teaser opens it
 * in the host activity, and clicking a region tile reports it through the callback.
 */
package com.velrotor.reader.ui.tvleanback;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleViewAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseTvActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds and displays an Android Leanback browser UI.
 *
 * This browser operates on Teaser objects, which are presented to this fragment via its arguments.
 */
public class TvBrowseFragment extends BrowseFragment {
    private static final String TAG = TvBrowseFragment.class.getSimpleName();
    /**
     * The delay is in milliseconds; moving through several teasers faster than this lets only the
     * last one load a background.
     */
    private static final long BACKGROUND_UPDATE_DELAY = 300L;

    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;
    private Drawable defaultBackground;
    private Timer backgroundTimer;
    /**
     * Written by the selection listener and read when the timer task runs, so the most recent
     * selection wins.
     */
    private String backgroundUrl;

    private Resources resources;
    private Provisional provisional;
    private ArrayObjectAdapter rowsAdapter;

    private RegionPickerFragment.RegionPickerCallBack regionPickerCallBack;
    private ArrayList<Edition> regions;
    private List<Teaser> teasers;
    private List<String> teaserKeys;
    private Edition structure;

    /**
     * Bound to the looper of the thread that creates the fragment; the Timer thread posts here so
     * the background work runs on that looper.
     */
    private final Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // These steps read resources, provisional, teaserKeys and regions, which onCreate fills
        // earlier in the fragment lifecycle.
        super.onActivityCreated(savedInstanceState);
        initBackgroundManager();
        setupUi();
        setupEventListeners();
        setupRows();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the callback makes attach throw, so regionPickerCallBack is set whenever
        // the fragment is attached.
        if (context instanceof RegionPickerFragment.RegionPickerCallBack) {
            regionPickerCallBack = (RegionPickerFragment.RegionPickerCallBack) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onDestroy() {
        // A pending background update must not load into the destroyed fragment
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = Application.getAppResources();
        regions = new ArrayList<>();
        // Arguments must contain "provisional", "structure" and "teasers". A missing "teasers"
        // list makes the teaserKeys and size calls below fail.
        provisional = (Provisional) getArguments().getSerializable("provisional");
        structure = (Edition) getArguments().getSerializable("structure");
        teasers = (List<Teaser>) getArguments().getSerializable("teasers");

        // Regions come from the first edition's sub-editions when it has any, and from the
        // top-level list otherwise. Example: editions [A with a1 and a2, B] give a1 and a2; if A
        // has no sub-editions, the result is A and B.
        if (structure != null) {
            List<Edition> editions = structure.getEditions();
            if (editions != null && editions.size() > 0) {
                regions.addAll(editions.get(0).getEditions().size() > 0 ? editions.get(0).getEditions() : editions);
            }
        }

        // A non-empty custom region from the debug preferences is added as one more tile, named
        // with the capitalized text.
        final String region = DebugPrefsUtil.getCustomRegion();
        if (!TextUtils.isEmpty(region)) {
            Edition customRegion = new Edition("custom_region");
            customRegion.setName(StringHelper.capitalize(region));
            customRegion.setLabel(region);
            regions.add(customRegion);
        }

        // Each distinct key becomes one row in setupRows.
        teaserKeys = GetTeaserContent.distinctTeaserKeys(teasers);
        L.debug(TAG, "Browsing " + teasers.size() + " teasers");
    }

    private void initBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        // The manager is kept per activity, so the window is attached only the first time.
        if (!backgroundManager.isAttached()) {
            backgroundManager.attach(getActivity().getWindow());
        }
        defaultBackground = resources.getDrawable(R.drawable.splash);
        displayMetrics = new DisplayMetrics();
        // The screen size in pixels becomes the target size for loaded background bitmaps.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Configures basic user interface properties
     */
    private void setupUi() {
        setBadgeDrawable(resources.getDrawable(R.drawable.icon));
        setTitle(provisional.getCleanTitle());
        showDateTitle(provisional);
        // Example: teasers under a single key give one row, so the headers panel is disabled; two
        // or more keys enable it.
        setHeadersState(teaserKeys.size() > 1 ? HEADERS_ENABLED : HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(resources.getColor(R.color.theme_primary_dark));
        setSearchAffordanceColor(resources.getColor(R.color.theme_accent_1));
    }

    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With archive search turned off in the debug preferences, clicking the search orb
                // does nothing.
                if (DebugPrefsUtil.isArchiveSearchEnabled()) {
                    startActivity(new Intent(getActivity(), ArchiveSearchActivity.class));
                }
            }
        });
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    private void setupRows() {
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        // The row index is used as the header id, so the rows follow the order of teaserKeys.
        for (int i = 0; i < teaserKeys.size(); i++) {
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new TeaserPresenterSelector());
            String teaserKey = teaserKeys.get(i);
            // The TeaserPresenterSelector picks an image card or a text card for each teaser in
            // the row.
            listRowAdapter.addAll(0, GetTeaserContent.filterTeasers(teaserKey, teasers));

            HeaderItem header = new HeaderItem(i, teaserKey);
            rowsAdapter.add(new ListRow(header, listRowAdapter));
        }

        // The region row is added only when there are at least two regions, and it comes after all
        // teaser rows; its Edition tiles show their toString text through GridItemPresenter.
        if (regions.size() > 1) {
            HeaderItem header = new HeaderItem(getString(R.string.toregion));
            GridItemPresenter gridPresenter = new GridItemPresenter(this);
            ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(gridPresenter);
            for (Edition edition: regions) {
                gridRowAdapter.add(edition);
            }
            ListRow row = new ListRow(header, gridRowAdapter);
            rowsAdapter.add(row);
        }

        setAdapter(rowsAdapter);
    }

    private void scheduleBackgroundUpdate() {
        // Cancelling the previous Timer drops its pending task, so rapid selections collapse into
        // one update.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        backgroundTimer = new Timer();
        backgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    private void updateBackground(String uri) {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // A null or empty URL clears the background bitmap instead of loading one.
        if (!TextUtils.isEmpty(uri)) {
            Glide
                    .with(this)
                    .load(uri)
                    .asBitmap()
                    .centerCrop()
                    .error(defaultBackground)
                    .into(new SimpleTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            backgroundManager.setBitmap(bitmap);
                        }
                    });
            // The Timer's single task has already run, so cancelling it releases the Timer's
            // thread.
            backgroundTimer.cancel();
        } else {
            // The cast picks the Bitmap overload of setBitmap.
            backgroundManager.setBitmap((Bitmap) null);
            backgroundTimer.cancel();
        }
    }

    private void showDateTitle(Provisional provisional) {
        String tomorrow = DateHelper.getTomorrow();
        String today = DateHelper.getToday();
        String yesterday = DateHelper.getYesterday();
        String provisionalPublished = provisional.getPublished();

        String dateString;

        // The published value is compared as text with tomorrow, today and yesterday. Any other
        // date falls back to getLibraryDate.
        if (tomorrow.equals(provisionalPublished)) {
            dateString = Application.getAppResources().getString(R.string.tomorrow);
        } else if (today.equals(provisionalPublished)) {
            dateString = Application.getAppResources().getString(R.string.today);
        } else if (yesterday.equals(provisionalPublished)) {
            dateString = Application.getAppResources().getString(R.string.yesterday);
        } else {
            dateString = provisional.getLibraryDate();
        }

        // The subtitle is set only when the title adapter is TitleView's custom one; otherwise the
        // date is worked out but not shown.
        TitleViewAdapter titleViewAdapter = getTitleViewAdapter();
        if (titleViewAdapter instanceof TitleView.CustomTitleViewAdapter) {
            ((TitleView.CustomTitleViewAdapter) titleViewAdapter).setSubTitle(dateString);
        }
    }

    /**
     * Callers pass a Bundle holding the provisional, structure and teasers keys that onCreate
     * reads.
     */
    public static TvBrowseFragment newInstance(Bundle args) {
        TvBrowseFragment fragment = new TvBrowseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Teaser) {
                Teaser teaser = (Teaser) item;
                // The host must be a BaseTvActivity; the teaser opens inside the current
                // provisional by its ref id.
                BaseTvActivity activity = (BaseTvActivity) getActivity();
                activity.openProvisional(provisional, teaser.getRefId(), 0);
            } else if(item instanceof Edition && regionPickerCallBack!=null){
                regionPickerCallBack.newRegionSelected((Edition) item);
            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                     RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Only teasers change the background; selecting a region tile leaves the background as
            // it is.
            if (item instanceof Teaser) {
                backgroundUrl = ((Teaser) item).getImageUrl();
                scheduleBackgroundUpdate();
            }
        }
    }

    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread, so the update is posted to the handler and reads
            // backgroundUrl only when it runs there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBackground(backgroundUrl);
                }
            });
        }
    }
}

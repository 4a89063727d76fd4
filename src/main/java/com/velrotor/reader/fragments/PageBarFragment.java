/*
 * Shows a collapsible bar of page thumbnails for one catalog inside a spread reader activity.
 * onCreate reads screen metrics, the catalog argument, saved bar state and the catalog's sections,
 * and onCreateView sizes thumbnails from the screen height. onViewCreated wires the gallery's
 * touch and click handling. The thumbnail adapter is built lazily, only when the bar starts
 * expanded or first expands. ShowHideClickListener owns the expanded state and the drop-down
 * animation, while the fragment saves and restores that state and the gallery selection across
 * recreation; a thumbnail click becomes a page number passed to the activity's showPage.
 */
package com.velrotor.reader.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadNavigationInterface;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.animation.DropDownAnimation;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PageBarFragment extends Fragment implements PostUpdater {
    private static final String TAG = PageBarFragment.class.getSimpleName();
    private PagesContainerAdapter adapter;
    private ImageContainerGallery gallery;
    /**
     * Latest touch on the gallery, kept so an item click can tell which half of a dual item was
     * hit.
     */
    private MotionEvent lastTouchEvent;
    /**
     * Created in onCreateView; show, hide, showIfHidden and isShowing guard against it still being
     * null.
     */
    private ShowHideClickListener showHideListener;
    private Catalog catalog;
    /**
     * Restored from saved state in onCreate; false on a first creation.
     */
    private boolean pageBarShowing;
    /**
     * Gallery position restored from saved state, -1 if the key is absent; onResume reselects it
     * only when above 0.
     */
    private int selectedPosition;
    private List<Section> sections;
    private List<Category> categories;
    /**
     * Thumbnail size in pixels, set by computeDimensions and passed to the adapter and to
     * updateMargins.
     */
    private int pageWidth;
    private int pageHeight;
    private Handler handler;
    /**
     * Filled from the default display in onCreate, before any size or margin is computed from it.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    // Orientation 2 is landscape
    private float computeBarHeightFraction(Resources resources) {
        // getFraction with base 1 returns the raw fraction, so e.g. 0.2 on a 1920-pixel-high
        // screen gives a 384-pixel thumbnail height in computeDimensions.
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? resources.getFraction(R.dimen.gallery_pagebar_height_landscape, 1, 1) : resources.getFraction(R.dimen.gallery_pagebar_height, 1, 1);
    }

    private int mapToSpread(int pageNumber) {
        // Without sections the page number itself is used as the gallery position.
        if (this.sections == null || this.sections.size() == 0) {
            return pageNumber;
        }
        // A fresh helper in page-bar mode is built on each call from the current sections.
        SpreadHelper spreadHelper = new SpreadHelper(this.sections, null);
        spreadHelper.setPageBarMode(true);
        return spreadHelper.getSpreadForPage(pageNumber);
    }

    private static void selectItem(ImageContainerGallery gallery, int spreadIndex) {
        if (gallery != null) {
            gallery.setSelection(spreadIndex);
        }
    }

    /**
     * buildContainers iterates the sections loaded here, so this must run first; onCreate calls it
     * once the catalog is known.
     */
    private void loadSections() {
        this.sections = DatabaseHelper.getInstance(getActivity()).getSections(this.catalog);
        this.categories = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getCategories(this.catalog, null);
    }

    /**
     * Makes one gallery item for a section's first page, one for each following pair of pages, and
     * one for its last page if no pair has taken it. Pages 1 to 6 give [1], [2,3], [4,5], [6].
     * Pages 1 to 5 give [1], [2,3], [4,5], with page 5 inside the last pair, and a one-page
     * section gives a single item.
     */
    private List<PageImageContainer> buildContainers() {
        List<PageImageContainer> pageLayouts = new ArrayList<>();
        for (Section section : this.sections) {
            for (int page = section.getFirstPage(); page <= section.getLastPage(); page++) {
                PageImageContainer pageImageContainer = new PageImageContainer(this.catalog);
                if (page == section.getFirstPage() || page == section.getLastPage()) {
                    pageImageContainer.setPageNumbers(new int[]{page});
                    pageImageContainer.setLayoutId(R.layout.page_bar_view_item);
                    pageImageContainer.setImageViewIds(new int[]{R.id.page_bar_view_item_image});
                } else {
                    // Inner pages of a section are shown in pairs
                    pageImageContainer.setPageNumbers(page, page + 1);
                    pageImageContainer.setLayoutId(R.layout.page_bar_view_item_dual);
                    pageImageContainer.setImageViewIds(R.id.page_bar_view_item_image, R.id.page_bar_view_item_image2);
                    // Together with the loop increment, this makes the next item start two pages
                    // later.
                    page++;
                }
                pageLayouts.add(pageImageContainer);
            }
        }
        return pageLayouts;
    }

    private void computeDimensions() {
        Resources r = Application.getAppResources();
        float aspectRatio = UIHelper.getThumbAspectRatio(r);
        // Needs displayMetrics from onCreate; onCreateView runs after it, so the height is ready.
        this.pageHeight = (int) (computeBarHeightFraction(r) * this.displayMetrics.heightPixels);
        // Width divides height by the aspect ratio, e.g. height 384 and ratio 1.5 give width 256.
        this.pageWidth = (int) (this.pageHeight / aspectRatio);
    }

    /**
     * Builds and attaches the adapter once; later calls do nothing. onStart calls it for a bar
     * that starts expanded and toggle calls it on expanding, so thumbnails load only when the bar
     * is shown. The gallery from onViewCreated must already exist.
     */
    protected void ensureAdapter() {
        if (this.adapter == null) {
            List<PageImageContainer> items = buildContainers();
            this.adapter = new PagesContainerAdapter(this.gallery, this, items, this.pageWidth, this.pageHeight, this.catalog.getWidth());
            this.gallery.setAdapter(this.adapter);
        }
    }

    /**
     * Binds the thumbnails on show again, so that pages stored since then show.
     */
    public void reloadThumbnails() {
        if (this.adapter != null) {
            // Rebinding runs getView again, which reloads the image of every bound view.
            this.adapter.notifyDataSetChanged();
        }
    }

    public void onPageChanged(int spreadIndex) {
        // Collapses after a valid spread change only when the hide_page_bar resource flag is set;
        // the activity must implement SpreadNavigationInterface.
        if (((SpreadNavigationInterface) getActivity()).isSpreadIndexValid(spreadIndex) && Application.getAppResources().getBoolean(R.bool.hide_page_bar)) {
            this.showHideListener.collapse();
        }
    }

    public static PageBarFragment newInstance(Catalog catalog, boolean pageBarBottom) {
        PageBarFragment instance = new PageBarFragment();
        Bundle bundle = new Bundle();
        // onCreate reads the catalog back under this same key.
        bundle.putSerializable("com.velrotor.reader.catalog", catalog);
        bundle.putBoolean("com.velrotor.reader.page_bar_bottom", pageBarBottom);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Toggles rather than only expanding, so calling it on an expanded bar collapses it;
     * showIfHidden checks the state first.
     */
    public void show() {
        if (this.showHideListener != null) {
            this.showHideListener.toggle();
        }
    }

    public void hide() {
        // Collapses only an expanded bar, so repeated calls are harmless.
        if (this.showHideListener != null && this.showHideListener.isExpanded()) {
            this.showHideListener.collapse();
        }
    }

    public void showIfHidden() {
        if (this.showHideListener != null && !this.showHideListener.isExpanded()) {
            show();
        }
    }

    public boolean isShowing() {
        // False before onCreateView has created the listener.
        return this.showHideListener != null && this.showHideListener.isExpanded();
    }

    /**
     * Keeps the other margins and pulls the gallery left by half the screen width plus one
     * thumbnail, e.g. a 1080-pixel-wide screen and 256-pixel thumbnails give a left margin of
     * -796.
     */
    private void updateMargins(DisplayMetrics metrics, int pageWidth) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.gallery.getLayoutParams();
        lp.setMargins(-((metrics.widthPixels / 2) + pageWidth), lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    /**
     * Called by the gallery as its PostUpdater, registered in onResume, and reloads the image of
     * each visible child that carries a holder.
     */
    @Override
    public void onUpdateFinished() {
        int first = this.gallery.getFirstVisiblePosition();
        // The difference is one less than the visible count, so the inclusive loop covers them
        // all: positions 3 to 7 give 4 and children 0 to 4.
        int visibleCount = this.gallery.getLastVisiblePosition() - first;
        // The touch check is repeated on each pass, so loading stops as soon as the gallery
        // reports a touch in progress.
        for (int i = 0; i <= visibleCount && this.gallery.isTouchFinished(); i++) {
            PagesContainerAdapter.PageHolder holder = (PagesContainerAdapter.PageHolder) this.gallery.getChildAt(i).getTag();
            if (holder != null) {
                this.adapter.loadImage(holder);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Metrics are read first because computeDimensions and updateMargins depend on them.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        this.catalog = (Catalog) getArguments().getSerializable("com.velrotor.reader.catalog");
        // Without saved state, pageBarShowing stays false and selectedPosition stays at its
        // default 0.
        if (savedInstanceState != null) {
            this.pageBarShowing = savedInstanceState.getBoolean("com.velrotor.reader.is_page_bar_showing", false);
            this.selectedPosition = savedInstanceState.getInt("com.velrotor.reader.selected_position", -1);
        }
        loadSections();
        this.handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener reads its collapsed height from the container's layout params, so the
        // container must not be null.
        View view = inflater.inflate(R.layout.page_bar_bottom, container, false);
        this.showHideListener = new ShowHideClickListener(this, container, view);
        view.setOnClickListener(this.showHideListener);
        computeDimensions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists here only if the bar was expanded, through onStart or toggle. It is
        // then reattached after 150 ms, and a saved selection above 0 is restored.
        this.gallery.setPostUpdater(this);
        if (this.adapter != null) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PageBarFragment.this.gallery.setAdapter(PageBarFragment.this.adapter);
                    if (PageBarFragment.this.selectedPosition > 0) {
                        PageBarFragment.selectItem(PageBarFragment.this.gallery, PageBarFragment.this.selectedPosition);
                    }
                }
            }, 150L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the listener's live expanded state and the gallery's current selection under the
        // keys that onCreate reads.
        outState.putBoolean("com.velrotor.reader.is_page_bar_showing", this.showHideListener.isExpanded());
        outState.putInt("com.velrotor.reader.selected_position", this.gallery.getSelectedItemPosition());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the expanded state without animation on start; an expanded bar gets its
        // thumbnails as on expanding.
        this.showHideListener.applyVisibility(getView(), this.pageBarShowing);
        if (this.pageBarShowing) {
            ensureAdapter();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        this.gallery = (ImageContainerGallery) view.findViewById(R.id.pages);
        this.gallery.setAnimationDuration(Application.getAppResources().getInteger(R.integer.article_gallery_animation_duration));
        this.gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the gallery; the touch is only recorded for
                // the click handler.
                PageBarFragment.this.lastTouchEvent = event;
                return false;
            }
        });
        this.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PageImageContainer container = (PageImageContainer) PageBarFragment.this.adapter.getItem(position);
                // Single items hold one page, and dual items list the left page first.
                int page = container.getPageNumbers()[0];
                if (container.getPageNumbers().length > 1) {
                    // A touch on the right half of a dual item selects the second page
                    int half = (view.getRight() - view.getLeft()) / 2;
                    // E.g. a view from 100 to 300 has half 100, so a touch at x 250, past 200,
                    // selects the second page.
                    if (PageBarFragment.this.lastTouchEvent != null && view.getLeft() + half < PageBarFragment.this.lastTouchEvent.getX()) {
                        page++;
                    }
                }
                ((SpreadActivity) getActivity()).showPage(page);
            }
        });
        // pageWidth was set in onCreateView, which runs before this method.
        updateMargins(this.displayMetrics, this.pageWidth);
    }

    /**
     * Holds the expanded state and animates the container between its initial layout height and a
     * fraction of the screen height. It keeps the fragment through a SoftReference and checks it
     * for null before each use.
     */
    private static class ShowHideClickListener implements View.OnClickListener {
        private final int animationDuration;
        private final View container;
        private final int collapsedHeight;
        private final SoftReference<PageBarFragment> fragmentRef;
        private List<View> views = new ArrayList<>();
        private int expandedHeight;
        private boolean expanded = false;

        public ShowHideClickListener(PageBarFragment fragment, View container, View view) {
            this.fragmentRef = new SoftReference<>(fragment);
            this.container = container;
            // Captured once, so the collapsed height is whatever the container had when the view
            // was created.
            this.collapsedHeight = container.getLayoutParams().height;
            Resources r = Application.getAppResources();
            this.animationDuration = r.getInteger(R.integer.page_bar_animation_duration);
            // The views to show or hide are listed by id in a resource array.
            for (Integer viewId : ResourcesUtilities.getResourceIds(view.getContext(), R.array.page_bar_show_hide_ids)) {
                this.views.add(view.findViewById(viewId));
            }
            // Recomputed in applyVisibility for the current orientation when the bar is restored
            // expanded.
            this.expandedHeight = (int) (computeHeightFraction(r) * r.getDisplayMetrics().heightPixels);
        }

        // Orientation 2 is landscape
        private float computeHeightFraction(Resources resources) {
            // Uses the pagebar dimensions, separate from the gallery thumbnail fractions the
            // fragment uses.
            return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? resources.getFraction(R.dimen.pagebar_height_landscape, 1, 1) : resources.getFraction(R.dimen.pagebar_height, 1, 1);
        }

        private void setChildrenVisibility(int visibility) {
            for (View v : this.views) {
                setChildVisibility(v, visibility);
            }
        }

        private void setChildVisibility(View pageBarChild, int visibility) {
        }

        protected void toggle() {
            DropDownAnimation animation;
            // Both directions pass the same two heights; the boolean picks whether the animation
            // expands or collapses.
            if (this.expanded) {
                animation = new DropDownAnimation(this.container, this.expandedHeight, this.collapsedHeight, false);
                this.expanded = false;
            } else {
                animation = new DropDownAnimation(this.container, this.expandedHeight, this.collapsedHeight, true);
                this.expanded = true;
                PageBarFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.ensureAdapter();
                    // On expanding, the adapter is built first and the item for the current
                    // spread's left page is selected, so the bar opens at the page being read.
                    int selectedPosition = fragment.mapToSpread(((SpreadNavigationInterface) fragment.getActivity()).getSpread().pages.leftPage);
                    PageBarFragment.selectItem(fragment.gallery, selectedPosition);
                }
            }
            animation.setDuration(this.animationDuration);
            this.container.startAnimation(animation);
            setChildrenVisibility(this.expanded ? View.VISIBLE : View.GONE);
        }

        /**
         * Sets the state without animation. Only an expanded state touches the layout, recomputing
         * the expanded height and writing it to the parent's layout height; false leaves the
         * layout as it is.
         */
        public void applyVisibility(View view, boolean expanded) {
            this.expanded = expanded;
            if (expanded) {
                Resources r = Application.getAppResources();
                float heightFraction = computeHeightFraction(r);
                this.expandedHeight = (int) (heightFraction * r.getDisplayMetrics().heightPixels);
                setChildrenVisibility(View.VISIBLE);
                ViewParent parent = view.getParent();
                // The layout pass is only scheduled here, so the height set just below still
                // applies in it.
                view.getParent().requestLayout();
                if (parent instanceof View) {
                    ((View) parent).getLayoutParams().height = this.expandedHeight;
                }
            }
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        public void collapse() {
            // Does nothing unless expanded; the state becomes collapsed even when there is no
            // container to animate.
            if (this.expanded) {
                DropDownAnimation animation = new DropDownAnimation(this.container, this.expandedHeight, this.collapsedHeight, false);
                setChildrenVisibility(View.GONE);
                this.expanded = false;
                animation.setDuration(this.animationDuration);
                if (this.container != null) {
                    this.container.startAnimation(animation);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Does not toggle the bar itself. It reports the click and the current expanded state
            // to the activity, and does nothing once the fragment is gone or detached.
            PageBarFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                SpreadActivity activity = (SpreadActivity) fragment.getActivity();
                if (activity != null) {
                    activity.onPageBarClicked(true, this.expanded);
                }
            }
        }
    }
}

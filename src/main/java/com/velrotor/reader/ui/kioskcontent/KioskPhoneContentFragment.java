/*
 * Shows one kiosk tab as a staggered grid of cards. onCreate reads the provisional, RSS and
 * YouTube items and tab flags from the arguments. onCreateView sets up the RecyclerView and starts
 * an asynchronous teaser load, and when that load finishes it builds the KioskPhoneContentAdapter,
 * attaches it and enables a filter menu only if there is more than one section. Menu choices,
 * read-state notifications and tab selection are forwarded to the adapter or the RecyclerView, and
 * scroll offsets are reported to the host activity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class KioskPhoneContentFragment extends Fragment implements IKioskContentFragment, NotifyKioskContent {

    private static final String TAG = KioskPhoneContentFragment.class.getSimpleName();

    protected String title;
    protected Provisional provisional;
    protected Provisional demoProvisional;
    protected boolean firstKioskTab = false;
    protected ArrayList<FullRSS> rssItems;
    protected ArrayList<YoutubeContentItem> youtubeItems;
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;
    /**
     * Set in onAttach from the host context. onAttach fails if the context does not implement the
     * interface.
     */
    protected KioskFragment.OnScrolledListener scrollListener;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * The tab position from the arguments, -1 if it is missing. It is reported with each scroll
     * event.
     */
    private int position;
    private boolean sectionsUnderCover;
    private KioskPhoneContentAdapter adapter;

    private void attachScrollListener() {
        RecyclerView.OnScrollListener customOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Nothing is reported while the list has no child views, for example before the
                // adapter is attached.
                final View childAt = recyclerView.getChildAt(0);
                if (childAt == null) {
                    return;
                }
                // The host receives the absolute vertical offset and also this event's delta dy.
                int absY = recyclerView.computeVerticalScrollOffset();
                scrollListener.scrollContent(position, absY, dy);
            }
        };
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(customOnScrollListener);
        }
    }

    public static KioskPhoneContentFragment newInstance(Bundle bundle) {
        KioskPhoneContentFragment fragment = new KioskPhoneContentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onTabSelected() {
        scrollToTop();
    }

    @Override
    public void onTabReselected() {
        scrollToTop();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Fetches the teasers on the thread pool executor. onPostExecute runs on the main thread,
     * where the adapter is built and attached. The progress bar is hidden even when the fragment
     * has no activity and no adapter is created.
     */
    protected void loadTeasers() {
        new GetTeaserContent(provisional.getCustomer(), provisional.getCatalog()){
            @Override
            protected void onPostExecute(List<Teaser> teasers) {
                super.onPostExecute(teasers);
                adapter = createAdapter(teasers);
                if (adapter != null) {
                    List<String> sections = adapter.getSectionNames();
                    // The options menu is requested only after the adapter exists, because
                    // onCreateOptionsMenu reads section names from it.
                    KioskPhoneContentFragment.this.setHasOptionsMenu(sections.size()>1);
                    recyclerView.setAdapter(adapter);

                }
                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            if (isAdded()) {
                L.debug(TAG, "Fragment " + title + " scrolling to top");
                recyclerView.scrollToPosition(0);
                // The same scroll is requested again 100 ms later through the view's message
                // queue, so position 0 is applied once more after layout work that was already
                // queued.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                }, 100);

            } else {
                L.warn(TAG, "Fragment " + title + " is not added");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        L.info(TAG, "Called onCreateView with provisional " + provisional);

        View kioskContentView = inflater.inflate(R.layout.kiosk_phone_content_fragment, container, false);

        progressBar = (ProgressBar)kioskContentView.findViewById(R.id.kiosk_content_progress_bar);
        setProgressVisible(true);

        recyclerView = (RecyclerView)kioskContentView.findViewById(R.id.kiosk_content_recycler_view);
        recyclerView.setHasFixedSize(false);
        int padding = Application.getAppResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        // Only the top padding is replaced. The left, right and bottom padding keep their layout
        // values.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), padding, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

        int staggeredGridSpanCount;
        // The debug phone-edition setting chooses which span count resource sets the number of
        // grid columns.
        if (DebugPrefsUtil.isUsePhoneEdition()) {
            staggeredGridSpanCount = Application.getAppResources().getInteger(R.integer.kiosk_content_span_count_phone_edition);
        } else {
            staggeredGridSpanCount = Application.getAppResources().getInteger(R.integer.kiosk_content_span_count);
        }
        layoutManager = new StaggeredGridLayoutManager(staggeredGridSpanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        attachScrollListener();

        loadTeasers();

        return kioskContentView;
    }

    /**
     * Returns null when the fragment is not attached to an activity. loadTeasers then skips
     * attaching the adapter.
     */
    protected KioskPhoneContentAdapter createAdapter(List<Teaser> teasers) {
        BaseActivity activity = (BaseActivity)(getActivity());
        if (activity != null) {
            return new KioskPhoneContentAdapter(activity, provisional, teasers, youtubeItems, rssItems, firstKioskTab,demoProvisional, sectionsUnderCover);
        } else {
            return null;
        }
    }

    @Override
    public void notifyCoverCards() {
        if (recyclerView!=null) {
            KioskPhoneContentAdapter adapter = (KioskPhoneContentAdapter) recyclerView.getAdapter();
            if (adapter!=null)
                adapter.updateCoverCards();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            scrollListener = (KioskFragment.OnScrolledListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provisional = (Provisional)getArguments().getSerializable("provisional_id_content");
        demoProvisional = (Provisional)getArguments().getSerializable("demo_provisional_id_content");
        // The serialized lists may be null if the caller omitted them. The menu checks rssItems
        // for null before use.
        rssItems = (ArrayList<FullRSS>)getArguments().getSerializable("rss_items");
        youtubeItems = (ArrayList<YoutubeContentItem>)getArguments().getSerializable("youtube_items");
        firstKioskTab = getArguments().getBoolean("is_first_kiosk_tab");
        sectionsUnderCover = getArguments().getBoolean("sections_under_cover_card");
        position = getArguments().getInt("position", -1);
        // The title is restored only from saved state. Otherwise it comes from setTitle.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!menu.hasVisibleItems()) {
            inflater.inflate(R.menu.kiosk_menu, menu);
            SubMenu subMenu = menu.findItem(R.id.menu_filter).getSubMenu();
            subMenu.add(Menu.FIRST, 100, 0, "All");
            if (rssItems != null && rssItems.size() > 0) {
                subMenu.add(Menu.FIRST, 101, 0, Application.getAppResources().getString(R.string.rss));
            }
            for (String sectionName : adapter.getSectionNames()) {
                subMenu.add(Menu.FIRST, 0, 0, sectionName);
            }
        }
    }

    public void setProgressVisible(boolean isVisible) {
        // INVISIBLE keeps the bar's space in the layout while it is hidden.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemPressed = true;
        if (item.getGroupId() == Menu.FIRST) {
            if (item.getItemId()==100) {
                adapter.filterBySection(null);
            } else if (item.getItemId()==101) {
                adapter.showRssListOnly();
            } else
                adapter.filterBySection(item.getTitle().toString());
        } else {
            itemPressed = false;
        }
        return itemPressed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Provisional getProvisional() {
        return provisional;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.info(TAG, "Called onDestroy with provisional " + provisional);
        Application.getRefWatcher(getActivity()).watch(this);
        // Detaching the adapter releases the adapter and its views from the RecyclerView when the
        // fragment is destroyed.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }

    @Override
    public void notifyRssCards() {
        if (recyclerView!=null) {
            KioskPhoneContentAdapter adapter = (KioskPhoneContentAdapter) recyclerView.getAdapter();
            if (adapter!=null)
                adapter.updateRssCards();
        }
    }

}

/*
 * Shows archive search results as clickable cards in a RecyclerView, with an optional trailing
 * "loading more" row, and opens the matching issue when a card is tapped. Results arrive through
 * addResults, which records each unique result against the set it came from; setLoadingComplete
 * toggles the extra row and is the only method here that calls notifyDataSetChanged. A tap narrows
 * the source set to the tapped result's customer and catalog, then a background task either opens
 * the downloaded catalog directly or loads a provisional catalog and authenticates the stored
 * user. After authentication the activity opens the provisional catalog, or the login screen is
 * launched carrying the same catalog, page and result set.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.view.AspectImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ArchiveSearchViewHolder> {
    private static final String logTag = ArchiveSearchAdapter.class.getSimpleName();

    private final int viewTypeItem = 0; // this is a normal view type
    private final int viewTypeLoading = 1; // this is a view type to allow the isLoading view to be displayed

    private ArchiveSearchActivity activity;

    /**
     * Maps each displayed result to the set it came from; insertion order of the keys defines
     * adapter positions, and the keys deduplicate results through SearchResult equality.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> resultSets = new LinkedHashMap<>();

    /**
     * When true, one extra row is counted after the results and rendered with the loading layout.
     */
    private boolean loadingVisible = false;

    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public ArchiveSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ArchiveSearchViewHolder holder, int position) {
        bindSearchResult(holder, position);
    }

    /**
     * Inflates either the loading-more layout or a search result card, depending on the view type.
     * @param parent Parent view group
     * @param viewType Type of the view to inflate
     * @return The new view holder
     */
    public ArchiveSearchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        ArchiveSearchAdapter.ArchiveSearchViewHolder vh;

        if (viewType == viewTypeLoading) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.archive_search_loading_more_layout, parent, false);

            vh = new ArchiveSearchAdapter.ArchiveSearchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.archive_search_card_layout, parent, false);

            vh = new ArchiveSearchAdapter.ArchiveSearchViewHolder(v);
        }

        return vh;
    }

    /**
     * Method to populate the views in each search result card. Can be overridden to populate
     * the view in different ways or to add extra information to the cards.
     * @param holder Provided view holder to populate
     * @param position Position of the search result in the result set to populate the views with
     */
    public void bindSearchResult(ArchiveSearchAdapter.ArchiveSearchViewHolder holder, int position) {
        Context context = Application.getAppContext();
        // The loading row falls to the default branch and is left unbound.
        switch (getItemViewType(position)) {
            case viewTypeItem:
                {
                    // Assumes every stored result is an ArchiveSearchResult; getResultAt walks the
                    // keys, so each bind costs time linear in the position.
                    ArchiveSearchResult result = (ArchiveSearchResult) getResultAt(position);

                    if (result != null) {
                        // The thumbnail view is optional in the layout, so image loading is
                        // skipped when it was not found.
                        if (holder.thumbImage != null) {
                            String url = result.getImageUrl();
                            if (url != null) {
                                Glide.with(context).load(url).into(
                                        holder.thumbImage);
                            } else {
                                // Clearing the drawable keeps a reused holder from showing the
                                // previous result's image when this result has no URL.
                                holder.thumbImage.setImageDrawable(null);
                            }
                        }

                        // Snippet text is parsed as HTML, so markup in the snippet is rendered
                        // rather than shown literally.
                        holder.snippetView.setText(Html.fromHtml(result.getSnippet().getText()));
                        holder.titleView.setText(result.getTitle());

                        Resources resources = Application.getAppResources();
                        // Both the date pattern and the locale come from string resources, so they
                        // can vary per build or language.
                        String dateStr = DateHelper.formatDateForLocale(result.getDate(),
                                resources.getString(R.string.archive_search_date), resources.getString(R.string.custom_locale));

                        // The page label is formatted first and then nested with the date, e.g.
                        // page 12 fills the page string, which then fills the date-page string
                        // together with dateStr.
                        String description = resources.getString(R.string.archive_search_date_page, resources.getString(R.string.page, result.getPage()),
                                dateStr);
                        holder.dateView.setText(description);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the result of authenticating the stored user and decides between opening the
     * provisional catalog and sending the user to the login screen.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {
        private final Activity activity;
        private final int pageToOpen;
        private final Provisional catalog;
        private final SearchResultSet resultSet;

        public AuthenticateUserResponse(Activity activity, Provisional catalog, int pageToOpen, SearchResultSet resultSet) {
            super();

            this.activity = activity;
            this.catalog = catalog;
            this.pageToOpen = pageToOpen;
            this.resultSet = resultSet;
        }

        @Override
        public void onAuthenticated(AuthenticateResponse response) {
            // A null response or one carrying an error both count as a failed authentication.
            boolean authenticated = (response != null && response.getError() == null);

            // Casts the activity, so this callback is only usable from an ArchiveSearchActivity.
            if (authenticated) {
                ((ArchiveSearchActivity) activity).openProvisionalCatalog(catalog, null, pageToOpen, resultSet);
            } else {
                // The extras carry the catalog, start page and narrowed result set so the login
                // screen has what it needs to open the issue afterwards; 9001 is the request code
                // returned to the activity.
                Intent i = new Intent(activity, LoginBuyActivity.class);
                i.putExtra("catalog_id_key", catalog);
                i.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageToOpen);
                i.putExtra("com.velrotor.reader.search_result_set", resultSet);
                activity.startActivityForResult(i, 9001);
            }
        }
    }

    /**
     * Runs the catalog lookup off the main thread and chooses how to open the issue in
     * onPostExecute on the main thread.
     */
    private void openArchiveIssue(View view, final String customer, final int catalogId, final int pageToOpen, final SearchResultSet resultSet) {
        new AsyncTask<Void, Void, Catalog>() {
            public Provisional p;
            public boolean downloadComplete;

            private SearchResultSet pendingResultSet = resultSet;

            @Override
            protected Catalog doInBackground(Void... params) {
                Catalog result = DatabaseHelper.getInstance(
                        Application.getAppContext())
                        .findCatalog(customer, catalogId);

                // The catalog opens directly only when a local record exists and its download is
                // complete.
                downloadComplete = result != null && result.isDownloadComplete();
                // A provisional catalog is loaded only for issues not fully downloaded; any
                // exception is logged and leaves p null, which leads to the not-found toast.
                if (!downloadComplete) {
                    try {
                        p = Provisional.load(customer, catalogId);
                    } catch (Exception e) {
                        L.error(logTag, e.getMessage(), e);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                if (downloadComplete) {
                    SpreadActivity.openCatalog(activity, catalog, pageToOpen, pendingResultSet);
                    // The spinner switched on by the card tap is switched off here and on the
                    // not-found path.
                    activity.setSpinnerState(false);
                } else {
                    if (p != null) {
                        // Not downloaded yet: authenticate with the stored user before opening
                        AuthenticateUserResponse am = new AuthenticateUserResponse(activity, p, pageToOpen, pendingResultSet);
                        // Authenticates with the credentials and device details held by User; the
                        // callback above handles both outcomes.
                        new AuthenticateUser(customer, catalogId, User.getUsername(),
                                User.getPassword(), User.getDeviceId(), User.getDeviceToken(), am).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        String errorString = Application.getAppResources().getString(R.string.publication_not_found);
                        Toast.makeText(activity, errorString, Toast.LENGTH_SHORT).show();
                        activity.setSpinnerState(false);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null sets are ignored, and a result already present keeps its original set, so the first set
     * that supplied a result wins; nothing is notified here.
     */
    public void addResults(SearchResultSet resultSet) {
        if (resultSet != null) {
            for (SearchResult result : resultSet.getResults()) {
                if (!resultSets.containsKey(result)) {
                    resultSets.put(result, resultSet);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (loadingVisible) {
            return resultSets.size() + 1;
        } else {
            return resultSets.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the loading row, e.g. 5 results with loading visible give a
        // count of 6, and position 5 is the loading view.
        return loadingVisible && position >= getItemCount() - 1
                ? viewTypeLoading : viewTypeItem;
    }

    // Hides the loading item once loading is complete and refreshes the list.
    public void setLoadingComplete(boolean complete) {
        // Passing false shows the loading row and passing true hides it; either way the whole list
        // is redrawn.
        loadingVisible = !complete;
        notifyDataSetChanged();
    }

    /**
     * Walks keys in insertion order; a position at or past the result count, such as the loading
     * row, returns null.
     */
    private SearchResult getResultAt(int position) {
        int i = 0;
        for (SearchResult result : resultSets.keySet()) {
            if (i == position) {
                return result;
            }

            i++;
        }
        return null;
    }

    /**
     * Builds a new set holding only the results from path with the same catalog id and customer as
     * filter, keeping the original search query.
     */
    private ArchiveSearchResultSet filterResultSet(final SearchResultSet path, SearchResult filter) {
        List<ArchiveSearchResult> searchResults = new ArrayList<>();
        for (SearchResult result : path.getResults()) {
            if (filter.getCatalogId() == result.getCatalogId() &&
                    filter.getCustomer().equals(result.getCustomer())) {
                searchResults.add((ArchiveSearchResult) result);
            }
        }

        // The total is the filtered count; the -1 arguments are passed unchanged to the set's
        // constructor.
        ArchiveSearchResultSet pendingResultSet = new ArchiveSearchResultSet(-1, searchResults.size(), -1, searchResults);
        pendingResultSet.setSearchQuery(path.getSearchQuery());
        return pendingResultSet;
    }

    /**
     * Lookups stay null when the inflated layout lacks an id, which is why several views are
     * null-checked before use.
     */
    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView snippetView;
        private AspectImageView thumbImage;
        private CardView cardView;

        public ArchiveSearchViewHolder(final View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.archive_search_title);
            dateView = (TextView) itemView.findViewById(R.id.archive_search_date);

            snippetView = (TextView) itemView.findViewById(R.id.archive_search_snippet_text);
            if (snippetView != null) {
                // Caps the snippet at 20 lines so long snippets cannot grow the card without
                // limit.
                snippetView.setMaxLines(20);
            }
            thumbImage = (AspectImageView) itemView.findViewById(R.id.archive_search_thumb_image);
            if (thumbImage != null) {
                thumbImage.updateAspectRatio(1024, 1420);
            }

            cardView = (CardView) itemView.findViewById(R.id.archive_search_cardview);
            if (cardView != null) {
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The position can be NO_POSITION while the list is changing, in which
                        // case the tap is ignored.
                        int position = getAdapterPosition();

                        if (position != RecyclerView.NO_POSITION) {

                            // The spinner is shown before the background lookup and cleared by
                            // openArchiveIssue on the direct-open and not-found paths.
                            activity.setSpinnerState(true);

                            final ArchiveSearchResult searchResult = (ArchiveSearchResult) getResultAt(position);
                            final SearchResultSet path = resultSets.get(searchResult);

                            // Extract the customer, catalog id and page number from the search result
                            final String customer = searchResult.getCustomer();
                            final int catalogId = searchResult.getCatalogId();
                            final int pageToOpen = searchResult.getPage();

                            // The result set needs to only contain results for the same customer and catalog
                            final ArchiveSearchResultSet pendingResultSet = filterResultSet(path, searchResult);

                            openArchiveIssue(view, customer, catalogId, pageToOpen, pendingResultSet);
                        }
                    }
                });
            }
        }
    }
}

package com.velrotor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.ui.parser.ArchiveSearchXMLParser;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

/**
 * Archive search: a search field and the hits of the archive search, a page of rows at a time;
 * a hit opens its edition at the page (ArchiveSearchAdapter).
 */
public class ArchiveSearchActivity extends BaseTvActivity {

    private static final String TAG = ArchiveSearchActivity.class.getSimpleName();

    private View spinner;

    private RecyclerView results;

    private LinearLayoutManager layoutManager;

    private ArchiveSearchAdapter adapter;

    private String query;

    private int offset;

    private int hits;

    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_search_activity);

        spinner = findViewById(R.id.archive_search_spinner);

        layoutManager = new LinearLayoutManager(this);
        results = (RecyclerView) findViewById(R.id.archive_search_results);
        results.setLayoutManager(layoutManager);
        results.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loading row is in sight: the next page of hits.
                if (!loading && offset < hits && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    fetchResults();
                }
            }
        });

        ((TextView) findViewById(R.id.archive_search_query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(view.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    private void search(String searchQuery) {
        query = searchQuery;
        offset = 0;
        hits = 0;
        adapter = new ArchiveSearchAdapter(this);
        results.setAdapter(adapter);
        setSpinnerState(true);
        fetchResults();
    }

    private void fetchResults() {
        loading = true;
        String url = getResources().getString(R.string.url_archive_search, Uri.encode(query),
                Uri.encode(DebugPrefsUtil.getArchiveSearchAcrossPrefixes()), Uri.encode(StringHelper.getSearchLanguage()),
                offset, getResources().getInteger(R.integer.archive_search_rows));
        L.debug(TAG, "Archive search: " + url);
        new ArchiveSearchXMLParser(url) {
            @Override
            protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                loading = false;
                setSpinnerState(false);
                if (resultSet == null) {
                    adapter.setLoadingComplete(true);
                    showErrorDialog(R.string.network_error);
                    return;
                }
                resultSet.setSearchQuery(query);
                hits = resultSet.getHits();
                offset += resultSet.getResults().size();
                adapter.addResults(resultSet);
                adapter.setLoadingComplete(offset >= hits);
            }
        }.execute();
    }

    public void setSpinnerState(boolean showSpinner) {
        spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
    }

    /**
     * Authenticates, downloads and opens the edition at the page, as the kiosk does.
     */
    public void openProvisionalCatalog(Provisional provisional, String articleRef, int page, SearchResultSet resultSet) {
        openProvisional(provisional, articleRef, page);
    }

    @Override
    public void onDownloadDone(boolean isDownloading) {
        setSpinnerState(isDownloading);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Signed in on the login screen: the edition of the hit opens.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                Provisional provisional = (Provisional) data.getSerializableExtra("catalog_id_key");
                int page = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                openProvisional(provisional, data.getStringExtra("refid"), page);
            } else {
                setSpinnerState(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

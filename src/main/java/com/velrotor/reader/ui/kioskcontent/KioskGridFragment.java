/*
 * Loads a list of editions off the main thread and shows them as a grid of labels. onCreateView
 * builds the grid and starts loadProvisionals, whose background task assembles the list from the
 * fragment arguments and the server; onPostExecute then swaps it into gridProvisionals, the list
 * GridAdapter reads, and hides the progress bar. The title given by setTitle lives only in a
 * field, so it is written to the saved state and read back from it. onDestroyView clears
 * recyclerView, which tells a late load that there is no grid left to fill.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A kiosk page with a grid of editions: the archive (the given editions from the max date back,
 * and with the archive on, the older ones the server has), or all editions of a customer.
 */
public class KioskGridFragment extends Fragment implements NotifyKioskContent {

    private static final String TAG = KioskGridFragment.class.getSimpleName();

    private String title;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Written only on the main thread in onPostExecute and read by GridAdapter; the background
     * task builds a separate list, so the adapter never sees a half-filled one.
     */
    private final List<Provisional> gridProvisionals = new ArrayList<>();

    public static KioskGridFragment newInstance(Bundle bundle) {
        KioskGridFragment fragment = new KioskGridFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the title after recreation, since setTitle is not called again then; on a
            // fresh start the field keeps what setTitle set, or null.
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.kiosk_grid_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.kiosk_grid_recycler_view);
        // The number of columns comes from the kiosk_grid_span_count integer resource.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(),
                Application.getAppResources().getInteger(R.integer.kiosk_grid_span_count)));
        recyclerView.setAdapter(new GridAdapter());
        // Runs on every view creation, so coming back to this page reloads the list.
        loadProvisionals();
        return view;
    }

    @SuppressWarnings("unchecked")
    private void loadProvisionals() {
        final Bundle args = getArguments();
        final String customerPrefix = args.getString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment");
        final String folder = args.getString("com.velrotor.areader.folder_in_grid_kiosk_fragment", "");
        final String maxDate = args.getString("com.velrotor.reader.archive_kiosk_fragment_max_provisional_date");
        final boolean enableArchive = args.getBoolean("com.velrotor.areader.enable_archive");
        final Provisional demoProvisional = (Provisional) args.getSerializable("com.velrotor.areader.kiosk_demo_provisional");
        // The unchecked cast holds only if the caller stored a list of Provisional under this key;
        // null here selects the all-editions branch below.
        final List<Provisional> given = (List<Provisional>) args.getSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list");

        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<Provisional>>() {
            @Override
            protected List<Provisional> doInBackground(Void... params) {
                List<Provisional> result = new ArrayList<>();
                // A demo edition, when given, is always the first cell.
                if (demoProvisional != null) {
                    result.add(demoProvisional);
                }
                try {
                    if (given != null) {
                        // The archive: the editions from the max date back (dates compare as
                        // "yyyy-MM-dd" text), then the older ones of the server.
                        for (Provisional provisional : given) {
                            // With no max date every given edition is kept; an edition dated on
                            // the max date itself is kept as well, since compareTo returns 0
                            // there.
                            if (maxDate == null || provisional.getPublished().compareTo(maxDate) <= 0) {
                                result.add(provisional);
                            }
                        }
                        // The server is asked only when the archive is on and a max date bounds
                        // the query. contains relies on Provisional's equals to skip editions
                        // already taken from the given list.
                        if (enableArchive && maxDate != null) {
                            for (Provisional provisional : Provisional.getProvisionals(customerPrefix, folder, maxDate, Bias.PAST)) {
                                if (!result.contains(provisional)) {
                                    result.add(provisional);
                                }
                            }
                        }
                    } else {
                        // Without a given list, the grid shows the customer's editions fetched
                        // with an empty date and Bias.EMPTY.
                        result.addAll(Provisional.getProvisionals(customerPrefix, folder, "", Bias.EMPTY));
                    }
                } catch (IOException e) {
                    // A failed request is only logged: the list built so far, such as the demo and
                    // the filtered given editions, is still returned and shown.
                    L.error(TAG, "IOException: " + e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Provisional> provisionals) {
                // The view may have been destroyed while loading; onDestroyView nulls this field,
                // so the stale result is dropped.
                if (recyclerView == null) {
                    return;
                }
                gridProvisionals.clear();
                gridProvisionals.addAll(provisionals);
                // A full refresh, because the whole list has been replaced.
                recyclerView.getAdapter().notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The label of an edition: Today, Yesterday or its date.
     */
    private static String getLabel(Provisional provisional) {
        String published = provisional.getPublished();
        // Compares the published string with DateHelper's strings for today and yesterday; any
        // other value falls back to the library date.
        if (DateHelper.getToday().equals(published)) {
            return Application.getAppResources().getString(R.string.today);
        } else if (DateHelper.getYesterday().equals(published)) {
            return Application.getAppResources().getString(R.string.yesterday);
        }
        return provisional.getLibraryDate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("title", title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the view as gone for a load that is still running.
        recyclerView = null;
    }

    /**
     * The grid cells show no read marks, so there is nothing here to refresh.
     */
    @Override
    public void notifyCoverCards() {
    }

    @Override
    public void notifyRssCards() {
    }

    private static class GridItemHolder extends RecyclerView.ViewHolder {
        final TextView title;

        GridItemHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.kiosk_grid_item_title);
        }
    }

    private class GridAdapter extends RecyclerView.Adapter<GridItemHolder> {

        @Override
        public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GridItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kiosk_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GridItemHolder holder, int position) {
            // A cell shows only the label that getLabel derives from the edition's date.
            holder.title.setText(getLabel(gridProvisionals.get(position)));
        }

        @Override
        public int getItemCount() {
            return gridProvisionals.size();
        }
    }
}

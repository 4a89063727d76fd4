/*
 * Lists the regions of an edition structure in a single-choice list and tells the host activity
 * which one was tapped. The edition arrives through the fragment arguments, getRegions turns it
 * into the region list once in onCreate, and onCreateView shows that list. The host must implement
 * RegionPickerCallBack. Through it, the fragment learns the current region, which it marks as
 * checked, and it reports whether a tap picked that same region or a new one.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk page that lists the regions of the structure; a tap tells the host which region was
 * picked.
 */
public class RegionPickerFragment extends Fragment implements NotifyKioskContent {

    /**
     * The host of the picker: it switches the kiosk to the picked region.
     */
    public interface RegionPickerCallBack {
        /**
         * Called when the tapped region is not the current one.
         */
        void newRegionSelected(Edition region);

        /**
         * Called when the tapped region matches the current region's label and code.
         */
        void sameRegionSelected();

        /**
         * Compared with a region's label to find the current region.
         */
        String getCustomerPrefix();

        /**
         * Compared with a region's code to find the current region.
         */
        String getFolderId();

        int getKioskId();
    }

    private RegionPickerCallBack regionPickerCallBack;
    private List<Edition> regions;

    /**
     * The edition is stored under "edition" and read back in onCreate, so the fragment can be
     * recreated from its arguments alone.
     */
    public static RegionPickerFragment newInstance(Edition edition) {
        RegionPickerFragment fragment = new RegionPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("edition", edition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The regions of a structure: the children of its first edition, or else its editions, plus
     * the custom region of the debug settings. A null structure has none.
     */
    public static List<Edition> getRegions(Edition structure) {
        List<Edition> regions = new ArrayList<>();
        if (structure != null) {
            List<Edition> editions = structure.getEditions();
            if (editions != null && editions.size() > 0) {
                // Example: a structure with editions [A, B], where A has children [A1, A2], gives
                // [A1, A2]. If A has no children, it gives [A, B]. Only the first edition's
                // children are looked at.
                regions.addAll(editions.get(0).getEditions().size() > 0 ? editions.get(0).getEditions() : editions);
            }
        }
        // The custom region is always appended last. Its label keeps the raw text, and its name is
        // the capitalised form.
        final String region = DebugPrefsUtil.getCustomRegion();
        if (!TextUtils.isEmpty(region)) {
            Edition customRegion = new Edition("custom_region");
            customRegion.setName(StringHelper.capitalize(region));
            customRegion.setLabel(region);
            regions.add(customRegion);
        }
        return regions;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the callback fails at once, so the later calls never meet
        // a null callback.
        if (context instanceof RegionPickerCallBack) {
            regionPickerCallBack = (RegionPickerCallBack) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regions = getRegions((Edition) getArguments().getSerializable("edition"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.region_picker_fragment, container, false);
        ListView list = (ListView) view.findViewById(R.id.region_picker_list);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), R.layout.region_picker_item, regions));
        // In single-choice mode each setItemChecked call clears the previous check, so if several
        // regions match, the last one stays checked.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < regions.size(); i++) {
            if (isCurrentRegion(regions.get(i))) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes regions directly, because the adapter was built on the same
                // list.
                Edition region = regions.get(position);
                if (isCurrentRegion(region)) {
                    regionPickerCallBack.sameRegionSelected();
                } else {
                    regionPickerCallBack.newRegionSelected(region);
                }
            }
        });
        return view;
    }

    /**
     * Both the label and the code must match. TextUtils.equals treats two nulls as equal, so a
     * region without a label or code matches a host that returns null for it.
     */
    private boolean isCurrentRegion(Edition region) {
        return TextUtils.equals(region.getLabel(), regionPickerCallBack.getCustomerPrefix())
                && TextUtils.equals(region.getCode(), regionPickerCallBack.getFolderId());
    }

    /**
     * The picker shows no cards, so both kiosk content notifications do nothing.
     */
    @Override
    public void notifyCoverCards() {
    }

    @Override
    public void notifyRssCards() {
    }
}

/*
 * Shows a catalog's spreads in a FragmentStatePagerAdapter. The SpreadHelper supplies the spread
 * count and each spread by position. getItem builds a new SpreadPageFragment from the catalog, the
 * position and that spread's page numbers.
 */
package com.velrotor.reader.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.utilities.SpreadHelper;

/**
 * The spreads of a catalog for the reader's pager, one SpreadPageFragment each.
 */
public class SpreadAdapter extends FragmentStatePagerAdapter {

    private final Catalog catalog;
    private final SpreadHelper spreadHelper;

    public SpreadAdapter(FragmentManager fragmentManager, Catalog catalog, SpreadHelper spreadHelper) {
        super(fragmentManager);
        this.catalog = catalog;
        this.spreadHelper = spreadHelper;
    }

    @Override
    public int getCount() {
        return spreadHelper.getSpreadCount();
    }

    @Override
    public Fragment getItem(int position) {
        return SpreadPageFragment.newInstance(catalog, position, getSpread(position));
    }

    /**
     * Asks the SpreadHelper each time, so the pager count and the spreads passed to getItem come
     * from the same source.
     */
    public Spread getSpread(int position) {
        return spreadHelper.getSpread(position);
    }
}

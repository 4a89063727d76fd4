package com.velrotor.reader.ui.kioskcontent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velrotor.reader.model.content.Provisional;

import java.util.List;

/**
 * The kiosk's tab pager; it keeps the pages it has made so the kiosk can reach them.
 */
public abstract class KioskFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by pager position, and holds only the pages the pager currently has.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public KioskFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Caching here catches both new pages and pages the state adapter restores, since both come
     * back through instantiateItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before the page is destroyed, so getFragment gives null for a page the pager no
        // longer holds.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page at the position, or null while the pager has not made it.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    public abstract void setCurrentPosition(int position);

    /**
     * The page at the current position has been selected.
     */
    public abstract void onPageSelected();

    public abstract void showToolbarIfNeeded();

    public abstract List<Provisional> getProvisionals();
}

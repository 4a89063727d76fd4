/*
 * A ViewPager that lets SpreadRecyclingImageView children decide whether a horizontal drag scrolls
 * the image instead of turning the page; other views use the standard check.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * dx is negated, the sign ViewPager's own check gives canScrollHorizontally; checkV and the
     * touch point are ignored for the image.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof SpreadRecyclingImageView) {
            //image has it's own scroll handling
            return ((SpreadRecyclingImageView) v).canScrollImage(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

}

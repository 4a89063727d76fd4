/*
 * A horizontal layout that holds the page tabs and records the pager's current position and scroll
 * fraction, asking for a redraw on each update. Its colorizer picks indicator colours by cycling
 * through a list. Here the list holds one colour, so every position gets that same colour.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

class PageBar extends LinearLayout {

    private static class SimpleTabColorizer implements PageBarHorizontalScrollView.TabColorizer {

        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // The modulo cycles through the list, so with one colour position 7 gives index 7 % 1
            // = 0. setColors must have been called before this is used.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }

    private final Paint paint;
    private int position;
    private float positionOffset;
    private final int indicatorThickness;

    private final SimpleTabColorizer colorizer;

    PageBar(Context context) {
        this(context, null);
    }

    PageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips its own drawing by default, so this is needed for invalidate() to
        // lead to a redraw.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        colorizer = new SimpleTabColorizer();
        colorizer.setColors(0xFF33B5E5);

        // A thickness of 3dp in pixels; for example, density 2.0 gives 6px.
        indicatorThickness = (int) (density * 3);

        paint = new Paint();
    }

    void updatePosition(int newPosition, float positionOffset) {
        position = newPosition;
        this.positionOffset = positionOffset;
        invalidate();
    }
}

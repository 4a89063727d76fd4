package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * An item of the navigation drawer, with an icon (id icon) and a title (id title). A locked item
 * (locked="true" in its layout) keeps its normal colours while offline, and backing out of a
 * locked start item closes the app.
 */
public class NavDrawerItemLayout extends LinearLayout {

    private final boolean locked;

    public NavDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read without a namespace, so the layout writes plain locked="true". No attributes, or no
        // such attribute, means not locked.
        locked = attrs != null && attrs.getAttributeBooleanValue(null, "locked", false);
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHighlighted() {
        return locked;
    }
}

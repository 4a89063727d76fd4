package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A navigation drawer item that opens a kiosk; its view id keys the region chosen for it.
 */
public class NavDrawerItemKiosk extends NavDrawerItemLayout {

    /**
     * Adds nothing to NavDrawerItemLayout; only its type and view id set it apart.
     */
    public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

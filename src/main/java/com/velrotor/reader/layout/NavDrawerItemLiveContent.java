/*
 * A web nav-drawer item whose link-handling flags come from three boolean app resources read at
 * construction, not from layout attributes. The title and URL are set from code afterwards.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class NavDrawerItemLiveContent extends NavDrawerItemWeb {

    public NavDrawerItemLiveContent(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = Application.getAppResources();

        // These run after the parent constructor, so they override any values it set for these
        // flags.
        useInternalBrowser = resources.getBoolean(R.bool.navdrawer_link_item_name_internal_browser);
        webViewHandlesLinks = resources.getBoolean(R.bool.navdrawer_link_item_web_view_handles_links);
        forceUseWebView = resources.getBoolean(R.bool.navdrawer_link_item_force_use_web_view);
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        super.setTitle(title);
    }

    public void setUrl(String url) {
        this.url = url;
    }

}

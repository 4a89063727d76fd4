package com.velrotor.reader.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;

/**
 * A navigation drawer item that opens a web page: in the app's web screen when it uses the
 * internal browser or must use the web view, else in the browser.
 */
public class NavDrawerItemWeb extends NavDrawerItemLayout {

    protected boolean useInternalBrowser;
    protected boolean webViewHandlesLinks;
    protected boolean forceUseWebView;
    protected String title;
    protected String url;

    public NavDrawerItemWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item whose url was never set does nothing when clicked.
                if (url == null) {
                    return;
                }
                // WebActivity.open needs an Activity. From any other context the url goes out as
                // ACTION_VIEW, even when the internal browser or the web view is wanted.
                if ((useInternalBrowser || forceUseWebView) && getContext() instanceof Activity) {
                    WebActivity.open((Activity) getContext(), url, title);
                } else {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
    }

    /**
     * The title is kept for the web screen even when the item has no title view to show it.
     */
    public void setTitle(String title) {
        this.title = title;
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}

package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.R;

/**
 * A card that shows a web page.
 */
public class WebCardViewHolder extends ViewHolder {
    /**
     * Loaded by WebViewCardHelper.bindWebCard with the card's url.
     */
    final WebView webView;

    public WebCardViewHolder(View v) {
        super(v);
        webView = (WebView) v.findViewById(R.id.kiosk_webview);
    }
}

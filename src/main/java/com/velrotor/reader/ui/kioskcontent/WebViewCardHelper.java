package com.velrotor.reader.ui.kioskcontent;

import android.webkit.WebViewClient;

import com.velrotor.reader.BaseActivity;

/**
 * Binds a web card: the page of the url, loaded in the card.
 */
public class WebViewCardHelper {

    private final BaseActivity activity;

    public WebViewCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindWebCard(String url, WebCardViewHolder holder) {
        // With a WebViewClient set, links open inside the card instead of being handed to a
        // browser app.
        holder.webView.setWebViewClient(new WebViewClient());
        holder.webView.loadUrl(url);
    }
}

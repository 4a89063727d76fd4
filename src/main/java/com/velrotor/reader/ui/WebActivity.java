/*
 * Opens a URL in an in-app WebView and, when started for an RSS item, offers a share menu for it.
 * The static open methods are the only places that build the intent. onCreate reads the extras
 * back: the title, the URL, and the item, which also decides whether the menu appears.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

/**
 * Shows one web page (an RSS item, the sign-up or password page) inside the app; an RSS item can
 * be shared from it.
 */
public class WebActivity extends BaseActivity {

    private static final String EXTRA_URL = "com.velrotor.reader.web_url";
    private static final String EXTRA_TITLE = "com.velrotor.reader.web_title";
    private static final String EXTRA_RSS = "com.velrotor.reader.web_rss";

    private FullRSS rss;

    /**
     * Without a title the extra is left out, so the screen keeps its default title.
     */
    public static void open(Activity activity, String url) {
        open(activity, url, null);
    }

    /**
     * The whole item goes along as an extra. onCreate reads it back with getSerializableExtra, and
     * its presence turns on the share menu.
     */
    public static void open(Activity activity, FullRSS rss) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_URL, rss.getLink());
        intent.putExtra(EXTRA_TITLE, rss.getTitle());
        intent.putExtra(EXTRA_RSS, rss);
        activity.startActivity(intent);
    }

    public static void open(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open in this screen, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        // Null when the screen was opened with a plain URL.
        rss = (FullRSS) getIntent().getSerializableExtra(EXTRA_RSS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item exists only for an RSS item. Returning true still shows an empty options
        // menu.
        if (rss != null) {
            getMenuInflater().inflate(R.menu.article_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This item comes only from article_menu, which is inflated only when rss is set, so a
        // non-null item is shared.
        if (item.getItemId() == R.id.menu_share) {
            new ShareDialog().shareRss(this, rss);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

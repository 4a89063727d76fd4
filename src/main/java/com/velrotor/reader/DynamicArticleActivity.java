package com.velrotor.reader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.templatepackage.TemplateSet;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.utilities.strings.Replace;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * The article reader of an edition: the article "extra_article_ref" (the first article when opened
 * from the download notification, "extra_from_teaser_or_library") rendered through the root
 * template of the edition's best template set. Rendered pages are kept in the HtmlCache
 * "dynamic_article_html", which a new template package clears. A shown article is marked read.
 */
public class DynamicArticleActivity extends DynamicActivity {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();

    private WebView webView;
    private HtmlCache htmlCache;
    private Article article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        webView = (WebView) findViewById(R.id.article_web_view);

        HtmlCache.HtmlCacheParams params = new HtmlCache.HtmlCacheParams(this, "dynamic_article_html");
        params.initOnCreate = true;
        htmlCache = HtmlCache.getOrCreate(getFragmentManager(), params);
    }

    @Override
    protected void onArticleDataLoaded() {
        String ref = getIntent().getStringExtra("extra_article_ref");
        for (Article candidate : retainFragment.getArticles()) {
            if (ref == null || ref.equals(candidate.getName())) {
                article = candidate;
                break;
            }
        }
        if (article == null) {
            L.warn(TAG, "Article " + ref + " not found in " + customer + "/" + catalogId);
            finish();
            return;
        }
        final Article shown = article;
        HashMap<String, String> query = new HashMap<>();
        query.put("type", "article");
        final TemplateSet set = retainFragment.getTemplateManifest().findBestSet(query, Collections.singletonList(shown));
        if (set == null) {
            L.warn(TAG, "No template set fits article " + ref);
            finish();
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getHtml(set, shown);
            }

            @Override
            protected void onPostExecute(String html) {
                setTitle(shown.getTitleText());
                webView.loadDataWithBaseURL("file://" + set.getPath() + "/", html, "text/html", "utf-8", null);
                shown.setRead();
                invalidateOptionsMenu();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getHtml(TemplateSet set, Article article) {
        String key = set.getPath() + "/" + article.getCustomer() + "/" + article.getCatalogId() + "/" + article.getName();
        String html = htmlCache.getFromMemoryCache(key);
        if (html == null) {
            html = htmlCache.getHtmlFromDiskCache(key);
        }
        if (html == null) {
            try {
                html = render(set, article);
                htmlCache.addHtmlToCache(key, html);
            } catch (IOException e) {
                L.error(TAG, "Unable to read template " + set.getPath(), e);
                html = "";
            }
        }
        return html;
    }

    /**
     * Fills the {SUPERTITLE}, {TITLE}, {SUBTITLE}, {IMAGES} and {CONTENT} placeholders of the set's
     * root template. Images are taken from storage when downloaded, else from their url.
     */
    private static String render(TemplateSet set, Article article) throws IOException {
        String template = FileUtils.readFileToString(new File(set.getPath(), set.getRootTemplate().getRelativePath()), "UTF-8");
        StringBuilder images = new StringBuilder();
        for (Image image : article.getImages()) {
            String url = image.getUrl(false);
            if (image.isCached(url)) {
                url = "file://" + Storage.getStorage().getFile(image.getLocalPath(url)).getAbsolutePath();
            }
            images.append("<figure><img src=\"").append(url).append("\"><figcaption>")
                    .append(image.getCaption()).append("</figcaption></figure>");
        }
        return Replace.from(template)
                .put("SUPERTITLE", article.getSupertitleText())
                .put("TITLE", article.getTitleText())
                .put("SUBTITLE", article.getSubtitleText())
                .put("IMAGES", images)
                .put("CONTENT", article.getContentText())
                .format().toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_menu, menu);
        menu.findItem(R.id.menu_share).setVisible(article != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            new ShareDialog().shareArticle(this, article);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

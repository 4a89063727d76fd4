/*
 * Walks each given list of articles on a background thread. It downloads every image whose url is
 * set and not yet cached, then repeats the walk for each article's child articles, to any depth.
 */
package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the images of the given articles and of their child articles that are not stored yet.
 */
public class DownloadArticleImagesTask extends AsyncTask<List<Article>, Void, Void> {

    private static final String TAG = DownloadArticleImagesTask.class.getSimpleName();

    @SafeVarargs
    @Override
    protected final Void doInBackground(final List<Article>... params) {
        for (List<Article> articles : params) {
            downloadImages(articles);
        }
        return null;
    }

    private void downloadImages(final List<Article> articles) {
        if (articles == null) {
            return;
        }
        for (Article article : articles) {
            // Cancellation is checked once per article, including inside the recursion. A cancel
            // therefore takes effect before the next article, while images of the current article
            // still download.
            if (isCancelled()) {
                return;
            }
            if (article.getImages() != null) {
                for (Image image : article.getImages()) {
                    final String url = image.getUrl(false);
                    if (url == null || url.length() == 0 || image.isCached(url)) {
                        continue;
                    }
                    // A failed image is logged and skipped, so one bad url does not stop the
                    // remaining images.
                    try {
                        image.download(url);
                    } catch (IOException e) {
                        L.warn(TAG, "Could not download image " + url + ": " + e.getMessage());
                    }
                }
            }
            // Runs for every article, with or without images; a null child list returns at once.
            downloadImages(article.getChildArticles());
        }
    }
}

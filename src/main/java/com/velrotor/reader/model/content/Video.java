/*
 * Carries one video of an article; toContentValues writes its three fields under the keys in
 * columns, which match the columns of CREATE_VIDEO.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A video of an article, stored in the "video" table; columns lists its columns in the order the
 * constructor takes them.
 */
public class Video implements Container, Serializable {

    public static final String[] columns = {
            "article_id",
            "video_url",
            "poster_url"
    };

    /**
     * Unlike the other fields, articleId is not final. setArticleId can replace it after
     * construction, and the value it holds when toContentValues runs is the one stored.
     */
    private int articleId;
    private final String videoUrl;
    private final String posterUrl;

    public Video(final int articleId, final String videoUrl, final String posterUrl) {
        this.articleId = articleId;
        this.videoUrl = videoUrl;
        this.posterUrl = posterUrl;
    }

    public void setArticleId(final int articleId) {
        this.articleId = articleId;
    }

    @Override
    public String getTableName() {
        return "video";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("article_id", articleId);
        values.put("video_url", videoUrl);
        values.put("poster_url", posterUrl);
        return values;
    }
}

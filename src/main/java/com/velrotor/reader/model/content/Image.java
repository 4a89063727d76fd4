/*
 * Models an article image with medium and large URLs, a caption and a size, and writes itself as a
 * row of the "images" table. Downloads and cache checks both store a file under the article's
 * catalog paper URL, named by the last path segment of the resource URI.
 */
package com.velrotor.reader.model.content;

import okhttp3.Response;

import android.content.ContentValues;

import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.Serializable;

public class Image implements Container, Serializable {

  private static final String TAG = Image.class.getSimpleName();

    private Article article;
    private final String mediumUrl;
    private final String largeUrl;
    private final String caption;
    private final int width;
    private final int height;

    public Image(Article article, String mediumUrl, String largeUrl, String caption, int width, int height) {
        this.article = article;
        this.mediumUrl = mediumUrl;
        this.largeUrl = largeUrl;
        this.caption = caption;
        this.width = width;
        this.height = height;
    }

    @Override
  public String getTableName() {
    return "images";
  }

  /**
   * Everything after the last slash: a string with no slash comes back whole, and one ending in a
   * slash gives an empty name.
   */
  public String getFileName(String resource) {
    int lastSlash = resource.lastIndexOf('/');
    return resource.substring(lastSlash + 1);
  }

    public String getUrl(boolean largeImage) {
        String url = this.getMediumUrl();

        // The large URL is used only when it is asked for and not empty; largeUrl must be
        // non-null, or this throws.
        if (largeImage && this.getLargeUrl().length() > 0) {
          url = this.getLargeUrl();
        }

        return url;
    }

  public void setArticle(Article article) {
    this.article = article;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // Needs an article, which setArticle may supply after construction.
    values.put("article_id", this.article.getArticleId());
    values.put("medium", this.mediumUrl);
    values.put("large", this.largeUrl);
    values.put("caption", this.caption);
    values.put("width", this.width);
    values.put("height", this.height);
    return values;
  }

  public String getLocalPath(String resourcePath) {
    // Only the file name is kept, so "x/a/img.jpg" and "x/b/img.jpg" in one catalog both map to
    // the same paper URL plus "img.jpg".
    return getArticle().getCatalog().getPaperUrl() + getFileName(resourcePath);
  }

  public Article getArticle() {
    return article;
  }

  public boolean isCached(String resourceURI) {
    String path = getArticle().getCatalog().getPaperUrl();

    String filename = getFileName(resourceURI);
    Storage storage = Storage.getStorage();

    return storage.hasContent(path + filename);
  }

  public long download(String resourceURI) throws IOException {
    String path = getArticle().getCatalog().getPaperUrl();
    String filename = getFileName(resourceURI);
    Storage storage = Storage.getStorage();

      Response networkResponse = null;
      try {
          networkResponse = URLHelper.executeUrl(resourceURI);
          // Returns what writeStream returns; the response is closed in finally whether the write
          // succeeds or throws.
          return storage.writeStream(networkResponse.body().byteStream(), path + filename);
      } finally {
          Utils.closeQuietly(networkResponse);
      }
  }

    public String getMediumUrl() {
        return mediumUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public String getCaption() {
        // A null caption is shown as an empty string.
        return caption != null ? caption : "";
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getDisplayCaption() {
        return getCaption();
    }
}

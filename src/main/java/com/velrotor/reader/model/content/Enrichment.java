/*
 * Models a page zone that also carries a URL and belongs to a Catalog, and writes itself as a row
 * of the "enrichments" table.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class Enrichment extends Zone implements Container {

  private final String url;
  private Catalog catalog;

    public Enrichment(Catalog catalog, String refid, String points, int page, String url, int zIndex) {
        // The catalog may be swapped later through setCatalog, but it must be non-null by the time
        // toContentValues runs.
        super(refid, points, page, zIndex);
        this.catalog = catalog;
        this.url = url;
    }

    @Override
  public String getTableName() {
    return "enrichments";
  }

  public void setCatalog(Catalog catalog) {
    this.catalog = catalog;
  }

  /**
   * The page and the z-order are those the constructor passed on to Zone as page and zIndex.
   */
  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    // Reads the catalog id, so a null catalog throws NullPointerException here.
    values.put("catalogID", catalog.getCatalogId());
    values.put("refid", this.name);
    values.put("path", this.points);
    values.put("page", this.page);
    values.put("url", url);
    values.put("z_position", this.zPosition);
    return values;
  }

  public String getUrl() {
    return url;
  }
}

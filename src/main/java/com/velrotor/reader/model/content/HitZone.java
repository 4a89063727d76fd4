package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Page region stored in the "hitzones" table; its constructor passes height as the Zone z-index.
 */
public class HitZone extends Zone implements Container {

    private static final String TAG = HitZone.class.getSimpleName();
    private Catalog catalog;

    public HitZone(Catalog catalog, String refid, String points, int page, int height) {
        super(refid, points, page, height);
        this.catalog = catalog;
    }

    @Override
    public String getTableName() {
        return "hitzones";
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * The page is taken from width and the z-order from height, matching how the constructor
     * arguments reach Zone.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("catalogID", catalog.getCatalogId());
        values.put("refid", this.name);
        values.put("path", this.points);
        values.put("page", this.width);
        values.put("z_position", this.height);
        return values;
    }
}

package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Page region stored in the "hitzones" table; its constructor passes zPosition as the Zone z-order.
 */
public class HitZone extends Zone implements Container {

    private static final String TAG = HitZone.class.getSimpleName();
    private Catalog catalog;

    public HitZone(Catalog catalog, String refid, String points, int page, int zPosition) {
        super(refid, points, page, zPosition);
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
     * The page and the z-order are those the constructor passed on to Zone.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("catalogID", catalog.getCatalogId());
        values.put("refid", this.name);
        values.put("path", this.points);
        values.put("page", this.page);
        values.put("z_position", this.zPosition);
        return values;
    }
}

package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * An ad stored in the "ads" table, with the image sources it can be shown from. An ad is known by
 * its name, customer and folder; catalogs and pages restrict where it is shown.
 */
public class Ad implements Container, Serializable {

    private final int adId;
    private final AdTypes type;
    private final String name;
    private final String customer;
    private final String url;
    private int timesShown;
    private final String tracking;
    private final String folder;
    private final String catalogs;
    private final String pages;
    private final String dateFrom;
    private final String dateTo;
    private final List<AdSource> adSources;

    public Ad(final int adId, final AdTypes type, final String name, final String customer, final String url, final int timesShown,
              final String tracking, final String folder, final String catalogs, final String pages, final String dateFrom,
              final String dateTo, final List<AdSource> adSources) {
        this.adId = adId;
        this.type = type;
        this.name = name;
        this.customer = customer;
        this.url = url;
        this.timesShown = timesShown;
        this.tracking = tracking;
        this.folder = folder;
        this.catalogs = catalogs;
        this.pages = pages;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.adSources = adSources;
    }

    @Override
    public String getTableName() {
        return "ads";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("ad_id", adId);
        // The type is stored by its value, and a null type leaves the column null.
        values.put("type", type != null ? type.getValue() : null);
        values.put("name", name);
        values.put("url", url);
        // The column is named timesShown, unlike the underscored names of the other columns.
        values.put("timesShown", timesShown);
        values.put("tracking", tracking);
        values.put("folder", folder);
        values.put("catalogs", catalogs);
        values.put("pages", pages);
        values.put("date_from", dateFrom);
        values.put("date_to", dateTo);
        values.put("customer", customer);
        // The ad sources are not part of this row.
        return values;
    }

    /**
     * The values of the "name = ? AND customer = ? AND folder = ?" clause that finds this ad's row.
     */
    public String[] getKeyArgs() {
        // The order must match the placeholders: name, customer, folder. Ads that agree on all
        // three share one row.
        return new String[] { name, customer, folder };
    }

    public int getAdId() {
        return adId;
    }

    public AdTypes getType() {
        return type;
    }

    /**
     * The url the ad leads to when clicked.
     */
    public String getTarget() {
        return url;
    }
}

/*
 * Models a bookmark on one page of a customer's catalog, together with its sync status.
 * toContentValues turns it into database values, and toJson and fromJson convert it to and from
 * server JSON. In that JSON the void field carries deletion: fromJson maps it to DELETE or SYNCED,
 * and toJson sets it true only for DELETE, so a NEW bookmark goes out with void false. Equality
 * and hashing cover customer, catalog, page and refId but not status, so a bookmark keeps its
 * identity while its status changes.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a bookmark.
 */
public class Bookmark implements Container, Serializable {
    private static final String TAG = Bookmark.class.getSimpleName();

    private final String customer;
    private final int catalogId;
    private final int page;
    private final String refId;

    /**
     * The only mutable field, holding NEW, DELETE or SYNCED; it is changed through setStatus.
     */
    private BookmarkStatus status;

    public Bookmark(String customer, int catalogId, int page, String refId, BookmarkStatus status) {
        this.customer = customer;
        this.catalogId = catalogId;
        this.page = page;
        this.refId = refId;
        this.status = status;
    }

    public Bookmark(String customer, int catalogId, int page, String refId) {
        this(customer, catalogId, page, refId, BookmarkStatus.NEW);
    }

    /**
     * The status string must match an enum constant name exactly, which is the form
     * toContentValues writes through name(); valueOf throws IllegalArgumentException for any other
     * text.
     */
    public Bookmark(String customerId, int catalogId, int page, String refId, String status) {
        this(customerId, catalogId, page, refId, BookmarkStatus.valueOf(status));
    }


    /**
     * Create a bookmark from a json object received from the server side.
     */
    public static Bookmark fromJson(final JSONObject json) throws JSONException {
        // void true means the server marks the bookmark removed, so it becomes DELETE; false means
        // it exists there and it becomes SYNCED. getBoolean throws JSONException when the key is
        // missing.
        final boolean isAdd = !json.getBoolean("void");
        final String customer = json.getString("customer");
        final int catalogId = json.getInt("catalog");
        final int page = json.getInt("page");
        final String refId = json.getString("refid");
        BookmarkStatus status = isAdd ? BookmarkStatus.SYNCED : BookmarkStatus.DELETE;
        return new Bookmark(customer, catalogId, page, refId, status);
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }

    /**
     * Sets the sync status of the bookmark.
     */
    public void setStatus(BookmarkStatus status) {
        this.status = status;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("customer", customer);
        contentValues.put("catalog", catalogId);
        contentValues.put("page", page);
        contentValues.put("refid", refId);
        // Stored as the enum constant name, which is the form the String constructor parses back.
        contentValues.put("status", status.name());
        return contentValues;
    }

    /**
     * Which customer's bookmark is this?
     */
    public String getCustomer() {
        return customer;
    }

    /**
     * In which catalog was the bookmark set?
     */
    public int getCatalogId() {
        return catalogId;
    }

    /**
     * Which page in catalog was bookmarked?
     */
    public int getPage() {
        return page;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bookmark bookmark = (Bookmark) o;

        if (catalogId != bookmark.catalogId) return false;
        if (page != bookmark.page) return false;
        // Compares customer and refId without failing on null: two nulls count as equal, and a
        // single null counts as unequal.
        return !(customer != null ? !customer.equals(bookmark.customer) : bookmark.customer != null) &&
                !(refId != null ? !refId.equals(bookmark.refId) : bookmark.refId != null);

    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal bookmarks
        // hash alike whatever their status.
        int result = customer != null ? customer.hashCode() : 0;
        result = 31 * result + catalogId;
        result = 31 * result + page;
        result = 31 * result + (refId != null ? refId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Bookmark (" + Integer.toHexString(hashCode()) + "): " +
                "customer " + customer +
                ", catalog: " + catalogId +
                ", page: " + page +
                ", refid: " + refId +
                ", status: " + status.name();
    }

    public enum BookmarkStatus {
        /**
         * A newly set bookmark.
         */
        NEW,
        /**
         * A deleted bookmark; serialized with {@code void} set to true.
         */
        DELETE,
        /**
         * A bookmark in sync with the server.
         */
        SYNCED
    }

    public String getRefId() {
        return refId;
    }

    public BookmarkStatus getStatus() {
        return status;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("customer", customer);
        json.put("catalog", catalogId);
        json.put("page", page);
        json.put("refid", refId);
        // Both NEW and SYNCED are sent as void false, and only DELETE sends true, matching how
        // fromJson reads the field.
        if (status == BookmarkStatus.DELETE) {
            json.put("void", true);
        } else {
            json.put("void", false);
        }
        return json;
    }
}

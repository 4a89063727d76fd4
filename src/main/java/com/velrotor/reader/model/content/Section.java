package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * A run of pages of a catalog under one name (e.g. "Sport"), stored in the "sections" table. The
 * number gives the order of the section in its catalog, counting from 1.
 */
public class Section implements Container, Serializable {

    private Catalog catalog;
    private final int firstPage;
    private final int lastPage;
    private final int width;
    private final int height;
    private final String name;
    private final int number;

    public Section(final Catalog catalog, final int firstPage, final int lastPage, final int width, final int height, final String name,
                   final int number) {
        // The catalog may be set later through setCatalog. toContentValues throws
        // NullPointerException while it is null.
        this.catalog = catalog;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.width = width;
        this.height = height;
        this.name = name;
        this.number = number;
    }

    /**
     * The first section whose pages include the page, or null if none does.
     */
    public static Section findSection(final List<Section> sections, final int page) {
        // Scans in list order, so with overlapping ranges the earlier section wins. An empty list,
        // or a page outside every range, gives null.
        for (final Section section : sections) {
            if (page >= section.firstPage && page <= section.lastPage) {
                return section;
            }
        }
        return null;
    }

    public void setCatalog(final Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public String getTableName() {
        return "sections";
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // The section number is not written to the row.
        values.put("catalogID", catalog.getCatalogId());
        values.put("first", firstPage);
        values.put("last", lastPage);
        values.put("width", width);
        values.put("height", height);
        values.put("name", name);
        return values;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    /**
     * The number of pages from the first to the last page, both included.
     */
    public int getPageCount() {
        // Both ends count: pages 3 to 6 give 4, and a one-page section gives 1.
        return lastPage - firstPage + 1;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }
}

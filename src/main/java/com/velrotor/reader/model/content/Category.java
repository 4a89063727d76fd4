package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * A category is a range of pages in the catalog with a name.
 */

public class Category implements Container, PaperPart {
    private static final String TAG = Category.class.getSimpleName();

    private final String colors;

    private final int number;

    private Catalog catalog;

    /**
     * Last page in category
     */
    private final int last;

    /**
     * First page in category
     */
    private final int first;

    /**
     * Name of category
     */
    private final String name;

    /**
     * first and last are page numbers that mark the range of the category.
     */
    public Category(Catalog catalog, int first, int last, String name,String colors,int number) {
        this.catalog= catalog;
        this.first = first;
        this.last = last;
        this.name = name;
        this.colors = colors;
        this.number = number;
    }

    @Override
    public String getTableName() {
        return "categories";
    }

    /**
     * Set the parent catatalog for this category
     *
     * @param catalog
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The row is linked by the catalog's database id, so the catalog must be set and saved
        // first.
        contentValues.put("catalogID", catalog.getCatalogId());
        contentValues.put("first", first);
        contentValues.put("last", last);
        contentValues.put("name", name);
        contentValues.put("colors", colors);
        contentValues.put("number",number);
        return contentValues;
    }

    /**
     * Get first page of category
     */
    public int getFirst() {
        return first;
    }

    /**
     * Get last page of category
     */
    public int getLast() {
        return last;
    }

    /**
     * Returns the name of the category.
     */
    @Override
    public String getText() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Category)) return false;

        Category category = (Category) o;

        if (first != category.first) return false;
        if (last != category.last) return false;
        // Equality also compares number, but hashCode leaves it out. This is consistent, because
        // equal objects still hash the same.
        return !(name != null ? !name.equals(category.name) : category.name != null) && number == category.number;

    }

    public int getNumber(){
        return number;
    }


    @Override
    public int hashCode() {
        int result = first;
        result = 31 * result + last;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name + " from " + first + " to "+ last;
    }
}

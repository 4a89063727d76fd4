/*
 * Carries one row of the teasers table in memory. The constructor fills seventeen final fields,
 * toContentValues maps each one to its column for the table that getTableName names, and the
 * getters feed the card views. Read status is looked up on each call rather than stored. The two
 * nested comparators order a list of teasers for display, either by priority alone or page by
 * page.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An article of an issue shown as a card before the issue is opened, stored in the "teasers"
 * table. The constructor takes the fields in the order of the table's columns.
 */
public class Teaser implements Container, Serializable {

    /**
     * Every field is a String or an int, so a Teaser serializes with the default mechanism.
     * customer, folder, externalId, published and sectionNumber are read only by toContentValues.
     * catalog is read only by toContentValues and isArticleRead, and priority only by
     * toContentValues and the comparators.
     */
    private final String customer;
    private final int catalog;
    private final int page;
    private final String refId;
    private final String folder;
    private final String title;
    private final String blurb;
    private final String externalId;
    private final String image;
    private final int version;
    private final String published;
    private final int imageWidth;
    private final int imageHeight;
    private final int priority;
    private final String category;
    private final String sectionName;
    private final int sectionNumber;

    public Teaser(final String customer, final int catalog, final int page, final String refId, final String folder, final String title,
                  final String blurb, final String externalId, final String image, final int version, final String published,
                  final int imageWidth, final int imageHeight, final int priority, final String category, final String sectionName,
                  final int sectionNumber) {
        this.customer = customer;
        this.catalog = catalog;
        this.page = page;
        this.refId = refId;
        this.folder = folder;
        this.title = title;
        this.blurb = blurb;
        this.externalId = externalId;
        this.image = image;
        this.version = version;
        this.published = published;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.priority = priority;
        this.category = category;
        this.sectionName = sectionName;
        this.sectionNumber = sectionNumber;
    }

    @Override
    public String getTableName() {
        return "teasers";
    }

    @Override
    public ContentValues toContentValues() {
        // Each key must equal a column name in CREATE_TEASERS, or the insert of these values
        // fails. A null String field is stored as SQL NULL.
        final ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("page", page);
        values.put("refid", refId);
        values.put("folder", folder);
        values.put("title", title);
        values.put("blurb", blurb);
        values.put("external_id", externalId);
        values.put("image", image);
        values.put("version", version);
        values.put("published", published);
        values.put("image_width", imageWidth);
        values.put("image_height", imageHeight);
        values.put("priority", priority);
        values.put("category", category);
        values.put("section_name", sectionName);
        values.put("section_number", sectionNumber);
        return values;
    }

    public int getPage() {
        return page;
    }

    public String getRefId() {
        return refId;
    }

    public String getTitle() {
        return title;
    }

    public String getBlurb() {
        return blurb;
    }

    public String getImageUrl() {
        return image;
    }

    /**
     * A teaser without an image has an empty image url.
     */
    public boolean hasImage() {
        // Null and the empty string both count as no image, so callers need not null-check
        // getImageUrl before they test this.
        return image != null && image.length() > 0;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getVersion() {
        return version;
    }

    public String getCategory() {
        return category;
    }

    public String getSectionName() {
        return sectionName;
    }

    /**
     * Whether the article this teaser shows was read; read status is kept per catalog number and
     * refid, as for Article.
     */
    public boolean isArticleRead() {
        // The customer is not part of the lookup, so teasers of different customers with the same
        // catalog and refid share one read status.
        return ArticleStatusHelper.hasStatus(catalog, refId);
    }

    /**
     * Sorts by descending priority.
     */
    public static class PriorityComparator implements Comparator<Teaser> {
        @Override
        public int compare(final Teaser one, final Teaser two) {
            // The arguments are swapped to give descending order. Priorities 5 and 2 become
            // Integer.compare(2, 5) = -1, so the teaser with 5 sorts first. Integer.compare also
            // avoids the overflow that subtracting extreme values could cause.
            return Integer.compare(two.priority, one.priority);
        }
    }

    /**
     * Sorts by ascending page, and by descending priority within a page.
     */
    public static class PageAndPriorityComparator implements Comparator<Teaser> {
        @Override
        public int compare(final Teaser one, final Teaser two) {
            // Page decides first, and only teasers on the same page fall through to priority. So
            // page 2 with priority 1 sorts before page 3 with priority 9, and within page 3
            // priority 9 sorts before priority 1.
            if (one.page != two.page) {
                return Integer.compare(one.page, two.page);
            }
            return Integer.compare(two.priority, one.priority);
        }
    }
}

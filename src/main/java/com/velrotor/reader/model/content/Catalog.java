/*
 * Holds one catalog's metadata as a row of the catalogs table, plus a bookmark string of three
 * $-separated fields (page, article, scroll position) that getBookmarkPage reads and
 * setBookmarkPage rewrites by index from the Bookmark enum. deleteCatalog removes the database row
 * first and only then clears dependent state: the template package when no catalog of that
 * customer and folder remains, the spread image cache, the article read statuses and the catalog's
 * files. Paths to page files and thumbnails come from the paper URL plus a formatted resource
 * string per FileType.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog extends AbstractCatalogData implements Serializable, Comparable {
    private static final String TAG = Catalog.class.getSimpleName();
    /**
     * The $ is escaped because it is the end-of-input anchor in a regex; the pattern matches the
     * literal separator.
     */
    private static final Pattern bookmarkSeparatorPattern = Pattern.compile("\\$");

    /**
     * SQL to create the catalogs table in the SQLite database.
     * <p>
     * * contains primaryKey catalogID.
     * * unique constraint {@code cc} on colums (in that order) catalog and customer.
     * * there is a default entry for the partialcontent column ({@code Full}).
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS catalogs " +
            "(catalogID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "bytes INT, " +
            "catalog INT, " +
            "customer VARCHAR(20), " +
            "height INT, " +
            "pages INT, " +
            "published DATE, " +
            "title VARCHAR(40), " +
            "version INT, " +
            "width INT, " +
            "folderID VARCHAR(40), " +
            "star INT default 0, " +
            "bookmark VARCHAR(60), " +
            "type VARCHAR(15), " +
            "partialcontent VARCHAR(16) DEFAULT '" + PartialContent.Full.name() + "', " +
            "edition VARCHAR(40), " +
            "generated DATETIME, " +
            "CONSTRAINT cc UNIQUE (catalog, customer)" +
            ");";

    /**
     * Full unless a constructor argument or setPartialContent says otherwise.
     */
    private PartialContent partialContent = PartialContent.Full;

    private boolean star;

    /**
     * database row id.
     */
    private long catalogId = -1;

    /**
     * Bookmark positions separated by {@code $}, in the order of {@link Bookmark}, i.e.
     * {@code page$article$scrollTo}. If there is no entry, the String is {@code $$}.
     */
    private String bookmarkString = "";

    /**
     * A null partialContent falls back to Full, while an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public Catalog(long catalogId, String customer, String generated,
            String published, int catalog, int pages, int version, int bytes,
            int height, int width, String title, String folderId,
            boolean archive,
            boolean star, String bookmarkString, String partialContent, String edition) {
        super(customer, generated, published, catalog, pages, version, width, height, bytes, folderId, archive, edition);
        this.catalogId = catalogId;
        this.title = title;
        this.star = star;
        this.bookmarkString = bookmarkString;
        this.partialContent = partialContent != null ? PartialContent.valueOf(partialContent) : PartialContent.Full;
    }

    /**
     * The customer and optional folder filter is escaped with sqlEscapeString before being joined
     * into SQL. The package task starts only when the query returns an empty list; a null result
     * removes nothing. deleteCatalog calls this after the row is gone, so the deleted catalog is
     * not counted.
     */
    private static void deleteTemplatePackageIfUnused(String customerId, final String folderId) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(Application.getAppContext());
        String filter = "customer = " + DatabaseUtils.sqlEscapeString(String.valueOf(customerId));
        if (folderId != null && folderId.length() > 0) {
            filter = filter + " AND folderID = " + DatabaseUtils.sqlEscapeString(folderId);
        }

        final List<Catalog> catalogs = databaseHelper.getCatalogs("1", null, filter);

        if (catalogs != null && catalogs.size() == 0) {
            new RemoveTemplatePackageTask(customerId, folderId).execute();
        }
    }

    /**
     * A failed database delete returns false before anything else is touched. After that, a
     * failure to delete the paper directory returns false even though the row, cache and statuses
     * are already cleared. A paper directory that does not exist still counts as success.
     */
    public static boolean deleteCatalog(final Catalog catalog) {

        L.debug(TAG, "Deleting catalog " + catalog);
        if (DatabaseHelper.getInstance().deleteCatalog(catalog)) {
            deleteTemplatePackageIfUnused(catalog.getCustomer(), catalog.getFolderId());

            // Opens the disk-enabled "spreads" cache, clears it and closes it.
            SpreadCache.ImageCacheParams cacheParams = new SpreadCache.ImageCacheParams(Application.getAppContext(), "spreads");
            cacheParams.diskCacheEnabled = true;
            SpreadCache spreadCache = new SpreadCache(cacheParams);
            spreadCache.clearCache();
            spreadCache.close();

            ArticleStatusHelper.clearStatus(catalog.getCatalog());

            Storage storage = Storage.getStorage();
            File paperDir = storage.getFile(catalog.getPaperUrl());

            if (paperDir != null && paperDir.exists()) {
                if (storage.deleteRecursively(paperDir)) {
                    L.debug(TAG, "Deleted path " + paperDir);
                } else {
                    L.error(TAG, "Error deleting path " + paperDir);
                    return false;
                }

                // The customer/catalog directory is removed only when it holds no files after the
                // paper directory is gone; a failure here is not reported.
                if (storage.countFiles(catalog.getCustomer() + "/" + catalog.getCatalog()) == 0) {
		            final File catalogDir = storage.getFile(catalog.getCustomer() + "/" + catalog.getCatalog());
                    if (storage.deleteRecursively(catalogDir)) {
                        L.debug(TAG, "Deleted empty catalog path " + catalogDir);
                    }
                }
            } else {
                L.debug(TAG, "Catalog path doesn't exist " + paperDir);
            }

            return true;
        }

        return false;
    }

    /**
     * Reads and returns the version of the catalog from its info json file.
     * @return version, or -1 if it can't be read
     */
    public int readVersion () {
        // Returns -1 when there is no file, when the file is missing (silently) or unreadable,
        // when the JSON is malformed (both logged), or when the version key is absent (through
        // optInt).
        final String jsonPath = getInfoJsonUrl();
        final File jsonFile = Storage.getStorage().getFile(jsonPath);
        if (jsonFile == null) return -1;
        try {
            final String content = FileUtils.readFileToString(jsonFile);
            final JSONObject jsonObject = new JSONObject(content);
            return jsonObject.optInt("version", -1);
        } catch (FileNotFoundException e) {} catch (JSONException e) {
            L.warn(TAG, e.getMessage(), e);
        } catch (IOException e) {
            L.warn(TAG, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Gets the bookmarked page of a certain field in the bookmark String, defined by an enum.
     *
     * @param page which position in string is wanted? See {@link com.velrotor.reader.model.content.Catalog.Bookmark}
     * @return Value from that position. If nothing exists, -1 is returned.
     */
    public int getBookmarkPage(final Bookmark page) {
        final String bookmarkString = getBookmarkString();

        // Limit -1 keeps trailing empty fields, so "$$" splits into three empty strings instead of
        // none. Example: "12$$" gives 12 for Page and, for Article, an empty field that becomes
        // -1. A non-numeric field makes Integer.valueOf throw NumberFormatException.
        final String[] split = bookmarkSeparatorPattern.split(bookmarkString, -1);
        for (int i = 0; i < split.length; i++) {
            if (page.getValue() == i) {
                return split[i].length() == 0 ? -1 : Integer.valueOf(split[i]);
            }
        }
        return -1;
    }

    /**
     * Formats the path of a {@link com.velrotor.reader.model.FileType} for a specific page.
     * @param fileType
     * @param page
     * @return Formatted path to file on the file system
     */
    public String getFilePath(final FileType fileType, final int page) {
        String path = getPaperUrl();
        // The resource string for the file type is formatted with the page number as its argument
        // and appended to the paper URL.
        path += Application.getAppResources().getString(fileType.getResId(), page);
        return path;
    }

    /**
     * Updates the {@code bookmarkString} at the position defined by {@code bookmark}.
     * @param bookmarkPage new page to bookmark
     * @param bookmark position in the bookmark string
     */
    public void setBookmarkPage(final int bookmarkPage, final Bookmark bookmark) {
        final String bookmarkString = getBookmarkString();

        // Rebuilds the string with the field at the enum's index replaced. Example: "$$" with
        // Article and 7 gives "$7$". When the string has fewer fields than that index, it is
        // rebuilt unchanged.
        final String[] split = bookmarkSeparatorPattern.split(bookmarkString, -1);
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (bookmark.getValue() == i) {
                builder.append(bookmarkPage);
            } else {
                builder.append(split[i]);
            }
            // The separator goes between fields only, so the field count is preserved.
            if (i != split.length - 1){
                builder.append("$");
            }
        }
        this.bookmarkString = builder.toString();
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public void setPartialContent(PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public void setArchive(boolean archive) {
        this.star = archive;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("customer", customer);
        contentValues.put("generated", generated);
        contentValues.put("published", published);
        contentValues.put("catalog", catalog);
        contentValues.put("pages", pages);
        contentValues.put("version", version);
        contentValues.put("bytes", bytes);
        contentValues.put("height", height);
        contentValues.put("width", width);
        contentValues.put("title", title);
        contentValues.put("folderID", folderId);
        // catalogID, star and bookmark are not written here; the row id is assigned by
        // AUTOINCREMENT.
        contentValues.put("type", archive? "archive" : "");
        contentValues.put("partialcontent", partialContent.name());
        contentValues.put("edition", edition);
        return contentValues;
    }

    /**
     * Gets the path to the thumbnail cached on the filesystem.
     */
    public String getThumbnailPath(int page) {
        // Tries the small thumbnail, then the large one, then the default; the last path is
        // returned even when it has no content.
        String thumbnailPath = getFilePath(FileType.SMALL_THUMBNAIL_PAGE, page);
        if(!Storage.getStorage().hasContent(thumbnailPath)) {
            thumbnailPath = getFilePath(FileType.LARGE_THUMBNAIL_PAGE, page);
            if (!Storage.getStorage().hasContent(thumbnailPath)) {
                thumbnailPath = getFilePath(FileType.THUMBNAIL_PAGE, page);
            }
        }
        return thumbnailPath;
    }


    @Override
    public int compareTo(Object object) {
        // Throws ClassCastException for a non-Catalog and orders catalogs by comparing their
        // published strings.
        Catalog catalog = (Catalog) object;
        return this.published.compareTo(catalog.getPublished());
    }

    /**
     * Each value is the index of a field in the $-separated bookmark string.
     */
    public enum Bookmark {
        Page(0),
        Article(1),
        ScrollTo(2);

        private final int value;

        private Bookmark(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Catalog other = (Catalog) o;

        // Equality rests only on the row id, so two unsaved catalogs, both still -1, compare
        // equal.
        if (catalogId != other.catalogId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the long id into the low ones, the same way Long.hashCode
        // does.
        return (int) (catalogId ^ (catalogId >>> 32));
    }

    @Override
    public int getHeight() {
        // A height of zero or less falls back to the default thumbnail height resource.
        return height > 0 ? height : Application.getAppResources().getInteger(R.integer.default_catalog_thumb_height);
    }

    @Override
    public int getWidth() {
        return width > 0 ? width : Application.getAppResources().getInteger(R.integer.default_catalog_thumb_width);
    }

    public long getCatalogId() {
        return catalogId;
    }

    public boolean isArchive() {
        return star;
    }

    public boolean isPortrait() {
        return getWidth() < getHeight();
    }

    public String getBookmarkString() {
        // A null or empty value is replaced by "$$" and stored, so reads and writes of the
        // bookmark fields always start from three fields.
        if (bookmarkString == null || bookmarkString.length() <= 0) bookmarkString = "$$";
        return bookmarkString;
    }

    public PartialContent getPartialContent() {
        return partialContent;
    }

    public String getLockFileName() {
        // Example: customer "abc" and catalog 5 give "kiosk_abc_5.lck".
        return "kiosk_" + getCustomer() + "_" + getCatalog() + ".lck";
    }

    public String getDisplayTitle() {
        if (!TextUtils.isEmpty(title)) {
            // Removes every match of Provisional.titleDatePattern from the title, and uses the
            // edition when the title is empty.
            return Provisional.titleDatePattern.matcher(title).replaceAll("");
        }
        return edition;
    }

    public String getLibraryTitle() {
        // Appends the published date, formatted with the library_date string resource, after the
        // display title.
        return getDisplayTitle() + " - " + DateHelper.formatDate(getPublished(), Application.getAppResources().getString(R.string.library_date));
    }
}

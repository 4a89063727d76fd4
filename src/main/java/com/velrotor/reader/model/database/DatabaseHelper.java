/*
 * Stores and reads the reader app's local SQLite data, including catalogs, their articles with
 * images, bylines and videos, sections, categories, hit zones, enrichments, ads, bookmarks,
 * teasers, template packages and download records. One shared instance opens the database once and
 * serves every query through the same SQLiteDatabase handle. Writes go through insertContainer,
 * which turns any Container into a row and also indexes each Article in the full-text table
 * fts_table. saveContent drives a whole catalog import inside one transaction, and cleanup later
 * removes rows whose catalog or article is gone and rebuilds the search index. Reads turn cursor
 * rows back into model objects by fixed column positions, so the column arrays and the cursor
 * indices must stay in step.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Byline;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.Video;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Process-wide holder of the open database, obtained through getInstance; every method works on
 * the single database field, so all callers share one connection.
 */
public final class DatabaseHelper {

    /**
     * Log tag used for every L call in this class.
     */
    public static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Used to resolve log message resources, including the formatted error strings that embed the
     * failing SQL.
     */
    private final Context context;
    /**
     * Opened once in the constructor and never replaced, so every method of the instance reads and
     * writes through this handle.
     */
    private final SQLiteDatabase database;

    /**
     * Lazily created by initialize; stays null until the first getInstance call.
     */
    private static DatabaseHelper instance = null;

    // Catalog Column array
    private static final String[] catalogColumns = { "catalogID", "customer", "published", "catalog",
            "pages", "version", "bytes", "height", "width", "title",
            "folderID", "star", "bookmark", "type", "partialcontent",
            "edition", "generated" };

    // Article Column array
    private static final String[] articleColumns = { "article_id", "catalogID", "page", "refid",
            "title", "path", "blurb", "content", "byline", "extra",
            "subtitle", "supertitle", "z_position", "external_id", "priority",
            "type", "parent_article", "category_number", "category_name" };

    // Section Column array
    private static final String[] sectionColumns = { "first", "last", "width", "height",
            "name" };

    // Category Column array
    private static final String[] categoryColumns = { "first", "last", "name", "colors",
            "number" };

    // HitZones Column array
    private static final String[] hitZoneColumns = { "refid", "path", "z_position", "page" };

    // Enrichment Column array
    private static final String[] enrichmentColumns = { "refid", "path", "page", "url",
            "z_position" };

    // Images Column array
    private static final String[] imageColumns = { "caption", "width", "height", "small", "medium",
            "large" };

    // Ad Column array
    private static final String[] adColumns = { "ad_id", "type", "name", "url", "timesShown", "tracking",
            "folder", "catalogs", "pages", "date_from", "date_to", "customer" };

    // AdSource Column array
    private static final String[] adSourceColumns = { "id", "source", "type", "resolution",
            "orientation", "width", "height" };

    // Bookmarks Column array
    private static final String[] bookmarkColumns = { "customer", "catalog", "page", "refid",
            "status" };

    // Teaser Column array
    private static final String[] teaserColumns = { "customer", "catalog", "page", "refid",
            "folder", "title", "blurb", "external_id", "image", "version",
            "published", "image_width", "image_height", "priority", "category",
            "section_name", "section_number" };

    /**
     * Chooses which DBOpenHelper accessor the constructor calls; initialize always asks for
     * WRITABLE.
     */
    private static enum DatabaseState {
        WRITABLE, READABLE
    }

    /**
     * Opens "data.db" at schema version 32 through DBOpenHelper, which handles creation and
     * upgrades. Opening happens here, so the first getInstance call pays the cost of any schema
     * upgrade.
     */
    private DatabaseHelper(Context context, DatabaseState dbState) {
        this.context = context;

        DBOpenHelper dbOpenHelper = new DBOpenHelper(context, "data.db", null, 32);
        switch (dbState) {

        case READABLE:
            this.database = dbOpenHelper.getReadableDatabase();
            break;
        case WRITABLE:
        // Any state other than READABLE falls through to a writable handle, so the final field is
        // always assigned.
        default:
            this.database = dbOpenHelper.getWritableDatabase();
            break;
        }
    }

    // Convert a cursor to a article object
    public static Article articleFromCursor(Cursor cursor, Catalog catalog) {

        // Reads the columns in articleColumns order: 0 article_id, 2 page, 3 refid, 4 title, 5
        // path, 6 blurb, then 8 (byline) before 7 (content), 9 extra through 13 external_id, 14
        // priority, 15 type, 16 parent_article, 17 category_number, 18 category_name. Column 1
        // (catalogID) is not read; the caller's catalog is attached instead. Any query passed here
        // must return columns in this order.
        return new Article(cursor.getInt(0), catalog, cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                cursor.getString(8), cursor.getString(7), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getInt(12),
                cursor.getString(13), null, cursor.getInt(14), null, cursor.getString(15), cursor.getInt(16), null, null, cursor.getInt(17),
                cursor.getString(18));
    }

    // Convert a cursor to a catalog object
    private Catalog catalogFromCursor(Cursor cursor) {
        // Column 13 is "type"; only the exact value "archive" marks the catalog as archived, so
        // null or any other text gives false.
        boolean archive = "archive".equals(cursor.getString(13));
        // Column 11 is "star"; only the stored value 1 counts as starred.
        int isStar = cursor.getInt(11);
        // The Catalog constructor takes column 16 ("generated") third, ahead of "published" (2),
        // so its argument order differs from catalogColumns.
        return new Catalog(cursor.getInt(0), cursor.getString(1), cursor.getString(16), cursor.getString(2), cursor.getInt(3), cursor.getInt(4),
                cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10), archive, (isStar == 1),
                cursor.getString(12), cursor.getString(14), cursor.getString(15));
    }

    /**
     * Convenience form that uses the application context, so it can be called before any Activity
     * context is available.
     */
    public static DatabaseHelper getInstance() {
        return getInstance(Application.getAppContext());
    }

    /**
     * The null check here is unsynchronized; two threads that both see null fall into initialize,
     * which checks again under the class lock, so only one instance is ever built.
     */
    public static DatabaseHelper getInstance(Context context) {

        if (instance == null) {
            initialize(context);
        }
        return instance;
    }

    // Builds a where clause matching the start page or the end page
    public static String pageWhereClause(String theColumn, Pages thePages, String theStartString) {
        String whereClause = "";
        if (thePages != null && (thePages.start > 0 || thePages.end > 0)) {
            whereClause = theStartString + "(";
            if (thePages != null && thePages.start > 0) {
                whereClause = whereClause + theColumn + " = " + thePages.start;
            }
            if (thePages != null && thePages.end > 0) {
                // The " OR " separator is needed only when a start term was already written.
                if (thePages.start > 0) {
                    whereClause = whereClause + " OR ";
                }
                whereClause = whereClause + theColumn + " = " + thePages.end;
            }
            whereClause = whereClause + ")";
        }
        return whereClause;
    }

    /**
     * Save bylines to DB
     * 
     * @param articleId
     *            The articleId where the bylines belong
     * @param bylineLists
     *            The list of bylines to store
     */
    private void saveBylines(final int articleId, final List<Byline> bylineLists) {
        if (bylineLists.size() > 0) {

            for (Byline byline : bylineLists) {

                byline.setArticleId(articleId);
            }
            // Runs in its own transaction, which nests inside saveContent's when called during an
            // import.
            insertContainers(bylineLists);
        }
    }

    /**
     * Append customer to where clause for getAds.
     * 
     * @param builder
     *            The string builder that contains the where clause
     * @param customer
     *            The customer to check against
     */
    private void appendCustomerClause(StringBuilder builder, String customer) {

        if (customer != null && customer.length() > 0) {
            if (builder.length() > 0) {
                builder.append(" OR ");
            }

            builder.append("customer").append(" = '").append(customer).append("'");
        }
    }

    /**
     * Determine if an article contains a specific text within the image caption
     * 
     * @param article
     *            The article to scan
     * @param text
     *            The text to scan the article for
     * @return true of the text was found, false if not
     */
    private boolean articleContainsText(Article article, String text) {
        for (Image image : article.getImages()) {
            if (image.getCaption().contains(text) || image.getDisplayCaption().contains(text)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts articles and all child articles into the database recursively
     * 
     * @param catalog
     *            The catalog where these articles are placed
     * @param parentArticle
     *            The parent article
     * @param theArticles
     *            The articles to insert into the database
     * 
     * @return Boolean true if all inserts was successful, if one insert fail
     *         the method returns false
     */

    private boolean insertArticles(Catalog catalog, int parentArticle, List<Article> theArticles) {

        // Starts true, so a null or empty list counts as success.
        boolean test = true;
        if (theArticles != null) {
            for (Article article : theArticles) {
                article.setCatalog(catalog);
                article.setParentArticle(parentArticle);

                // insertContainer returns -1 when the insert fails; that value is still stored as
                // the article id, and the images, bylines, videos and children below are then
                // linked to -1.
                int articleId = (int) insertContainer(article);
                article.setArticleId(articleId);

                // Images need the article back-reference, set after the insert so it carries the
                // new row id.
                if (article.getImages() != null) {
                    for (Image image : article.getImages()) {

                        if (image != null) {
                            image.setArticle(article);
                        }
                    }
                }

                // The insert call sits on the left of && so it always runs even after an earlier
                // failure; the flag only records whether every image insert succeeded.
                test = insertContainers(article.getImages()) && test;
                // saveBylines and saveVideos call size() on these lists, so an article must return
                // non-null byline and video lists.
                saveBylines(article.getArticleId(), article.getBylines());
                saveVideos(article.getArticleId(), article.getVideos());

                List<Article> childArticles = article.getChildArticles();
                if (childArticles != null && childArticles.size() > 0) {
                    // Recursion with this article's row id as the parent; the same && ordering
                    // keeps inserting siblings after a failed subtree.
                    test = insertArticles(catalog, articleId, childArticles) && test;
                }
            }
        }
        return test;
    }

    /**
     * Insert a list of containers into the database Containers are items like
     * Article and Section
     * 
     * @param dbObjects
     *            The containers to insert
     * @return true if all inserts succeeded
     */
    private boolean insertContainers(List<? extends Container> dbObjects) {

        // Wraps the inserts in a transaction of their own. Inside an outer transaction on Android,
        // a nested transaction that ends without being marked successful makes the outer one roll
        // back too.
        return insertContainers(dbObjects, true);
    }

    /**
     * Returns true for a null list. A row counts as failed when insertContainer returns -1, which
     * includes constraint violations it has already caught and logged. All objects are still
     * attempted after a failure; only the success mark is withheld.
     */
    private boolean insertContainers(List<? extends Container> dbObjects, boolean startTransaction) {

        long rowId = 0;
        boolean dbTest = true;

        if (dbObjects != null) {

            try {
                if (startTransaction) {
                    database.beginTransaction();
                }

                // Each insert goes through the synchronized insertContainer, so Articles in the
                // list are also added to the search table.
                for (Container object : dbObjects) {
                    rowId = insertContainer(object);
                    dbTest = rowId != -1 && dbTest;
                }

                // The transaction is marked successful only when every row went in, so one failed
                // row rolls back the whole batch.
                if (dbTest && startTransaction) {
                    database.setTransactionSuccessful();
                }

            } finally {
                // endTransaction runs even when an unchecked exception escapes the loop, so the
                // transaction is never left open.
                if (startTransaction) {
                    database.endTransaction();
                }
            }
        }
        return dbTest;
    }

    /**
     * Create a valid search pattern
     * 
     * @param query
     *            The original query string
     * @return The sanitized search pattern
     */
    private String toSearchPattern(String query) {
        String newQuery = query.replace("\"", "");
        if (!newQuery.endsWith("\"") && !newQuery.endsWith("*")) {
            newQuery += "*";
        } else if (newQuery.endsWith("%")) {
            newQuery = newQuery.substring(0, newQuery.length() - 1);
        }

        return newQuery;
    }

    /**
     * Save videos to the database
     * 
     * @param articleId
     *            The articleId where the videos belongs
     * @param videos
     *            The list of videos to store
     **/
    private void saveVideos(int articleId, List<Video> videos) {
        if (videos.size() > 0) {
            for (Video video : videos) {
                video.setArticleId(articleId);
            }

            insertContainers(videos);
        }
    }

    /**
     * Synchronized on the class and re-checks instance, so concurrent first calls from getInstance
     * still build one helper.
     */
    private static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context, DatabaseState.WRITABLE);
        }
    }

    /**
     * Exposes the shared array itself, so callers can pass it to queries whose rows go through
     * articleFromCursor.
     */
    public static String[] getArticleColumns() {
        return articleColumns;
    }

    /**
     * Key arguments for a stored bookmark, in the same order as the "customer, catalog, page,
     * refid" placeholders used by the bookmark queries.
     */
    private String[] bookmarkArgs(Bookmark bookmark) {
        return bookmarkKeyArgs(bookmark.getCustomer(), bookmark.getCatalogId(), bookmark.getPage(), bookmark.getRefId());
    }

    /**
     * Numbers are turned into strings because selection arguments are bound as text; the order
     * must match "customer = ? AND catalog = ? AND page = ? AND refid = ?".
     */
    private String[] bookmarkKeyArgs(String customer, int catalogId, int page, String refId) {
        return new String[] { customer, "" + catalogId, "" + page, refId };
    }

    /**
     * Looks a catalog up by its row id (catalogID), unlike findCatalog, which uses the catalog
     * number together with the customer. Returns null when no row matches.
     */
    private Catalog getCatalogById(long catalogId) {

        Cursor cursor = null;
        Catalog catalog = null;
        try {
            cursor = database.query("catalogs", catalogColumns, "catalogID = ?",
                    new String[] { catalogId + "" }, null, null, null);

            if (cursor.moveToFirst()) {

                catalog = catalogFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return catalog;
    }

    /**
     * Collects every adsource row sharing the given id; the empty orderBy leaves the row order to
     * SQLite. Returns an empty list when there are none.
     */
    private List<AdSource> getAdSources(int adSourceId) {

        Cursor cursor = null;
        List<AdSource> adSourcesList = new ArrayList<AdSource>(1);
        String whereClause = "id = " + adSourceId;

        try {
            cursor = database.query("adsource", adSourceColumns, whereClause, null, null, null, "");
            if (cursor.moveToFirst()) {
                do {
                    adSourcesList.add(new AdSource(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                            cursor.getInt(5), cursor.getInt(6)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return adSourcesList;
    }

    /**
     * Runs a statement that returns no rows. On SQLException it logs the error resource formatted
     * with the SQL text and returns false instead of throwing.
     */
    private boolean execOrLog(String sql, int errorResId) {
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException e) {
            L.error(TAG, context.getString(errorResId, sql), e);
            return false;
        }
    }

    /**
     * Updates the entry with the given id with the specified parameters.
     * 
     * @param theId
     *            the download id to use.
     * @param theValues
     *            the values to update.
     * @param theWhere
     *            the values to use.
     * @return the number of downloads affected.
     */
    public int updateDownload(long theId, ContentValues theValues, String theWhere) {

        String whereClause = "id = ?";
        if (theWhere != null && theWhere.length() > 0) {
            whereClause += " AND " + theWhere;
        }
        String[] whereArgs = { theId + "" };
        return database.update("downloads", theValues, whereClause, whereArgs);
    }

    /**
     * Removes the package row keyed by customer and folder id; returns the number of rows deleted.
     */
    public int deleteTemplatePackage(TemplatePackage templatePackage) {

        String[] whereArgs = new String[2];
        whereArgs[0] = templatePackage.getCustomer();
        whereArgs[1] = templatePackage.getFolderId();
        return database.delete("template_package", "customer = ? AND folderID = ?", whereArgs);
    }

    /**
     * theDate is bound as a text argument, so rows are compared against it as stored in the
     * published column.
     */
    public int deleteTeasers(String theDate) {
        String[] whereArgs = { theDate + "" };
        // Delete all rows where published < theDate
        return database.delete("teasers", "published < ?", whereArgs);
    }

    /**
     * Creates a download row in its starting state: status 190, counters zeroed, not deleted, with
     * the current time as lastmod. URL columns are written only for the URLs that are present, so
     * absent ones keep the table default. insertOrThrow throws SQLException on failure instead of
     * returning -1; the result is the new row id.
     */
    public long insertDownload(Catalog catalog, DownloadUrls downloadUrls, boolean autoDownload) {
        ContentValues values = new ContentValues();
        values.put("customer", catalog.getCustomer());
        values.put("catalog", catalog.getCatalog());
        values.put("status", 190);
        values.put("deleted", 0);
        values.put("auto_download", autoDownload ? 1 : 0);
        values.put("numfailed", 0);
        values.put("current_bytes", 0);
        values.put("total_bytes", 0);
        values.put("reason", downloadUrls.reason);
        values.put("lastmod", System.currentTimeMillis());
        values.put("errorMsg", "");
        if (downloadUrls.teaserUrl != null) {
            values.put("teaser_url", downloadUrls.teaserUrl);
        }
        if (downloadUrls.vectorUrl != null) {
            values.put("vector_url", downloadUrls.vectorUrl);
        }
        if (downloadUrls.backdropUrl != null) {
            values.put("backdrop_url", downloadUrls.backdropUrl);
        }
        if (downloadUrls.backdropWebpUrl != null) {
            values.put("backdrop_webp_url", downloadUrls.backdropWebpUrl);
        }
        if (downloadUrls.archiveUrl != null) {
            values.put("archive_url", downloadUrls.archiveUrl);
        }

        return database.insertOrThrow("downloads", null, values);
    }

    /**
     * Synchronized on the helper so the main row and its search-table row for an Article are
     * written together without another insert between them. Returns the new row id, or -1 when the
     * insert failed; constraint violations are logged at info level and other SQLite errors at
     * error level, and neither is rethrown.
     */
    public synchronized long insertContainer(Container object) {

        long rowId = -1;

        try {
            // insertOrThrow is used so failures surface as exceptions; the catch blocks below turn
            // them into the -1 result.
            rowId = database.insertOrThrow(object.getTableName(), null, object.toContentValues());

            // Only articles are indexed for search. The search row reuses the new article row id,
            // which searchArticles later reads back as article_id. It is skipped when the main
            // insert threw.
            if (object instanceof Article) {
                ContentValues fullTextSearchTable = ((Article) object).toContentValuesWithId(rowId);
                database.insert("fts_table", null, fullTextSearchTable);
            }

        } catch (SQLiteConstraintException e) {
            L.info(TAG, context.getString(R.string.log_warn_constrain_violated), e);
        } catch (SQLiteException e) {
            L.error(TAG, context.getString(R.string.log_error_inserting_into_database), e);
        }
        return rowId;
    }

    /**
     * Returns the one bookmark matching all four key parts, or null when none does; the cursor is
     * closed on both paths.
     */
    public Bookmark getBookmark(String customer, int catalogId, int page, String refId) {
        String[] whereArgs = bookmarkKeyArgs(customer, catalogId, page, refId);
        Cursor c = null;
        try {
            c = database.query("bookmarks", bookmarkColumns, "customer = ? AND catalog = ? AND page = ? AND refid = ?", whereArgs, null, null, null);
            if (c.moveToFirst()) {
                return new Bookmark(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4));
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The stored teasers of one catalog, in the order they were inserted.
     */
    public List<Teaser> getTeasers(final String customer, final int catalog) {
        final List<Teaser> teasers = new ArrayList<Teaser>();
        final String[] whereArgs = { customer, String.valueOf(catalog) };
        Cursor c = null;
        try {
            c = database.query("teasers", teaserColumns, "customer = ? AND catalog = ?", whereArgs, null, null, null);
            while (c.moveToNext()) {
                teasers.add(new Teaser(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9), c.getString(10),
                        c.getInt(11), c.getInt(12), c.getInt(13), c.getString(14), c.getString(15), c.getInt(16)));
            }
            return teasers;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The catalog number goes straight into the SQL while the customer is bound. On SQLException
     * the failure is logged and null is returned, as it is when nothing matches.
     */
    public Catalog findCatalog(final String customer, final int catalogId) {
        final String whereClause = "catalog = " + catalogId + " AND customer = ?";
        final String[] whereArgs = { String.valueOf(customer) };

        Catalog curCatalog = null;
        Cursor cursor = null;

        try {
            cursor = database.query("catalogs", catalogColumns, whereClause, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                curCatalog = catalogFromCursor(cursor);
            }
        } catch (SQLException e) {
            L.info(TAG, String.format(context.getString(R.string.log_error_db_getting_catalog), whereClause), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return curCatalog;
    }

    /**
     * Finds the category whose page range contains the page, using the first-ordered match.
     * Example: categories spanning 1–4 and 5–9 with page 5 return the second; a page outside every
     * range returns null.
     */
    public Category getCategory(Catalog catalog, int page) {
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        List<Category> categoryList = dbh.getCategories(catalog, "first<=\"" + page + "\" AND last>=\"" + page + "\"");

        if (categoryList.size() > 0) {
            return categoryList.get(0);
        }

        return null;
    }

    /**
     * Builds the package from the first four columns of TemplatePackage.COLUMNS; returns null when
     * no row matches the customer and folder.
     */
    public TemplatePackage getTemplatePackage(String customer, String folderId) {

        TemplatePackage templatePackage = null;
        String[] whereArgs = { customer, folderId };
        Cursor cursor = null;
        try {
            cursor = database.query("template_package", TemplatePackage.COLUMNS, "customer = ? AND folderID = ?", whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                templatePackage = new TemplatePackage(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return templatePackage;
    }

    /**
     * Selects all columns so DownloadInfo.Reader can read the ones it needs; only the first row is
     * used, and null is returned when the id is unknown.
     */
    public DownloadInfo getDownloadInfo(long theId) {
        String[] whereArgs = { theId + "" };
        Cursor cursor = null;

        try {
            cursor = database.query("downloads", null, "id = ? ", whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                DownloadInfo.Reader reader = new DownloadInfo.Reader(cursor);
                return reader.createInfo(context);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Search articles
     * 
     * @param search The text to search for
     * @param catalog The catalog where the articles will be searched if the
     *            catalog is null all catalogs will be searched
     * @return List of articles
     */
    public ArrayList<Article> searchArticles(String search, Catalog catalog) {

        ArrayList<Article> articles = new ArrayList<Article>();
        String match = "fts_table match ?";
        // The raw search string is turned into a prefix pattern, so "econ" matches "economy".
        String[] args = { toSearchPattern(search) };
        String[] matchColumns = { "catalogID", "article_id" };

        Cursor c = null;

        try {
            // The distinct flag collapses repeated catalog/article pairs before articles are
            // loaded.
            c = database.query(true, "fts_table", matchColumns, match, args, null, null, null, null);
            if (c.moveToFirst()) {
                do {

                    Catalog searchCatalog = null;
                    // The search table keeps catalogID as text, so it is parsed before comparing
                    // with the catalog's id.
                    if ((catalog != null && catalog.getCatalogId() == Long.parseLong(c.getString(0))) || catalog == null) {

                        if (catalog == null) {
                            searchCatalog = getCatalogById(Long.parseLong(c.getString(0)));
                        } else {
                            searchCatalog = catalog;
                        }

                        if (searchCatalog != null) {
                            String articleWhereClause = "article_id = " + c.getString(1);
                            // getArticlesWhere limits the query to top-level rows (parent_article
                            // null or -1), so a hit on a child article adds no article here; a
                            // top-level hit returns the article with its children loaded.
                            articles.addAll(getArticlesWhere(searchCatalog, articleWhereClause));
                        }
                    }

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // FTS matching ignores the quotes, so a quoted query is narrowed afterwards to articles
        // that hold the exact phrase. Example: "\"red car\"" is matched as "red car*", then only
        // articles whose title, blurb, content, subtitle, supertitle, extra or an image caption
        // contains "red car" are kept.
        if (search.contains("\"")) {
            List<Article> filteredArticles = new ArrayList<Article>();
            // The quoted phrase is looked for without its quotation marks
            search = search.replace("\"", "");

            for (Article article : articles) {

                // Each text getter must return non-null for this test; an article is kept as soon
                // as any one field contains the phrase.
                if (!article.getTitleText().contains(search) && !article.getBlurbText().contains(search) && !article.getContentText().contains(search)
                        && !article.getSubtitleText().contains(search) && !article.getSupertitleText().contains(search) && !article.getExtra().contains(search)
                        && !articleContainsText(article, search)) {

                    continue;
                } else {
                    filteredArticles.add(article);
                }
            }

            articles = new ArrayList<Article>(filteredArticles);
        }

        return articles;
    }

    /**
     * Gets all ads that match the chosen filters
     * 
     * @param filter the ad type to match, or null for any type
     * @param filterValue an extra where clause, or null
     * @param customer the customer to match, or null
     * @param folder the folder to match, or null
     * @param catalogId the catalog to match, or null
     * @param page the page to match when {@code useOnePage} is true, or null
     * @param useOnePage {@code true} to match ads for the given page, {@code false} to only match ads without pages
     * @return list containing all found ads
     */
    public List<Ad> getAds(AdTypes filter, String filterValue, String customer, String folder, Integer catalogId, Integer page, boolean useOnePage) {

        List<Ad> ads = new ArrayList<Ad>();
        Cursor cursor = null;

        // Get the current date as string on the form "yyyy-MM-dd HH:mm:ss"
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Both the formatter and the calendar use the same fixed zone, so "now" is compared
        // against date_from and date_to in that zone whatever the device's zone is.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        // Example value: "2021-03-04 15:06:07". The text comparison below works because this
        // format sorts the same way as time.
        String currentDateString = simpleDateFormat.format(calendar.getTime());

        // Build where statement
        String whereStatement = "(('" + currentDateString + "' BETWEEN date_from AND date_to) OR date_from = '' AND date_to = '')";

        if (filter != null) {
            // Ad type is compared through its stored string value.
            whereStatement += " AND type = '" + filter.getValue() + "'";
        }

        if (filterValue != null) {
            if (whereStatement.length() > 0) {
                whereStatement += " AND ";
            }

            // filterValue is raw SQL, ANDed in as given.
            whereStatement += filterValue;
        }

        // A resource string listing customers that only see their own ads; the test below is a
        // substring check against it.
        String customersWithAd = Application.getAppResources().getString(R.string.customers_using_specific_ads);
        if (customer != null) {

            if (customersWithAd.contains(customer)) {
                // Customers using specific ads only match their own customer name
                if (whereStatement.length() > 0) {
                    whereStatement += " AND ";
                }
                // Restricted customers see ads with no customer or their own name only.
                whereStatement += "(customer IS NULL OR customer = '" + customer + "')";
            } else {
                // Otherwise also match the main prefix and the additional customers with ads
                if (whereStatement.length() > 0) {
                    whereStatement += " AND ";
                }

                // Other customers also see ads for the main prefix and for each comma-separated
                // extra customer. Example: customer "a", prefix "m", extras "x,y" gives "(customer
                // IS NULL OR customer = 'a' OR customer = 'm' OR customer = 'x' OR customer =
                // 'y')"; empty names are skipped by appendCustomerClause.
                StringBuilder customerStringBuilder = new StringBuilder();
                customerStringBuilder.append("customer IS NULL");
                appendCustomerClause(customerStringBuilder, customer);
                appendCustomerClause(customerStringBuilder, StringHelper.getMainPrefix());

                String customersWithAdsAdditional = StringHelper.getAdditionalCustomersWithAds();
                String[] customerListAdditional = customersWithAdsAdditional.split(",");
                for (String c : customerListAdditional) {
                    appendCustomerClause(customerStringBuilder, c);
                }
                whereStatement += "(" + customerStringBuilder.toString() + ")";
            }
        }

        // Folder "0" is treated like no folder; otherwise ads with an empty folder are matched as
        // well.
        if (folder != null && !folder.equals("0")) {
            if (whereStatement.length() > 0) {
                whereStatement += " AND ";
            }

            whereStatement += "(folder ='' OR folder = '" + folder + "')";

        }

        // Without a single page, only ads not tied to any pages match.
        if (useOnePage == false) {
            if (whereStatement.length() > 0) {
                whereStatement += " AND ";
            }

            whereStatement += "pages = ''";

        } else {

            if (page != null) {
                if (whereStatement.length() > 0) {
                    whereStatement += " AND ";
                }
                // The pages column holds comma-wrapped numbers, so ",3,7," matches page 3 via
                // '%,3,%' while page 13 does not match ",3,".
                whereStatement += "pages LIKE '%," + page + ",%'";
            }
        }

        if (catalogId != null) {

            if (whereStatement.length() > 0) {
                whereStatement += " AND ";
            }
            // Same comma-wrapped match for catalogs; an empty catalogs value means the ad applies
            // to every catalog.
            whereStatement += " (catalogs ='' OR catalogs LIKE '%," + catalogId + ",%')";
        }

        try {

            // Least shown ads first
            cursor = database.query(true, "ads", adColumns, whereStatement, null, null, null, "timesShown ASC", null);
            if (cursor.moveToFirst()) {
                do {

                    // Get the sources of this ad
                    int adsId = cursor.getInt(0);
                    // A separate query per ad fetches its sources by the ad's id.
                    List<AdSource> adSources = getAdSources(adsId);

                    // Column 11 (customer) is passed fourth, ahead of url (3); the rest follow
                    // adColumns order.
                    ads.add(new Ad(adsId, AdTypes.fromValue(cursor.getString(1)), cursor.getString(2), cursor.getString(11), cursor.getString(3), cursor
                            .getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor
                            .getString(10), adSources));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ads;
    }

    /**
     * Loads the image rows for one article. Only the medium (4) and large (5) sizes are passed
     * along, together with caption, width and height; the small column (3) is read by the query
     * but not used.
     */
    public List<Image> getImages(Article article) {
        List<Image> images = new ArrayList<Image>();

        String whereClause = "article_id = " + article.getArticleId();

        Cursor c = null;
        try {
            c = database.query("images", imageColumns, whereClause, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    images.add(new Image(article, c.getString(4), c.getString(5), c.getString(0), c.getInt(1), c.getInt(2)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return images;
    }

    /**
     * Gets a list of articles
     * 
     * @param catalog The catalog where the articles is, if the catalog is null catalogID -1 is used
     * @param parentArticle If the parent article number is more than -1 only childs of that article will be returned.
     * @param whereClause If the whereClause is not null it will be added to the query used to fetch articles
     * @param ordering The order by clause
     * @return List of articles
     */
    public List<Article> getArticles(Catalog catalog, int parentArticle, String whereClause, String ordering) {
        synchronized (Article.class) {
            List<Article> articles = new ArrayList<Article>();

            Cursor c = null;

            String catalogId = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId());
            // A positive parent limits the query to that article's children; -1 selects top-level
            // rows, stored either with a NULL parent or with -1.
            if (parentArticle > -1) {
                catalogId += " AND parent_article = " + parentArticle;
            } else {
                // With parentArticle -1 this gives "(parent_article IS NULL OR parent_article =
                // -1)".
                catalogId += " AND (parent_article IS NULL OR parent_article = " + parentArticle + ")";
            }

            if (whereClause != null) {
                // whereClause is raw SQL ANDed to the catalog and parent filter.
                catalogId += " AND " + whereClause;
            }

            try {
                c = database.query("articles", articleColumns, catalogId, null, null, null, ordering, null);

                if (c.moveToFirst()) {
                    do {

                        Article article = articleFromCursor(c, catalog);

                        List<Image> images = getImages(article);
                        article.setImages(images);
                        article.setBylines(getBylines(article.getArticleId()));

                        // One more query per article: the recursion ends at articles with no
                        // children, where the query returns no rows.
                        article.setChildArticles(getArticles(catalog, article.getArticleId(), null, ordering));

                        articles.add(article);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return articles;
        }
    }

    /**
     * Returns hit zones of the catalog, highest z_position first, optionally limited to the start
     * and end pages. When no page is given, pageWhereClause returns an empty string and the
     * catalog prefix is not applied.
     */
    public List<HitZone> getHitZones(Catalog catalog, Pages thePages) {
        List<HitZone> hitZones = new ArrayList<HitZone>();

        String whereClause = pageWhereClause("page", thePages, "catalogID = " + catalog.getCatalogId() + " AND ");

        Cursor c = null;
        try {
            c = database.query("hitzones", hitZoneColumns, whereClause, null, null, null, "z_position DESC");

            if (c.moveToFirst()) {
                do {
                    // Column 3 (page) is passed before column 2 (z_position) to the HitZone
                    // constructor.
                    hitZones.add(new HitZone(catalog, c.getString(0), c.getString(1), c.getInt(3), c.getInt(2)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return hitZones;
    }

    /**
     * Top-level articles of a catalog ordered by page and then refid, with children attached;
     * whereClause may be null.
     */
    public List<Article> getArticlesWhere(Catalog catalog, String whereClause) {
        return getArticles(catalog, -1, whereClause, "page ASC, refid ASC");
    }

    /**
     * Any argument may be null; all three null return every catalog. On SQLException the rows read
     * so far are returned and the failure is logged.
     */
    public List<Catalog> getCatalogs(String limit, String orderBy, String whereClause) {
        List<Catalog> catalogs = new ArrayList<Catalog>();

        Cursor c = null;
        try {
            c = database.query("catalogs", catalogColumns, whereClause, null, null, null, orderBy, limit);

            if (c.moveToFirst()) {
                do {
                    catalogs.add(catalogFromCursor(c));
                } while (c.moveToNext());
            }
        } catch (SQLException e) {
            L.info(TAG, String.format(context.getString(R.string.log_error_db_getting_catalogs), limit, whereClause, orderBy), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return catalogs;
    }

    /**
     * Fetch bookmarks with one or more states. If {@code states} is empty or null then all bookmarks are returned.
     * 
     * @param states One or more bookmark statuses to filter on
     * @return list of bookmarks
     */
    public List<Bookmark> getBookmarksByStatus(Bookmark.BookmarkStatus... states) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        String selection = null;
        String[] selectionArgs = null;

        if (states != null && states.length > 0) {
            StringBuilder sqlBuilder = new StringBuilder();
            List<String> args = new ArrayList<String>();

            for (int i = 0; i < states.length; i++) {

                if (i > 0) {
                    sqlBuilder.append(" OR ");
                }
                sqlBuilder.append("status").append(" = ?");
                args.add(states[i].name());
            }

            selectionArgs = args.toArray(new String[args.size()]);
            selection = sqlBuilder.toString();
        }

        Cursor c = null;
        try {
            c = database.query("bookmarks", bookmarkColumns, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                do {
                    bookmarks.add(new Bookmark(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bookmarks;
    }

    /**
     * Deletes by the full key; the bookmark's status plays no part in the match.
     */
    public void deleteBookmark(Bookmark bookmark) {
        String[] whereArgs = bookmarkKeyArgs(bookmark.getCustomer(), bookmark.getCatalogId(), bookmark.getPage(), bookmark.getRefId());

        database.delete("bookmarks", "customer = ? AND catalog = ? AND page = ? AND refid = ?", whereArgs);

    }

    /**
     * The key arguments do not include the status, so the row is still found after setStatus
     * changes the object. The passed bookmark is changed in place. A null bookmark is ignored.
     */
    public void updateBookmarkStatus(Bookmark bookmark, Bookmark.BookmarkStatus state) {
        if (bookmark != null) {
            String[] whereArgs = bookmarkArgs(bookmark);
            bookmark.setStatus(state);
            ContentValues values = bookmark.toContentValues();
            database.update("bookmarks", values, "customer = ? AND catalog = ? AND page = ? AND refid = ?", whereArgs);
        }
    }

    /**
     * Imports one catalog's parsed content inside a single transaction. Each batch insert opens a
     * nested transaction, except enrichments, which are inserted directly; a batch whose rows do
     * not all succeed leaves its nested transaction unmarked, which makes the outer transaction
     * roll back when it ends. Synchronized with insertContainer on this helper.
     */
    public synchronized void saveContent(Catalog catalog, List<Article> articles, List<Section> sections, List<Category> categories,
            List<Enrichment> enrichments, List<HitZone> hitzones) {

        boolean categoryTest, articleTest, sectionTest, enrichementTest, hitZoneTest;
        categoryTest = articleTest = sectionTest = enrichementTest = hitZoneTest = true;

        L.info(TAG, context.getString(R.string.log_info_begin_transaction));
        try {
            database.beginTransaction();

            // The save_xml_content resource flag decides whether articles, hit zones and
            // categories are stored; sections and enrichments are stored in every case.
            if (Application.getAppResources().getBoolean(R.bool.save_xml_content)) {
                L.info(TAG, context.getString(R.string.log_info_insert_articles));
                // Top-level articles are saved with parent -1, matching what getArticles expects
                // for top-level rows.
                articleTest = insertArticles(catalog, -1, articles);

                L.info(TAG, context.getString(R.string.log_info_insert_hit_zones));
                // Each content object is linked to the catalog before its insert so its catalogID
                // column is filled.
                if (hitzones != null && hitzones.size() > 0) {
                    for (HitZone hitZone : hitzones) {
                        hitZone.setCatalog(catalog);
                    }
                }
                hitZoneTest = insertContainers(hitzones);

                L.info(TAG, context.getString(R.string.log_info_insert_categories));
                if (categories != null && categories.size() > 0) {
                    for (Category cat : categories) {
                        cat.setCatalog(catalog);
                    }
                }
                categoryTest = insertContainers(categories);
            }

            L.info(TAG, context.getString(R.string.log_info_insert_sections));
            if (sections != null && sections.size() > 0) {
                for (Section section : sections) {
                    section.setCatalog(catalog);
                }
            }
            sectionTest = insertContainers(sections);

            L.info(TAG, context.getString(R.string.log_info_insert_enrichments));
            if (enrichments != null && enrichments.size() > 0) {
                for (Enrichment enrichment : enrichments) {
                    enrichment.setCatalog(catalog);
                }
            }
            enrichementTest = insertContainers(enrichments, false);

            // The combined result only decides whether the success line is logged.
            if (categoryTest && hitZoneTest && articleTest && sectionTest && enrichementTest) {
                L.info(TAG, context.getString(R.string.log_info_transaction_success));
            }

            // Reached only when no exception escaped, so an exception rolls the import back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        L.info(TAG, context.getString(R.string.log_info_end_transaction));
    }

    /**
     * Removes the catalog's teasers by catalog number; returns true only when at least one row was
     * removed.
     */
    public boolean deleteTeasersByCatalog(int catalogId) {
        String[] whereArgs = { catalogId + "" };
        return database.delete("teasers", "catalog = ?", whereArgs) > 0;
    }

    /**
     * Returns true when a row with that id existed and was updated.
     */
    public boolean updateDownloadStatus(long downloadId, int status) {

        String[] whereArgs = { downloadId + "" };
        ContentValues values = new ContentValues();
        values.put("status", status);
        int r = database.update("downloads", values, "id = ?", whereArgs);

        return r > 0;
    }

    /**
     * Writes the control column for one download; returns false when the id matches no row.
     */
    public boolean updateDownloadControl(long downloadId, int control) {

        String[] whereArgs = { downloadId + "" };
        ContentValues values = new ContentValues();
        values.put("control", control);
        int r = database.update("downloads", values, "id = ?", whereArgs);

        return r > 0;
    }

    /**
     * Removes the download row outright; markDownloadDeleted only flags it.
     */
    public boolean deleteDownload(long downloadId) {
        String[] whereArgs = { downloadId + "" };
        return database.delete("downloads", "id = ?", whereArgs) > 0;
    }

    /**
     * The non-short-circuit | makes both deletes run, so the ad sources are removed even when no
     * ad row matched; the result is true if either delete removed a row.
     */
    public boolean deleteAd(Ad currentAd) {
        return (database.delete("ads", "name = ? AND customer = ? AND folder = ?",
                currentAd.getKeyArgs()) > 0)
                | (database.delete("adsource", "id = ?", new String[] { currentAd.getAdId() + "" }) > 0);
    }

    /**
     * All values are bound as arguments; the version is passed as its string form. Returns false
     * after logging when the update throws.
     */
    public boolean updateCatalog(Catalog catalog) {
        boolean test = true;
        final String sql = "UPDATE catalogs SET version = ?, title = ?, width = ?, height = ? WHERE catalogID = ?";
        try {
            database.execSQL(sql, new Object[] { String.valueOf(catalog.getVersion()), catalog.getTitle(), catalog.getWidth(), catalog.getHeight(),
                    catalog.getCatalogId() });
        } catch (SQLException e) {
            L.error(TAG, context.getString(R.string.log_error_updating_catalog, sql), e);
            test = false;
        }
        return test;
    }

    /**
     * Stores the partial-content value's string form in quotes; errors are logged and reported as
     * false by execOrLog.
     */
    public boolean updatePartialContent(Catalog catalog, AbstractCatalogData.PartialContent content) {
        String sql = String.format("UPDATE catalogs SET partialcontent = '%s' WHERE catalogID = %d", content, catalog.getCatalogId());
        return execOrLog(sql, R.string.log_error_updating_catalog_partial_content);
    }

    /**
     * Matches the ad by the key returned from getKeyArgs, which must be in name, customer, folder
     * order; true when a row was updated.
     */
    public boolean updateAd(Ad currentAd) {
        return (database.update("ads", currentAd.toContentValues(), "name = ? AND customer = ? AND folder = ?", currentAd.getKeyArgs()) > 0);
    }

    /**
     * The star column is set to 1 when catalog.isArchive() is true and 0 otherwise; returns false
     * after logging a failed update.
     */
    public boolean updateStar(Catalog catalog) {
        boolean test = true;
        final int star = catalog.isArchive() ? 1 : 0;
        final String sql = String.format("UPDATE catalogs SET star = %d WHERE catalogID = %d", star, catalog.getCatalogId());
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            L.error(TAG, context.getString(R.string.log_error_updating_star, sql), e);
            test = false;
        }
        return test;
    }

    /**
     * Rows are sorted by id descending, so the first row is the newest download for that customer
     * and catalog; -1 when there is none.
     */
    public long getLatestDownloadId(String customer, int catalog) {
        String[] whereArgs = { customer, catalog + "" };
        Cursor cursor = null;
        try {
            cursor = database.query("downloads", new String[] { "id" }, "customer = ? AND catalog = ?", whereArgs, null, null, "id desc");
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
            return -1L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds an article by refid in the catalog and returns the top-level article it belongs to,
     * with children loaded. Example: refid of a child whose parent_article is 12 returns article
     * 12; a top-level row returns itself. Returns null when nothing matches.
     */
    public Article getArticle(Catalog catalog, String refId) {
        String catalogId = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId());
        Cursor cursor = null;

        String finalWhereClause = "refid = ?";
        String[] whereArgs = { String.valueOf(refId) };

        finalWhereClause = catalogId + " AND " + finalWhereClause;

        try {
            cursor = database.query("articles", DatabaseHelper.getArticleColumns(), finalWhereClause, whereArgs, null, null, null, null);
            if (cursor.moveToFirst()) {
                // A top-level article has no parent (-1) and is returned itself
                final int parentArticleId = cursor.getInt(16) > -1 ? cursor.getInt(16) : cursor.getInt(0);
                if (parentArticleId > -1) {
                    finalWhereClause = "article_id = '" + parentArticleId + "'";
                    // Goes through getArticles so the result has images, bylines and children, and
                    // only top-level rows can match.
                    final List<Article> articleList = getArticles(catalog, -1, finalWhereClause, null);

                    if (articleList.size() > 0) {
                        return articleList.get(0);
                    }

                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Gets bylines associated to an article
     * 
     * @param articleId The articleId from where we want list of bylines
     * @return list of bylines
     */
    public ArrayList<Byline> getBylines(int articleId) {
        ArrayList<Byline> bylines = new ArrayList<Byline>();
        String[] whereArgs = { articleId + "" };

        Cursor cursor = null;
        try {
            cursor = database.query("byline", Byline.COLUMNS, "article_id = ?", whereArgs, null, null, null);

            while (cursor.moveToNext()) {
                bylines.add(new Byline(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bylines;
    }

    /**
     * Gets videos associated to an article
     * 
     * @param articleId The articleId from where we want list of videos
     * @return list of videos
     */
    public ArrayList<Video> getVideos(int articleId) {
        ArrayList<Video> videos = new ArrayList<Video>();
        String[] whereArgs = { articleId + "" };

        Cursor cursor = null;
        try {
            cursor = database.query("video", Video.columns, "article_id = ?", whereArgs, null, null, null);

            while (cursor.moveToNext()) {
                videos.add(new Video(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }

    /**
     * Returns one article per NEW or SYNCED bookmark: the lowest-page article with that refid
     * whose catalog has the bookmark's catalog number and customer. All catalogs are loaded once
     * up front and matched in memory, and the attached catalog is null when none matches.
     */
    public List<Article> getBookmarkedArticles() {
        List<Article> bookmarkedOpenArticleList = new ArrayList<Article>();
        List<Bookmark> activeBookmarks = getBookmarksByStatus(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.SYNCED);

        List<Catalog> openCatalogs = getCatalogs(null, null, null);
        Cursor cursor = null;

        try {
            for (Bookmark activeBookmark : activeBookmarks) {

                String[] whereArgs = { activeBookmark.getRefId(), String.valueOf(activeBookmark.getCatalogId()), activeBookmark.getCustomer() };
                // The subquery turns the bookmark's catalog number and customer into catalog row
                // ids; the limit of 1 keeps only the first page's hit.
                cursor = database.query("articles", DatabaseHelper.getArticleColumns(),
                        "refid = ? AND catalogID IN (SELECT catalogID FROM catalogs WHERE catalog = ? AND customer = ?)", whereArgs,
                        null, null, "page ASC", "1");
                if (cursor.moveToFirst()) {
                    do {
                        Catalog currentCatalog = null;
                        for (Catalog openCatalog : openCatalogs) {
                            if (openCatalog.getCatalog() == activeBookmark.getCatalogId() && openCatalog.getCustomer().equals(activeBookmark.getCustomer())) {
                                currentCatalog = openCatalog;
                                break;
                            }
                        }
                        final Article article = DatabaseHelper.articleFromCursor(cursor, currentCatalog);
                        article.setImages(getImages(article));
                        article.setBylines(getBylines(article.getArticleId()));
                        // Children are loaded with page ordering, so each bookmarked article comes
                        // with its full subtree.
                        article.setChildArticles(getArticles(currentCatalog, article.getArticleId(), null, "page ASC"));
                        bookmarkedOpenArticleList.add(article);
                    } while (cursor.moveToNext());
                }
                // Each per-bookmark cursor is closed before the next query; the finally block
                // covers the one open when an exception is thrown.
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookmarkedOpenArticleList;
    }

    /**
     * Writes the catalog's bookmark string in quotes; a failure is logged and returned as false.
     */
    public boolean updateBookmark(Catalog catalog) {

        final String sql = String.format("UPDATE catalogs SET bookmark = '%s' WHERE catalogID = %d", catalog.getBookmarkString(),
                catalog.getCatalogId());
        return execOrLog(sql, R.string.log_error_updating_bookmark);
    }

    /**
     * Returns an open cursor over all download rows, newest first; the caller must close it.
     */
    public Cursor queryDownloads() {
        return database.query("downloads", null, null, null, null, null, "id desc");
    }

    /**
     * Deletes the catalog only when it has no bookmarks; otherwise it is kept and marked as
     * holding bookmark content only. Returns true when kept, when exactly one catalog row was
     * deleted, or after a logged SQLException; false when no row matched. Content in other tables
     * stays until cleanup.
     */
    public boolean deleteCatalog(Catalog catalog) {
        boolean catalogExist = true;
        String[] whereArgs = { "" + catalog.getCatalogId() };

        // Bookmarks are matched by catalog number only, not by customer.
        List<Bookmark> bookmarks = getBookmarksForCatalog(catalog);

        int deletedRows = 0;

        try {

            if (bookmarks == null || bookmarks.isEmpty()) {

                // The search table stores catalogID as text, so it is cast to a number to match
                // the bound id.
                database.delete("fts_table", "CAST(catalogID AS NUMERIC) = ?", whereArgs);
                deletedRows = database.delete("catalogs", "catalogID = ?", whereArgs);

                catalogExist = deletedRows == 1;
            } else {
                updatePartialContent(catalog, AbstractCatalogData.PartialContent.Bookmarks);
            }

        } catch (SQLException e) {
            L.debug(TAG, context.getString(R.string.log_error_deleting_catalogid), e);
            catalogExist = true;
        }

        L.debug(TAG, String.format(context.getString(R.string.log_rows_affected_when_deleting), deletedRows));

        return catalogExist;
    }

    /**
     * Checks whether at least one article row matches, without building any objects; the limit "1"
     * stops after the first row. Shares the Article.class lock with getArticles.
     */
    public boolean hasArticles(Catalog catalog, String whereClause) {
        synchronized (Article.class) {

            Cursor cursor = null;
            boolean exists = false;
            String catalogId = "catalogID = " + (catalog == null ? -1L : catalog.getCatalogId());
            if (whereClause != null) {
                catalogId += " AND " + whereClause;
            }

            try {
                cursor = database.query("articles", DatabaseHelper.getArticleColumns(), catalogId, null, null, null, null, "1");
                exists = cursor.moveToFirst();

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return exists;
        }
    }

    /**
     * Flags every download of the customer's catalog as deleted without removing the rows; true
     * when any row changed.
     */
    public boolean markDownloadDeleted(String customer, int catalog) {

        String[] whereArgs = { customer, catalog + "" };
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        int r = database.update("downloads", values, "customer = ? AND catalog = ?", whereArgs);
        return r > 0;
    }

    /**
     * Picks the catalog's highest-priority article with a non-empty title that has a matching
     * image row. Reading articles.* through articleFromCursor relies on the table's column order
     * matching articleColumns. Only images are attached, not bylines or children; null when no
     * article qualifies.
     */
    public Article getFeaturedArticle(Catalog currentCatalog) {
        Cursor c = null;
        Article featuredArticle = null;
        try {

            String sql = "select articles.* from articles natural join images where catalogID=? and title != '' order by priority desc limit 1";
            c = database.rawQuery(sql, new String[] { String.valueOf(currentCatalog.getCatalogId()) });
            if (c.moveToFirst()) {

                featuredArticle = articleFromCursor(c, currentCatalog);

                List<Image> images = getImages(featuredArticle);
                featuredArticle.setImages(images);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return featuredArticle;
    }

    /**
     * catalog must not be null. The optional whereClause is raw SQL ANDed to the catalog filter,
     * and results are ordered by their first page.
     */
    public List<Category> getCategories(Catalog catalog, String whereClause) {
        List<Category> categories = new ArrayList<Category>();

        Cursor c = null;

        String catalogId = "catalogID = " + catalog.getCatalogId();

        if (whereClause != null) {
            catalogId += " AND " + whereClause;
        }

        try {
            c = database.query("categories", categoryColumns, catalogId, null, null, null, "first ASC");

            if (c.moveToFirst()) {
                do {
                    Category cat = new Category(catalog, c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4));
                    categories.add(cat);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return categories;
    }

    /**
     * Removes rows left behind by deleted catalogs, then rebuilds the search index. Articles go
     * before images, bylines and videos, so those checks also catch rows whose articles were just
     * removed. None of this runs in a transaction.
     */
    public void cleanup() {
        L.debug(TAG, "Cleaning up database");
        int r = database.delete("categories", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + r + " categories");
        r = database.delete("hitzones", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + r + " hitzones");
        r = database.delete("enrichments", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + r + " enrichments");
        r = database.delete("sections", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + r + " sections");
        r = database.delete("articles", "catalogID not in ( select catalogID from catalogs )", null);
        L.debug(TAG, "Cleaned up " + r + " articles");
        r = database.delete("images", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + r + " images");
        r = database.delete("byline", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + r + " bylines");
        r = database.delete("video", "article_id not in ( select article_id from articles )", null);
        L.debug(TAG, "Cleaned up " + r + " videos");

        // Re-create fts table since we removed some articles
        database.execSQL("DROP TABLE fts_table");
        // The recreated table must keep the column layout that
        // Article.toContentValuesWithIdAndCatalog and toContentValuesWithId write into.
        database.execSQL("CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);");

        // Re-fill FTS-table with the remaining articles
        Cursor cursor = database.query("articles", DatabaseHelper.getArticleColumns(), null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // No catalog object is needed to build index values; the catalogID comes straight from
            // column 1 of the row.
            Article article = articleFromCursor(cursor, null);
            ContentValues values = article.toContentValuesWithIdAndCatalog(article.getArticleId(), cursor.getInt(1));
            database.insert("fts_table", null, values);
        }
        cursor.close();
        L.debug(TAG, "Done with cleanup");
    }

    /**
     * Returns the catalog's sections ordered by first page and numbered from 1 in that order. A
     * catalog without stored sections gets one section covering pages 1 to the page count, sized
     * and named like the catalog. A null catalog gives an empty list.
     */
    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<Section>();

        try {
            int sectionNumber = 1;

            if (catalog != null) {

                String whereClause = "catalogID = " + catalog.getCatalogId();
                Cursor c = null;
                try {
                    c = database.query("sections", sectionColumns, whereClause, null, null, null, "first");

                    if (c.moveToFirst()) {
                        do {
                            // sectionNumber counts rows in the order read, so numbers follow page
                            // order and not any stored value.
                            final Section section = new Section(catalog, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), sectionNumber++);
                            sections.add(section);
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                // Add a section if none are defined - whole catalog is one section named after the catalog title.
                if (sections.isEmpty()) {
                    Section section = new Section(catalog, 1, catalog.getPages(), catalog.getWidth(), catalog.getHeight(), catalog.getTitle(), 1);
                    sections.add(section);
                }
            }
        } catch (NullPointerException e) {
            L.error(TAG, e.getMessage(), e);
        }
        return sections;
    }

    /**
     * Removes all content rows of the catalog while keeping the catalog row itself. Images,
     * bylines and videos are removed per top-level article returned by getArticlesWhere; rows tied
     * to child articles are left for cleanup, which deletes those whose article is gone. Returns
     * true when any row was deleted.
     */
    public boolean deleteCatalogContent(Catalog catalog) {
        boolean success = false;
        String[] whereArgs = { "" + catalog.getCatalogId() };

        int deletedRows = 0;
        // Child rows must be deleted before the article rows, because the article ids are read
        // from those rows.
        for (Article article : getArticlesWhere(catalog, null)) {
            String[] articleId = { article.getArticleId() + "" };
            deletedRows += database.delete("images", "article_id = ?", articleId);
            deletedRows += database.delete("byline", "article_id = ?", articleId);
            deletedRows += database.delete("video", "article_id = ?", articleId);
        }
        deletedRows += database.delete("articles", "catalogID = ?", whereArgs);
        deletedRows += database.delete("categories", "catalogID = ?", whereArgs);
        deletedRows += database.delete("hitzones", "catalogID = ?", whereArgs);
        deletedRows += database.delete("enrichments", "catalogID = ?", whereArgs);
        deletedRows += database.delete("sections", "catalogID = ?", whereArgs);

        L.debug(TAG, "Deleted " + deletedRows + " rows of content");
        success = deletedRows > 0;

        return success;

    }

    /**
     * Matches bookmarks by catalog number only, so bookmarks of another customer with the same
     * number are included.
     */
    public List<Bookmark> getBookmarksForCatalog(Catalog catalog) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        final String[] whereArgs = { "" + catalog.getCatalog() };
        Cursor cursor = null;
        try {
            cursor = database.query("bookmarks", bookmarkColumns, "catalog = ?", whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    bookmarks.add(new Bookmark(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmarks;
    }
}

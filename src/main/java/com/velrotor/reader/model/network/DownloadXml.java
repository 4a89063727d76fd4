/*
 * Fetches one customer's catalog XML and stores the parsed catalog and its content in the
 * database, but only when no stored catalog exists or the stored one yields no articles. download
 * creates a lock file in private app storage before fetching and deletes it in a finally block. It
 * returns the parsed articles, or null when nothing needed fetching. Storing runs under the
 * Article class lock: a first sync inserts a new container and takes its id as catalogId, while a
 * later sync deletes the stored content first. The catalog is then updated and its articles,
 * sections, categories, enrichments and hit zones saved.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class DownloadXml {
    private static final String logTag = DownloadXml.class.getSimpleName();

    private final Context context;
    private final boolean includeBookmarks;
    private final String customer;
    private final int catalogNumber;
    private final String lockFileName;
    /**
     * Not final, because prepareCatalog overwrites it with the inserted container id on a first
     * sync.
     */
    private long catalogId;

    /**
     * The catalogId parameter is the stored catalog's row id, which is later written into the
     * catalog as its id.
     */
    public DownloadXml(Context context, String customer, int catalogNumber, String lockFileName, long catalogId, boolean includeBookmarks) {
        this.context = context;
        this.customer = customer;
        this.catalogNumber = catalogNumber;
        this.lockFileName = lockFileName;
        this.catalogId = catalogId;
        this.includeBookmarks = includeBookmarks;
    }

    private Catalog storeCatalog(CatalogXmlParser parser) {
        // Holding the Article class lock keeps the delete, update and save of a catalog from
        // interleaving with other blocks synchronized on that class.
        synchronized(Article.class) {
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
            final Catalog catalog = parser.getCatalog();

            if (includeBookmarks) {
                catalog.setPartialContent(AbstractCatalogData.PartialContent.Bookmarks);
            }

            prepareCatalog(databaseHelper, catalog);

            // Must follow prepareCatalog, which replaces catalogId with the new container id on
            // the first sync.
            catalog.setCatalogId(catalogId);

            databaseHelper.updateCatalog(catalog);

            databaseHelper.saveContent(catalog, parser.getArticles(), parser.getSections(), parser.getCategories(), parser.getEnrichments(), parser.getHitZones());
            return catalog;
        }
    }

    private void prepareCatalog(DatabaseHelper databaseHelper, Catalog catalog) {
        // The lookup uses this object's customer and catalogNumber, not the fields of the parsed
        // catalog.
        Catalog storedCatalog = databaseHelper.findCatalog(
                customer, catalogNumber);
        // First sync
        if (storedCatalog == null) {
            catalogId = databaseHelper.insertContainer(catalog);
        } else {
            L.debug(logTag, "Deleting catalog content for stored " + catalog.getCustomer() + ", " + catalog.getFolderId());
            // The stored content is removed before saveContent writes the new set, so the new
            // content replaces it.
            databaseHelper.deleteCatalogContent(storedCatalog);
        }
    }

    private List<Article> parseArticles() throws IOException {
        CatalogXmlParser parser = fetchCatalog();

        // Storing finishes before the articles are returned, so callers get articles already
        // written to the database.
        storeCatalog(parser);
        return parser.getArticles();
    }

    private CatalogXmlParser fetchCatalog() throws IOException {
        InputStream inputStream = null;
        Response response = null;

        // uniqueId is null when the preference was never set, and it is then formatted into the
        // URL as the text "null".
        SharedPreferences prefs = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        String uniqueId = prefs.getString("preference_unique_id", null);

        final Resources resources = Application.getAppResources();

        final String urlString = resources.getString(R.string.url_content, customer, catalogNumber, uniqueId);

        final CatalogXmlParser parser = new CatalogXmlParser();
        try {
            response = URLHelper.executeUrl(urlString);
            inputStream = response.body().byteStream();
            parser.parse(inputStream);
        } catch (XmlPullParserException e) {
            L.error(logTag, "XmlPullParserException: " + e.getMessage(), e);
            // Parser errors reach callers as an IOException with the original exception as cause.
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs after success and failure alike.
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(response);
        }
        return parser;
    }

    /**
     * Creates an empty lock file. Failures are logged and do not stop the download.
     */
    private void createLockFile() {
        try {
            context.openFileOutput(lockFileName, Context.MODE_PRIVATE).close();
        } catch (FileNotFoundException e) {
            L.error(logTag, context.getString(R.string.log_debug_creating_lock_file, lockFileName));
        } catch (IOException e) {
            L.warn(logTag, context.getString(R.string.log_warn_closing_stream));
        }
    }

    public List<Article> download() throws IOException {
        try {
            DatabaseHelper db = DatabaseHelper.getInstance();
            Catalog catalog = db.findCatalog(customer, catalogNumber);

            // Fetching runs only when the catalog is missing or getArticlesWhere(catalog, null)
            // returns none. For example, a stored catalog with 12 articles skips straight to
            // finally, and download returns null.
            if (catalog == null || db.getArticlesWhere(catalog, null).size() == 0) {
                createLockFile();
                return parseArticles();
            }
        } finally {
            // Runs on every exit, including the skip path where no lock file was made. In that
            // case the logged result of deleteFile may be false.
            boolean deleted = context.deleteFile(lockFileName);
            L.debug(logTag, context.getString(R.string.log_debug_deleting_lock_file, deleted));
        }
        return null;
    }
}

/*
 * Defines the reader's SQLite schema as CREATE statements and runs them when the database is first
 * made. On an upgrade it drops every table named in TABLES and runs onCreate again, so all stored
 * rows are lost and the schema is rebuilt from scratch. Table and column names here must match the
 * keys the model classes put into ContentValues, as for teasers and video.
 */
package com.velrotor.reader.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.utilities.L;

/**
 * Creates the tables of the reader database. The columns are the ones DatabaseHelper and the
 * model classes' toContentValues read and write.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DBOpenHelper.class.getSimpleName();

    /**
     * The column order of articles is the order of DatabaseHelper's article columns, because
     * {@code select articles.*} is read by position. No column but article_id may be shared with
     * images, which is joined to it naturally.
     */
    private static final String CREATE_ARTICLES = "CREATE TABLE IF NOT EXISTS articles ("
            + "article_id INTEGER PRIMARY KEY AUTOINCREMENT, catalogID INTEGER, page INTEGER, refid TEXT, "
            + "title TEXT, path TEXT, blurb TEXT, content TEXT, byline TEXT, extra TEXT, "
            + "subtitle TEXT, supertitle TEXT, z_position INTEGER, external_id TEXT, priority INTEGER, "
            + "type TEXT, parent_article INTEGER, category_number INTEGER, category_name TEXT);";

    /**
     * article_id carries no key or uniqueness, so one article may have several image rows; the
     * same holds for byline and video.
     */
    private static final String CREATE_IMAGES = "CREATE TABLE IF NOT EXISTS images ("
            + "article_id INTEGER, small TEXT, medium TEXT, large TEXT, caption TEXT, width INTEGER, height INTEGER);";

    private static final String CREATE_BYLINE = "CREATE TABLE IF NOT EXISTS byline ("
            + "article_id INTEGER, author TEXT, email TEXT);";

    private static final String CREATE_VIDEO = "CREATE TABLE IF NOT EXISTS video ("
            + "article_id INTEGER, video_url TEXT, poster_url TEXT);";

    private static final String CREATE_SECTIONS = "CREATE TABLE IF NOT EXISTS sections ("
            + "catalogID INTEGER, first INTEGER, last INTEGER, width INTEGER, height INTEGER, name TEXT);";

    private static final String CREATE_CATEGORIES = "CREATE TABLE IF NOT EXISTS categories ("
            + "catalogID INTEGER, first INTEGER, last INTEGER, name TEXT, colors TEXT, number INTEGER);";

    private static final String CREATE_HITZONES = "CREATE TABLE IF NOT EXISTS hitzones ("
            + "catalogID INTEGER, refid TEXT, path TEXT, page INTEGER, z_position INTEGER);";

    private static final String CREATE_ENRICHMENTS = "CREATE TABLE IF NOT EXISTS enrichments ("
            + "catalogID INTEGER, refid TEXT, path TEXT, page INTEGER, url TEXT, z_position INTEGER);";

    private static final String CREATE_BOOKMARKS = "CREATE TABLE IF NOT EXISTS bookmarks ("
            + "customer TEXT, catalog INTEGER, page INTEGER, refid TEXT, status TEXT);";

    private static final String CREATE_ADS = "CREATE TABLE IF NOT EXISTS ads ("
            + "ad_id INTEGER PRIMARY KEY, type TEXT, name TEXT, url TEXT, timesShown INTEGER DEFAULT 0, tracking TEXT, "
            + "folder TEXT, catalogs TEXT, pages TEXT, date_from TEXT, date_to TEXT, customer TEXT);";

    private static final String CREATE_ADSOURCE = "CREATE TABLE IF NOT EXISTS adsource ("
            + "id INTEGER, source TEXT, type TEXT, resolution TEXT, orientation TEXT, width INTEGER, height INTEGER);";

    private static final String CREATE_TEASERS = "CREATE TABLE IF NOT EXISTS teasers ("
            + "customer TEXT, catalog INTEGER, page INTEGER, refid TEXT, folder TEXT, title TEXT, blurb TEXT, "
            + "external_id TEXT, image TEXT, version INTEGER, published TEXT, image_width INTEGER, image_height INTEGER, "
            + "priority INTEGER, category TEXT, section_name TEXT, section_number INTEGER);";

    /**
     * control is 0 (run) or 1 (paused) and prioritize_page 0 (none) unless a download sets them.
     */
    private static final String CREATE_DOWNLOADS = "CREATE TABLE IF NOT EXISTS downloads ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, customer TEXT, catalog INTEGER, status INTEGER, "
            + "control INTEGER DEFAULT 0, auto_download INTEGER DEFAULT 0, prioritize_page INTEGER DEFAULT 0, "
            + "deleted INTEGER DEFAULT 0, numfailed INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT 0, "
            + "current_bytes INTEGER DEFAULT 0, lastmod INTEGER, errorMsg TEXT, teaser_url TEXT, vector_url TEXT, "
            + "backdrop_url TEXT, backdrop_webp_url TEXT, archive_url TEXT, reason TEXT);";

    private static final String CREATE_TEMPLATE_PACKAGE = "CREATE TABLE IF NOT EXISTS template_package ("
            + "customer TEXT, folderID TEXT, hash TEXT, path TEXT);";

    /**
     * This statement alone has no IF NOT EXISTS, so onCreate throws if fts_table already exists.
     * onUpgrade therefore has to drop it before calling onCreate. FTS4 columns take no types, and
     * the table answers full-text MATCH queries over the listed columns.
     */
    private static final String CREATE_FTS_TABLE = "CREATE VIRTUAL TABLE fts_table USING FTS4 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";

    /**
     * Every table that onCreate makes must appear here. A table left out survives an upgrade with
     * its old columns, because its CREATE ... IF NOT EXISTS then does nothing; for fts_table,
     * onCreate would fail.
     */
    private static final String[] TABLES = { "catalogs", "articles", "images", "byline", "video", "sections",
            "categories", "hitzones", "enrichments", "bookmarks", "ads", "adsource", "teasers", "downloads",
            "template_package", "fts_table" };

    /**
     * name is the database file and version the schema version. SQLiteOpenHelper calls onCreate
     * when no database exists yet, and onUpgrade when the stored version is lower than this one.
     * Both happen only when a database is first requested.
     */
    public DBOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        L.debug(TAG, "Creating database tables");
        // None of these tables declares a foreign key, so the order of creation has no effect on
        // whether it succeeds.
        db.execSQL(Catalog.CREATE_TABLE_SQL);
        db.execSQL(CREATE_ARTICLES);
        db.execSQL(CREATE_IMAGES);
        db.execSQL(CREATE_BYLINE);
        db.execSQL(CREATE_VIDEO);
        db.execSQL(CREATE_SECTIONS);
        db.execSQL(CREATE_CATEGORIES);
        db.execSQL(CREATE_HITZONES);
        db.execSQL(CREATE_ENRICHMENTS);
        db.execSQL(CREATE_BOOKMARKS);
        db.execSQL(CREATE_ADS);
        db.execSQL(CREATE_ADSOURCE);
        db.execSQL(CREATE_TEASERS);
        db.execSQL(CREATE_DOWNLOADS);
        db.execSQL(CREATE_TEMPLATE_PACKAGE);
        db.execSQL(CREATE_FTS_TABLE);
    }

    /**
     * An older schema is dropped and created anew.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        L.info(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // IF EXISTS means a table the old schema never had does not stop the loop.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Rebuilding through onCreate keeps the schema defined in one place. SQLiteOpenHelper runs
        // onUpgrade inside a transaction, so a failure leaves the old version in place.
        onCreate(db);
    }
}

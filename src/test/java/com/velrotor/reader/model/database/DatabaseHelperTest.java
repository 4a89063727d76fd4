/*
 * Checks the database helper end to end. Before each test a sample paper is parsed and saved; the
 * tests then read back catalogs, articles, sections, categories and hit zones, store bookmarks,
 * delete catalogs and keep download rows. Saving needs the catalog row first: insertContainer
 * stores the catalog, findCatalog reads it back with its row id, and only that read-back catalog
 * is passed to saveContent. After each test the helper's database is closed and its singleton slot
 * cleared.
 */
package com.velrotor.reader.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.network.DownloadInfo;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper dbh;
    /**
     * The saved catalog as read back from the database, so it carries its row id; every query in
     * the tests is made against it.
     */
    private Catalog catalog;

    @Before
    public void saveSamplePaper() throws Exception {
        final CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(getClass().getResourceAsStream("/database/paper.xml"));

        dbh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // insertContainer returns the new row id, and the read-back catalog must report that same
        // id as its catalog id.
        final long rowId = dbh.insertContainer(parser.getCatalog());
        catalog = dbh.findCatalog("demo", 1234);
        assertEquals(rowId, catalog.getCatalogId());

        // The lists come from the parser but are saved against the read-back catalog, because the
        // parsed catalog has no row id yet.
        dbh.saveContent(catalog, parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());
    }

    @After
    public void forgetDatabase() throws Exception {
        closeDatabaseHelper();
    }

    /**
     * The helper is a process-wide singleton, while each test has its own app and database file:
     * tests that open it close it afterwards.
     */
    public static void closeDatabaseHelper() throws Exception {
        // Reads the private static instance field; null means no test opened the helper, and then
        // nothing needs closing.
        final Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) {
            // The open database is closed before the slot is cleared, so the connection does not
            // stay open while the next test's helper is made.
            final Field database = DatabaseHelper.class.getDeclaredField("database");
            database.setAccessible(true);
            ((SQLiteDatabase) database.get(helper)).close();
            // Setting the field to null takes the closed helper out of the singleton slot.
            instance.set(null, null);
        }
    }

    /**
     * Reads back the catalog stored in setUp and checks that its fields survive the round trip
     * through the table unchanged.
     */
    @Test
    public void kioskReadsTheSavedCatalog() {
        assertEquals("Demo Daily", catalog.getTitle());
        assertEquals("2016-09-01", catalog.getPublished());
        assertEquals(4, catalog.getPages());
        assertEquals(3, catalog.getVersion());
        assertEquals(1024, catalog.getWidth());
        assertEquals(1366, catalog.getHeight());
        assertEquals("dd", catalog.getFolderId());

        // Filtering on customer demo and ordering by published, newest first, returns just the one
        // saved catalog.
        final List<Catalog> catalogs = dbh.getCatalogs(null, "published DESC", "customer = 'demo'");
        assertEquals(1, catalogs.size());
        assertEquals(1234, catalogs.get(0).getCatalog());
        // The same catalog twice breaks the unique constraint and is not stored again
        assertEquals(-1, dbh.insertContainer(catalog));
    }

    /**
     * Reads back the articles saved in setUp with their images, bylines, videos and child
     * articles, then looks up articles by refid, by featured status and by search.
     */
    @Test
    public void readerReadsArticlesWithTheirImagesBylinesAndChildren() {
        // The where text is raw SQL added to the article query; requiring a non-empty title gives
        // exactly two articles, a1 and then a3, and a1s is reached only as a child of a1.
        final List<Article> articles = dbh.getArticlesWhere(catalog, "title IS NOT NULL AND title <> '' ");
        assertEquals(2, articles.size());

        final Article first = articles.get(0);
        assertEquals("a1", first.getName());
        assertEquals(1, first.getPage());
        assertEquals("Harbour reopens", first.getTitleText());
        assertEquals("Sup", first.getSupertitleText());
        assertEquals("Short blurb", first.getBlurbText());
        assertEquals(9500, first.getPriority());
        assertEquals("News", first.getCategoryName());
        assertEquals("ext-1", first.getExternalId());

        final Image image = first.getImages().get(0);
        assertEquals("http://h/m.jpg", image.getMediumUrl());
        assertEquals("http://h/l.jpg", image.getLargeUrl());
        assertEquals("Quay", image.getCaption());
        assertEquals(800, image.getWidth());
        assertEquals(600, image.getHeight());

        assertEquals("Jane Doe", first.getBylines().get(0).getAuthor());
        assertEquals(1, first.getVideos().size());
        assertEquals("a1s", first.getChildArticles().get(0).getName());
        assertEquals("a3", articles.get(1).getName());

        // A child's refid leads to its parent article
        assertEquals("a1", dbh.getArticle(catalog, "a1s").getName());
        // A top-level article's refid leads to itself
        assertEquals("a3", dbh.getArticle(catalog, "a3").getName());
        // The featured article is the highest priority one that has an image
        assertEquals("a1", dbh.getFeaturedArticle(catalog).getName());
        // Search is expected to find a3 for a bare word and also for a quoted phrase.
        assertEquals("a3", dbh.searchArticles("Cup", catalog).get(0).getName());
        assertEquals("a3", dbh.searchArticles("\"Cup final\"", catalog).get(0).getName());
    }

    /**
     * Sections, categories and hit zones come back in separate queries, each scoped to the saved
     * catalog.
     */
    @Test
    public void readerReadsSectionsCategoriesAndHitZones() {
        final List<Section> sections = dbh.getSections(catalog);
        assertEquals(2, sections.size());
        assertEquals("Sport", sections.get(1).getName());
        assertEquals(3, sections.get(1).getFirstPage());

        final List<Category> categories = dbh.getCategories(catalog, null);
        assertEquals(2, categories.size());
        // getCategory is called with 4 and returns the category numbered 2, so the argument is not
        // matched against the category number.
        assertEquals(2, dbh.getCategory(catalog, 4).getNumber());

        final Pages pages = new Pages();
        pages.start = 3;
        // With only start set to 3, the test expects a single hit zone, the one named a3.
        final List<HitZone> hitZones = dbh.getHitZones(catalog, pages);
        assertEquals(1, hitZones.size());
        assertEquals("a3", hitZones.get(0).getName());
    }

    /**
     * Two editions hold an article named a1, and the bookmark decides which edition's copy is
     * returned.
     */
    @Test
    public void aBookmarkedArticleComesFromTheBookmarksCatalog() throws Exception {
        // The next edition has an article with the same refid
        final String paper = IOUtils.toString(getClass().getResourceAsStream("/database/paper.xml"), StandardCharsets.UTF_8)
                .replace("<catalog>1234</catalog>", "<catalog>1235</catalog>").replace("Harbour reopens", "Harbour closes");
        // Parsing the altered copy gives catalog 1235, whose a1 is titled Harbour closes; the
        // bookmark names 1235, so the expected title shows the article is read from that catalog
        // and not from 1234.
        final CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(new ByteArrayInputStream(paper.getBytes(StandardCharsets.UTF_8)));
        dbh.insertContainer(parser.getCatalog());
        dbh.saveContent(dbh.findCatalog("demo", 1235), parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());

        dbh.insertContainer(new Bookmark("demo", 1235, 1, "a1", Bookmark.BookmarkStatus.NEW));
        assertEquals("Harbour closes", dbh.getBookmarkedArticles().get(0).getTitleText());
    }

    /**
     * Deleting a catalog is expected to keep it while a bookmark refers to it and to remove it
     * once the bookmark is gone.
     */
    @Test
    public void deletingACatalogRemovesItsContentUnlessItHasBookmarks() {
        // With a bookmark on a1 the delete still returns true, but the catalog row stays and is
        // marked as holding only bookmark content.
        dbh.insertContainer(new Bookmark("demo", 1234, 1, "a1", Bookmark.BookmarkStatus.NEW));
        assertTrue(dbh.deleteCatalog(catalog));
        assertEquals(AbstractCatalogData.PartialContent.Bookmarks.name(),
                dbh.findCatalog("demo", 1234).getPartialContent().name());

        // Once the bookmark is removed, the same delete removes the catalog row entirely.
        dbh.deleteBookmark(dbh.getBookmark("demo", 1234, 1, "a1"));
        assertTrue(dbh.deleteCatalog(catalog));
        assertNull(dbh.findCatalog("demo", 1234));

        // cleanup is expected to remove content left behind by the deleted catalog, so neither the
        // article check nor a search over all catalogs finds anything.
        dbh.cleanup();
        assertFalse(dbh.hasArticles(catalog, null));
        assertTrue(dbh.searchArticles("Cup", null).isEmpty());
    }

    /**
     * Checks that a download row keeps the status, control, priority and auto-download values that
     * getDownloadInfo gives back, and that the row can be updated, marked deleted and removed.
     */
    @Test
    public void downloadRowsKeepTheStateTheDownloadServiceReads() {
        // URLs passed as null are stored and read back as null, as the backdropUrl assertion
        // shows.
        final DownloadUrls urls = new DownloadUrls("http://h/t", "http://h/v", null, null, "http://h/a", "auth");
        // The latest download id for the catalog's customer and number must be this new row's id.
        final long id = dbh.insertDownload(catalog, urls, true);
        assertEquals(id, dbh.getLatestDownloadId("demo", 1234));

        DownloadInfo info = dbh.getDownloadInfo(id);
        // A new row starts with status 190, control 0 and no prioritized page, and its
        // auto-download flag is the true passed to insertDownload.
        assertEquals(190, info.status);
        assertEquals(0, info.control);
        assertEquals(0, info.prioritizePage);
        assertTrue(info.autoDownload);
        assertEquals("http://h/v", info.urls.vectorUrl);
        assertNull(info.urls.backdropUrl);

        // Updating the control value and setting the deleted mark are separate calls that each
        // report success; the mark is found by customer and catalog number rather than by row id.
        assertTrue(dbh.updateDownloadControl(id, 1));
        assertTrue(dbh.markDownloadDeleted("demo", 1234));
        info = dbh.getDownloadInfo(id);
        assertEquals(1, info.control);
        assertTrue(info.deleted);

        // After deleteDownload the row is gone, and getDownloadInfo gives null instead of
        // throwing.
        assertTrue(dbh.deleteDownload(id));
        assertNull(dbh.getDownloadInfo(id));
    }
}

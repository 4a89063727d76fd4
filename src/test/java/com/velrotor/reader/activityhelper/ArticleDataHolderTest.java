/*
 * Tests ArticleDataHolder loading a catalog that is stored only as a row in DatabaseHelper. In the
 * first test the holder fetches the articles from the content server and marks the stored catalog
 * as having full content. In the second, a retained fragment still holding edition 1001's lists
 * must not supply them when edition 1002 opens. After each test the holder's cache is cleared and
 * the database helper closed, so neither singleton carries state into the next test.
 */
package com.velrotor.reader.activityhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleDataHolderTest {

    @After
    public void forgetDatabaseAndHolder() throws Exception {
        ArticleDataHolder.getInstance().clearCache();
        DatabaseHelperTest.closeDatabaseHelper();
    }

    @Test
    public void readerLoadsAStoredCatalogFetchingItsArticlesWhenNoneAreStored() {
        ContentServer.start();
        final DatabaseHelper dbh = DatabaseHelper.getInstance();
        // As the kiosk stores it: the catalog row only, its articles not yet fetched
        dbh.insertContainer(new Catalog(-1, "reader", null, "2016-09-01", 1001, 4, 1, 1024, 1448, 0, "Reader North", "north",
                false, false, null, "Limited", null));

        final ArticleDataHolder holder = ArticleDataHolder.getInstance();
        // loadArticleData returns true once the catalog and its articles are loaded.
        assertTrue(holder.loadArticleData("reader", "north", 1001, false, 0, true, true, true, null));

        assertEquals(1001, holder.getCatalog().getCatalog());
        final List<Article> articles = holder.getArticles();
        // These counts and names are what the content server serves for catalog 1001: two
        // articles, the second on page 3, two sections, and Sport as the second category.
        assertEquals(2, articles.size());
        assertEquals("n1001-a1", articles.get(0).getName());
        assertEquals(3, articles.get(1).getPage());
        assertEquals(2, holder.getSections().size());
        assertEquals("Sport", holder.getCategories().get(1).getText());
        // Loading writes back to the database: the stored row now reports Full partial content.
        assertEquals(AbstractCatalogData.PartialContent.Full, dbh.findCatalog("reader", 1001).getPartialContent());
    }

    @Test
    public void anotherCatalogTakesNoListsOfTheRetainedFragmentsCatalog() {
        ContentServer.start();
        final DatabaseHelper dbh = DatabaseHelper.getInstance();
        for (int number : new int[] { 1001, 1002 }) {
            dbh.insertContainer(new Catalog(-1, "reader", null, "2016-09-01", number, 4, 1, 1024, 1448, 0, "Reader North", "north",
                    false, false, null, "Limited", null));
        }
        final DynamicActivity.RetainFragment fragment = new DynamicActivity.RetainFragment();
        final ArticleDataHolder holder = ArticleDataHolder.getInstance();
        assertTrue(holder.loadArticleData("reader", "north", 1001, false, 0, true, false, false, fragment));
        // Clearing the holder's cache here leaves the fragment as the only place that still holds
        // edition 1001.
        holder.clearCache();

        // The fragment still holds edition 1001 and its lists when edition 1002 opens
        assertTrue(holder.loadArticleData("reader", "north", 1002, false, 0, true, false, false, fragment));

        assertEquals(1002, holder.getCatalog().getCatalog());
        assertEquals("n1002-a1", holder.getArticles().get(0).getName());
        // The fragment's lists are replaced with edition 1002's as well.
        assertEquals("n1002-a1", fragment.getArticles().get(0).getName());
    }
}

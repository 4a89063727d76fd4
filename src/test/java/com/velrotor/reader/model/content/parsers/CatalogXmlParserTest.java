/*
 * Checks that the catalog XML parser turns one paper document into a catalog and lists of
 * articles, sections, categories, enrichments and hit zones, with parsed children linked back to
 * their owners by identity. The parser is used in two steps: parse a stream, then read each list
 * from its getter. Some values are checked only through toContentValues, the column map each
 * object gives for its database row.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CatalogXmlParserTest {

    @Test
    public void paperBecomesACatalogWithItsArticlesAndPageRegions() throws IOException, XmlPullParserException {
        final CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(getClass().getResourceAsStream("/model/catalog.xml"));

        final Catalog catalog = parser.getCatalog();
        // The catalog's row map is read by column name for the type, the generated timestamp and
        // the edition.
        final ContentValues row = catalog.toContentValues();
        assertEquals("Demo Daily", catalog.getTitle());
        assertEquals("demo", catalog.getCustomer());
        assertEquals(1234, catalog.getCatalog());
        assertEquals(4, catalog.getPages());
        assertEquals(3, catalog.getVersion());
        assertEquals(1024, catalog.getWidth());
        assertEquals(1366, catalog.getHeight());
        assertEquals(2048000, catalog.getBytes());
        assertEquals("dd", catalog.getFolderId());
        assertEquals("archive", row.getAsString("type"));
        assertEquals("2016-09-01 04:00:00", row.getAsString("generated"));
        assertEquals("Morning", row.getAsString("edition"));

        assertEquals(1, parser.getArticles().size());
        final Article article = parser.getArticles().get(0);
        // Each article holds the very catalog instance that the parser returns, not an equal copy.
        assertSame(catalog, article.getCatalog());
        assertEquals(1, article.getPage());
        assertEquals("a1", article.getName());
        assertEquals(4, article.getPolygon().size());
        assertEquals(9500, article.getPriority());
        assertEquals("Main title", article.getTitleText());
        assertEquals("Sub", article.getSubtitleText());
        assertEquals("<p>Body text</p>", article.getRawContent());
        assertEquals("Sport", article.getCategoryName());
        assertEquals(2, article.getCategoryNumberValue());
        assertEquals("Jane Doe", article.getBylines().get(0).getAuthor());
        assertEquals("Cap", article.getImages().get(0).getCaption());
        // Images point back to the article that contains them, again by identity.
        assertSame(article, article.getImages().get(0).getArticle());
        assertEquals("http://h/l.jpg", article.getImages().get(0).getUrl(true));
        assertEquals(1, article.getVideos().size());
        assertEquals("a1s", article.getChildArticles().get(0).getName());
        // Unsaved articles all have the id -1 and are still told apart
        assertNotEquals(article, article.getChildArticles().get(0));
        assertEquals(2, article.toContentValues().getAsInteger("z_position").intValue());

        assertEquals(2, parser.getSections().size());
        // Index 1 is the second parsed section: number 2, starting at page 3 and covering two
        // pages.
        final Section sport = parser.getSections().get(1);
        assertEquals(2, sport.getNumber());
        assertEquals(3, sport.getFirstPage());
        assertEquals(2, sport.getPageCount());
        // A section that has not been saved has no catalog row yet, so its catalogID column is -1.
        assertEquals(-1L, sport.toContentValues().getAsLong("catalogID").longValue());
        assertEquals("News", parser.getCategories().get(0).getText());
        assertEquals("http://h/e", parser.getEnrichments().get(0).getUrl());
        assertEquals(2, parser.getEnrichments().get(0).getPage());
        assertEquals("a1", parser.getHitZones().get(0).getName());
        // A hit zone's path column keeps its points as one space-separated string of x,y pairs.
        assertEquals("0,0 10,10", parser.getHitZones().get(0).toContentValues().getAsString("path"));
    }
}

/*
 * Runs ArchiveSearchXMLParser against the content server's search for "bridge" and checks the
 * parsed result set. It then checks that a path the server does not serve gives null instead of an
 * empty set.
 */
package com.velrotor.reader.ui.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchXMLParserTest {

    @Test
    public void fetchedSearchResultsParseIntoAResultSet() {
        ContentServer.start();
        final ArchiveSearchResultSet set = new ArchiveSearchXMLParser(ContentServer.BASE + "/search?q=bridge&offset=0&rows=10").fetchResults();

        assertTrue(set.getResults().size() > 0);
        // The hit count reported with the results matches the number of parsed results.
        assertEquals(set.getResults().size(), set.getHits());
        for (ArchiveSearchResult result : set.getResults()) {
            // Every snippet contains the query term, ignoring case, and every result belongs to
            // catalog 1003.
            assertTrue(result.getSnippet().getText().toLowerCase().contains("bridge"));
            assertEquals(1003, result.getCatalogId());
        }

        // A failed request gives no result set
        assertNull(new ArchiveSearchXMLParser(ContentServer.BASE + "/missing").fetchResults());
    }
}

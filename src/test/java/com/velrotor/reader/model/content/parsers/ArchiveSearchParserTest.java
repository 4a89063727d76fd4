/*
 * Checks the archive search parser, which reads an XML search reply from a stream into a result
 * set: a total hit count plus a list of results. The first test reads a bundled resource that
 * holds two results. The second feeds inline documents that hold only an info block, to check that
 * the hit count comes from the results element inside info however that block is spaced or
 * ordered.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchParserTest {

    /**
     * Wraps any stream in a parser that uses the Robolectric application as its context and
     * returns the parser's result set; the tests pass both resource streams and in-memory bytes.
     */
    private static ArchiveSearchResultSet parse(final InputStream in) throws IOException {
        return new ArchiveSearchParser(in, RuntimeEnvironment.getApplication()).getResultSet();
    }

    @Test
    public void parsesTheInfoAndEveryResult() throws IOException {
        final ArchiveSearchResultSet set = parse(getClass().getResourceAsStream("/model/archive-search.xml"));

        // The hit count of 12 is the reported total and differs from the two results actually
        // listed, so the count and the list are checked separately.
        assertEquals(12, set.getHits());
        assertEquals(2, set.getResults().size());
        final ArchiveSearchResult first = set.getResults().get(0);
        assertEquals("T1", first.getTitle());
        // The snippet keeps its inline markup as plain text.
        assertEquals("found <b>abc</b>", first.getSnippet().getText());
        assertEquals("2016-09-01", first.getDate());
        assertEquals("demo", first.getCustomer());
        assertEquals(1234, first.getCatalogId());
        assertEquals(4, first.getPage());
        assertEquals("http://h/t.jpg", first.getImageUrl());
        assertEquals(1235, set.getResults().get(1).getCatalogId());
    }

    @Test
    public void hitCountIgnoresWhitespaceAroundTheInfoElements() throws IOException {
        // The outer element and the count element share the name results; the three forms differ
        // only in whitespace and in whether the count comes before or after offset, and each must
        // give 7 hits and no results.
        final String compact = "<results><info><offset>0</offset><results>7</results><rows>10</rows></info></results>";
        final String indented = "<results>\n <info>\n  <offset>0</offset>\n  <results>7</results>\n  <rows>10</rows>\n </info>\n</results>";
        final String countFirst = "<results>\n <info>\n  <results>7</results>\n  <offset>0</offset>\n </info>\n</results>";

        for (String xml : new String[] { compact, indented, countFirst }) {
            final ArchiveSearchResultSet set = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // Passing the XML as the assertion message shows which of the three forms failed.
            assertEquals(xml, 7, set.getHits());
            assertEquals(0, set.getResults().size());
        }
    }
}

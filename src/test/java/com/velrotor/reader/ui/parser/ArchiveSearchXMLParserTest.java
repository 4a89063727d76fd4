package com.velrotor.reader.ui.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchXMLParserTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        final byte[] xml = IOUtils.toByteArray(getClass().getResourceAsStream("/model/archive-search.xml"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchedSearchResultsParseIntoAResultSet() {
        final ArchiveSearchResultSet set = new ArchiveSearchXMLParser(base + "/search?q=abc").fetchResults();

        assertEquals(10, set.getOffset());
        assertEquals(12, set.getHits());
        assertEquals(10, set.getRows());
        assertEquals(2, set.getResults().size());
        assertEquals("found <b>abc</b>", set.getResults().get(0).getSnippet().getText());
        assertEquals(4, set.getResults().get(0).getPage());
        assertEquals("T2", set.getResults().get(1).getTitle());
        assertEquals(1235, set.getResults().get(1).getCatalogId());

        // A failed request gives no result set
        assertNull(new ArchiveSearchXMLParser(base + "/missing").fetchResults());
    }
}

/*
 * Checks the structure parser, which reads nested folder elements into a tree of Edition nodes,
 * and its fetch method, which loads the same kind of tree from the local test content server. In
 * both cases the returned root has a single child that holds the folders, so the tests first go
 * down one level.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.content.Edition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StructureParserTest {

    @Test
    public void nestedFoldersBecomeAnEditionTree() throws IOException {
        // The returned root holds one edition, and that edition carries the folder code and label
        // along with the two nested editions.
        final Edition root = new StructureParser(getClass().getResourceAsStream("/model/structure.xml")).getEdition();

        assertEquals(1, root.getEditions().size());
        final Edition region = root.getEditions().get(0);
        assertEquals("root", region.getCode());
        assertEquals("demo", region.getLabel());
        assertEquals(2, region.getEditions().size());

        final Edition north = region.getEditions().get(0);
        assertEquals("dd", north.getCode());
        assertEquals("demo", north.getLabel());
        assertEquals("Demo North", north.getName());
        // A non-empty image gives the date slot; max_date gives the cover slot
        assertEquals("http://h/c.jpg", north.getDate());
        assertEquals("2016-09-01", north.getCoverUrl());
        final Edition south = region.getEditions().get(1);
        assertEquals("ds", south.getCode());
        assertEquals("demos", south.getLabel());
        // The second folder is expected to report isAd as true.
        assertTrue(south.isAd());
    }

    @Test
    public void regionStructureIsFetchedFromTheServer() throws IOException {
        ContentServer.start();
        // An empty argument fetches the top structure; the same two-level descent used on the file
        // reaches the two served regions.
        final List<Edition> regions = StructureParser.fetchEdition("").getEditions().get(0).getEditions();
        assertEquals(2, regions.size());
        assertEquals("north", regions.get(0).getCode());
        assertEquals("south", regions.get(1).getCode());
        assertEquals("reader", regions.get(1).getLabel());
    }
}

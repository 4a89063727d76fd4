package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.FullRSS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullRSSParserTest {

    @Test
    public void itemsAreParsedAndSortedNewestFirst() throws IOException {
        // Items come back sorted newest first: g2 is at index 0, g1 at index 1.
        final List<FullRSS> items = new FullRSSParser(getClass().getResourceAsStream("/model/rss.xml")).getItems();

        assertEquals(2, items.size());
        assertEquals("g2", items.get(0).getGuid());
        // An item without an image gets an empty string, not null.
        assertEquals("", items.get(0).getImageUrl());
        final FullRSS first = items.get(1);
        assertEquals("g1", first.getGuid());
        // The feed's own title and description, before the first item, stay out of that item
        assertEquals("First", first.getTitle());
        assertEquals("Sport", first.getDescription());
        // The content url is a template filled with the guid
        assertEquals("http://h/content/g1.html", first.getContentUrl());
        assertEquals("http://h/a1", first.getLink());
        assertEquals("2016-09-01", first.getDate());
        assertEquals("Desc", first.getThumbnailUrl());
        assertEquals("http://h/i1.jpg", first.getImageUrl());
    }
}

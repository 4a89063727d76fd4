/*
 * Checks that teasers read back from storage keep the priority order of fetched ones: one load
 * stores the feed, a second returns the stored rows, and that list must equal a copy sorted with
 * Teaser.PriorityComparator.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.model.content.Teaser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class GetTeaserContentTest {

    @Test
    public void storedTeasersComeInPriorityOrderAsFetchedOnesDo() {
        ContentServer.start();
        // The first load fetches the feed (priorities 9500, 7000, 8000) and stores it; the second reads the rows
        new GetTeaserContent("reader", 1003).doInBackground();
        final List<Teaser> stored = new GetTeaserContent("reader", 1003).doInBackground();

        // Only the copy is sorted, so the list stays equal to it only if the rows came back
        // already in comparator order.
        final List<Teaser> sorted = new ArrayList<>(stored);
        Collections.sort(sorted, new Teaser.PriorityComparator());
        assertEquals(3, stored.size());
        assertEquals(sorted, stored);
    }
}

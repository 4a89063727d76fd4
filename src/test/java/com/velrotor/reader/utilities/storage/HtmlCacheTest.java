/*
 * Tests the memory and disk layers of HtmlCache under "dynamic_article_html". It checks that a
 * page outlives closing and reopening the cache and that adding under a key already on disk
 * changes only the memory copy. It also checks that removing a key clears both layers, and that a
 * disk read on a closed and cleared cache returns null without blocking.
 */
package com.velrotor.reader.utilities.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlCacheTest {

    private static HtmlCache open() {
        final HtmlCache.HtmlCacheParams params = new HtmlCache.HtmlCacheParams(RuntimeEnvironment.getApplication(), "dynamic_article_html");
        // With initOnCreate set, the disk cache is opened while the cache is constructed.
        params.initOnCreate = true;
        return new HtmlCache(params);
    }

    @Test
    public void htmlOutlivesTheCacheOnDiskUntilRemoved() {
        final HtmlCache cache = open();
        cache.addHtmlToCache("http://h/a1.html", "<p>a1</p>");
        assertEquals("<p>a1</p>", cache.getFromMemoryCache("http://h/a1.html"));
        cache.close();

        final HtmlCache reopened = open();
        // The reopened instance starts with an empty memory layer, while the disk still holds the
        // page.
        assertNull(reopened.getFromMemoryCache("http://h/a1.html"));
        assertEquals("<p>a1</p>", reopened.getHtmlFromDiskCache("http://h/a1.html"));

        // A stored page is kept: only the memory copy takes the new html
        reopened.addHtmlToCache("http://h/a1.html", "<p>new</p>");
        assertEquals("<p>a1</p>", reopened.getHtmlFromDiskCache("http://h/a1.html"));

        // Removing the key clears both the memory and the disk copy.
        reopened.remove("http://h/a1.html");
        assertNull(reopened.getFromMemoryCache("http://h/a1.html"));
        assertNull(reopened.getHtmlFromDiskCache("http://h/a1.html"));
    }

    @Test
    public void clearingAClosedCacheLeavesDiskReadsAnswering() throws Exception {
        final HtmlCache cache = open();
        cache.close();
        cache.clearCache();

        // The read runs on its own daemon thread and is awaited for at most ten seconds. A read
        // that blocks fails the test with a TimeoutException, and the daemon flag keeps the stuck
        // thread from holding the JVM open.
        final FutureTask<String> read = new FutureTask<>(() -> cache.getHtmlFromDiskCache("http://h/a2.html"));
        final Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        assertNull(read.get(10, TimeUnit.SECONDS));
    }
}

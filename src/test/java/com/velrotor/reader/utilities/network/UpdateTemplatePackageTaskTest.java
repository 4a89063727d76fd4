/*
 * Tests UpdateTemplatePackageTask against the content server. It fetches the package info for a
 * catalog and installs the served zip, then checks five results: the manifest file, an unpacked
 * article template, the hash stored in the database, the manifest held by ArticleDataHolder, and
 * the emptied rendered HTML cache. It also checks that a second run with the same hash reports no
 * update. Finally, a newer hash with the server stopped must fail and leave the installed package
 * in place.
 */
package com.velrotor.reader.utilities.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;
import com.velrotor.reader.utilities.storage.HtmlCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTemplatePackageTaskTest {

    @After
    public void forgetDatabase() throws Exception {
        // ArticleDataHolder is a process-wide instance, so its manifest is cleared, and the
        // database closed, before the next test.
        ArticleDataHolder.getInstance().setTemplateManifest(null);
        DatabaseHelperTest.closeDatabaseHelper();
    }

    /**
     * Opens the disk cache under "dynamic_article_html" and sets it up as it is constructed.
     */
    private static HtmlCache openHtmlCache() {
        final HtmlCache.HtmlCacheParams params = new HtmlCache.HtmlCacheParams(RuntimeEnvironment.getApplication(), "dynamic_article_html");
        params.initOnCreate = true;
        return new HtmlCache(params);
    }

    @Test
    public void installsTheServedTemplatePackageOnceAndClearsRenderedHtml() throws Exception {
        ContentServer.start();
        // Cleared first, so the later assertNotNull proves that this update set the manifest.
        ArticleDataHolder.getInstance().setTemplateManifest(null);
        final HtmlCache rendered = openHtmlCache();
        // A page rendered with the old template is written to disk and the cache closed;
        // installing the package must remove it.
        rendered.addHtmlToCache("http://h/a1.html", "<p>old template</p>");
        rendered.close();

        final Catalog catalog = new Catalog(-1, "demo", null, "2016-09-01", 1234, 4, 3, 1024, 1366, 0, "Demo Daily", "dd",
                false, false, null, null, null);
        // The zip URL and hash come from the info fetched for catalog 1234 of "demo".
        final UpdateTemplatePackageTask.TemplatePackageInfo info = UpdateTemplatePackageTask.fetchTemplatePackageInfo(catalog);
        final UpdateTemplatePackageTask task = new UpdateTemplatePackageTask("demo", "dd", info.getZipUrl(), info.getHash(), null);

        // Returns true when the package was downloaded and installed.
        assertTrue(task.updatePackage());

        assertTrue(TemplatePackage.getManifestFile("demo", "dd").isFile());
        assertTrue(new File(TemplatePackage.getStorageDir("demo", "dd"), "article/default/main.html").isFile());
        assertEquals(info.getHash(), DatabaseHelper.getInstance().getTemplatePackage("demo", "dd").getHash());
        assertNotNull(ArticleDataHolder.getInstance().getTemplateManifest());
        // A new cache instance has nothing in memory, so this read comes from disk.
        assertNull(openHtmlCache().getHtmlFromDiskCache("http://h/a1.html"));

        // The same hash is installed already
        assertFalse(task.updatePackage());

        // A newer package whose download fails, the network being down, leaves the installed one
        ContentServer.stop();
        // "newer" differs from the installed hash, so a download is tried; with the server stopped
        // it fails and the call returns false.
        assertFalse(new UpdateTemplatePackageTask("demo", "dd", info.getZipUrl(), "newer", null).updatePackage());
        assertTrue(TemplatePackage.getManifestFile("demo", "dd").isFile());
        assertEquals(info.getHash(), DatabaseHelper.getInstance().getTemplatePackage("demo", "dd").getHash());
    }
}

/*
 * Checks when a catalog counts as fully downloaded. The test writes small files into storage, one
 * page at a time, at the paths built from the catalog's paper URL and three per-page resource
 * names. It expects completeness only after every page up to the last one is stored.
 */
package com.velrotor.reader.model.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * For each of the three page resource names, formats the name with the page number, appends it
     * to the catalog's paper URL and writes a one-character file there, so storage holds the files
     * this test expects isDownloadComplete to look for.
     */
    private static void writePage(final Catalog catalog, final int page) throws IOException {
        for (int name : new int[] { R.string.local_no_text_page, R.string.local_vector_format, R.string.local_thumbnail_page }) {
            final String path = catalog.getPaperUrl() + Application.getAppResources().getString(name, page);
            FileUtils.writeStringToFile(Storage.getStorage().getFile(path), "x");
        }
    }

    @Test
    public void downloadIsCompleteOnlyWhenEveryPageUpToTheLastIsStored() throws IOException {
        // The assertions treat this catalog as having two pages: with only page 1 written it is
        // still incomplete, and with pages 1 and 2 written it is complete.
        final Catalog catalog = new Catalog(1L, "demo", "", "2016-09-01", 1234, 2, 1, 0, 0, 0, "Demo", "dd", false, false, "",
                "Full", "Morning");
        assertFalse(catalog.isDownloadComplete());

        writePage(catalog, 1);
        assertFalse(catalog.isDownloadComplete());

        writePage(catalog, 2);
        assertTrue(catalog.isDownloadComplete());
    }
}

package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.Executor;

import server.ContentServer;

/**
 * Each test reads the state back from the database through a new DownloadManager, not from the
 * object it ran, so only what was stored counts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadInfoTest {

    /**
     * Runs the catalog task on the calling thread, so its status is written when startDownload returns.
     */
    private static final Executor NOW = Runnable::run;

    @Before
    public void setUp() {
        // The queue helper authenticates against this server, so it must be running before any
        // test body.
        ContentServer.start();
    }

    /**
     * Queues the page download of a free edition as saveCatalog does: the catalog row, then a pending downloads row
     * with the page URLs of the authentication.
     */
    private static DownloadInfo queue(final int catalogNumber) throws IOException {
        final DatabaseHelper db = DatabaseHelper.getInstance();
        // The catalog row goes in first, because insertDownload takes the row that findCatalog
        // returns for it.
        db.insertContainer(Provisional.load("reader", catalogNumber));
        db.insertDownload(db.findCatalog("reader", catalogNumber), pageUrls(catalogNumber), false);
        return stored(catalogNumber);
    }

    private static DownloadUrls pageUrls(final int catalogNumber) throws IOException {
        final AuthenticateResponse response = Authenticate.authenticate(Provisional.load("reader", catalogNumber));
        assertTrue(response.isSuccess());
        return new DownloadUrls(response.getTeaserUrl(), response.getVectorUrl(), response.getBackdropUrl(),
                response.getBackdropWebpUrl(), response.getArchiveUrl(), response.getReason());
    }

    private static DownloadInfo stored(final int catalogNumber) {
        return new DownloadManager().getDownloadInfo("reader", catalogNumber);
    }

    @Test
    public void downloadStoresEveryPageAndEndsAt200() throws IOException {
        final DownloadInfo info = queue(1001);
        // A freshly queued row starts at 190, before any start.
        assertEquals(190, info.status);

        assertTrue(info.startDownload(NOW));
        // Work posted to the main looper runs only when the looper is idled, and the 200 read
        // below depends on it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(200, stored(1001).status);
        assertTrue(DatabaseHelper.getInstance().findCatalog("reader", 1001).isDownloadComplete());
    }

    @Test
    public void pausedAndFailedDownloadsWaitTheirTurn() throws IOException {
        DownloadInfo info = queue(2001);

        // Paused: never started, whatever the status.
        info.control = 1;
        assertFalse(info.startDownload(NOW));
        assertEquals(190, stored(2001).status);

        // A failed fetch (nothing listens on port 9) waits to retry (194) and counts the failure.
        info.control = 0;
        info.urls = new DownloadUrls("http://127.0.0.1:9/%d.png", null, null, null, null, null);
        assertTrue(info.startDownload(NOW));
        shadowOf(Looper.getMainLooper()).idle();
        // Reloaded because numFailed and the retry status live in the stored row, not in the local
        // object.
        info = stored(2001);
        assertEquals(194, info.status);
        assertEquals(1, info.numFailed);

        // Not before its backoff of 30 to 60 s has passed.
        final long now = System.currentTimeMillis();
        final long delay = info.getRetryDelay(now);
        assertTrue("retry delay " + delay, delay > 0 && delay <= 60000);
        assertFalse(info.startDownload(NOW));

        // 60001 ms back is past the 60000 ms upper bound of the backoff, so the retry is due
        // without waiting.
        info.lastModified = now - 60001;
        assertTrue(info.startDownload(NOW));
        shadowOf(Looper.getMainLooper()).idle();
        info = stored(2001);
        assertEquals(200, info.status);
        // A finished download is never retried.
        assertEquals(Long.MAX_VALUE, info.getRetryDelay(now));
        assertFalse(info.startDownload(NOW));
    }
}

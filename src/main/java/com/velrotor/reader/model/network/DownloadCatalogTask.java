/*
 * Runs one catalog download off the main thread. It walks the pages in getPageOrder's order and
 * skips those already stored. For each missing page it fetches the files through downloadPage and
 * downloadFile, then saves progress to the downloads row, updates the notification and broadcasts.
 * Any file failure throws a StopRequestException whose code ends the loop and becomes the status.
 * doInBackground writes that status back and copies it into the shared DownloadInfo, and
 * onPostExecute starts DownloadService for the next pass.
 */
package com.velrotor.reader.model.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Downloads the page files of a catalog: for every page that is not stored yet its thumbnail, background (WebP when
 * offered), vector data and, for archive catalogs, the archive image, from the URL patterns of the authentication
 * (each takes the page number). The prioritized page goes first. The status ends in the downloads row: 200 when all
 * pages are stored, 193 when paused, 194 to retry, 195 without network, 404 when a file is missing on the server.
 */
public class DownloadCatalogTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = DownloadCatalogTask.class.getSimpleName();

    /**
     * Local broadcast sent as each page of a catalog lands and when its download has been handled, with extras
     * "customer", "catalog", "started" and "completed".
     */
    public static final String ACTION_DOWNLOAD_ACKNOWLEDGED = "com.velrotor.reader.DOWNLOAD_ACKNOWLEDGED";

    /**
     * info is shared with whoever started the task: control is read before each page to detect a
     * pause, and status is written back at the end.
     */
    private final Context context;
    private final Catalog catalog;
    private final DownloadUrls urls;
    private final DownloadInfo info;

    public DownloadCatalogTask(final Context context, final Catalog catalog, final DownloadUrls urls, final DownloadInfo info) {
        this.context = context;
        this.catalog = catalog;
        this.urls = urls;
        this.info = info;
    }

    /**
     * Tells the app that a catalog download was started or not, and whether it is complete; the reader shows the pages
     * that have landed.
     */
    public static void acknowledgeDownload(final String customer, final int catalog, final boolean started,
                                           final boolean completed) {
        L.debug(TAG, "Download of " + customer + "/" + catalog + " started=" + started + " completed=" + completed);
        final Intent intent = new Intent(ACTION_DOWNLOAD_ACKNOWLEDGED);
        intent.putExtra("customer", customer);
        intent.putExtra("catalog", catalog);
        intent.putExtra("started", started);
        intent.putExtra("completed", completed);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        final long startTime = System.currentTimeMillis();
        final DownloadNotifier notifier = new DownloadNotifier(context, catalog);
        notifier.showPreparingNotification(catalog.getPages(), catalog.getBytes());

        // Counts only what this run writes; pages that were already stored add nothing.
        long bytes = 0;
        int status;
        try {
            for (int page : getPageOrder()) {
                // Checked before each page, so a pause or cancel takes effect between pages. A
                // page in progress is finished first, then the loop stops with status 193.
                if (isCancelled() || info.control == 1) {
                    throw new StopRequestException(193, "Download paused");
                }
                // An already stored page causes no row update, notifier update or broadcast.
                if (!catalog.isPageAvailable(page)) {
                    bytes += downloadPage(page);
                    final ContentValues values = new ContentValues();
                    values.put("current_bytes", bytes);
                    values.put("lastmod", System.currentTimeMillis());
                    // current_bytes and lastmod are saved after each page, so the row shows
                    // progress even if the task stops later.
                    DatabaseHelper.getInstance().updateDownload(info.downloadId, values, null);
                    notifier.updateProgress((int) bytes);
                    // Elapsed time is cut to whole seconds and kept at least 1, which avoids
                    // dividing by zero. For example, 3,000,000 bytes after 2,500 ms gives 2 s and
                    // 1,500,000 bytes per second.
                    final long seconds = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
                    notifier.updateSpeed((int) bytes, bytes / seconds);
                    // started=true and completed=false let the reader show the page that just
                    // landed.
                    acknowledgeDownload(catalog.getCustomer(), catalog.getCatalog(), true, false);
                }
            }
            // Reached only when every page was either stored before or downloaded in this run.
            status = 200;
        } catch (StopRequestException e) {
            L.warn(TAG, "Download of " + catalog + " stopped: " + e.getMessage());
            status = e.getStatusCode();
        }

        final ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("lastmod", System.currentTimeMillis());
        // Only a retry (194) counts as a failed attempt; 193, 195, 198 and 404 leave numfailed
        // unchanged.
        if (status == 194) {
            values.put("numfailed", info.numFailed + 1);
        }
        DatabaseHelper.getInstance().updateDownload(info.downloadId, values, null);
        // Copied into the shared DownloadInfo so its holder sees the final status without reading
        // the row again.
        info.status = status;

        if (status == 200) {
            notifier.showCompletedNotification();
            TrackingUtilities.getInstance().trackDownloadCompleted(catalog, (System.currentTimeMillis() - startTime) / 1000,
                    false, bytes);
        } else {
            notifier.cancelNotification();
        }
        // Sent for every outcome, with completed true only for status 200.
        acknowledgeDownload(catalog.getCustomer(), catalog.getCatalog(), true, status == 200);
        return status;
    }

    /**
     * Asks the service for another pass, which sees the new status.
     */
    @Override
    protected void onPostExecute(final Integer status) {
        // AsyncTask calls this on the main thread, and only when the task was not cancelled. A
        // cancelled task has still written its status in doInBackground, but it does not start the
        // service itself.
        context.startService(new Intent(context, DownloadService.class));
    }

    private List<Integer> getPageOrder() {
        final List<Integer> pages = new ArrayList<>();
        // A prioritized page outside 1..pages is ignored. With 5 pages and prioritizePage 3 the
        // order is 3, 1, 2, 4, 5; with prioritizePage 0 it is 1 to 5.
        if (info.prioritizePage > 0 && info.prioritizePage <= catalog.getPages()) {
            pages.add(info.prioritizePage);
        }
        for (int page = 1; page <= catalog.getPages(); page++) {
            if (page != info.prioritizePage) {
                pages.add(page);
            }
        }
        return pages;
    }

    /**
     * @return the bytes written for the page
     */
    private long downloadPage(final int page) throws StopRequestException {
        long bytes = 0;
        bytes += downloadFile(urls.teaserUrl, FileType.THUMBNAIL_PAGE, page);
        // When a WebP pattern is offered it replaces the plain background, so only one of the two
        // is fetched.
        if (urls.backdropWebpUrl != null) {
            bytes += downloadFile(urls.backdropWebpUrl, FileType.BACKGROUND_WEBP, page);
        } else {
            bytes += downloadFile(urls.backdropUrl, FileType.BACKGROUND, page);
        }
        bytes += downloadFile(urls.vectorUrl, FileType.VECTOR_FORMAT, page);
        if (catalog.isArchive()) {
            bytes += downloadFile(urls.archiveUrl, FileType.ARCHIVE_LARGE, page);
        }
        return bytes;
    }

    private long downloadFile(final String urlPattern, final FileType fileType, final int page) throws StopRequestException {
        // A null pattern means this file type is not offered, and it adds 0 bytes.
        if (urlPattern == null) {
            return 0;
        }
        final Storage storage = Storage.getStorage();
        final String path = catalog.getPaperUrl() + context.getString(fileType.getResId(), page);
        // A file already in storage is not fetched again, so a page that was partly stored before
        // only downloads its missing files.
        if (storage.hasContent(path)) {
            return 0;
        }
        // The page number is the pattern's only format argument.
        final String url = String.format(urlPattern, page);
        Response response = null;
        try {
            response = URLHelper.executeUrl(url);
            final long written = storage.writeStream(response.body().byteStream(), path);
            // A negative count from writeStream means the write failed, and status 198 stops the
            // whole download.
            if (written < 0) {
                throw new StopRequestException(198, "Could not write " + path);
            }
            return written;
        } catch (HttpException e) {
            // Only a 404 keeps its own code; any other HTTP error becomes 194, to be retried.
            throw new StopRequestException(e.getStatusCode() == 404 ? 404 : 194, e);
        } catch (IOException e) {
            // An IO error becomes 195 when the device is offline, otherwise 194.
            throw new StopRequestException(NetworksUtility.isOffline() ? 195 : 194, e);
        } finally {
            // The response is handed to closeQuietly on every path, including when it is still
            // null because executeUrl threw.
            Utils.closeQuietly(response);
        }
    }
}

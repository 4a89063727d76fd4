/*
 * Holds the stored state of one catalog download and decides whether, and when, it may run. Reader
 * fills an instance from a cursor row of the download table. startDownload then checks the control
 * flag and the numeric status through canDownload, confirms that the catalog is stored, and
 * launches a DownloadCatalogTask on the given executor. Each instance keeps at most one unfinished
 * task. Retry timing comes from getNextRetryTime, which doubles a jittered base delay for each
 * recorded failure, and getRetryDelay turns that time into a wait from a given moment.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;

import java.util.Random;
import java.util.concurrent.Executor;

public class DownloadInfo {
    private static final String logTag = DownloadInfo.class.getSimpleName();
    private final Context context;
    /**
     * Random jitter applied to the retry delay
     */
    private final int jitter;
    public long currentBytes;
    public long totalBytes;
    public long downloadId;
    public String customer;
    public int catalogId;
    /**
     * Starts at 190, a status canDownload accepts, so a new instance is eligible until a cursor
     * row overwrites it.
     */
    public int status = 190;
    /**
     * A value of 1 makes canDownload refuse whatever the status is; any other value leaves the
     * decision to the status.
     */
    public int control = 0;
    public boolean autoDownload;
    public int prioritizePage;
    public int numFailed;
    public DownloadUrls urls;
    public long lastModified;
    public String errorMsg;
    /**
     * When positive, getNextRetryTime uses this fixed delay after lastModified instead of the
     * doubling backoff.
     */
    public int retryDelay;
    public boolean deleted;

    /**
     * Task launched by the latest startDownload; it is checked there so a second task does not
     * start while this one is unfinished.
     */
    private DownloadCatalogTask catalogTask;

    public DownloadInfo(Context context) {
        this.context = context;
        // Drawn once per instance from 0 to 1000 inclusive, so one download keeps the same offset
        // across all its retries while different downloads spread apart.
        jitter = new Random().nextInt(1001);
    }

    /**
     * Gate used by startDownload. Control 1 refuses outright, and then the status decides. The
     * listed statuses pass at once, 194 passes once its retry time has arrived, 195 and 196 wait
     * for a network connection, 199 waits for mounted external storage, and 198 and any unlisted
     * status are refused.
     */
    private boolean canDownload() {
        boolean canDownload;
        if (control == 1) {
            canDownload = false;
        } else {
            switch (status) {
                case 0:
                case 190:
                case 192:
                case 193:
                case 404:
                case 491:
                case 495:
                    canDownload = true;
                    break;
                case 194:
                    final long now = System.currentTimeMillis();
                    // Example: with numFailed 0 the retry time equals now, so the download is
                    // allowed straight away.
                    canDownload = (getNextRetryTime(now) <= now);
                    break;
                case 195:
                case 196:
                    canDownload = isNetworkAvailable();
                    break;
                case 198:
                    canDownload = false;
                    break;
                case 199:
                    canDownload = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                    break;
                default:
                    canDownload = false;
                    break;
            }
        }
        return canDownload;
    }

    /**
     * Calculate delay from now until nextRetryTime.
     *
     * @param now Current time in milliseconds
     * @return The delay in milliseconds
     */
    public long getRetryDelay(long now) {
        long retryDelay = 0l;
        // Completed statuses report Long.MAX_VALUE instead of a wait. Every other status except
        // 194 reports zero, which means no wait.
        if (Downloads.Impl.isStatusCompleted(status)) {
            retryDelay = Long.MAX_VALUE;
        } else if (status == 194) {
            final long nextRetryTime = getNextRetryTime(now);
            // A retry time already in the past leaves the delay at zero instead of going negative.
            if (nextRetryTime > now) {
                retryDelay = nextRetryTime - now;
            }
        }
        return retryDelay;
    }

    /**
     * @return true if there is a network connection
     */
    public boolean isNetworkAvailable() {
        return NetworksUtility.isNetworkConnected();
    }

    public boolean startDownload(Executor executor) {
        boolean isReadyToDownload;
        boolean isCatalogTaskRunning;
        // The lookup, the eligibility check, the status write and the task creation all run under
        // the instance lock, so two concurrent calls cannot both see no running task and start
        // two.
        synchronized (this) {
            Catalog catalog = DatabaseHelper.getInstance().findCatalog(customer, catalogId);
            isReadyToDownload = canDownload() && (catalog != null);
            // A task that exists but has not reached FINISHED blocks a new launch.
            isCatalogTaskRunning = catalogTask != null && catalogTask.getStatus() != AsyncTask.Status.FINISHED;
            if (isReadyToDownload && !isCatalogTaskRunning) {
                // The status is written to the database only when it changes, which avoids a
                // redundant write on repeated starts.
                if (status != 192) {
                    status = 192;
                    DatabaseHelper.getInstance().updateDownloadStatus(downloadId, status);
                }
                L.debug(logTag, "Starting download catalog task for catalog " + catalog.getCatalog());
                catalogTask = new DownloadCatalogTask(context, catalog, urls, this);
                catalogTask.executeOnExecutor(executor);
            }
            // When the download is refused but the catalog exists, an acknowledgement with both
            // flags false is sent; a missing catalog skips it.
            if (!isReadyToDownload && catalog != null) {
                DownloadCatalogTask.acknowledgeDownload(catalog.getCustomer(), catalog.getCatalog(), false, false);
            }
        }
        // True means eligible. It is also returned when an earlier task was still running and no
        // new task was started.
        return isReadyToDownload;
    }

    /**
     * Compute when to perform the next retry for a task. The base delay is jittered by a random
     * amount to spread out retry requests.
     *
     * @param now Current time in milliseconds
     * @return Next retry time in milliseconds
     */
    public long getNextRetryTime(long now) {
        // No failures yet means the retry may happen now.
        if (numFailed == 0) return now;
        // The base ranges from (0 + 1000) * 30 = 30000 ms to (1000 + 1000) * 30 = 60000 ms.
        int normalizedBaseDelay = (jitter + 1000) * 30;
        // Example: jitter 500 gives a base of 45000; with numFailed 3 the shift is 1 << 2 = 4, so
        // the retry time is lastModified + 180000 ms. A positive retryDelay replaces this whole
        // calculation.
        return retryDelay > 0 ? lastModified + retryDelay : lastModified + normalizedBaseDelay * (1 << (numFailed - 1));
    }

    /**
     * Helper for reading content values from a cursor.
     */
    public static class Reader {

        private final Cursor cursor;

        public Reader(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * Empty and null column values both come back as null; a missing column makes
         * getColumnIndexOrThrow throw IllegalArgumentException.
         */
        private String readString(String column) {
            int index = cursor.getColumnIndexOrThrow(column);
            String data = cursor.getString(index);
            return TextUtils.isEmpty(data) ? null : data;
        }

        private Integer readInt(String column) {
            return cursor.getInt(cursor.getColumnIndexOrThrow(column));
        }

        private Long readLong(String column) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }

        /**
         * Builds a fresh instance, so its jitter is newly drawn, and fills it from the cursor's
         * current row; the cursor must already be positioned on a row.
         */
        public DownloadInfo createInfo(Context context) {
            DownloadInfo di = new DownloadInfo(context);
            populate(di);
            return di;
        }

        /**
         * Read in a DownloadInfo object from this reader's cursor.
         */
        public void populate(DownloadInfo di) {
            // Each column is read by name from the current row; retryDelay is not among them and
            // keeps its existing value.
            di.downloadId = readLong("id");

            di.customer = readString("customer");
            di.catalogId = readInt("catalog");

            di.status = readInt("status");
            // Flags are stored as integers, and only exactly 1 maps to true.
            di.autoDownload = readInt("auto_download") == 1;
            di.prioritizePage = readInt("prioritize_page");
            di.deleted = readInt("deleted") == 1;
            di.numFailed = readInt("numfailed");
            di.totalBytes = readLong("total_bytes");
            di.currentBytes = readLong("current_bytes");
            di.lastModified = readLong("lastmod");
            di.errorMsg = readString("errorMsg");

            String teaserUrl = readString("teaser_url");
            String vectorUrl = readString("vector_url");
            String backdropUrl = readString("backdrop_url");
            String backdropWebPUrl = readString("backdrop_webp_url");
            String archiveUrl = readString("archive_url");
            String reason = readString("reason");

            // The six URL columns, including reason, are bundled into one DownloadUrls, which
            // startDownload hands to the catalog task.
            di.urls = new DownloadUrls(teaserUrl, vectorUrl, backdropUrl, backdropWebPUrl, archiveUrl, reason);

            synchronized (this) {
                di.control = readInt("control");
            }
        }
    }
}

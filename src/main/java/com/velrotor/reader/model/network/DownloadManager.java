/*
 * Coordinates catalog storage and download bookkeeping in the database and wakes DownloadService
 * after each change. saveCatalog stores a catalog or replaces it when the version differs. If an
 * existing download has control 1, it stops that download; otherwise it fetches the articles and
 * the template package and, on request, queues a page download through downloadPages. Queueing,
 * prioritising and stopping update the latest download row for a customer and catalog, deleting
 * marks a download deleted, and each then starts the service, which acts on the stored rows. Two
 * cursor scans over all downloads count statuses: one frees a slot before a new download is
 * inserted, and one reports pending work.
 */
package com.velrotor.reader.model.network;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Asks for the catalog's template package info and updates the package only when a non-empty
     * zip URL comes back. An IOException is logged and swallowed, so callers never see a failure.
     */
    public static void updateTemplatePackage(final Catalog catalog) {
        try {
            UpdateTemplatePackageTask.TemplatePackageInfo templatePackageInfo = UpdateTemplatePackageTask.fetchTemplatePackageInfo(catalog);
            if (templatePackageInfo.getZipUrl() != null && templatePackageInfo.getZipUrl().length() > 0) {
                // Update the package when a zip url is available
                new UpdateTemplatePackageTask(catalog.getCustomer(), catalog.getFolderId(), templatePackageInfo.getZipUrl(),
                        templatePackageInfo.getHash(), null).updatePackage();
            }
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the XML download yields at least one article. An empty or null list,
     * an IOException or a SQLiteConstraintException all give false.
     */
    public static boolean downloadCatalogArticles(final Catalog catalog) {
        try {
            List<Article> articles = new DownloadXml(Application.getAppContext(), catalog.getCustomer(), catalog.getCatalog(), catalog.getLockFileName(), catalog
                    .getCatalogId(), false).download();
            // After a download that throws nothing, the catalog is marked Full even if no articles
            // came back.
            if (catalog.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
                DatabaseHelper.getInstance().updatePartialContent(catalog, AbstractCatalogData.PartialContent.Full);
            }
            if (articles != null && articles.size() > 0) {
                // Image fetching runs on the shared thread pool, so this method returns without
                // waiting for the images.
                new DownloadArticleImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articles);
            }
            if (articles != null && articles.size() > 0) {
                return true;
            }
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return false;
        } catch (SQLiteConstraintException e) {
            return false;
        }
        return false;
    }

    /**
     * Archives a newly stored catalog when the feature flag is on and the auto_delete preference
     * holds a day count other than "0". The preference must be numeric, or parseInt throws
     * NumberFormatException.
     */
    private static void autoDeleteOldCatalog(final Catalog catalog) {
        if (Application.getAppResources().getBoolean(R.bool.auto_delete_enable)) {
            String auto_delete = ReaderPreferenceUtilities.getString("auto_delete", "0");
            if (!"0".equals(auto_delete)) {
                int deleteDays = Integer.parseInt(auto_delete);
                Calendar today = Calendar.getInstance();
                today.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                Calendar catalogDate = DateHelper.parseCalendar(catalog.getPublished());
                // Elapsed time in fractional days. Example: with auto_delete "7", a catalog
                // published 7.5 days ago gives 7.5 > 7 and is archived, while exactly 7.0 days is
                // kept.
                float dayDiff = (today.getTimeInMillis() - catalogDate.getTimeInMillis()) / (3600 * 24 * 1000f);
                if (dayDiff > deleteDays) {
                    // The archive flag is saved through updateStar.
                    catalog.setArchive(true);
                    DatabaseHelper.getInstance().updateStar(catalog);
                }

            }
        }
    }

    /**
     * Retrieve the latest download (inserted or updated)
     */
    public DownloadInfo getDownloadInfo(String customer, int catalog) {
        DownloadInfo info = null;
        long id = DatabaseHelper.getInstance().getLatestDownloadId(customer, catalog);
        // An id of -1 or lower means no download row exists, and null is returned.
        if (id > -1) {
            info = DatabaseHelper.getInstance().getDownloadInfo(id);
        }
        return info;
    }

    /**
     * If the max threads are already in use, cancel the last download in status running.
     */
    protected void cancelRunningDownload() {
        // Rows with status 192 are counted, and id keeps the last such row in cursor order.
        // Example: with a pool size of 2 and three rows at 192, the third row is set to 194.
        int inProgress = 0;
        long id = -1l;
        Cursor cursor = DatabaseHelper.getInstance().queryDownloads();
        try {
            int idIndex = cursor.getColumnIndexOrThrow("id");
            int statusIndex = cursor.getColumnIndexOrThrow("status");

            while (cursor.moveToNext()) {
                long downloadId = cursor.getLong(idIndex);
                int downloadStatus = cursor.getInt(statusIndex);
                if (192 == downloadStatus) {
                    inProgress++;
                    id = downloadId;
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column is missing and
            // getColumnIndexOrThrow throws.
            cursor.close();
        }
        // Nothing changes while the count is below the pool size, and id > 0 skips the case where
        // no row had status 192.
        if (inProgress >= DownloadService.threadPoolSize && id > 0) {
            DatabaseHelper.getInstance().updateDownloadStatus(id, 194);
            L.debug(TAG, "Cancelled running download with id " + id);
        }
    }

    /**
     * Sets control to 1 on the latest download row and wakes the service; canDownload refuses any
     * download whose control is 1.
     */
    public void queueDownload(AbstractCatalogData catalog) {
        long id = DatabaseHelper.getInstance().getLatestDownloadId(catalog.getCustomer(), catalog.getCatalog());
        DatabaseHelper.getInstance().updateDownloadControl(id, 1);
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
    }

    /**
     * Stores the page to prioritise on the latest row, then wakes the service to act on it.
     */
    public void setPrioritizePage(AbstractCatalogData catalog, int page) {
        long downloadId = DatabaseHelper.getInstance().getLatestDownloadId(catalog.getCustomer(), catalog.getCatalog());
        ContentValues contentValues = new ContentValues();
        contentValues.put("prioritize_page", page);
        DatabaseHelper.getInstance().updateDownload(downloadId, contentValues, null);
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
    }

    /**
     * Returns false only when inserting the catalog fails; the stop branch and the download branch
     * both return true.
     */
    public boolean saveCatalog(final AbstractCatalogData catalogData, final AuthenticateResponse response, final boolean userAction, final boolean download) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        Catalog catalog = databaseHelper.findCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        // A stored catalog with a different version is deleted and then reinserted below from
        // catalogData.
        if (catalog != null && catalog.getVersion() != catalogData.getVersion()) {
            databaseHelper.deleteCatalog(catalog);
            catalog = null;
        }
        if (catalog == null) {
            long newCatalogId = databaseHelper.insertContainer(catalogData);
            // The insert result is narrowed to int before the comparison, and -1 signals failure.
            if ((int) newCatalogId == -1) {
                L.error(TAG, "Unable to insert catalogData in catalog table");
                return false;
            }
            catalog = databaseHelper.findCatalog(catalogData.getCustomer(), catalogData.getCatalog());
            // Auto-delete is checked only for a freshly inserted catalog, not for one already
            // stored with the same version.
            autoDeleteOldCatalog(catalog);
        }

        DownloadInfo info = getDownloadInfo(catalogData.getCustomer(), catalogData.getCatalog());
        boolean completed = false;
        // If the latest download has control 1 and a status other than 200, it is switched to
        // control 0 through stopDownload and nothing is fetched.
        if (info != null && info.control == 1 && info.status != 200) {
            stopDownload(catalogData);
            completed = true;
        } else {
            // The results of the article and template downloads are not checked; the method still
            // reports completion.
            downloadCatalogArticles(catalog);
            updateTemplatePackage(catalog);
            if (download) {
                downloadPages(catalog, response, userAction);
            }

            completed = true;
        }
        return completed;
    }

    /**
     * Queues the page download of a stored catalog with the URLs of its authentication and starts the service.
     */
    public void downloadPages(Catalog catalog, AuthenticateResponse response, boolean userAction) {
        DownloadUrls urls = new DownloadUrls(response.getTeaserUrl(), response.getVectorUrl(), response.getBackdropUrl(),
                response.getBackdropWebpUrl(), response.getArchiveUrl(), response.getReason());
        // Runs before the insert, so when every thread is busy one download with status 192 is
        // moved to 194 before the new row appears.
        cancelRunningDownload();
        DatabaseHelper.getInstance().insertDownload(catalog, urls, userAction);
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
    }

    /**
     * Return true if there are any pending or running downloads
     */
    public boolean hasPendingDownloads() {
        boolean hasPending = false;
        int pending = 0;
        Cursor cursor = DatabaseHelper.getInstance().queryDownloads();
        try {

            int idIndex = cursor.getColumnIndexOrThrow("id");
            int statusIndex = cursor.getColumnIndexOrThrow("status");

            while (cursor.moveToNext()) {
                long downloadId = cursor.getLong(idIndex);
                int downloadStatus = cursor.getInt(statusIndex);
                // Only statuses 192 and 190 count here; any other status, including 194, is not
                // treated as pending.
                if (192 == downloadStatus || 190 == downloadStatus) {
                    pending++;
                }
            }
        } finally {
            cursor.close();
        }
        hasPending = pending > 0;
        return hasPending;
    }

    public boolean stopDownload(AbstractCatalogData catalog) {
        long id = DatabaseHelper.getInstance().getLatestDownloadId(catalog.getCustomer(), catalog.getCatalog());
        // Writes control 0 on the latest row and returns whether that update succeeded; the
        // service is started either way.
        boolean success = DatabaseHelper.getInstance().updateDownloadControl(id, 0);
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
        return success;
    }

    public boolean deleteCatalog(Catalog catalog) {
        // If the download row can be marked deleted, the service is woken to act on it. Otherwise
        // the catalog is deleted directly, and a failure there is only logged.
        boolean success = DatabaseHelper.getInstance().markDownloadDeleted(catalog.getCustomer(), catalog.getCatalog());
        if (success) {
            Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
        } else {
            success = Catalog.deleteCatalog(catalog);
            if (!success) {
                L.debug(TAG, Application.getAppResources().getString(R.string.error_deleting_catalog, catalog.getTitle()));
            }
        }
        return success;
    }

    public void startDownloadService() {
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
    }
}

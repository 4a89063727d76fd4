/*
 * Finds and installs the template package for one customer and folder. The static
 * fetchTemplatePackageInfo asks the provider endpoint, passing the app, catalog and display
 * details, for the zip URL and hash. Running as a task, updatePackage downloads the zip only when
 * the stored row is missing, its hash differs or the manifest file is gone. It then removes the
 * old package, unzips the new one, inserts a row, clears the HTML caches, reloads the manifest
 * into ArticleDataHolder and sends a local broadcast. The boolean result reaches the listener
 * through onPostExecute.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.ZipUtils;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTemplatePackageTask extends AsyncTask<Void, Void, Boolean> {
    private static final String tag = UpdateTemplatePackageTask.class.getSimpleName();

    /**
     * Receives true only when a new package was downloaded and installed; false also covers the
     * case where the current package was already up to date and nothing was done.
     */
    public static interface OnCompletionListener {
        void onCompletion(boolean succes);
    }

    /**
     * Holds the zip URL and hash from the provider response; both are empty strings when the
     * response was not valid JSON, and either is null when its key is missing.
     */
    public static class TemplatePackageInfo {

        private final String zipUrl;
        private final String hash;

        public TemplatePackageInfo(String url, String hash) {
            this.zipUrl = url;
            this.hash = hash;
        }

        public String getZipUrl() {
            return zipUrl;
        }

        public String getHash() {
            return hash;
        }
    }

    private final String customer;
    private final String folderId;
    private final String hash;
    private final String downloadUrl;
    private final Storage storage;
    private final OnCompletionListener listener;
    private final DatabaseHelper databaseHelper;

    /**
     * hash must not be null, because updatePackage calls equals on it before its try block.
     */
    public UpdateTemplatePackageTask(final String customer, final String folderId, final String downloadUrl,
            final String hash, final OnCompletionListener listener) {
        final Context ctx = Application.getAppContext();
        this.customer = customer;
        this.folderId = folderId;
        this.hash = hash;
        this.downloadUrl = downloadUrl;

        L.debug(tag, "Template package download url: " + downloadUrl);

        this.storage = Storage.getStorage();
        this.listener = listener;
        this.databaseHelper = DatabaseHelper.getInstance(ctx);
    }

    /**
     * Builds request url, fetches it and, if successful, parses the
     * response into a {@link UpdateTemplatePackageTask.TemplatePackageInfo} object.
     *
     * @param catalog The catalog for which a template package is needed
     * @return {@link UpdateTemplatePackageTask.TemplatePackageInfo} for the given catalog, with empty values
     *         if the response could not be parsed
     * @throws IOException if the request fails
     */
    public static UpdateTemplatePackageTask.TemplatePackageInfo fetchTemplatePackageInfo(final Catalog catalog) throws IOException {
        TemplatePackageInfo result;
        final Resources res = Application.getAppResources();
        String templateProvideUrl = res.getString(R.string.url_template_package_provide);
        if (DebugPrefsUtil.isDynamicStageEnabled()) {
            // Stage mode swaps the host in the URL template before any values are filled in.
            templateProvideUrl = templateProvideUrl.replaceAll("device.publisher.example", "device-stage.publisher.example");
        }

        // Get display size to provide extra information in url
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        Point point = new Point();
        final Display display = ((WindowManager) Application.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // From API 17 getRealSize reports the full screen including system bars; older devices
        // fall back to getSize, which excludes them, so the reported pixel size differs between
        // the two paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        display.getMetrics(displayMetrics);

        // Create request url from template
        final String url = Replace.from(templateProvideUrl)
                .put("ENGINE_VERSION", res.getInteger(R.integer.dynamic_engine_version))
                .put("PLATFORM", "android")
                .put("APP_ID", Application.getAppContext().getPackageName())
                .put("CUSTOMER", catalog.getCustomer())
                .put("FOLDER", catalog.getFolderId())
                .put("VERSION", Application.getVersionName())
                .put("WIDTH_PX", point.x)
                .put("HEIGHT_PX", point.y)
                .put("DENSITY_DPI", displayMetrics.densityDpi)
                .format().toString();

        L.debug(tag, "Template package provide url: " + url);

        final OkHttpClient httpClient = OkHttpClientFactory.getClient();
        // noCache makes OkHttp validate with the server rather than serve a stored response, so a
        // changed hash is seen immediately.
        final CacheControl cacheControl = new CacheControl.Builder().noCache().build();
        final Request httpRequest = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build();

        Response httpResponse = null;

        try {
            httpResponse = httpClient.newCall(httpRequest).execute();
            // A non-2xx status becomes an IOException, which the outer catch logs and rethrows, so
            // a returned result always comes from a successful response.
            if (!httpResponse.isSuccessful()) {
                throw new IOException("Unexpected code " + httpResponse);
            }

            final String json = httpResponse.body().string();

            try {
                // Invalid JSON does not reach the caller as an error: the raw body is logged and
                // the result becomes empty-string info.
                result = parseTemplatePackageInfo(new JSONObject(json));
            } catch (JSONException e) {
                L.error(tag, "JSONException: " + e.getMessage(), e);
                L.error(tag, "JSON data was : " + json);
                result = new TemplatePackageInfo("", "");
            }
        } catch (final IOException e) {
            L.error(tag, e.getMessage(), e);
            throw e;
        } finally {
            Utils.closeQuietly(httpResponse);
        }
        return result;
    }

    /**
     * Parse server response into {@link UpdateTemplatePackageTask.TemplatePackageInfo} object.
     *
     * @param json JSON data
     * @return the zip url and hash found in the response
     */
    public static UpdateTemplatePackageTask.TemplatePackageInfo parseTemplatePackageInfo(JSONObject json) {
        L.debug(tag, "Template package response: " + json.toString());

        // optString with a null fallback returns null for an absent key, so callers must expect a
        // null zip URL or hash.
        String downloadUrl = json.optString("zip_url", null);
        String hash = json.optString("hash", null);

        return new UpdateTemplatePackageTask.TemplatePackageInfo(downloadUrl, hash);
    }

    /**
     * Deletes files recursively but keeps every directory, so the folder tree under dir remains,
     * only emptied.
     */
    private void deleteFiles(final File dir) {
        if (dir != null && dir.isDirectory()) {
            for (final File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteFiles(child);
                } else {
                    child.delete();
                }
            }
        }
    }

    /**
     * A missing zip or a negative insert id surfaces as an IOException, which makes updatePackage
     * return false.
     */
    private void extractTemplatePackage(final String zipFilename) throws IOException {
        try {
            final File zipFile = storage.getFile(zipFilename);
            if (!zipFile.exists()) {
                throw new FileNotFoundException("Missing downloaded file " + zipFilename);
            }
            // Transfer template files to app storage
            ZipUtils.unzip(new FileInputStream(zipFile), TemplatePackage.getStorageDir(customer, folderId));
            // The zip is deleted only after unzip returns without throwing; otherwise it stays in
            // storage under the same temporary name.
            zipFile.delete();

            final TemplatePackage templatePackage = new TemplatePackage(customer, folderId, hash, downloadUrl);

            final long id = databaseHelper.insertContainer(templatePackage);
            if (id < 0) {
                L.error(tag, "Error inserting template package for " + templatePackage.getCustomer() + File.separator + templatePackage.getFolderId());
                throw new IOException("Error inserting template package");
            } else {
                L.debug(tag, "Done with template package for " + customer + File.separator + folderId);
            }
        } catch (final FileNotFoundException fnfe) {
            L.error(tag, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
            throw fnfe;
        }
    }

    /**
     * updatePackage calls this after installing a package; each cache is opened by name with its
     * disk cache enabled, emptied and closed again, so no handle stays open afterwards.
     */
    public static void clearHtmlCaches() {
        final HtmlCache.HtmlCacheParams spreadParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_spread_html");
        spreadParams.diskCacheEnabled = true;
        spreadParams.initOnCreate = true;
        final HtmlCache spreadCache = new HtmlCache(spreadParams);
        spreadCache.clearCache();
        spreadCache.close();
        final HtmlCache.HtmlCacheParams articleParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html");
        articleParams.diskCacheEnabled = true;
        articleParams.initOnCreate = true;
        final HtmlCache articleCache = new HtmlCache(articleParams);
        articleCache.clearCache();
        articleCache.close();
    }

    /**
     * The manifest file is the only on-disk check, so a database row whose manifest is missing
     * still triggers a fresh download.
     */
    private boolean isPackageDownloaded() {
        return TemplatePackage.getManifestFile(customer, folderId).exists();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return updatePackage();
    }

    /**
     * Runs from onPostExecute on the main thread; a null listener is allowed and simply skipped.
     */
    protected void notifyListener(final Boolean success) {
        super.onPostExecute(success);
        if (listener != null) {
            listener.onCompletion(success);
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        notifyListener(success);
    }

    /**
     * synchronized locks only this task object, so two separate tasks for the same customer and
     * folder are not serialized. Called directly it runs on the caller's thread and no listener is
     * notified. Example: stored hash "a1" and new hash "b2" lead to a download; matching hashes
     * with the manifest present return false without any network access.
     */
    public synchronized boolean updatePackage() {
        boolean result = false;

        final TemplatePackage currentPackage = databaseHelper.getTemplatePackage(customer, folderId);

        if (currentPackage == null || !hash.equals(currentPackage.getHash()) || !isPackageDownloaded()) {
            // For customer "c1" and folder "f7" this gives "templates_c1_f7.zip", so each customer
            // and folder pair uses its own temporary file.
            final String tempFile = "templates_" + customer + "_" + folderId + ".zip";
            L.debug(tag, "Starting download of: " + downloadUrl + " to " + tempFile);

            Response httpResponse = null;
            try {
                httpResponse = URLHelper.executeUrl(downloadUrl);
                InputStream stream = httpResponse.body().byteStream();
                long bytes = storage.writeStream(stream, tempFile);
                L.debug(tag, "Downloaded template package of " + bytes + " bytes");

                // A zero-byte write leaves result false, so the existing package row and files
                // stay untouched.
                if (bytes <= 0) {
                    L.error(tag, "Download failed, bytes=0");
                } else {
                    result = true;
                }

                if (result) {
                    // The working package is removed only once its replacement is downloaded
                    if (currentPackage != null) {
                        L.debug(tag, "Removing current template package for " + customer + File.separator + folderId + " hash " + currentPackage.getHash());
                        databaseHelper.deleteTemplatePackage(currentPackage);
                        deleteFiles(TemplatePackage.getStorageDir(customer, folderId));
                    } else {
                        L.debug(tag, "Found new template package for " + customer + File.separator + folderId);
                    }
                    extractTemplatePackage(tempFile);

                    clearHtmlCaches();
                    // The manifest is reopened from the newly extracted files and placed into the
                    // shared holder while the ArticleDataHolder class lock is held.
                    synchronized (ArticleDataHolder.class) {
                        // Reload the template manifest of the newly installed package
                        TemplateManifest templateManifest = TemplateManifest.open(customer, folderId);
                        ArticleDataHolder.getInstance().setTemplateManifest(templateManifest);
                    }
                    // Notify local receivers that a new template package is installed
                    final Intent intent = new Intent();
                    // Receivers registered with LocalBroadcastManager for this action get the
                    // customer and folder as string extras; the broadcast goes out only after
                    // extraction, cache clearing and the manifest reload all succeed.
                    intent.setAction("com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED");
                    intent.putExtra("customer", customer);
                    intent.putExtra("folderId", folderId);
                    LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
                }
            } catch (Exception e) {
                result = false;
                L.error(tag, "Unable to download template package " + e.getMessage(), e);
            } finally {
                Utils.closeQuietly(httpResponse);
            }
        }
        return result;
    }
}

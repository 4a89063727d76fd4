/*
 * Shows and updates one system notification per catalog while its pages download, then replaces it
 * with a completion notice. showPreparingNotification must run first, because it creates the
 * shared builder and stores the total byte count that updateProgress and updateSpeed reuse; called
 * before it, those two throw NullPointerException. updateSpeed records the latest speed, and
 * formatSpeed appends it to each later progress text. Every notify call uses the catalog id cast
 * to int as its id, so each notification replaces the previous one and cancelNotification removes
 * whichever is showing. Tapping opens the catalog through a PendingIntent with a back stack, built
 * by createContentIntent.
 */
package com.velrotor.reader.model.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class DownloadNotifier {

    /**
     * Divisor that turns byte counts into the megabyte figures of the progress text; it is read
     * from an app resource.
     */
    private final int bytesPerMegabyte;
    private NotificationManager notificationManager;
    /**
     * Created only by showPreparingNotification and reused by both update methods, so the progress
     * bar, icon and intent persist between updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Total download size in bytes; it is the maximum of the progress bar.
     */
    private int totalSize;
    /**
     * Last speed passed to updateSpeed; formatSpeed divides it by 1024 for KB and again for MB.
     */
    private long speed;
    private final Context context;
    private final Catalog catalog;

    public DownloadNotifier(Context context, Catalog catalog) {
        this.context = context;
        this.catalog = catalog;
        bytesPerMegabyte = Application.getAppResources().getInteger(R.integer.bytes_in_megabyte);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds one wearable page for an article: its title, its raw content rendered from HTML when
     * content text exists, and a background bitmap taken from any image already in local storage.
     */
    private Notification createArticleNotification(Context context, Article article) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(article.getTitleText());
        if (article.getContentText() != null) {
            builder.setContentText(Html.fromHtml(article.getRawContent()));
        }

        for (Image image : article.getImages()) {
            // Images not yet stored locally are skipped, so nothing is downloaded here.
            String localPath = image.getLocalPath(image.getUrl(false));
            if (Storage.getStorage().hasContent(localPath)) {
                FileInputStream largeImageStream = Storage.getStorage().openFile(localPath, false);
                if (largeImageStream != null) {
                    try {
                        // Decoded with a size argument of 400; a null result leaves the page
                        // without a background.
                        Bitmap bitmap = BitmapHelper.decodeWeakBitmap(largeImageStream, context, 400).get();
                        if (bitmap != null) {
                            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                            wearableExtender.setHintHideIcon(true);
                            wearableExtender.setBackground(bitmap);
                            builder.extend(wearableExtender);
                        }
                    } finally {
                        // The stream is closed even if decoding throws.
                        Utils.closeQuietly(largeImageStream);
                    }
                }
            }
        }
        return builder.build();
    }

    public void cancelNotification() {
        // Uses the same int id as every notify call here, so it removes whichever notification is
        // current.
        this.notificationManager.cancel((int) catalog.getCatalogId());
    }

    /**
     * Returns null for a null catalog. In dynamic article mode the target is
     * DynamicArticleActivity with customer and catalog extras; otherwise SpreadActivity receives
     * the whole catalog. Both targets set a content URI built from customer and catalog, and the
     * clear-top and single-top flags reuse an existing instance of that activity instead of
     * stacking another.
     */
    public static PendingIntent createContentIntent(Context context, Catalog catalog) {
        PendingIntent contentIntent;
        if (catalog == null) {
            contentIntent = null;
        } else {
            Intent resultIntent;
            if (Application.isDynamicArticleMode()) {
                resultIntent = new Intent(context, DynamicArticleActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.setData(Uri.parse("content:Catalog=" + catalog.getCustomer() + "/" + catalog.getCatalog()));
                resultIntent.putExtra("extra_customer", catalog.getCustomer());
                resultIntent.putExtra("extra_catalog_id", catalog.getCatalog());
                resultIntent.putExtra("extra_type", 1);
                resultIntent.putExtra("extra_from_teaser_or_library", true);
            } else {
                resultIntent = new Intent(context, SpreadActivity.class);
                resultIntent.putExtra("com.velrotor.reader.catalog", catalog);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.setData(Uri.parse("content:Catalog=" + catalog.getCustomer() + "/" + catalog.getCatalog()));
            }

            // When a parent intent exists, its parent stack is placed under the target, so Back
            // returns through the app instead of leaving it.
            Intent parentIntent = ActivityUtility.getParentIntent(context);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            if (parentIntent != null) {
                taskStackBuilder.addNextIntentWithParentStack(parentIntent);
            }
            taskStackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
            // intent; the data URI differs per catalog, which keeps intents for different catalogs
            // apart.
            contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return contentIntent;
    }

    /**
     * The default is the app name, a dash and the locale-formatted publish date; a non-empty
     * library title replaces that whole string.
     */
    private String buildTitle(Catalog catalog) {
        String title = Application.getAppResources().getString(R.string.app_name) + " - "
                + DateHelper.formatDateForLocale(catalog.getPublished(), Application.getAppResources().getString(R.string.library_date),
                Application.getAppResources().getString(R.string.custom_locale));
        String libraryTitle = this.catalog.getLibraryTitle();
        title = (libraryTitle == null || libraryTitle.length() <= 0) ? title : libraryTitle;
        return title;
    }

    /**
     * Example: speed 1572864 gives 1536 KB, which is at or above 1024, so the text is (1.5 MB/s).
     * Speed 500000 gives 488 KB by integer division, shown as (488 KB/s).
     */
    private String formatSpeed() {
        String speedText;
        long speedInKB = speed / 1024;
        if (speedInKB >= 1024) {
            DecimalFormat format = new DecimalFormat();
            format.setMinimumFractionDigits(1);
            format.setMaximumFractionDigits(1);
            speedText = " (" + format.format(speedInKB / 1024d) + " MB/s)";
        } else {
            speedText = " (" + speedInKB + " KB/s)";
        }
        return speedText;
    }

    public void updateProgress(int progress) {
        // Sets a determinate bar with totalSize as its maximum; showPreparingNotification must
        // already have set the builder and totalSize.
        notificationBuilder.setProgress(totalSize, progress, false).setContentTitle(buildTitle(catalog));
        // Both figures are divided by bytesPerMegabyte as floats, so fractional megabytes reach
        // the format string.
        String text = Application.getAppResources().getString(R.string.downloading_catalog_progress_lib, (float) progress / bytesPerMegabyte,
                (float) totalSize / bytesPerMegabyte);
        text += formatSpeed();
        notificationBuilder.setContentText(text);
        this.notificationManager.notify((int) catalog.getCatalogId(), notificationBuilder.build());
    }

    public void showPreparingNotification(int numPages, int bytes) {
        // Stored as the progress maximum and for the megabyte text of every later update.
        totalSize = bytes;
        // Each call creates a new builder and discards earlier progress state. Only this call sets
        // the icon and the content intent, which later updates inherit.
        notificationBuilder = new NotificationCompat.Builder(Application.getAppContext());
        notificationBuilder.setContentTitle(Application.getAppResources().getString(R.string.downloading_prepare, buildTitle(catalog)))
                .setContentText(Application.getAppResources().getString(R.string.downloading_catalog_progress_lib, (float) numPages / bytesPerMegabyte,
                        (float) totalSize / bytesPerMegabyte))
                .setSmallIcon(R.drawable.ic_stat_logo).setContentIntent(createContentIntent(context, catalog));
        this.notificationManager.notify((int) catalog.getCatalogId(), notificationBuilder.build());
    }

    public void updateSpeed(int progress, long speed) {
        // Only the text changes; the bar keeps the position set by the last updateProgress.
        this.speed = speed;
        String text = Application.getAppResources().getString(R.string.downloading_catalog_progress_lib, (float) progress / bytesPerMegabyte,
                (float) totalSize / bytesPerMegabyte);
        text += formatSpeed();
        notificationBuilder.setContentText(text);
        this.notificationManager.notify((int) catalog.getCatalogId(), notificationBuilder.build());
    }

    public void showCompletedNotification() {
        String ticker = Application.getAppResources().getString(R.string.app_name);
        // Falls back to the customer when the catalog has no title.
        String title = (catalog.getTitle() != null && catalog.getTitle().length() > 0) ? catalog.getTitle() : catalog.getCustomer();
        String text = Application.getAppResources().getString(R.string.downloaded_catalog_with_name, Application.getAppResources().getString(R.string.defaultPublicationTerm),
                title);
        text = ResourcesUtilities.formatString(text);
        // A content intent is attached only above API level 15; on older releases the notice has
        // none.
        PendingIntent contentIntent = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? createContentIntent(
                context, catalog) : null;

        List<Article> articles = DatabaseHelper.getInstance().getArticlesWhere(catalog, null);
        // Sorted with PriorityComparator so that the first three articles in that order become the
        // wearable pages.
        Collections.sort(articles, new Article.PriorityComparator());
        NotificationCompat.WearableExtender wearableExtender = null;
        // With no articles, no extender is added.
        if (articles.size() > 0) {
            wearableExtender = new NotificationCompat.WearableExtender();
            for (int i = 0; i < articles.size() && i < 3; i++) {
                Notification articleNotification = createArticleNotification(context, articles.get(i));
                wearableExtender.addPage(articleNotification);
            }
        }
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, R.drawable.ic_stat_logo, ticker, text, null, System.currentTimeMillis(), contentIntent);
        if (wearableExtender != null) {
            builder.extend(wearableExtender);
        }
        Notification notification = builder.build();
        // Uses the same id as the progress notification, so the completion notice replaces it.
        this.notificationManager.notify((int) catalog.getCatalogId(), notification);
    }
}

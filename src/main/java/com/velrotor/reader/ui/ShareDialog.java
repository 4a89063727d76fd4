/*
 * Lets the user pick an app to share an article or RSS item with, then launches that app with
 * prepared text. shareArticle and shareRss store the item, host activity and share type in static
 * fields. The article path first fetches a token-bearing link in the background and shows the
 * chooser once it arrives, while the RSS path uses the item's link at once. showShareChooser
 * gathers mail apps, plain-text targets and a clipboard entry. startShare builds an explicit
 * ACTION_SEND intent, adds a rich body for mail apps, records the share and launches on the UI
 * thread. Each share overwrites the previous static state.
 */
package com.velrotor.reader.ui;

import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper to show native share intent picker dialog
 *
 */
public class ShareDialog {
    private static final String TAG = ShareDialog.class.getSimpleName();

    /**
     * Static, so it is shared by every ShareDialog instance and kept until the next shareArticle
     * or shareRss call replaces it; startShare and the token fetches both read it.
     */
    private static Activity hostActivity;

    private static String shareText; // What text to send
    private static String shareTitle; // What is the name of the share?
    private static String shareDescription; // Share description
    private static AbstractTracker.Type shareType; // What type is being shared?

    /**
     * The last entry call sets exactly one of rssItem and article and resets the other to null, so
     * startShare can pick the matching mail body.
     */
    private static FullRSS rssItem = null;
    private static Article article = null;

    /**
     * One launchable share target. Equality and hash use package name and label only, so two
     * activities of one app with the same application label count as one entry, and the first one
     * added is kept.
     */
    public class ShareProvider {
        String packageName;
        String label;
        String activityName;

        Drawable icon;

        boolean isEmail;

        public ShareProvider(String packageName, CharSequence label, String activityName, Drawable icon, boolean isEmail) {
            this.packageName = packageName;
            // A null label becomes an empty string, so equals, hashCode and the label sort can
            // call methods on it without a null check.
            this.label = label != null ? label.toString() : "";
            this.activityName = activityName;
            this.icon = icon;
            this.isEmail = isEmail;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShareProvider that = (ShareProvider) o;
            return packageName.equals(that.packageName) && label.equals(that.label);
        }

        @Override
        public int hashCode() {
            int result = packageName.hashCode();
            result = 31 * result + label.hashCode();
            return result;
        }
    }

    public ShareDialog() {
    }

    /**
     * Builds a provider from a resolved activity, taking label and icon from the owning
     * application rather than from the activity. Returns null if the package can no longer be
     * found, and callers skip null results.
     */
    private ShareProvider createProvider(ResolveInfo info, boolean isEmail) {
        PackageManager pm = Application.getAppContext().getPackageManager();
        String packageName = info.activityInfo.packageName;
        String activityName = info.activityInfo.name;
        final ShareProvider provider;
        try {
            final CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            final Drawable icon = pm.getApplicationIcon(packageName);
            provider = new ShareProvider(packageName, label, activityName, icon, isEmail);
        } catch (PackageManager.NameNotFoundException e) {
            L.error(TAG, e.getMessage(), e);
            return null;
        }
        return provider;
    }

    /**
     * Fills the subject, HTML and plain-text extras for a mail share of the current article. It
     * blocks the calling thread for up to 20 seconds while a background task fetches a share token
     * and builds the link; the mail is still composed when that step fails.
     */
    private static void putArticleExtras(final Intent intent) {
        final Resources resources = Application.getAppResources();
        String shareUrl;
        try {
            shareUrl = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // hostActivity must already be set by shareArticle, because this task reads it
                    // from an executor thread.
                    final Context context = hostActivity.getApplicationContext();
                    final SharedPreferences prefs = context.getSharedPreferences("reader_preferences",
                            Context.MODE_PRIVATE);
                    final String apiKey = prefs.getString("preference_unique_id", null);
                    final String tokenUrl = resources.getString(R.string.url_social_sharing_generate_token,
                            article.getTitle(), article.getArticleId(), apiKey);
                    String token = null;
                    Response response = null;
                    try {
                        response = URLHelper.executeUrl(tokenUrl);
                        token = StreamHandling.readStreamToString(response.body().byteStream());
                    } catch (IOException e) {
                        // Without a token there is no link, and the URL placeholders are filled
                        // with nothing.
                        L.error(TAG, context.getString(R.string.log_error_fetching_sharing_token, tokenUrl));
                        return "";
                    } finally {
                        // Closing happens in finally, so the response is released on both success
                        // and IOException; response may still be null if executeUrl threw.
                        Utils.closeQuietly(response);
                    }
                    final String hostName = resources.getString(R.string.share_hostname);
                    return resources.getString(R.string.url_social_sharing_send_token,
                            hostName, article.getTitle(), article.getCatalogId(), article.getArticleId(), token);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Interruption, a failure inside the task or the 20-second timeout all fall back to an
            // empty link.
            L.error(TAG, e.getMessage(), e);
            shareUrl = "";
        }

        // Without a catalog, both the publication name and the date stay empty, and their
        // placeholders are filled with empty text.
        String catalogName = "";
        String publicationDate = "";
        if (article.getCatalog() != null) {
            catalogName = article.getCatalog().getDisplayTitle();
            publicationDate = DateHelper.formatDateForLocale(article.getCatalog().getPublished(),
            Application.getAppResources().getString(R.string.email_date_format),
            Application.getAppResources().getString(R.string.custom_locale));
        }

        // Subject, header and footer fill the same placeholder names from different string
        // resources; only the header and footer receive the URL.
        final String subject = Replace.fromResource(R.string.email_sharing_subject)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", article.getTitleText())
                .put("PUBLICATION_TITLE", catalogName)
                .put("PUBLICATION_DATE", publicationDate)
                .format().toString();

        final String header = Replace.fromResource(R.string.email_sharing_header)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", article.getTitleText())
                .put("PUBLICATION_TITLE", catalogName)
                .put("PUBLICATION_DATE", publicationDate)
                .put("URL", shareUrl)
                .format().toString();

        final String footer = Replace.fromResource(R.string.email_sharing_footer)
                .put("APP_NAME", resources.getText(R.string.app_name))
                .put("TITLE", article.getTitleText())
                .put("PUBLICATION_TITLE", catalogName)
                .put("PUBLICATION_DATE", publicationDate)
                .put("URL", shareUrl)
                .format().toString();

        // The supertitle and subtitle blocks are added only when non-empty, so an article without
        // them gets no empty headings.
        String html = "<html><body>";

        html += "<p>" + header + "</p>";
        if (article.getSupertitleText().length() > 0) {
            html += "<p><h1>" + article.getSupertitleText() + "</h1></p>";
        }
        html += "<p><h2><large>" + article.getTitleText() + "</large></h2></p>";
        if (article.getSubtitleText().length() > 0) {
            html += "<p><b><medium>" + article.getSubtitleText() + "</medium></b></p>";
        }
        html += "<small>" + article.getContentText() + "</small>";
        html += "<p>" + footer + "</p>";
        
        html += "</body></html>";

        // The raw markup goes into EXTRA_HTML_TEXT and its parsed Spanned form into EXTRA_TEXT, so
        // apps that ignore HTML still receive formatted text.
        final Spanned text = Html.fromHtml(html);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Maps a package name to a tracking target for non-mail shares; any package not listed,
     * including this app's own clipboard entry, gives Unknown.
     */
    private static AbstractTracker.SharingTarget toSharingTarget(String packageName) {
        switch (packageName) {
            case "com.twitter.android":
                return AbstractTracker.SharingTarget.Twitter;
            case "com.android.mms":
                return AbstractTracker.SharingTarget.SMS;
            case "com.google.android.apps.plus":
                return AbstractTracker.SharingTarget.GooglePlus;
            case "com.facebook.katana":
                return AbstractTracker.SharingTarget.Facebook;
            case "com.linkedin.android":
                return AbstractTracker.SharingTarget.LinkedIn;
        }

        return AbstractTracker.SharingTarget.Unknown;
    }

    /**
     * Fills the subject and body for a mail share of the current RSS item. The body is the
     * resource text followed by a link whose text is the item title. rssItem must be set.
     */
    private static void putRssExtras(Intent intent) {
        final String appName = Application.getAppResources().getString(R.string.app_name);
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                Application.getAppResources().getString(
                        R.string.rss_share_subtitle,
                        Application.getAppResources().getString(R.string.rss_news_from),
                        appName,
                        rssItem.getTitle()));
        intent.putExtra(
                Intent.EXTRA_TEXT,
                Html.fromHtml(Application.getAppResources().getString(R.string.rss_body_text, appName) +
                    "<br><a href=" + rssItem.getLink() + ">" + rssItem.getTitle() + "</a>"));
    }

    /**
     * Called on the UI thread when there is a single provider, or on an executor thread after a
     * dialog click; either way the launch itself is posted to the UI thread.
     */
    private static void startShare(ShareProvider shareProvider) {
        final Intent intent = new Intent();
        // The component names the exact activity picked, so the intent is explicit and no system
        // chooser appears.
        intent.setComponent(new ComponentName(shareProvider.packageName, shareProvider.activityName));
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Mail targets switch the type to HTML and get a full message body. rssItem is checked
        // first; the entry methods leave only one of the two items set.
        if (shareProvider.isEmail) {
            intent.setType("text/html");
            if (rssItem != null) { // RSS
                putRssExtras(intent);
            } else if (article != null) { // article
                putArticleExtras(intent);
            }

            // Mail shares are tracked as Mail whatever the package, and the catalog is passed only
            // for articles.
            TrackingUtilities.getInstance().trackArticleShared(
                    article != null ? article.getCatalog() : null,
                    article, rssItem, shareType, AbstractTracker.SharingTarget.Mail);
        } else {
            // Every non-mail target, including the clipboard entry, gets only shareText. For an
            // article this is the tokenised link, or an empty string when the link could not be
            // fetched. For RSS it is the item link.
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            TrackingUtilities.getInstance().trackArticleShared(
                    article != null ? article.getCatalog() : null,
                    article, rssItem, shareType, toSharingTarget(shareProvider.packageName));
        }

        intent.setPackage(shareProvider.packageName);

        // A mail share may run off the UI thread (see showShareChooser); the app starts on it.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostActivity.startActivity(intent);
            }
        });
    }

    /**
     * Collects the targets, removes duplicates and sorts them by label. It then shows a dialog, or
     * starts the share directly when the list holds just one entry.
     */
    private void showShareChooser() {
        final PackageManager packageManager = Application.getAppContext().getPackageManager();

        final List<ShareProvider> providers = new ArrayList<>();

		/* Get all the email applications */
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // Mail apps are queried first, so when an app also answers the plain-text query, duplicate
        // removal keeps its mail version.
        List<ResolveInfo> emailActivities = packageManager.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo info : emailActivities) {
            ShareProvider provider = createProvider(info, true);
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);
            }
        }

		/* Get all the other share actors. This will get facebook etc. */
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Entries equal to a provider already in the list, by package and label, are dropped here.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : activities) {
            ShareProvider provider = createProvider(info, false);
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);
            }
        }
        // add the clipboard copy provider to the providers
        providers.add(new ShareProvider(Application.getAppContext().getPackageName(),
                Application.getAppResources().getString(R.string.copy_to_clipboard),
                "com.velrotor.reader.ui.ShareToClipboardActivity",
                Application.getAppResources().getDrawable(R.drawable.icon), false));

        // The clipboard entry is added unconditionally, so the list always has at least one entry;
        // with no other app, the clipboard share starts at once.
        if (providers.size() > 1) { // There is more than one app to share with
            // Labels compare with String.compareTo, which is case-sensitive, so a label "Zebra"
            // sorts before "apple".
            Collections.sort(providers, new Comparator<ShareProvider>() {
                @Override
                public int compare(ShareProvider shareProvider, ShareProvider shareProvider2) {
                    return shareProvider.label.compareTo(shareProvider2.label);
                }
            });

            final ChooserArrayAdapter adapter = new ChooserArrayAdapter(Application.getAppContext(),
                    R.layout.share_dialog_item,
                    R.id.share_dialog_textview,
                    providers);

            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, final int i) {
                    // The index refers to the sorted list, which the adapter is built on, so a
                    // position in the dialog maps to the same provider here. A mail share waits
                    // for a share token, so the share is prepared off the UI thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            startShare(providers.get(i));
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            };

            // The dialog is attached to hostActivity, the activity from the last entry call, and
            // is built on the thread that called showShareChooser.
            new AlertDialog.Builder(hostActivity)
                    .setTitle(Application.getAppResources().getString(R.string.rss_share_intentpicker_title))
                    .setAdapter(adapter, clickListener)
                    .show();

        } else if (providers.size() == 1) { // Exactly one app to share with
            startShare(providers.get(0));
        }
    }

    /**
     * Starts an article share: stores the item and the host, fetches the share link off the UI
     * thread, and opens the chooser when it arrives.
     */
    public void shareArticle(final Activity activity, final Article article) {
        shareType = AbstractTracker.Type.Article;

        // Set up all the thingies that will be used below
        shareTitle = article.getTitleText();
        shareDescription = article.getContentText();
        // Clearing rssItem makes startShare take the article branch for mail targets.
        rssItem = null;
        ShareDialog.article = article;
        ShareDialog.hostActivity = activity;

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // When offline, no token request is made and the chooser still opens, with an
                // empty string as shareText.
                if (!NetworksUtility.isNetworkConnected()) {
                    return "";
                }

                final Resources resources = Application.getAppResources();
                final SharedPreferences prefs = hostActivity.getSharedPreferences("reader_preferences",
                        Context.MODE_PRIVATE);
                // The stored unique id goes into the token URL; if the preference is missing, the
                // format receives null.
                final String apiKey = prefs.getString("preference_unique_id", null);
                final String tokenUrl = resources.getString(R.string.url_social_sharing_generate_token,
                        article.getTitle(), article.getArticleId(), apiKey);
                String token = null;
                Response response = null;
                try {
                    response = URLHelper.executeUrl(tokenUrl);
                    token = StreamHandling.readStreamToString(response.body().byteStream());
                } catch (IOException e) {
                    // Without a token there is no link, so the shared text is an empty string as
                    // with no network.
                    L.error(TAG, resources.getString(R.string.log_error_fetching_sharing_token, tokenUrl));
                    return "";
                } finally {
                    // Closing happens in finally, so the response is released on both success and
                    // IOException; response may still be null if executeUrl threw.
                    Utils.closeQuietly(response);
                }
                // The token is placed into the final link together with the host name, title,
                // catalog id and article id.
                final String hostName = resources.getString(R.string.share_hostname);
                return resources.getString(R.string.url_social_sharing_send_token,
                    hostName, article.getTitle(), article.getCatalogId(),
                        article.getArticleId(), token);
            }

            @Override
            protected void onPostExecute(String url) {
                // This runs on the main thread after the token fetch, so the dialog is built
                // there, unless the user has left the screen meanwhile. shareText must be set
                // before the chooser can start a non-email share.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                shareText = url;
                showShareChooser();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts an RSS share synchronously. No token is needed, so the item link becomes shareText
     * and the chooser opens on the calling thread.
     */
    public void shareRss(Activity activity, FullRSS rssItem) {
        shareType = AbstractTracker.Type.RSS;

        // Set up all the thingies that will be used below
        shareTitle = rssItem.getTitle();
        shareDescription = rssItem.getThumbnailUrl();
        shareText = rssItem.getLink();
        ShareDialog.rssItem = rssItem;
        // Clearing article makes startShare use the RSS mail body and pass no catalog to the
        // tracker.
        article = null;
        ShareDialog.hostActivity = activity;

        showShareChooser();
    }

}

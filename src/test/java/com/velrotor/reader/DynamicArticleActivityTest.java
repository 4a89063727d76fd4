/*
 * Checks the article screen on an edition downloaded from a locally started ContentServer. It
 * covers how an article is rendered through the template package into the WebView, how sharing
 * offers a chooser with a clipboard entry and a mail entry, and how a newer template package
 * replaces an old one along with its rendered pages. download() is public and static so other
 * tests can reuse it: it saves edition 1001 as the kiosk does and returns the stored Catalog.
 * open() builds the activity for an article reference of that edition and settles, and shownHtml()
 * reads back what was loaded into the WebView.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.database.DatabaseHelperTest;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.ShareToClipboardActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import okhttp3.Response;
import server.ContentServer;

/**
 * The article view of a downloaded edition of the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

    /**
     * Runs both before and after each test, so the article cache and the database helper are reset
     * on both sides, including after a failed test.
     */
    @Before
    @After
    public void forgetDatabaseAndHolder() throws Exception {
        ArticleDataHolder.getInstance().clearCache();
        DatabaseHelperTest.closeDatabaseHelper();
    }

    /**
     * Downloads a free edition as the kiosk does: its catalog, articles, article images and the
     * template package.
     */
    public static Catalog download(final int catalogNumber) throws Exception {
        ContentServer.start();
        // saveCatalog must report success. Start.settle then waits for the background downloads of
        // articles, images and templates before the catalog is read back from the database.
        final Provisional edition = Provisional.load("reader", catalogNumber);
        assertTrue(new DownloadManager().saveCatalog(edition, Authenticate.authenticate(edition), false, false));
        Start.settle();
        return DatabaseHelper.getInstance().findCatalog("reader", catalogNumber);
    }

    private static DynamicArticleActivity open(final String ref) throws Exception {
        // The extras name customer "reader", catalog 1001, type 1 and the article reference, so
        // every test here opens edition 1001.
        final Intent intent = new Intent().putExtra("extra_customer", "reader").putExtra("extra_catalog_id", 1001)
                .putExtra("extra_type", 1).putExtra("extra_article_ref", ref);
        final DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        Start.settle();
        return activity;
    }

    private static String shownHtml(final DynamicArticleActivity activity) {
        // Returns the data from the activity's last loadDataWithBaseURL call, which is how the
        // rendered article reaches the WebView.
        return shadowOf((WebView) activity.findViewById(R.id.article_web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void articleIsRenderedThroughTheTemplatePackageAndMarkedRead() throws Exception {
        download(1001);
        // The article has no read status before it is opened, so the later check shows that
        // opening it set the status.
        assertFalse(ArticleStatusHelper.hasStatus(1001, "n1001-a1"));

        final DynamicArticleActivity activity = open("n1001-a1");

        final String html = shownHtml(activity);
        assertTrue(html, html.contains("<h1>Fish market moves to the quay</h1>"));
        assertTrue(html, html.contains("<p>The Saturday fish market moves from the square"));
        // The photo as stored by the download, with its caption
        assertTrue(html, html.contains("<img src=\"file://") && html.contains("article-2.png\"><figcaption>Stalls on the quay"));
        // The activity title is taken from the article headline.
        assertEquals("Fish market moves to the quay", activity.getTitle());
        assertTrue(ArticleStatusHelper.hasStatus(1001, "n1001-a1"));
    }

    @Test
    public void shareOffersTheChooserCopiesTheTokenLinkAndMailsTheHtml() throws Exception {
        download(1001);
        // Registers a mail app that answers mailto: SENDTO intents, with a label and an icon, so
        // the share chooser lists a mail entry beside the clipboard entry.
        final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        final PackageInfo mailApp = new PackageInfo();
        mailApp.packageName = "org.example.mail";
        mailApp.applicationInfo = new ApplicationInfo();
        mailApp.applicationInfo.packageName = "org.example.mail";
        mailApp.applicationInfo.nonLocalizedLabel = "Mail";
        packages.installPackage(mailApp);
        packages.setApplicationIcon("org.example.mail", new ColorDrawable(Color.BLUE));
        // Left before the token is in: no chooser
        final DynamicArticleActivity left = open("n1001-a1");
        shadowOf(left).clickMenuItem(R.id.menu_share);
        // The first activity finishes before its share request completes, so no chooser appears
        // when the request finishes.
        left.finish();
        Start.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        final DynamicArticleActivity activity = open("n1001-a1");

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Start.settle();

        final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Two entries: index 0 copies the link and index 1 mails the HTML, as the clicks below
        // rely on.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        Start.settle();
        final Intent copy = shadowOf(activity).getNextStartedActivity();
        // Creating ShareToClipboardActivity with the started intent is what puts the link on the
        // clipboard.
        Robolectric.buildActivity(ShareToClipboardActivity.class, copy).create();
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        final String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link holds the server address, customer, catalog 1001, a numeric part and a
        // 16-hex-digit token query parameter.
        assertTrue(link, link.matches("http://127\\.0\\.0\\.1:18765/share/reader/1001/\\d+\\?token=[0-9a-f]{16}"));
        // The stand-in knows the token
        try (Response shared = URLHelper.executeUrl(link)) {
            assertTrue(shared.body().string().contains("An article was shared with you."));
        }

        // The click does not wait for the mail's token; the mail app starts once it is in
        shadowOf(chooser).clickOnItem(1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Start.settle();
        // Once settled, the mail intent targets the registered package as text/html and carries
        // the headline along with the share link.
        final Intent mailed = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.mail", mailed.getComponent().getPackageName());
        assertEquals("text/html", mailed.getType());
        final String html = mailed.getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(html, html.contains("Fish market moves to the quay") && html.contains("Read the article: http://127.0.0.1:18765/share/reader/1001/"));
    }

    @Test
    public void newerTemplatePackageReplacesTheOldOneAndItsRenderedPages() throws Exception {
        final Catalog catalog = download(1001);
        // An older package installed: its own look and hash
        final File template = new File(TemplatePackage.getStorageDir("reader", "north"), "article/default/main.html");
        FileUtils.writeStringToFile(template, "<h1>{TITLE}</h1> old look", "UTF-8");
        final DatabaseHelper db = DatabaseHelper.getInstance();
        db.deleteTemplatePackage(db.getTemplatePackage("reader", "north"));
        db.insertContainer(new TemplatePackage("reader", "north", "old", null));
        assertTrue(shownHtml(open("n1001-a1")).contains("old look"));
        // Rendered pages are kept
        FileUtils.writeStringToFile(template, "<h1>{TITLE}</h1> other look", "UTF-8");
        // Changing only the template file leaves the shown page unchanged, since the page already
        // rendered is reused.
        assertTrue(shownHtml(open("n1001-a1")).contains("old look"));

        // Updating for the catalog fetches a package whose hash differs from "old", installs it
        // and drops the kept rendered pages, so the next open renders again.
        DownloadManager.updateTemplatePackage(catalog);

        assertNotEquals("old", db.getTemplatePackage("reader", "north").getHash());
        final String html = shownHtml(open("n1001-a1"));
        // The new template wraps the article in an article element and puts a Market paragraph
        // before the headline.
        assertTrue(html, html.contains("<article id=\"article\"><p>Market</p><h1>Fish market moves to the quay</h1>"));
    }
}

package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.view.ImageContainerGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.ContentServer;

/**
 * Reading an edition downloaded as the app downloads it, opened from the download notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpreadActivityTest {

    /**
     * Downloads the edition as a signed-in reader and returns the content intent of the notification
     * that tells it is done.
     */
    private static Intent downloadEdition(int catalog) throws Exception {
        ContentServer.start();
        User.saveCredentials("reader@example.org", "harbour42");
        Provisional edition = Provisional.load("reader", catalog);
        DownloadManager downloadManager = new DownloadManager();
        // saveCatalog must report success before the download service can be run.
        assertTrue(downloadManager.saveCatalog(edition, Authenticate.authenticate(edition), true, true));
        // Of the intents saved in the notification's PendingIntent, the last is the one taken to
        // open the reader.
        Intent[] intents = shadowOf(runDownloadService(catalog).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /**
     * Runs the download service that the app started, as the system does, until the edition is stored; returns the
     * notification that tells it is done.
     */
    private static Notification runDownloadService(int catalog) throws Exception {
        DownloadManager downloadManager = new DownloadManager();
        // In startCommand, 0 is the flags and 1 is the start id.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        // Polls at most 300 times, 100 ms each, so it gives up after about 30 seconds. It stops
        // once the download status reaches 200, and the assertion below then fails if it never
        // did.
        for (int i = 0; i < 300 && downloadManager.getDownloadInfo("reader", catalog).status != 200; i++) {
            // The looper clock and real time both advance: main-looper callbacks need idling,
            // while the download also needs wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(200, downloadManager.getDownloadInfo("reader", catalog).status);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // The notification posted last is taken as the one that reports the download done.
        return posted.get(posted.size() - 1);
    }

    /**
     * Forgets an edition that an earlier test stored: its catalog, its files and its download rows.
     */
    public static void forgetEdition(int catalog) {
        Catalog stored = DatabaseHelper.getInstance().findCatalog("reader", catalog);
        if (stored != null) {
            Catalog.deleteCatalog(stored);
        }
        // Repeats until no download row for the catalog remains, since there may be more than one.
        for (DownloadInfo row; (row = new DownloadManager().getDownloadInfo("reader", catalog)) != null; ) {
            DatabaseHelper.getInstance().deleteDownload(row.downloadId);
        }
    }

    /**
     * Opens the reader as the app asked, on an edition whose pages are not stored: the download it started puts the
     * opened page first, and that spread and the next are drawn once their files land, while the reader stays open.
     */
    public static void readsThePagesAsTheyLand(Intent opened, int page) throws Exception {
        assertEquals(SpreadActivity.class.getName(), opened.getComponent().getClassName());
        Catalog edition = (Catalog) opened.getSerializableExtra(SpreadActivity.EXTRA_CATALOG);
        assertEquals(page, new DownloadManager().getDownloadInfo("reader", edition.getCatalog()).prioritizePage);
        SpreadActivity reader = Robolectric.buildActivity(SpreadActivity.class, opened).setup().get();
        // Before the download service runs, no page is drawn.
        assertNull(shownSpread(reader).getDrawable());
        // The page bar is open, with no thumbnails yet.
        ((View) reader.findViewById(R.id.pages).getParent()).performClick();
        Start.settle();
        assertNull(firstThumbnail(reader).getDrawable());

        assertNotNull(runDownloadService(edition.getCatalog()));
        SpreadRecyclingImageView spread = shownSpread(reader);
        assertEquals(page, reader.getSpread().pages.leftPage);
        assertPageWithText(spread);
        assertNotNull(firstThumbnail(reader).getDrawable());
        int spreadIndex = reader.getSpreadIndex();
        // A tap 5 px inside the right edge pages forward. The 500 ms gap lets it count as a single
        // tap rather than half of a double tap.
        tap(spread, spread.getWidth() - 5, 300, 500);
        assertEquals(spreadIndex + 1, reader.getSpreadIndex());
        assertPageWithText(shownSpread(reader));
    }

    private static ImageView firstThumbnail(SpreadActivity reader) {
        // Child 0 is the first visible item, not necessarily adapter position 0.
        return ((ViewGroup) reader.findViewById(R.id.pages)).getChildAt(0).findViewById(R.id.page_bar_view_item_image);
    }

    /**
     * A page image (light) with the text of its vector file drawn over it (dark), down a column of its left page.
     */
    private static void assertPageWithText(SpreadRecyclingImageView spread) {
        // Expects the spread's drawable to be a BitmapDrawable; the cast fails otherwise.
        Bitmap page = ((BitmapDrawable) spread.getDrawable()).getBitmap();
        boolean light = false;
        boolean dark = false;
        // Scans the column at a quarter of the bitmap width. At least one pixel must have red
        // above 192 and one below 64.
        for (int y = 0; y < page.getHeight(); y++) {
            int red = Color.red(page.getPixel(page.getWidth() / 4, y));
            light |= red > 0xC0;
            dark |= red < 0x40;
        }
        assertTrue(light && dark);
    }

    private static SpreadRecyclingImageView shownSpread(SpreadActivity reader) throws Exception {
        Start.settle();
        // A drawing lays out the tiles and the zones, as the screen does.
        View decor = reader.getWindow().getDecorView();
        // Drawing once lays out tiles and zones; a blank canvas the size of the window is enough.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ViewGroup pager = reader.findViewById(R.id.spread_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the one on screen; for
            // example, a scroll of 720 picks the child at left 720.
            if (child.getLeft() == pager.getScrollX()) {
                return (SpreadRecyclingImageView) child;
            }
        }
        throw new AssertionError("no spread on screen");
    }

    private static void tap(View view, float x, float y, long gap) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 10 ms apart. A gap of 50 ms leaves room for a second tap
        // to form a double tap, while 500 ms lets a single tap act.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap));
    }

    private static int loadedTiles(SpreadRecyclingImageView view) throws Exception {
        // Reads the private fields "tiles" and "bitmap" by reflection, so renaming either field
        // breaks this count.
        Field tilesField = SpreadRecyclingImageView.class.getDeclaredField("tiles");
        tilesField.setAccessible(true);
        int loaded = 0;
        for (Object tile : (List<?>) tilesField.get(view)) {
            Field bitmap = tile.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            loaded += bitmap.get(tile) != null ? 1 : 0;
        }
        return loaded;
    }

    @Test
    public void readsTheDownloadedEditionFromTheNotification() throws Exception {
        Intent intent = downloadEdition(1001);
        ActivityController<SpreadActivity> controller = Robolectric.buildActivity(SpreadActivity.class, intent).setup();
        SpreadActivity reader = controller.get();
        SpreadRecyclingImageView spread = shownSpread(reader);

        // Page 1, its image with the text drawn over it (the dark lines of the vector file).
        assertEquals(1, reader.getSpread().pages.leftPage);
        Bitmap page = ((BitmapDrawable) spread.getDrawable()).getBitmap();
        // These fixed pixel positions depend on the w360dp-h640dp-xhdpi qualifiers and on the page
        // the server returns.
        assertTrue(Color.red(page.getPixel(128, 100)) > 0xC0);
        assertTrue(Color.red(page.getPixel(128, 32)) < 0x40);

        // A view made with the application's context readies the same page and its text as well.
        SpreadRecyclingImageView other = new SpreadRecyclingImageView(RuntimeEnvironment.getApplication());
        // The view is measured to the shown spread's size so that the two image scales can be
        // compared.
        other.measure(View.MeasureSpec.makeMeasureSpec(spread.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(spread.getHeight(), View.MeasureSpec.EXACTLY));
        // This view is never attached, so the pre-draw pass is dispatched by hand after measuring.
        other.getViewTreeObserver().dispatchOnPreDraw();
        other.setImageSources(spread.getImageSource().first[0], spread.getImageSource().second[0]);
        Start.settle();
        assertEquals(spread.getImageScale()[0], other.getImageScale()[0], 0.001f);

        // The hit zone of the first article opens it.
        PointF inZone = spread.scalePoint(512, 400, spread.getZoneScale());
        tap(spread, inZone.x, inZone.y, 500);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("n1001-a1", article.getStringExtra("extra_article_ref"));

        // A double tap zooms past the threshold and the tiles load.
        assertEquals(0, loadedTiles(spread));
        // The 50 ms gap keeps the next tap within the double-tap window.
        tap(spread, 300, 300, 50);
        tap(spread, 300, 300, 500);
        Start.settle();
        assertTrue(loadedTiles(spread) > 0);

        // Taps beside the right and left edges page forward and back by one page.
        tap(spread, spread.getWidth() - 5, 300, 500);
        assertEquals(2, reader.getSpread().pages.leftPage);
        tap(shownSpread(reader), 5, 300, 500);
        assertEquals(1, reader.getSpread().pages.leftPage);

        // The page bar opens with the thumbnails; a tap on page 3 moves the reader there.
        ((View) reader.findViewById(R.id.pages).getParent()).performClick();
        Start.settle();
        ImageContainerGallery gallery = reader.findViewById(R.id.pages);
        assertEquals(4, gallery.getAdapter().getCount());
        // Children are indexed from the first visible position, so adapter position 2, which is
        // page 3, is found by subtracting it.
        View third = gallery.getChildAt(2 - gallery.getFirstVisiblePosition());
        assertNotNull(((ImageView) third.findViewById(R.id.page_bar_view_item_image)).getDrawable());
        gallery.performItemClick(third, 2, 2);
        assertEquals(3, reader.getSpread().pages.leftPage);

        // Opened again, the page bar keeps its thumbnails when the screen turns.
        ((View) reader.findViewById(R.id.pages).getParent()).performClick();
        // Recreating the activity goes through the same teardown and rebuild as a screen rotation.
        controller.recreate();
        Start.settle();
        assertNotNull(((ImageContainerGallery) controller.get().findViewById(R.id.pages)).getAdapter());
        assertNotNull(firstThumbnail(controller.get()).getDrawable());

        // Opening the edition again returns to the page last read.
        controller.pause().stop().destroy();
        SpreadActivity again = Robolectric.buildActivity(SpreadActivity.class, intent).setup().get();
        assertEquals(3, again.getSpread().pages.leftPage);
    }
}

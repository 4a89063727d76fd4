/*
 * Tests two hidden gestures on the internal debug activity's overlay. A fixed sequence of eight
 * flings shows an info page in the web view, whose button starts a mail chooser. Three taps offer
 * the current and previous log files by mail. Both tests send their gestures through touch, which
 * moves the main looper's clock on after each one, and both rely on reader preferences being
 * cleared around every test.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.receivers.CloudMessagingUtilitiesTest;
import com.velrotor.reader.utilities.L;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class InternalDebugActivityTest {

    /**
     * Running on both sides of each test clears stored preferences, such as push_titles set below,
     * so they do not leak into later tests, and leftovers from earlier classes do not change these
     * results.
     */
    @Before
    @After
    public void startWithoutPreferences() throws Exception {
        CloudMessagingUtilitiesTest.forgetReaderPreferences();
    }

    /**
     * Sends down, one move at the midpoint, then up, 10 ms apart, so a 300-pixel gesture takes 20
     * ms; equal start and end points make it a tap.
     */
    private static void touch(final View view, final float x, final float y, final float toX, final float toY) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // For a fling from (400, 400) to (400, 100) the move lands at (400, 250).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        // A second of looper time lets work the gesture posted run before the next gesture starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void secretFlingsShowTheInfoPageAndItsButtonMailsIt() throws Exception {
        ContentServer.start();
        ReaderPreferenceUtilities.putString("push_titles", "reader/north");
        // The id is requested and Start.settle waits for the background tasks and looper to go
        // quiet before the activity is built; the later assertion calls this again and expects the
        // same id on the page.
        CloudMessagingUtilities.getRegistrationId();
        Start.settle();
        final InternalDebugActivity activity = Robolectric.buildActivity(InternalDebugActivity.class).setup().get();
        final View overlay = activity.findViewById(R.id.internal_overlay);

        // Up Up Down Down Left Right Left Right
        final float[][] flings = {{0, -300}, {0, -300}, {0, 300}, {0, 300}, {-300, 0}, {300, 0}, {-300, 0}, {300, 0}};
        for (float[] fling : flings) {
            // Screen y grows downward, so {0, -300} ends at (400, 100), an upward fling.
            touch(overlay, 400, 400, 400 + fling[0], 400 + fling[1]);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.internal_app_info).getVisibility());
        // getLastLoadData gives the HTML most recently passed to loadData, which is the info page.
        final String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
        // The page must carry the content server's address for customer reader.
        assertTrue(page.contains("http://127.0.0.1:18765/ads.xml?customer=reader"));
        assertTrue(page.contains(CloudMessagingUtilities.getRegistrationId()));

        activity.findViewById(R.id.button).performClick();
        // The started activity is a chooser; the mail itself is its EXTRA_INTENT.
        final Intent debugMail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, debugMail.getAction());
    }

    @Test
    public void threeTapsOfferTheLogFilesByMail() throws Exception {
        L.warn("FirstRun", "logged in the first run", new IllegalStateException("first run's failure"));
        // A second start: the first run's log becomes previous.log
        RuntimeEnvironment.getApplication().onCreate();
        // Logged after the second onCreate, so it belongs in current.log.
        L.error("SecondRun", "logged in the second run");
        L.debug("SecondRun", "not kept while debugging is disabled");

        final InternalDebugActivity activity = Robolectric.buildActivity(InternalDebugActivity.class).setup().get();
        final View overlay = activity.findViewById(R.id.internal_overlay);
        // Each tap is followed by a second of looper time, as in touch.
        for (int i = 0; i < 3; i++) {
            touch(overlay, 400, 400, 400, 400);
        }
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser, as in the first test.
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        final ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment is current.log; the second is read as the previous run's log.
        assertEquals(2, attachments.size());
        assertTrue(attachments.get(0).getPath().endsWith("/current.log"));
        final String current = Files.readString(Paths.get(attachments.get(0).getPath()));
        final String previous = Files.readString(Paths.get(attachments.get(1).getPath()));
        assertTrue(current.contains(" E/SecondRun: logged in the second run"));
        assertFalse(current.contains("not kept"));
        // The first run's entry is absent here, which shows the restart moved it out of
        // current.log.
        assertFalse(current.contains("FirstRun"));
        assertTrue(previous.contains(" W/FirstRun: logged in the first run"));
        // The warning's exception is written with its class name and message after the log line.
        assertTrue(previous.contains("java.lang.IllegalStateException: first run's failure"));
    }
}

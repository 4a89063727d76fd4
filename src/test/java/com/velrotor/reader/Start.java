package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.ContentServer;

/**
 * The start: runs the app in its host, Robolectric, against the content stand-in.
 *
 * <pre>mvn -q test -Dtest=Start [-Dactivity=&lt;activity class&gt;]</pre>
 *
 * starts the content stand-in, builds the activity (default: the phone launcher,
 * com.velrotor.areader.ui.NdcKioskActivity) with the manifest's Application, lets the main looper
 * and the background tasks settle, prints the visible text of the window and of its dialogs, and
 * draws them into screen.png in the build folder (target, or -DbuildDir).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private static final String DEFAULT_ACTIVITY = "com.velrotor.areader.ui.NdcKioskActivity";

    @Test
    public void start() throws Exception {
        ContentServer.start();
        final String activityName = System.getProperty("activity", DEFAULT_ACTIVITY);
        final Class<? extends Activity> activityClass = Class.forName(activityName).asSubclass(Activity.class);
        // The TV qualifiers are set before the activity is built, so its resources resolve against
        // them.
        if (BaseTvActivity.class.isAssignableFrom(activityClass)) {
            // The TV screens run on a television's screen.
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");
        }
        final Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        settle();

        final View decor = activity.getWindow().getDecorView();
        final StringBuilder text = new StringBuilder();
        text.append("== ").append(activityName).append(" (").append(activity.getTitle()).append(")\n");
        appendText(decor, text);
        final List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog);
                text.append("== dialog\n");
                appendText(dialog.getWindow().getDecorView(), text);
            }
        }
        System.out.println(text);

        final File screen = new File(System.getProperty("buildDir", "target"), "screen.png");
        draw(decor, dialogs, screen);
        System.out.println("== drawn into " + screen.getAbsolutePath());
    }

    /**
     * Runs the main looper (moving its clock on, so posted and animated work finishes) until the
     * background tasks and the looper have been quiet for a second, at most a minute.
     */
    public static void settle() throws InterruptedException {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The one-minute limit is in wall-clock time, not looper time.
        final long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        // Needs 10 consecutive rounds with no active or queued AsyncTask; any busy round resets
        // the count to 0.
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            // The real sleep gives the background threads time to run.
            Thread.sleep(100);
        }
        // A last idle runs whatever the final tasks posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One line per text view on screen, in drawing order.
     */
    static void appendText(final View view, final StringBuilder text) {
        // Hidden or fully clipped views are skipped together with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence content = ((TextView) view).getText();
            // Text is trimmed, and blank text is left out.
            if (content != null && content.toString().trim().length() > 0) {
                text.append(content.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), text);
            }
        }
    }

    /**
     * The window, and each dialog over it on a dimmed background, centred as a person sees them.
     */
    private static void draw(final View decor, final List<Dialog> dialogs, final File file) throws Exception {
        final int width = decor.getWidth();
        final int height = decor.getHeight();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // A first drawing starts the drawables' own fades (loaded images cross-fade in); the
        // clock then moves on so that the second one shows them done.
        decor.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : dialogs) {
            final View dialogDecor = dialog.getWindow().getDecorView();
            // A dialog that has not been laid out gets at most 90% of the window width; a 720 px
            // window allows 648 px.
            if (dialogDecor.getWidth() == 0) {
                dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            }
            // Each dialog dims the whole canvas again, so stacked dialogs darken the window more.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: in a 720 px window, a 648 px dialog is shifted by 36 px.
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        // getAbsoluteFile ensures a bare file name still has a parent folder to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

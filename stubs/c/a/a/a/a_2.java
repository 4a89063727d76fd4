package c.a.a.a;

import android.view.View;

import uk.co.senab.photoview.Compat;

/**
 * Stand-in for the PhotoView fork's Compat (uk.co.senab.photoview), handing on to the served stock
 * library (com.github.chrisbanes.photoview:library:1.2.4).
 */
public final class a_2 {

    private a_2() {
    }

    /**
     * Runs the runnable on the next animation frame of the view.
     */
    public static void a(View view, Runnable runnable) {
        Compat.postOnAnimation(view, runnable);
    }
}

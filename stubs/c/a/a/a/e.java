package c.a.a.a;

import android.graphics.RectF;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Stand-in for the PhotoView fork's PhotoViewAttacher (uk.co.senab.photoview): the listener types
 * that d takes. The stock listeners are those of the served library
 * (com.github.chrisbanes.photoview:library:1.2.4); scaled and panned are the fork's own.
 */
public final class e {

    private e() {
    }

    /**
     * The display rect changed.
     */
    public interface c_2 extends PhotoViewAttacher.OnMatrixChangedListener {
        void a(RectF rect);

        @Override
        default void onMatrixChanged(RectF rect) {
            a(rect);
        }
    }

    /**
     * A drag without scaling ended.
     */
    public interface d {
        void a();
    }

    /**
     * The scale changes during a pinch; scale is the zoom reached, not the step.
     */
    public interface f {
        void a(float scale, float focusX, float focusY);
    }

    /**
     * A pinch or double tap ended at the given zoom.
     */
    public interface g {
        void a(float scale, float focusX, float focusY, boolean doubleTap);
    }

    /**
     * A single tap at view coordinates.
     */
    public interface h extends PhotoViewAttacher.OnViewTapListener {
        void a(View view, float x, float y);

        @Override
        default void onViewTap(View view, float x, float y) {
            a(view, x, y);
        }
    }
}

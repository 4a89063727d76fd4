package c.a.a.a;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Stand-in for the PhotoView fork's PhotoView (uk.co.senab.photoview). Zoom, pan, fling and taps are
 * the served stock library's (com.github.chrisbanes.photoview:library:1.2.4); this adds what the
 * fork has on top: the scale listener gets the zoom reached, a scaled listener hears the end of a
 * pinch or double tap, a panned listener the end of a drag, and f() tells whether a pinch is going on.
 */
public class d extends PhotoView {

    private e.f scaleListener;
    private e.g scaledListener;
    private e.d pannedListener;
    private boolean pinching;
    private boolean scaling;
    private float focusX;
    private float focusY;
    private RectF downRect;

    public d(Context context) {
        this(context, null);
    }

    public d(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float x, float y) {
                // Animated zooms report their steps too; only a pinch counts here. Called before
                // the step is applied, so the zoom reached is the product.
                if (!pinching) {
                    return;
                }
                scaling = true;
                focusX = x;
                focusY = y;
                if (scaleListener != null) {
                    scaleListener.a(getScale() * scaleFactor, x, y);
                }
            }
        });
        setOnDoubleTapListener(new DefaultOnDoubleTapListener((PhotoViewAttacher) getIPhotoViewImplementation()) {
            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                // Steps through the three zoom levels as the stock listener does, then reports the
                // zoom the animation heads for.
                float scale = getScale();
                float target = scale < getMediumScale() ? getMediumScale()
                        : scale < getMaximumScale() ? getMaximumScale() : getMinimumScale();
                setScale(target, ev.getX(), ev.getY(), true);
                if (scaledListener != null) {
                    scaledListener.a(target, ev.getX(), ev.getY(), true);
                }
                return true;
            }
        });
    }

    public void setOnScaleListener(e.f listener) {
        scaleListener = listener;
    }

    public void setOnScaledListener(e.g listener) {
        scaledListener = listener;
    }

    public void setOnPannedListener(e.d listener) {
        pannedListener = listener;
    }

    /**
     * True while a pinch is going on.
     */
    public boolean f() {
        return scaling;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            pinching = true;
        } else if (action == MotionEvent.ACTION_DOWN) {
            RectF rect = getDisplayRect();
            downRect = rect != null ? new RectF(rect) : null;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pinching = false;
            if (scaling) {
                scaling = false;
                // Past the limits the stock attacher animates back into them.
                float scale = Math.max(getMinimumScale(), Math.min(getMaximumScale(), getScale()));
                if (scaledListener != null) {
                    scaledListener.a(scale, focusX, focusY, false);
                }
            } else if (pannedListener != null && downRect != null && !downRect.equals(getDisplayRect())) {
                pannedListener.a();
            }
        }
        return handled;
    }
}

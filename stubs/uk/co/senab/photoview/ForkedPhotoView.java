package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for the modified PhotoView fork's PhotoView (uk.co.senab.photoview), whose class name the
 * served stock library takes. Zoom, pan, fling and taps are the served stock library's
 * (com.github.chrisbanes.photoview:library:1.2.4); this adds what the fork has on top: the scale
 * listener gets the zoom reached, a scaled listener hears the end of a pinch or double tap, a panned
 * listener the end of a drag, and isScaling() tells whether a pinch is going on.
 */
public class ForkedPhotoView extends PhotoView {

    /**
     * A drag without scaling ended.
     */
    public interface OnPannedListener {
        void onPanned();
    }

    /**
     * The scale changes during a pinch; scale is the zoom reached, not the step.
     */
    public interface OnScaleChangeListener {
        void onScaleChange(float scale, float focusX, float focusY);
    }

    /**
     * A pinch or double tap ended at the given zoom.
     */
    public interface OnScaledListener {
        void onScaled(float scale, float focusX, float focusY, boolean doubleTap);
    }

    private OnScaleChangeListener scaleListener;
    private OnScaledListener scaledListener;
    private OnPannedListener pannedListener;
    private boolean pinching;
    private boolean scaling;
    private float focusX;
    private float focusY;
    private RectF downRect;

    public ForkedPhotoView(Context context) {
        this(context, null);
    }

    public ForkedPhotoView(Context context, AttributeSet attrs) {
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
                    scaleListener.onScaleChange(getScale() * scaleFactor, x, y);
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
                    scaledListener.onScaled(target, ev.getX(), ev.getY(), true);
                }
                return true;
            }
        });
    }

    public void setOnScaleListener(OnScaleChangeListener listener) {
        scaleListener = listener;
    }

    public void setOnScaledListener(OnScaledListener listener) {
        scaledListener = listener;
    }

    public void setOnPannedListener(OnPannedListener listener) {
        pannedListener = listener;
    }

    /**
     * True while a pinch is going on.
     */
    public boolean isScaling() {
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
                    scaledListener.onScaled(scale, focusX, focusY, false);
                }
            } else if (pannedListener != null && downRect != null && !downRect.equals(getDisplayRect())) {
                pannedListener.onPanned();
            }
        }
        return handled;
    }
}

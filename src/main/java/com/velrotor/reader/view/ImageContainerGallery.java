/*
 * Gallery that shows, in a separate TextView, the title of whichever child sits at its horizontal
 * center, and tells a PostUpdater when touch interaction has ended. During drawing, the static
 * transformation pass compares each child's center with the gallery center cached in
 * onSizeChanged, and posts a title update to the handler when a new child lands there. Touch
 * events record whether the gesture is over; on release or cancel, a delayed message carries the
 * updater to the handler, which calls onUpdateFinished. Neither effect happens until the title
 * view or updater is supplied through its setter.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.PostUpdater;

/**
 * A gallery view container with an ImageView
 */
public class ImageContainerGallery extends Gallery implements AdapterImageViewContainer{
    
    private static final String TAG = ImageContainerGallery.class.getSimpleName();

    private static final int MSG_UPDATE = 1;
    
    /**
     * Read from each child's tag so its title can be shown when centered; children with other tags
     * are skipped.
     */
    public interface Holder {
        public String getTitle();
    }
    
    //<editor-fold defaultstate="collapsed" desc="Default View constructors">
    public ImageContainerGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageContainerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageContainerGallery(Context context) {
        super(context);
    }
    //</editor-fold>
    
    private boolean touchFinished = true;
    
    private PostUpdater postUpdater = null;

    /**
     * Last child whose title was shown, so the title is set once per child reaching the center
     * rather than on every draw.
     */
    private View centeredView = null;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the view.
     */
    protected final Handler handler = new TouchHandler();

    protected int imageViewId = 0;
    protected TextView titleView = null;

    /**
     * Zero until the first size change.
     */
    protected int centerOfCoverflow;

    protected static int getViewCenter(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    private int getCenterOfCoverflow() {
        // Width 480 with 20 of padding on each side gives (480 - 40) / 2 + 20 = 240, the middle of
        // the padded content area.
        return (this.getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }
    
    public boolean isTouchFinished() {
        return touchFinished;
    }
    
    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        
        // Exact pixel equality, so a child counts as centered only when its center lands precisely
        // on the gallery's middle.
        if (getViewCenter(child) == centerOfCoverflow) {
            Holder holder = null;
        	if (child.getTag() instanceof Holder) {
        		holder = (Holder) child.getTag();
        	}
            if (holder != null && null != this.titleView && child != centeredView) {
                centeredView = child;
                final Holder currentHolder = holder;
                 // Posting defers setText until after the drawing pass in progress.
                 this.handler.post(new Runnable() {
                 
                 @Override
                 public void run() {
                     titleView.setText(currentHolder.getTitle());
                 }
                 });
            }
        } else {
            child.invalidate();
        }
        // Returning true reports that a transformation was applied to the child.
        return true;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        this.centerOfCoverflow = getCenterOfCoverflow();
        super.onSizeChanged(w, h, ow, oh);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        int eventAction = event.getAction();
        // Any other action, such as a move, marks the touch as still in progress.
        touchFinished = eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL;
        if (touchFinished && postUpdater != null) {
            int duration = Application.getAppResources().getInteger(R.integer.coverflow_animation_duration);
            // Pending updates are cleared before this one is sent, so
            // only the last release fires onUpdateFinished, once the animation duration has
            // passed.
            Message m = this.handler.obtainMessage(MSG_UPDATE, this.postUpdater);
            this.handler.removeMessages(MSG_UPDATE);
            this.handler.sendMessageDelayed(m, duration);
        }
        
        return super.onTouchEvent(event);
    }
    
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    private static class TouchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    ((PostUpdater) msg.obj).onUpdateFinished();
                    break;
            }
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Setters">
    public void setImageViewID(int id) {
        this.imageViewId = id;
    }

    public void setPostUpdater(PostUpdater postUpdater) {
        this.postUpdater = postUpdater;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }
    // </editor-fold>

}

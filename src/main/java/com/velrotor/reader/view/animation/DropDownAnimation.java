package com.velrotor.reader.view.animation;

import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height between zero and targetHeight, always adding extraHeight on top.
 */
public class DropDownAnimation extends Animation {
    
    private static final String TAG = DropDownAnimation.class.getSimpleName();
    private final int targetHeight;
    private final View target;
    private final boolean expanding;
    private final View layoutView;
    private final int extraHeight;
    
    
    /**
     * @param target The view to animate
     * @param targetHeight The height that we want the view to be
     * @param extraHeight Height added on top of the animated height
     * @param expanding true if we want to expand and false if we want to shrink
     */
    public DropDownAnimation(View target, int targetHeight, int extraHeight, boolean expanding) {
        this(target, targetHeight, extraHeight, expanding, null);
    }

    /**
     * @param target The view to animate
     * @param targetHeight The height that we want the view to be
     * @param extraHeight Height added on top of the animated height
     * @param expanding true if we want to expand and false if we want to shrink
     * @param layoutView the view where we should call requestLayout
     */
    public DropDownAnimation(View target, int targetHeight, int extraHeight, boolean expanding, View layoutView) {
        this.target = target;
        this.targetHeight = targetHeight;
        this.extraHeight = extraHeight;
        this.expanding = expanding;
        this.layoutView = layoutView;
    }
    
    /**
     * Requests layout on the view and every ancestor up to the root, so the enclosing containers
     * resize along with the animated child.
     */
    private void requestLayoutChain(View v) {
        ViewParent viewParent = v.getParent();
        v.requestLayout();
        while (viewParent != null) {
            viewParent.requestLayout();
            viewParent = viewParent.getParent();
        }
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        if (expanding) {
            // With targetHeight 200 and extraHeight 10, time 0.5 sets a height of 110.
            newHeight = (int)(targetHeight*interpolatedTime);
        } else {
            // Shrinking runs the same scale in reverse and ends at extraHeight alone.
            newHeight = (int)(targetHeight*(1-interpolatedTime));
        }
        target.getLayoutParams().height = newHeight + extraHeight;
        target.requestLayout();
        if (layoutView != null) {
            requestLayoutChain(layoutView);
        }
    }
    
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
    
    @Override
    public boolean willChangeBounds() {
        // True because the target's height changes on every frame.
        return true;
    }
    
}

/*
 * An ImageView that, once given an aspect ratio, keeps width divided by height at that ratio by
 * handing its measure specs to a ViewAspectRatioMeasurer; until then it measures like a plain
 * ImageView.
 */
package com.velrotor.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrotor.reader.view.helpers.ViewAspectRatioMeasurer;

public class AspectImageView extends ImageView {
    /**
     * Null until a ratio is set; it is replaced only when a different ratio arrives, so repeated
     * calls with the same ratio keep the existing instance.
     */
    private ViewAspectRatioMeasurer measurer;

    // <editor-fold defaultstate="collapsed" desc="Default Android stuff">
    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    // </editor-fold>


    public void updateAspectRatio(int width, int height) {
        // Width 1600 and height 900 give a ratio of about 1.78.
        double ratio = (double)width/(double)height;
        if (measurer == null || measurer.getAspectRatio() != ratio) {
            measurer = new ViewAspectRatioMeasurer(ratio);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Neither setter requests a layout, so a new ratio takes effect at the next measure pass.
        if (measurer != null) {
            measurer.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAspectRatio(double aspectRatio) {
        if (measurer == null || measurer.getAspectRatio() != aspectRatio) {
            measurer = new ViewAspectRatioMeasurer(aspectRatio);
        }
    }

}

/*
 * Computes a view's width and height from its measure specs so that width divided by height keeps
 * a fixed aspect ratio; measure() must run before either getter, which otherwise throws.
 */
package com.velrotor.reader.view.helpers;

import android.view.View;

public class ViewAspectRatioMeasurer {

    private double aspectRatio;
    /**
     * Null until the first measurement, which is how the getters detect a missing measure() call.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;

    public ViewAspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public int getMeasuredWidth() {
        if (measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWithRatio(widthMeasureSpec, heightMeasureSpec, this.aspectRatio);
    }

    /**
     * Uses the passed ratio rather than the stored one, which it leaves unchanged.
     */
    public void measureWithRatio(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // An unbounded spec becomes Integer.MAX_VALUE so the min() and comparison below treat that
        // side as having no limit.
        int widthSize = (widthMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = (heightMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(heightMeasureSpec);

        // Both sides exact: the given sizes win and the ratio is ignored.
        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            this.measuredWidth = widthSize;
            this.measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            this.measuredWidth = (int)Math.min(widthSize, (heightSize * aspectRatio));
            this.measuredHeight = (int)(this.measuredWidth / aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // Width exactly 300, height at most 1000, ratio 1.5: height is min(1000, 200) = 200
            // and width 300.
            this.measuredHeight = (int)Math.min(heightSize, (widthSize / aspectRatio));
            this.measuredWidth = (int)(this.measuredHeight * aspectRatio);
        } else {
            // Neither side exact: with width limit 400, height limit 200 and ratio 1.5, 400 > 300,
            // so height is 200 and width 300, the largest box that fits both limits.
            if (widthSize > heightSize * aspectRatio) {
                this.measuredHeight = heightSize;
                this.measuredWidth = (int)(this.measuredHeight * aspectRatio);
            } else {
                this.measuredWidth = widthSize;
                this.measuredHeight = (int)(this.measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredHeight() {
        if (this.measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return this.measuredHeight;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }
}

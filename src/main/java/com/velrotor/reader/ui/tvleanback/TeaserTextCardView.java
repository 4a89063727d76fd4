package com.velrotor.reader.ui.tvleanback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * A subclass of the Leanback library BaseCardView class, similar to the ImageCardView class.
 * It displays a title and a content text instead of an image.
 */
public class TeaserTextCardView extends BaseCardView {
    private TextView titleView;
    private TextView contentView;
    private ViewGroup infoField;

    public TeaserTextCardView(Context context) {
        this(context, null);
    }

    public TeaserTextCardView(Context context, AttributeSet attrs) {
        // The Leanback image card style is reused so this card looks like an ImageCardView.
        this(context, attrs, androidx.leanback.R.attr.imageCardViewStyle);
    }

    public TeaserTextCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // The layout must contain a view with the Leanback info_field id, because the title and
        // content views are added into it.
        layoutInflater.inflate(R.layout.tv_text_card_view, this);

        infoField = (ViewGroup) findViewById(androidx.leanback.R.id.info_field);
        // The title is inflated with the info field as parent but not attached, so it gets the
        // parent's layout params and is then added explicitly. The title is added first and the
        // content second.
        titleView = (TextView) layoutInflater.inflate(androidx.leanback.R.layout.lb_image_card_view_themed_title, infoField, false);
        infoField.addView(titleView);
        contentView = (TextView) layoutInflater.inflate(R.layout.tv_text_card_view_themed_content, infoField, false);
        infoField.addView(contentView);

        // The content's layout params are cast to RelativeLayout params, so the info field in the
        // layout must be a RelativeLayout or this cast fails.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Returns the content text
     */
    public CharSequence getContentText() {
        // Each accessor checks for null, so callers get null or nothing happens if a view is
        // missing.
        return contentView == null ? null : contentView.getText();
    }

    /**
     * Returns the background drawable of the information area
     */
    public Drawable getInfoAreaBackground() {
        return infoField != null ? infoField.getBackground() : null;
    }

    /**
     * Returns the title text
     */
    public CharSequence getTitleText() {
        return titleView == null ? null : titleView.getText();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the view skip an offscreen layer when it is drawn with alpha.
        return false;
    }

    /**
     * Set the content text
     */
    public void setContentText(CharSequence text) {
        if (contentView != null) {
            contentView.setText(text);
        }
    }

    /**
     * Sets the background drawable of the information area
     */
    public void setInfoAreaBackground(Drawable drawable) {
        if (infoField != null) {
            infoField.setBackground(drawable);
        }
    }

    /**
     * Sets the background color of the information area
     */
    public void setInfoAreaBackgroundColor(int color) {
        if (infoField != null) {
            infoField.setBackgroundColor(color);
        }
    }

    /**
     * Set the title text
     */
    public void setTitleText(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}

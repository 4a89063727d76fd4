/*
 * Provides a Leanback title bar built from the tv_title_view layout, with a title, a date
 * subtitle, a badge and a search orb. The browse fragment reaches it only through the inner
 * adapter. That adapter forwards badge, title and subtitle calls to the view's own setters and
 * shows or hides the search orb from visibility flags. Null titles and subtitles are ignored,
 * while a null badge hides the badge.
 */
package com.velrotor.reader.ui.tvleanback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.TitleViewAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * Custom implementation of the TitleView that adds additional views for date display and search
 */
public class TitleView extends RelativeLayout implements TitleViewAdapter.Provider {
    /**
     * Created once per view and returned by getTitleViewAdapter; because it is the custom
     * subclass, callers can cast it to reach setSubTitle.
     */
    public final TitleViewAdapter titleViewAdapter;
    private final TextView titleView;
    private final TextView subTitleView;
    private final ImageView badgeView;
    private final View searchOrbView;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        titleViewAdapter = new CustomTitleViewAdapter();
        // The layout is inflated into this RelativeLayout, so the children below are looked up
        // from this view.
        View view = LayoutInflater.from(context).inflate(R.layout.tv_title_view, this);
        titleView = (TextView) view.findViewById(R.id.title);
        subTitleView = (TextView) view.findViewById(R.id.sub_title);
        badgeView = (ImageView) view.findViewById(R.id.badge);
        searchOrbView = view.findViewById(R.id.search_orb);
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return titleViewAdapter;
    }

    /**
     * A null drawable leaves the old image in place but sets the badge to GONE, so it takes no
     * space.
     */
    public void setBadgeDrawable(Drawable drawable) {
        if (drawable != null) {
            badgeView.setImageDrawable(drawable);
        }
        badgeView.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A null subtitle changes nothing, and this method never hides a subtitle once it is shown.
     */
    public void setSubTitle(CharSequence subTitle) {
        if (subTitle != null) {
            subTitleView.setText(subTitle);
            subTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null title is ignored in the same way, and the current text stays.
     */
    public void setTitle(CharSequence title) {
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    class CustomTitleViewAdapter extends TitleViewAdapter {

        @Override
        public View getSearchAffordanceView() {
            return searchOrbView;
        }

        /**
         * Example: flags that hold SEARCH_VIEW_VISIBLE along with other bits still show the orb;
         * without that bit the orb becomes INVISIBLE and keeps its place in the layout.
         */
        @Override
        public void updateComponentsVisibility(int flags) {
            if (searchOrbView != null) {
                int visibility = View.INVISIBLE;
                if ((flags & SEARCH_VIEW_VISIBLE) == SEARCH_VIEW_VISIBLE) {
                    visibility = View.VISIBLE;
                }
                searchOrbView.setVisibility(visibility);
            }
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            TitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public void setTitle(CharSequence title) {
            TitleView.this.setTitle(title);
        }

        /**
         * Not part of TitleViewAdapter; TvBrowseFragment reaches it by casting in order to set the
         * date subtitle.
         */
        public void setSubTitle(CharSequence subTitle) {
            TitleView.this.setSubTitle(subTitle);
        }
    }
}

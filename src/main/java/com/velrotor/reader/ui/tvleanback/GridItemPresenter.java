/*
 * Builds fixed-size, focusable text tiles for a Leanback row and fills each one with the bound
 * item's toString text. The owning TvBrowseFragment is kept only to look up the tile background
 * color.
 */
package com.velrotor.reader.ui.tvleanback;

import android.content.res.Resources;
import android.graphics.Color;
import androidx.leanback.widget.Presenter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * Presents items as plain text tiles in a grid row.
 */
public class GridItemPresenter extends Presenter {
    /**
     * Used only in onCreateViewHolder to look up the accent background color.
     */
    private final TvBrowseFragment fragment;

    public GridItemPresenter(TvBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        Resources res = parent.getResources();
        // Both sizes come from dimension resources already converted to pixels, so every tile has
        // the same size whatever its text length.
        int width = res.getDimensionPixelSize(R.dimen.tv_grid_item_width);
        int height = res.getDimensionPixelSize(R.dimen.tv_grid_item_height);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(fragment.getResources().getColor(R.color.theme_accent_1_dark));
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(view);
    }

    /**
     * Any object can be bound here; for region tiles the text is the Edition's toString value.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object obj) {
        ((TextView) viewHolder.view).setText(obj.toString());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // no op
    }
}

/*
 * Creates TeaserTextCardView cards and binds each teaser's title and blurb to them. Like the image
 * presenter, each card repaints its body and info area in the primary color when selected and in
 * dark grey otherwise. The colors are read from resources each time a view holder is created.
 */
package com.velrotor.reader.ui.tvleanback;

import android.graphics.Color;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Teaser;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains a TeaserTextCardView
 */
public class TeaserTextPresenter extends Presenter {
    /**
     * Stays white until onCreateViewHolder reads the resource colors.
     */
    private int darkGreyColor = Color.WHITE;
    private int primaryColor = Color.WHITE;

    /**
     * The info_field area is painted with the same color, so the whole card changes together.
     */
    private void setCardBackground(TeaserTextCardView cardView, boolean selected) {
        final int color = selected ? primaryColor : darkGreyColor;
        cardView.setBackgroundColor(color);
        cardView.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @SuppressWarnings("deprecation")
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        darkGreyColor = parent.getResources().getColor(R.color.dark_grey);
        primaryColor = parent.getResources().getColor(R.color.theme_primary);

        // The anonymous subclass hooks setSelected, so every selection change repaints the card
        // before the base class handles it.
        TeaserTextCardView cardView = new TeaserTextCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                setCardBackground(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setInfoVisibility(TeaserTextCardView.CARD_REGION_VISIBLE_ALWAYS);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // New cards start in the unselected dark grey state.
        setCardBackground(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Teaser teaser = (Teaser) item;
        TeaserTextCardView cardView = (TeaserTextCardView) viewHolder.view;

        cardView.setTitleText(teaser.getTitle());
        // The blurb fills the content line, where image cards show the page label.
        cardView.setContentText(teaser.getBlurb());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clear here
    }
}

/*
 * Creates Leanback image cards for teasers and binds a title, a page label and a Glide-loaded
 * picture to each. Each card overrides setSelected, so its body and info area switch between the
 * primary color when selected and dark grey when not. The colors and the fallback drawable are
 * read from resources each time a view holder is created. Unbinding clears the images, so a
 * recycled card starts empty.
 */
package com.velrotor.reader.ui.tvleanback;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Teaser;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an Image CardView.
 */
public class TeaserImagePresenter extends Presenter {
    @SuppressWarnings("deprecation")
    private Drawable missingImage;
    /**
     * Stays white until onCreateViewHolder reads the real colors from resources.
     */
    private int darkGreyColor = Color.WHITE;
    private int primaryColor = Color.WHITE;

    /**
     * The info_field child is painted too, so the text area under the image matches the card body.
     */
    private void setCardBackground(ImageCardView card, boolean selected) {
        final int color = selected ? primaryColor : darkGreyColor;
        card.setBackgroundColor(color);
        card.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @SuppressWarnings("deprecation")
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        darkGreyColor = parent.getResources().getColor(R.color.dark_grey);
        primaryColor = parent.getResources().getColor(R.color.theme_primary);
        missingImage = parent.getResources().getDrawable(R.drawable.missing_image);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                setCardBackground(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setInfoVisibility(ImageCardView.CARD_REGION_VISIBLE_ALWAYS);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // New cards start in the unselected dark grey state.
        setCardBackground(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Teaser teaser = (Teaser) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        cardView.setTitleText(teaser.getTitle());
        cardView.setContentText(Application.getAppResources().getString(R.string.page, teaser.getPage()));
        if (teaser.hasImage()) {
            // Only positive sizes are applied; otherwise a reused card keeps the dimensions it had
            // before.
            if (teaser.getImageWidth() > 0 && teaser.getImageHeight() > 0) {
                cardView.setMainImageDimensions(teaser.getImageWidth(), teaser.getImageHeight());
            }
            // The load runs asynchronously; if the request fails, the missing-image drawable read
            // in onCreateViewHolder is shown instead.
            Glide
                    .with(cardView.getContext())
                    .load(teaser.getImageUrl())
                    .error(missingImage)
                    .into(cardView.getMainImageView());
        } else {
            // Teasers without an image get a fixed 280 by 200 slot showing the placeholder
            // resource.
            cardView.setMainImageDimensions(280, 200);
            cardView.getMainImageView().setImageResource(R.drawable.missing_image);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Both images are set to null, so a recycled card does not keep the previous teaser's
        // pictures.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}

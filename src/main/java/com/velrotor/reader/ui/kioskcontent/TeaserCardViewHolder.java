/*
 * Holds the title, blurb and image views of a teaser card; the package-private fields are filled
 * by KioskContentFactory's bindTeaserCard and updateTeaserCard.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * A card of one teaser.
 */
public class TeaserCardViewHolder extends ViewHolder {
    final TextView title;
    final TextView blurb;
    final ImageView image;

    public TeaserCardViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.kiosk_teaser_title);
        blurb = (TextView) v.findViewById(R.id.kiosk_teaser_blurb);
        image = (ImageView) v.findViewById(R.id.kiosk_teaser_image);
    }
}

package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * The cover card: the lead teaser's image with its title and blurb.
 */
public class CoverImageCardViewHolder extends ViewHolder {
    /**
     * Package-private for the card helpers of this package; each view is looked up once per
     * holder, not on every bind.
     */
    final ImageView image;
    final TextView title;
    final TextView blurb;

    public CoverImageCardViewHolder(View v) {
        super(v);
        image = (ImageView) v.findViewById(R.id.cover_image);
        title = (TextView) v.findViewById(R.id.cover_title);
        blurb = (TextView) v.findViewById(R.id.cover_blurb);
    }
}

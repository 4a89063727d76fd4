package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * A card that lists the items of one section (or the RSS feed) under its name.
 */
public class CategoryListCardViewHolder extends ViewHolder {
    /**
     * Package-private so the helpers in this package can bind them. items holds one inflated row
     * per entry and is cleared on each bind.
     */
    final TextView title;
    final ImageView headerImage;
    final LinearLayout items;

    public CategoryListCardViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.category_list_card_title);
        headerImage = (ImageView) v.findViewById(R.id.category_list_card_header_image);
        items = (LinearLayout) v.findViewById(R.id.category_list_card_items);
    }
}

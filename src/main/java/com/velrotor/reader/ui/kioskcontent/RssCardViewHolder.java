package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * A card of one RSS item; the text-only layout has no image.
 */
public class RssCardViewHolder extends ViewHolder {
    /**
     * Bound with the title, the date and, where the layout has one, the image.
     */
    public final TextView title;
    public final TextView date;
    public final ImageView image;

    public RssCardViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.kiosk_rss_title);
        date = (TextView) v.findViewById(R.id.kiosk_rss_date);
        // Null with the text-only layout, which has no such view.
        image = (ImageView) v.findViewById(R.id.kiosk_rss_image);
    }
}

package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * The front page card of an edition; the layout with sections also lists the section names.
 */
public class FrontPageCardViewHolder extends ViewHolder {
    final ImageView image;
    final TextView title;
    final TextView sections;

    public FrontPageCardViewHolder(View v) {
        super(v);
        image = (ImageView) v.findViewById(R.id.kiosk_frontpage_image);
        title = (TextView) v.findViewById(R.id.kiosk_frontpage_title);
        // Null in the layout without sections, because findViewById returns null for a view the
        // layout lacks.
        sections = (TextView) v.findViewById(R.id.kiosk_frontpage_sections);
    }
}

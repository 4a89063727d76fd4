/*
 * Holds the thumbnail and title views of a video card, found once by id so YouTubeCardHelper can
 * fill them on each bind.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * A card of one YouTube video.
 */
public class VideoCardViewHolder extends ViewHolder {
    final ImageView thumbnail;
    final TextView title;

    public VideoCardViewHolder(View v) {
        super(v);
        thumbnail = (ImageView) v.findViewById(R.id.kiosk_youtube_thumbnail);
        title = (TextView) v.findViewById(R.id.kiosk_youtube_title);
    }
}

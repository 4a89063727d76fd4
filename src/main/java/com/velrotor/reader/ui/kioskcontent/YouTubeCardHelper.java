/*
 * Fills a video card from a YoutubeContentItem: the title is set at once, and Glide, tied to the
 * activity's lifecycle, loads the thumbnail with the placeholder drawable shown until it arrives.
 */
package com.velrotor.reader.ui.kioskcontent;


import com.bumptech.glide.Glide;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;

/**
 * Binds a video card: shows the video's title and loads its thumbnail.
 */
public class YouTubeCardHelper {

    private final BaseActivity activity;

    public YouTubeCardHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindVideoCard(final YoutubeContentItem item, VideoCardViewHolder holder) {
        holder.title.setText(item.getTitle());
        Glide.with(activity)
                .load(item.getThumbnailUrl())
                .placeholder(R.drawable.card_front_page_placeholder)
                .into(holder.thumbnail);
    }
}

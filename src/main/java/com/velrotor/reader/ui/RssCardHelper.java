package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;

import java.util.List;

/**
 * Binds the card of one RSS item and opens items: the item's page in the web screen, marked read.
 */
public class RssCardHelper {

    private final BaseActivity activity;
    private final Resources resources;

    public RssCardHelper(BaseActivity activity) {
        this.activity = activity;
        this.resources = Application.getAppResources();
    }

    /**
     * With openOnClick a tap on the card opens the item.
     */
    public void bindRssCard(final FullRSS rss, List<FullRSS> rssList, Provisional provisional, final RssCardViewHolder holder, boolean openOnClick) {
        holder.title.setText(rss.getTitle());
        holder.date.setText(rss.getPubDate());
        // Some card layouts have no image view.
        if (holder.image != null) {
            // Hiding the view keeps a recycled card from showing an older item's image.
            if (TextUtils.isEmpty(rss.getImageUrl())) {
                holder.image.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(rss.getImageUrl())
                        .placeholder(R.drawable.card_front_page_placeholder)
                        .into(holder.image);
            }
        }
        // Without openOnClick, no listener is set here.
        if (openOnClick) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRss(rss);
                    // Recoloured at once because openRss has just marked the item read.
                    updateRssCard(rss, holder);
                }
            });
        }
        // Runs on every bind, because a recycled holder may still carry another item's colour.
        updateRssCard(rss, holder);
    }

    /**
     * Greys the title of a read item.
     */
    public void updateRssCard(FullRSS rss, RssCardViewHolder holder) {
        holder.title.setTextColor(resources.getColor(rss.isRead() ? R.color.kiosk_card_text_read : R.color.kiosk_card_text));
    }

    /**
     * Marks the item read and opens its page.
     */
    public void openRss(FullRSS rss) {
        // Marked before opening, so the card shows as read on return.
        rss.markAsRead();
        WebActivity.open(activity, rss);
    }
}

/*
 * Builds the rows of an RSS list card from a fixed item list and keeps their title colours in step
 * with each item's read flag. bindRssListCard inflates one row per item, stores the item in the
 * row's tag and wires a click that opens it through RssCardHelper. updateRssListCard walks the
 * rows and reads the items back from those tags. It runs at the end of each bind and again after
 * every click, so a just-opened item turns grey at once.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.RssCardHelper;

import java.util.List;

/**
 * Binds the RSS list card: every RSS item of the edition's day, one row each; a tap opens the
 * item and marks it read.
 */
public class RssListCardHelper {

    private final BaseActivity activity;
    private final Provisional provisional;
    private final List<FullRSS> rssItems;
    private final Resources resources;
    /**
     * Created once per helper and shared by all row clicks.
     */
    private final RssCardHelper rssCardHelper;

    public RssListCardHelper(BaseActivity activity, Provisional provisional, List<FullRSS> rssItems) {
        this.activity = activity;
        this.provisional = provisional;
        this.rssItems = rssItems;
        this.resources = Application.getAppResources();
        this.rssCardHelper = new RssCardHelper(activity);
    }

    /**
     * With showHeader the card also shows the image of its first item that has one.
     */
    public void bindRssListCard(final CategoryListCardViewHolder holder, boolean showHeader) {
        FullRSS headerItem = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The holder may be reused, so old rows are dropped first; without this, rows would pile
        // up with each bind.
        holder.items.removeAllViews();
        for (final FullRSS rss : rssItems) {
            View row = inflater.inflate(R.layout.category_list_card_item, holder.items, false);
            ((TextView) row.findViewById(R.id.category_list_card_item_title)).setText(rss.getTitle());
            ((TextView) row.findViewById(R.id.category_list_card_item_text)).setText(rss.getPubDate());
            // updateRssListCard reads this tag back; a row without it would fail the cast there.
            row.setTag(rss);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rssCardHelper.openRss(rss);
                    // Recolours the whole card after openRss, relying on it to have set the item's
                    // read flag.
                    updateRssListCard(holder);
                }
            });
            holder.items.addView(row);
            // The header is the first item with a non-empty image url; later items with images are
            // ignored.
            if (headerItem == null && !TextUtils.isEmpty(rss.getImageUrl())) {
                headerItem = rss;
            }
        }

        // With an empty list, or no item that has an image, the header stays hidden whatever
        // showHeader says.
        if (showHeader && headerItem != null) {
            holder.headerImage.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(headerItem.getImageUrl())
                    .placeholder(R.drawable.card_front_page_placeholder)
                    .into(holder.headerImage);
        } else {
            holder.headerImage.setVisibility(View.GONE);
        }
        updateRssListCard(holder);
    }

    /**
     * Greys the titles of the read items.
     */
    public void updateRssListCard(CategoryListCardViewHolder holder) {
        // Expects each child to be a row made by bindRssListCard.
        for (int i = 0; i < holder.items.getChildCount(); i++) {
            View row = holder.items.getChildAt(i);
            FullRSS rss = (FullRSS) row.getTag();
            ((TextView) row.findViewById(R.id.category_list_card_item_title)).setTextColor(resources.getColor(
                    rss.isRead() ? R.color.kiosk_card_text_read : R.color.kiosk_card_text));
        }
    }
}

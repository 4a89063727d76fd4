/*
 * Builds a category card for one section by turning each of that section's teasers into a row of
 * title and blurb. It can also show a header image from the first teaser that has one. Each row
 * keeps its teaser as the view tag, so updateCategoryCard can later recolour read titles without
 * rebuilding the rows.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;

import java.util.List;

/**
 * Binds a category card: the teasers of one section, one row each, under the section name.
 */
public class CategoryListCardHelper {

    private final BaseActivity activity;
    private final Provisional provisional;
    private final List<String> sectionNames;
    private final List<Teaser> teasers;
    private final Resources resources;

    public CategoryListCardHelper(BaseActivity activity, Provisional provisional, List<String> sectionNames, List<Teaser> teasers) {
        this.activity = activity;
        this.provisional = provisional;
        this.sectionNames = sectionNames;
        this.teasers = teasers;
        this.resources = Application.getAppResources();
    }

    /**
     * With showHeader the card also shows the image of its first teaser that has one.
     */
    public void bindCategoryCard(int sectionIndex, CategoryListCardViewHolder holder, boolean showHeader) {
        String sectionName = sectionNames.get(sectionIndex);
        // Only the teasers that filterTeasers assigns to this section name become rows.
        List<Teaser> sectionTeasers = GetTeaserContent.filterTeasers(sectionName, teasers);
        holder.title.setText(sectionName);

        Teaser headerTeaser = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Holders are reused, so the previous card's rows are cleared first. Without this, rows
        // from earlier bindings would pile up.
        holder.items.removeAllViews();
        for (Teaser teaser : sectionTeasers) {
            View row = inflater.inflate(R.layout.category_list_card_item, holder.items, false);
            ((TextView) row.findViewById(R.id.category_list_card_item_title)).setText(teaser.getTitle());
            ((TextView) row.findViewById(R.id.category_list_card_item_text)).setText(teaser.getBlurb());
            // updateCategoryCard reads the teaser back from this tag, so every row in items must
            // carry one.
            row.setTag(teaser);
            holder.items.addView(row);
            // The first teaser with an image in list order wins. For example, [A without image, B
            // with image, C with image] gives B.
            if (headerTeaser == null && teaser.hasImage()) {
                headerTeaser = teaser;
            }
        }

        if (showHeader && headerTeaser != null) {
            holder.headerImage.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(headerTeaser.getImageUrl())
                    .placeholder(R.drawable.card_front_page_placeholder)
                    .into(holder.headerImage);
        } else {
            // Hidden explicitly because a reused holder may still show an earlier card's image.
            holder.headerImage.setVisibility(View.GONE);
        }
        // Colours the new rows at once by their read state.
        updateCategoryCard(holder);
    }

    /**
     * Greys the titles of the read teasers.
     */
    public void updateCategoryCard(CategoryListCardViewHolder holder) {
        // Works from the existing rows, so a card can be recoloured after an article is read
        // without binding it again.
        for (int i = 0; i < holder.items.getChildCount(); i++) {
            View row = holder.items.getChildAt(i);
            Teaser teaser = (Teaser) row.getTag();
            ((TextView) row.findViewById(R.id.category_list_card_item_title)).setTextColor(resources.getColor(
                    teaser.isArticleRead() ? R.color.kiosk_card_text_read : R.color.kiosk_card_text));
        }
    }
}

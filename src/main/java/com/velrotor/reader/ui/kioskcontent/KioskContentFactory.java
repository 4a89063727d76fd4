/*
 * Fills the card holders of one edition's kiosk page from its provisional and its teaser list.
 * Teaser cards are addressed by an index into that list, so bindTeaserCard and updateTeaserCard
 * need an index inside it. updateTeaserCard is the light path that only recolours a title after
 * its article was read; bindTeaserCard rebinds the whole card and ends by calling it.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;

import java.util.List;

/**
 * Binds the edition's own cards: front page, cover and teaser cards.
 */
public class KioskContentFactory {

    private final BaseActivity activity;
    private final Provisional provisional;
    /**
     * The index passed to the teaser methods is a position in this list.
     */
    private final List<Teaser> teasers;
    private final Resources resources;

    public KioskContentFactory(BaseActivity activity, Provisional provisional, List<Teaser> teasers) {
        this.activity = activity;
        this.provisional = provisional;
        this.teasers = teasers;
        this.resources = Application.getAppResources();
    }

    public void bindFrontPage(FrontPageCardViewHolder holder) {
        holder.image.setImageResource(R.drawable.card_front_page_placeholder);
        holder.title.setText(provisional.getLibraryDate());
    }

    /**
     * Lists the edition's section names on the front page card.
     */
    public void bindSections(FrontPageCardViewHolder holder) {
        // Joins the distinct section keys of the teasers with a comma and a space, so keys A and B
        // read "A, B".
        holder.sections.setText(TextUtils.join(", ", GetTeaserContent.distinctTeaserKeys(teasers)));
    }

    public void bindTeaserCard(int index, TeaserCardViewHolder holder) {
        Teaser teaser = teasers.get(index);
        holder.title.setText(teaser.getTitle());
        holder.blurb.setText(teaser.getBlurb());
        // Holders are reused, so both branches set the visibility; without the GONE branch an
        // imageless teaser would keep the image of the card the holder showed before.
        if (teaser.hasImage()) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(teaser.getImageUrl())
                    .placeholder(R.drawable.card_front_page_placeholder)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        updateTeaserCard(index, holder);
    }

    /**
     * Greys the title of a read teaser.
     */
    public void updateTeaserCard(int index, TeaserCardViewHolder holder) {
        // The colour is picked from the teaser's read flag on every call, so a reused holder never
        // keeps the grey of an earlier teaser.
        holder.title.setTextColor(resources.getColor(teasers.get(index).isArticleRead()
                ? R.color.kiosk_card_text_read : R.color.kiosk_card_text));
    }

    /**
     * Takes the teaser itself rather than an index, so the cover need not be in the teaser list.
     */
    public void bindCoverImage(Teaser teaser, CoverImageCardViewHolder holder) {
        holder.title.setText(teaser.getTitle());
        holder.blurb.setText(teaser.getBlurb());
        Glide.with(activity)
                .load(teaser.getImageUrl())
                .placeholder(R.drawable.card_front_page_placeholder)
                .into(holder.image);
    }
}

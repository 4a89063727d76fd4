/*
 * Shows an edition's articles once DynamicActivity reports that the data is loaded. group() cuts
 * the article list into card groups by asking CardsTemplateManifest to score each run of articles
 * that starts at the current position. CardsAdapter then turns each group into one RecyclerView
 * row: the group's layout id is both the row's view type and the layout it inflates, and the row
 * holds one inflated card per article.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * The article list of an edition, opened with the extras "extra_customer" and "extra_catalog_id":
 * the articles in groups of up to CardsTemplateManifest.maxSpanCount, each group in the card
 * layout CardsTemplateManifest chooses for it. A tap on an article opens it in
 * DynamicArticleActivity; read articles have grey titles.
 */
public class ArticlesActivity extends DynamicActivity {

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        recyclerView = (RecyclerView) findViewById(R.id.articles_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null until onArticleDataLoaded has run; rebinding every row picks up read
        // marks changed in the article screen.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onArticleDataLoaded() {
        setTitle(retainFragment.getCatalog().getDisplayTitle());
        // A new adapter is built each time data loads, so the groups always reflect the current
        // article list.
        recyclerView.setAdapter(new CardsAdapter(group(retainFragment.getArticles(), new CardsTemplateManifest())));
    }

    /**
     * Splits the articles, in their order, into groups: from each position the number of articles
     * whose best template scores highest, the fewest on a tie. An article that no template takes
     * gets a group of its own in the small card layout.
     */
    static List<CardGroup> group(List<Article> articles, CardsTemplateManifest manifest) {
        List<CardGroup> groups = new ArrayList<>();
        int start = 0;
        while (start < articles.size()) {
            // This default (one article, small layout) is kept unless some template scores above
            // zero, so start always moves forward by at least one and the loop ends.
            CardGroup best = new CardGroup(R.layout.articles_cards_template_small, articles.subList(start, start + 1));
            float bestScore = 0;
            // count is bounded by maxSpanCount and by the articles left; for example, with 5
            // articles, maxSpanCount 3 and start 3, only counts 1 and 2 are tried.
            for (int count = 1; count <= CardsTemplateManifest.maxSpanCount && start + count <= articles.size(); count++) {
                // subList gives a view over articles, not a copy; the CardGroups keep these views,
                // so the list must not change size while the groups are in use.
                List<Article> candidates = articles.subList(start, start + count);
                CardsTemplate template = manifest.selectTemplate(candidates);
                // getBestScore is read straight after selectTemplate for these candidates. The
                // strict > keeps the shorter group on a tie: scores 2, 5, 5 for counts 1, 2, 3
                // give a group of 2.
                if (template != null && manifest.getBestScore() > bestScore) {
                    bestScore = manifest.getBestScore();
                    best = new CardGroup(template.getTemplateNumber(), candidates);
                }
            }
            groups.add(best);
            // The next group starts after the articles just placed.
            start += best.articles.size();
        }
        return groups;
    }

    /**
     * One row of the list: the layout resource of its template and the articles laid into it.
     */
    static class CardGroup {
        final int layout;
        final List<Article> articles;

        CardGroup(int layout, List<Article> articles) {
            this.layout = layout;
            this.articles = articles;
        }
    }

    private void openArticle(Article article) {
        Intent intent = new Intent(this, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customer);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        // The article is identified to DynamicArticleActivity by its name.
        intent.putExtra("extra_article_ref", article.getName());
        startActivity(intent);
    }

    private class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<CardGroup> groups;

        CardsAdapter(List<CardGroup> groups) {
            this.groups = groups;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With the layout id as view type, RecyclerView only recycles a row into a holder of
            // the same template, and onCreateViewHolder can inflate the id it receives.
            return groups.get(position).layout;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The root view of each template layout must be a ViewGroup, since the cards are added
            // to it.
            ViewGroup template = (ViewGroup) holder.itemView;
            // A recycled row may still hold the cards of an earlier group.
            template.removeAllViews();
            for (final Article article : groups.get(position).articles) {
                View card = LayoutInflater.from(ArticlesActivity.this).inflate(R.layout.articles_card, template, false);
                TextView title = (TextView) card.findViewById(R.id.articles_card_title);
                title.setText(Html.fromHtml(article.getTitleText()));
                title.setTextColor(getResources().getColor(article.isRead() ? R.color.kiosk_card_text_read : R.color.kiosk_card_text));
                ((TextView) card.findViewById(R.id.articles_card_text)).setText(Html.fromHtml(article.getBlurbText()));
                ImageView image = (ImageView) card.findViewById(R.id.articles_card_image);
                if (article.getImages().isEmpty()) {
                    // Each card is freshly inflated, so a hidden image never carries over to
                    // another article.
                    image.setVisibility(View.GONE);
                } else {
                    Image first = article.getImages().get(0);
                    // Only the first image of the article is shown.
                    Glide.with(ArticlesActivity.this).load(first.getUrl(false)).into(image);
                }
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openArticle(article);
                    }
                });
                template.addView(card);
            }
        }
    }
}

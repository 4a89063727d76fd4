/*
 * Covers how ArticlesActivity lays an edition's articles out as cards. One test downloads edition
 * 1001 and opens the activity with the customer and catalog extras. It checks the card layouts,
 * then clicks a card and checks that DynamicArticleActivity starts with that article's reference.
 * Two more tests call the static group() and CardsTemplate.score() directly on articles and
 * templates built in the test.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelperTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The article cards of a downloaded edition of the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesActivityTest {

    @After
    public void forgetDatabaseAndHolder() throws Exception {
        // The cached article data and the database are both cleared after each test, so edition
        // 1001 loaded here is not seen by the next one.
        ArticleDataHolder.getInstance().clearCache();
        DatabaseHelperTest.closeDatabaseHelper();
    }

    @Test
    public void editionOpensAsTemplateCardsAndACardOpensItsArticle() throws Exception {
        DynamicArticleActivityTest.download(1001);
        final Intent intent = new Intent().putExtra("extra_customer", "reader").putExtra("extra_catalog_id", 1001);
        final ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        // Views and the title are read only after settling.
        Start.settle();

        assertEquals("Reader North", activity.getTitle());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.articles_recycler_view);
        // One article a card on a phone: the lead with its landscape photo in the medium card, the
        // short text in the small one
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.layout.articles_cards_template_medium, list.getAdapter().getItemViewType(0));
        assertEquals(R.layout.articles_cards_template_small, list.getAdapter().getItemViewType(1));

        // Child 1 is the second laid-out card, the small one; clicking the title's parent view is
        // what starts the article.
        final TextView title = (TextView) list.getChildAt(1).findViewById(R.id.articles_card_title);
        assertEquals("Young sailors take the regatta", title.getText().toString());
        ((android.view.View) title.getParent()).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("reader", opened.getStringExtra("extra_customer"));
        assertEquals(1001, opened.getIntExtra("extra_catalog_id", 0));
        assertEquals("n1001-a2", opened.getStringExtra("extra_article_ref"));
    }

    /**
     * Builds an article whose reference is "r" followed by the priority. Only the priority changes
     * from one article to the next, so templates that score on priority tell them apart.
     */
    private static Article article(final int priority) {
        return new Article(-1, null, 1, "r" + priority, "title", "0,0 1,1", "", "", "text", null, "", "", 1, "", null,
                priority, null, "news", -1, null, null, -1, null);
    }

    @Test
    public void eachGroupTakesTheNumberOfArticlesWhoseTemplateScoresBest() {
        final CardsTemplateManifest manifest = new CardsTemplateManifest();
        // The default templates are cleared so that only the two added below compete.
        manifest.getTemplates().clear();
        manifest.getTemplates().add(new CardsTemplate(R.layout.articles_cards_template_medium, "exactly(1, priority > 0) 1.0"));
        manifest.getTemplates().add(new CardsTemplate(R.layout.articles_cards_template_medium_medium, "exactly(2, priority > 5000) 2.0"));

        // Worked through with 9000, 8000, 7000, 0: the first two both exceed 5000, so the pair
        // template (weight 2.0) takes them. 7000 and 0 fail the pair, so 7000 goes alone to the
        // single template. 0 fails priority > 0 and falls back to the small card.
        final List<ArticlesActivity.CardGroup> groups = ArticlesActivity.group(
                Arrays.asList(article(9000), article(8000), article(7000), article(0)), manifest);

        // A pair outscores a single; the next pair fails, so its first stands alone; no template
        // takes the last, which gets the small card
        assertEquals(3, groups.size());
        assertEquals(R.layout.articles_cards_template_medium_medium, groups.get(0).layout);
        assertEquals(2, groups.get(0).articles.size());
        assertEquals(R.layout.articles_cards_template_medium, groups.get(1).layout);
        assertEquals(1, groups.get(1).articles.size());
        assertEquals(R.layout.articles_cards_template_small, groups.get(2).layout);
    }

    @Test
    public void divisorThatIsNoNumberRejectsTheTemplate() {
        final CardsTemplate template = new CardsTemplate(R.layout.articles_cards_template_medium, "divisor(two, priority)");

        // The single article would pass on priority, so the -1 comes from the divisor argument
        // alone.
        assertEquals(-1f, template.score(Arrays.asList(article(9000))), 0f);
    }
}

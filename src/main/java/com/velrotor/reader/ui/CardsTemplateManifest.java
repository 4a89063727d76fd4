/*
 * Holds a fixed catalogue of card layout templates, each pairing a layout resource with rule
 * strings, and picks the one that best fits a batch of articles. The constructor reads the content
 * span count from app resources once and loads one set of templates, for three or more columns,
 * two columns or one column. selectTemplate passes the same article list to every template's score
 * method and keeps the highest result; the rule strings are parsed and weighed inside
 * CardsTemplate, not here. bestScore is instance state written by selectTemplate, so getBestScore
 * only describes the most recent selection.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * After construction the template list changes only if a caller edits the list returned by
 * getTemplates.
 */
public class CardsTemplateManifest {

    /**
     * Order matters: selectTemplate keeps the first of equally scored templates, so earlier
     * entries win ties.
     */
    private List<CardsTemplate> templates = new ArrayList<CardsTemplate>();
    /**
     * Score of the template chosen by the last selectTemplate call; 0 before any call and when no
     * template scored above 0.
     */
    private float bestScore;

    /**
     * Public, mutable and static, so one value is shared by every instance and any caller may
     * change it.
     */
    public static int maxSpanCount = 4;

    /**
     * The span count only decides which templates are added; 4 and up gets the same set as 3, and
     * 0 or a negative value adds none, so selectTemplate then returns null for every input.
     */
    public CardsTemplateManifest() {
        // Read only here, so a later change to this resource has no effect until a new manifest is
        // built.
        int spanCount = Application.getAppResources().getInteger(R.integer.articles_content_span_count);
        // The three checks cover disjoint ranges, so at most one set is loaded.
        if(spanCount >= 3) {
            // Each entry is a layout id followed by rule strings; in every entry the first string
            // starts with exactly or atleast, and each later one begins with optional or a
            // bracketed index.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_medium,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "optional [1](content.length < 1000)",
                    "optional [1](priority < 7000)",
                    "[2](landscapeImages.count > 0) 2.0"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_medium_small,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count > 0) 2.0",
                    "optional [2](content.length < 1000)",
                    "optional [2](priority < 7000)"
            ));
            // This layout is added twice with different first-slot rules, one requiring images but
            // no portrait images, the other portrait images plus long content; selectTemplate
            // scores the two entries as separate candidates.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_mediumtext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and portraitImages.count = 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length < 3000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_mediumtext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](portraitImages.count > 0 and priority > 6000 and content.length > 1000) 2.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length < 3000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            // Same split as the pair above, for the layout whose name puts the text card in the
            // middle; both entries share one layout id.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_mediumtext_small,
                    "exactly(3, priority > 0) 4.0",
                    "[0](images.count > 0 and portraitImages.count = 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and content.length < 3000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_mediumtext_small,
                    "exactly(3, priority > 0) 4.0",
                    "[0](portraitImages.count > 0 and priority > 6000 and content.length > 1000) 2.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and content.length < 3000)"
            ));
            // Four-article template whose three trailing slots repeat the same condition: no
            // landscape images and content under 1000.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_small_small_small,
                    "exactly(4, priority > 0) 3.0",
                    "[0](images.count > 0 and priority > 6000) 2.0",
                    "optional [0](content.length > 1000) 1.0",
                    "optional [0](priority > 9000) 4.0",
                    "[1](landscapeImages.count = 0 and content.length < 1000)",
                    "[2](landscapeImages.count = 0 and content.length < 1000)",
                    "[3](landscapeImages.count = 0 and content.length < 1000)"
            ));
            // Templates named largetext require images.count = 0 on the first slot, so they cover
            // lead articles without images, which the large templates above exclude by requiring
            // images.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_small_medium,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count = 0 and priority < 7000)",
                    "optional [1](content.length < 1000)",
                    "[2](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_small_mediumtext,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count = 0 and priority < 7000 and content.length < 2000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_medium_small,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count > 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2](content.length < 1000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_mediumtext_small,
                    "exactly(3, priority > 0) 3.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 3.0",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2](content.length < 2000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_medium_small,
                    "exactly(2, priority > 0) 2.0",
                    "[0](images.count > 0 and content.length > 1200 and priority > 6000) 1.0",
                    "[1](landscapeImages.count > 0 and content.length > 400 and priority < 8000) 0.5",
                    "optional [2](content.length < 2000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_large_mediumtext,
                    "exactly(2, priority > 0) 2.0",
                    "[0](images.count > 0 and content.length > 1200 and priority > 6000) 1.0",
                    "[1](landscapeImages.count = 0 and content.length > 400 and priority < 8000) 0.5"
            ));

            // Text-only pair whose first rule carries 1.0, a smaller number than the 2.0 of the
            // two pictured pairs before it.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext_mediumtext,
                    "exactly(2, priority > 0) 1.0",
                    "[0](images.count = 0 and content.length > 1200 and priority > 8000) 1.0",
                    "[1](landscapeImages.count = 0 and content.length > 400 and priority < 8000) 0.5"
            ));

            templates.add(new CardsTemplate(R.layout.articles_cards_template_large,
                    "exactly(1, priority > 0) 1.0",
                    "[0](images.count > 0 and priority > 8000) 0.5"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_largetext,
                    "exactly(1, priority > 0) 1.0",
                        "[0](images.count = 0 and content.length > 1200 and priority > 8000) 0.5"
            ));
            // From here the big card moves to the last slot, with a low-priority slot first and a
            // pictured or long lead at the end.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_medium_large,
                    "exactly(3, priority > 0) 4.0",
                    "[0](priority < 7000)",
                    "optional [0](landscapeImages.count = 0)",
                    "optional [0](content.length < 1000)",
                    "[1](landscapeImages.count > 0) 2.0",
                    "[2](images.count > 0 and content.length > 400 and priority > 6000) 3.0"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_small_large,
                    "exactly(3, priority > 0) 4.0",
                    "[0](landscapeImages.count > 0) 2.0",
                    "[1](priority < 7000)",
                    "optional [1](landscapeImages.count = 0)",
                    "optional [1](content.length < 1000)",
                    "[2](images.count > 0 and content.length > 400 and priority > 6000) 3.0"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_mediumtext_largetext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](priority < 7000)",
                    "optional [0](landscapeImages.count = 0)",
                    "optional [0](content.length < 1000)",
                    "[1](landscapeImages.count = 0) 2.0",
                    "optional [1](content.length > 1000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 8000) 3.0"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_largetext,
                    "exactly(3, priority > 0) 4.0",
                    "[0](landscapeImages.count = 0) 2.0",
                    "optional [0](content.length > 1000)",
                    "[1](priority < 7000)",
                    "optional [1](landscapeImages.count = 0)",
                    "optional [1](content.length < 1000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 8000) 3.0"
            ));
            // Medium cards bracket two small ones; the small slots ask for priority under 7000
            // and, optionally, content under 1000.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_small_small_medium,
                    "exactly(4, priority > 0) 3.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count = 0 and priority < 7000)",
                    "optional [1] (content.length < 1000)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2] (content.length < 1000)",
                    "[3](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_small_medium,
                    "exactly(4, priority > 0) 3.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count = 0 and priority < 7000)",
                    "optional [1] (content.length < 1000)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2] (content.length < 1000)",
                    "[3](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext_small_small,
                    "exactly(4, priority > 0) 1.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2] (content.length < 1000)",
                    "[3](landscapeImages.count = 0 and priority < 7000)",
                    "optional [3] (content.length < 1000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_mediumtext_small_small,
                    "exactly(4, priority > 0) 1.0",
                    "[0](landscapeImages.count > 0 and content.length > 400)",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count = 0 and priority < 7000)",
                    "optional [2] (content.length < 1000)",
                    "[3](landscapeImages.count = 0 and priority < 7000)",
                    "optional [3] (content.length < 1000)"
            ));

            // Three-slot templates mixing medium and mediumtext cards; the
            // mediumtext_medium_mediumtext and mediumtext_mediumtext_medium entries carry
            // identical rule strings, so if their scores are equal the earlier one is kept.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_mediumtext_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count = 0 and content.length > 400)",
                    "[2](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext_medium,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)",
                    "[1](landscapeImages.count > 0)",
                    "[2](landscapeImages.count = 0 and content.length > 400)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count > 0)",
                    "[2](content.length > 400)"
            ));
            // Every slot is held to text-only content over 400 and a priority window strictly
            // between 5000 and 8000.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext_mediumtext,
                    "exactly(3, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)",
                    "[1](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)",
                    "[2](landscapeImages.count = 0 and content.length > 400 and priority > 5000 and priority < 8000)"
            ));
            // Small-small-medium-medium family: the first two slots take articles without
            // landscape images, and the last two switch between landscape-image and longer-text
            // conditions to match each layout name.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_medium_medium,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length < 2000)",
                    "[1](landscapeImages.count = 0 and content.length < 2000)",
                    "[2](landscapeImages.count > 0) 2.0",
                    "[3](landscapeImages.count > 0) 2.0"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_medium_mediumtext,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and content.length < 2000)",
                    "[1](landscapeImages.count = 0 and content.length < 2000)",
                    "[2](landscapeImages.count > 0) 2.0",
                    "[3](landscapeImages.count = 0 and content.length > 100)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_mediumtext_mediumtext,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and priority < 5000)",
                    "optional [0](content.length < 2000)",
                    "[1](landscapeImages.count = 0 and priority < 5000)",
                    "optional [1](content.length < 2000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)",
                    "optional [2](priority > 5000)",
                    "[3](landscapeImages.count = 0 and content.length > 400)",
                    "optional [3](priority > 5000)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small_small_mediumtext_medium,
                    "exactly(4, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0 and priority < 5000)",
                    "optional [0](content.length < 2000)",
                    "[1](landscapeImages.count = 0 and priority < 5000)",
                    "optional [1](content.length < 2000)",
                    "[2](landscapeImages.count = 0 and content.length > 400)",
                    "optional [2](priority > 5000)",
                    "[3](landscapeImages.count > 0) 2.0"
            ));
            // Uses the condition content.length > -1, which any non-negative length meets, with
            // 0.1, the smallest number in the list.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_small_small_mediumtext,
                    "atleast(1, content.length > -1) 0.1",
                    "atmost(4, content.length > -1) 0.1"
            ));
        }

        // Two-column set: slots are split only by whether the article has landscape images, and
        // the last two entries reuse two-card layouts with one-article rules.
        if (spanCount == 2) {
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium,
                "exactly(2, priority > 0) 2.0",
                "[0](landscapeImages.count > 0)",
                "[1](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_medium,
                    "exactly(2, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0)",
                    "[1](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_mediumtext,
                    "exactly(2, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)",
                    "[1](landscapeImages.count = 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext,
                    "exactly(2, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0)",
                    "[1](landscapeImages.count = 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium_medium,
                    "exactly(1, priority > 0) 2.0",
                    "[0](landscapeImages.count > 0)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext_mediumtext,
                    "exactly(1, priority > 0) 2.0",
                    "[0](landscapeImages.count = 0)"
            ));

        }
        // Single-column set: three one-card templates split by landscape images and content
        // length; the picture variant carries 0.5 while the text variants carry 2.0.
        if (spanCount == 1) {
            templates.add(new CardsTemplate(R.layout.articles_cards_template_mediumtext,
                    "exactly(1, content.length > -1) 2.0",
                    "[0](landscapeImages.count = 0 and content.length > 400)"
            ));
            templates.add(new CardsTemplate(R.layout.articles_cards_template_medium,
                    "exactly(1, content.length > -1) 0.5",
                    "[0](landscapeImages.count > 0)"
            ));
            // content.length < 401 here and content.length > 400 in the mediumtext rule meet at
            // one boundary, so an article without landscape images at length 400 matches this rule
            // and at 401 the other.
            templates.add(new CardsTemplate(R.layout.articles_cards_template_small,
                    "exactly(1, content.length > -1) 2.0",
                    "[0](landscapeImages.count = 0 and content.length < 401)"
            ));
        }
    }

    /**
     * Scores every template in list order against the same articles. Example: scores 0, 2.5, 2.5
     * and 1.0 return the second template with bestScore 2.5, since the third only ties. With an
     * empty list or no positive score it returns null and leaves bestScore at 0.
     */
    public CardsTemplate selectTemplate(List<Article> articles) {
        CardsTemplate bestTemplate = null;
        // Reset first so a high score from an earlier call cannot block templates this time; it
        // also makes 0 the value a template must beat.
        bestScore = 0f;
        for (CardsTemplate template : templates) {
            float score = template.score(articles);
            // Strict comparison: ties keep the earlier template, and a score of exactly 0 never
            // selects anything.
            if (score > bestScore) {
                bestScore = score;
                bestTemplate = template;
            }
        }
        // May be null, so callers must handle the case where no template scored above 0.
        return bestTemplate;
    }


    /**
     * Returns the live list, not a copy, so changes made through it alter what selectTemplate
     * considers.
     */
    public List<CardsTemplate> getTemplates() {
        return templates;
    }

    /**
     * Only meaningful after selectTemplate, since it reads the value left by the latest call.
     */
    public float getBestScore() {
        return bestScore;
    }
}

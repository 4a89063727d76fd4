/*
 * Checks TemplateSetEvaluator, which parses one rule string into an optional flag, a kind, an
 * index, a boost and a list of comparison terms joined by and or or, and then matches articles
 * against those terms. The static article helper builds a minimal Article in which only page,
 * priority, content and images vary; the manifest test imports and reuses it.
 */
package com.velrotor.reader.model.content.templatepackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateSetEvaluatorTest {

    /**
     * All other constructor arguments are fixed, so a rule can see differences only in page,
     * priority, content and images; the article name is r followed by the page number.
     */
    static Article article(final int page, final int priority, final String content, final List<Image> images) {
        return new Article(-1, null, page, "r" + page, "title", "0,0 1,1", "", "", content, null, "", "", 1, "", images,
                priority, null, "news", -1, null, null, -1, null);
    }

    @Test
    public void ruleStringIsSplitIntoKindIndexArgumentAndBoost() {
        // Reading this rule gives the optional prefix, the kind atleast, index 2 from the first
        // argument inside the parentheses, two terms split on and, and the trailing 2.5 as the
        // boost.
        final TemplateSetEvaluator evaluator = new TemplateSetEvaluator("optional atleast(2, images.count > 0 and priority < 7000) 2.5");

        assertTrue(evaluator.isOptional());
        assertEquals("atleast", evaluator.getKind());
        assertEquals(2, evaluator.getIndex());
        assertEquals(2.5f, evaluator.getBoost(), 0f);
        assertEquals(2, evaluator.getExpressions().size());
        assertEquals("images", evaluator.getExpressions().get(0).getVariable());
        assertEquals("count", evaluator.getExpressions().get(0).getVariableField());
        assertEquals(">", evaluator.getExpressions().get(0).getCondition());
        assertEquals(7000, evaluator.getExpressions().get(1).getValue());

        // The bracket form gives the kind index with the bracketed number; with no optional prefix
        // and no trailing number, the boost defaults to 1.0.
        final TemplateSetEvaluator indexed = new TemplateSetEvaluator("[1](priority = 5)");
        assertEquals("index", indexed.getKind());
        assertEquals(1, indexed.getIndex());
        assertFalse(indexed.isOptional());
        assertEquals(1.0f, indexed.getBoost(), 0f);
        // No parentheses, so no boost text
        assertEquals(1.0f, new TemplateSetEvaluator("any").getBoost(), 0f);
    }

    @Test
    public void andNeedsEveryTermOrNeedsOne() {
        final List<Image> oneImage = Arrays.asList(new Image(null, "m", "l", "c", 100, 50));
        final Article plain = article(1, 100, "short", null);
        final Article rich = article(1, 9000, "short", oneImage);

        // The and rule needs both an image and a priority above 6000: rich has both, plain has
        // neither, and the third article has the priority but no image.
        final TemplateSetEvaluator and = new TemplateSetEvaluator("[0](images.count > 0 and priority > 6000)");
        assertTrue(and.matches(rich));
        assertFalse(and.matches(plain));
        assertFalse(and.matches(article(1, 9000, "short", null)));

        // The or rule passes on either term: rich passes by priority, the priority-100 article
        // passes because its single image counts for landscapeImages, and plain passes by neither.
        final TemplateSetEvaluator or = new TemplateSetEvaluator("[0](priority > 6000 or landscapeImages.count > 0)");
        assertTrue(or.matches(rich));
        assertTrue(or.matches(article(1, 100, "short", oneImage)));
        assertFalse(or.matches(plain));

        // A term without a comparison joins as the others: an attribute the article lacks is
        // skipped in an "or" and fails an "and"
        final TemplateSetEvaluator orVideo = new TemplateSetEvaluator("[0](images.count > 0 or video)");
        assertTrue(orVideo.matches(rich));
        assertFalse(orVideo.matches(plain));
        assertFalse(new TemplateSetEvaluator("[0](video and images.count > 0)").matches(rich));

        // content.length compares the character count: short has 5 characters, which is under 6,
        // and longer text has 11, which is not.
        final TemplateSetEvaluator content = new TemplateSetEvaluator("any(content.length < 6)");
        assertTrue(content.matches(plain));
        assertFalse(content.matches(article(1, 1, "longer text", null)));
    }
}

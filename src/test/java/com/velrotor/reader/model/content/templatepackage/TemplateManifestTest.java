/*
 * Checks how a template manifest picks the best template set for a query and a list of articles.
 * Each set's rules are scored against the articles, the highest score wins, and the winning score
 * stays on the manifest, where getScore reads it. Before each test the manifest and two set meta
 * files are copied from resources into the app's files directory. The last test builds a
 * TemplateSet directly from a minimal meta file.
 */
package com.velrotor.reader.model.content.templatepackage;

import static com.velrotor.reader.model.content.templatepackage.TemplateSetEvaluatorTest.article;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TemplateManifestTest {

    private TemplateManifest manifest;

    @Before
    public void setUp() throws IOException {
        // The directory path uses the same customer and folder values, demo and dd, that the
        // manifest receives as arguments.
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "templates/demo/dd");
        for (String name : new String[] { "manifest", "news.meta", "brief.meta" }) {
            FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/model/templates/" + name), new File(dir, name));
        }
        manifest = new TemplateManifest(new File(dir, "manifest").getAbsolutePath(), "demo", "dd");
    }

    @Test
    public void bestSetIsTheHighestScoringSetOfTheDeviceOrientation() {
        // The lead article is on page 1 with priority 9000 and one image; the second article, on
        // page 2, has priority 0, empty content and no images.
        final Article lead = article(1, 9000, "short", Arrays.asList(new Image(null, "m", "l", "c", 100, 50)));
        final HashMap<String, String> query = new HashMap<String, String>();
        query.put("type", "article");

        // The manifest is expected to list exactly the two set files copied in setUp.
        assertEquals(2, manifest.getSetCount());
        final TemplateSet best = manifest.findBestSet(query, Arrays.asList(lead, article(2, 0, "", null)));

        assertEquals("news", best.getName());
        assertEquals("news/main.html", best.getRootTemplate().getRelativePath());
        // exactly 1.0 + [0] 2.0, the optional content rule adds nothing, the optional divisor on
        // page 1 takes off 0.5
        assertEquals(2.5f, manifest.getScore(), 0f);
    }

    @Test
    public void failingRequiredRuleFallsBackToSetsOfAnyOrientation() {
        final HashMap<String, String> query = new HashMap<String, String>();
        query.put("type", "article");

        // A single article with priority 100 and no images fails a required rule of the news set,
        // so the fallback to sets of any orientation picks brief, with score 0.5.
        final TemplateSet best = manifest.findBestSet(query, Arrays.asList(article(1, 100, "short", null)));

        assertEquals("brief", best.getName());
        assertEquals(0.5f, manifest.getScore(), 0f);
    }

    @Test
    public void setMetaWithoutEvaluatorsOrTemplatesMatchesEverythingAndHasNoRootTemplate() throws IOException {
        // A meta file with only a root template name, a set name and a type: it has no rules and
        // no template list.
        final File meta = new File(RuntimeEnvironment.getApplication().getFilesDir(), "templates/demo/dd/bare.meta");
        FileUtils.writeStringToFile(meta, "{\"root_template\":\"main\",\"name\":\"bare\",\"type\":\"article\"}", "UTF-8");
        final TemplateSet bare = new TemplateSet(meta.getAbsolutePath());

        // With no rules to evaluate, the set still scores 0.5, the same score brief gets in the
        // fallback case.
        assertEquals(0.5f, bare.computeScore(Arrays.asList(article(1, 100, "short", null))), 0f);
        // Naming a root template without listing any templates leaves getRootTemplate null.
        assertNull(bare.getRootTemplate());
    }
}

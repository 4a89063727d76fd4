/*
 * Loads a page vector file through GlyphCache and checks the glyphs it builds. A resource file is
 * first copied into Storage at the same relative path that ensureLoaded is given. getGlyphs then
 * returns the list parsed for that path.
 */
package com.velrotor.reader.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlyphCacheTest {

    @Test
    public void pageVectorFileLoadsIntoFilledAndReusedGlyphs() throws IOException {
        final String path = "demo/1234/paper/vector_1.vec";
        FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/model/page.vec"), Storage.getStorage().getFile(path));
        final GlyphCache cache = new GlyphCache(new GlyphCache.GlyphCacheParams());

        cache.ensureLoaded(path);
        final List<Glyph> glyphs = cache.getGlyphs(path);

        assertEquals(2, glyphs.size());
        // The first glyph has no offset and carries a green paint.
        assertNull(glyphs.get(0).offset);
        assertEquals(Color.GREEN, glyphs.get(0).paint.getColor());
        // The 'G' record refers back to the path begun at byte 19 and places it at 5,7
        assertSame(glyphs.get(0).path, glyphs.get(1).path);
        assertEquals(5f, glyphs.get(1).offset.x, 0f);
        assertEquals(7f, glyphs.get(1).offset.y, 0f);

        // For a path with no file behind it, getGlyphs gives null after loading, not an empty
        // list.
        cache.ensureLoaded("demo/1234/paper/vector_2.vec");
        assertNull(cache.getGlyphs("demo/1234/paper/vector_2.vec"));
    }
}

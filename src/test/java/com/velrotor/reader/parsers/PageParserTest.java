package com.velrotor.reader.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

    @Test
    public void vectorFileGivesFilledAndReusedGlyphs() throws IOException {
        final List<Glyph> glyphs = new ArrayList<Glyph>();
        final int[] size = new int[4];
        try (Reader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/model/page.vec"), StandardCharsets.UTF_8))) {
            final String header = PageParser.readSizeInfo(reader, new char[30]);
            PageParser.parseSizeInfo(size, header);
            PageParser.parseVectorGlyphs(reader, glyphs, header.length(), 0);
        }

        assertEquals(100, size[2]);
        assertEquals(200, size[3]);
        assertEquals(2, glyphs.size());
        assertNull(glyphs.get(0).offset);
        assertEquals(Color.GREEN, glyphs.get(0).paint.getColor());
        // The 'G' record refers back to the path begun at byte 19 and places it at 5,7
        assertSame(glyphs.get(0).path, glyphs.get(1).path);
        assertEquals(5f, glyphs.get(1).offset.x, 0f);
        assertEquals(7f, glyphs.get(1).offset.y, 0f);
    }
}

package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/**
 * One filled path of a page vector file, with the paint it is filled with. A glyph taken again
 * from an earlier path ('G' record) carries the offset it is drawn at; other glyphs have none.
 */
public class Glyph {

    public final Path path;
    /**
     * Null for every glyph made with the two-argument constructor; drawing code must check for
     * null before shifting by it.
     */
    public final PointF offset;
    public final Paint paint;

    public Glyph(final Path path, final Paint paint) {
        this(path, null, paint);
    }

    public Glyph(final Path path, final PointF offset, final Paint paint) {
        this.path = path;
        this.offset = offset;
        this.paint = paint;
    }
}

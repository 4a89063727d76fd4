package com.velrotor.reader.model.content;

import java.util.List;

/**
 * A search hit on a page: the boxes the word covers, in the coordinates of a page of the given
 * size.
 */
public class Word {

    private final int pageWidth;
    private final int pageHeight;
    private final List<WordBox> boxes;

    /**
     * Boxes are in the coordinates of a pageWidth by pageHeight page. For a 500-wide view, scale
     * by 500 / pageWidth: a left of 100 on a 1000-wide page becomes 50.
     */
    public Word(final int pageWidth, final int pageHeight, final List<WordBox> boxes) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.boxes = boxes;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public List<WordBox> getBoxes() {
        return boxes;
    }
}

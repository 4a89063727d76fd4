/*
 * Holds the four edges of one rectangle of a search hit, in the page coordinates of its Word,
 * exactly as passed to the constructor; nothing checks that left ≤ right or top ≤ bottom.
 */
package com.velrotor.reader.model.content;

/**
 * One rectangle of a search hit on a page.
 */
public class WordBox {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public WordBox(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}

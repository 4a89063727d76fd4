/*
 * Supplies the text that PageImageContainer binds into a TextView.
 */
package com.velrotor.reader.model.content;

public interface PaperPart {
    String getText();
}

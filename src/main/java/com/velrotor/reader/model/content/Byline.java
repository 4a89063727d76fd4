/*
 * Holds one author entry of an article and turns it into a row of the byline table, keyed by
 * article_id.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

public class Byline implements Container, Serializable {

    /**
     * Column names in the same order as the keys put by toContentValues.
     */
    public static final String[] COLUMNS = new String[] {"article_id", "author", "email"};

    /**
     * Mutable so that the article's database id can be filled in after construction through
     * setArticleId.
     */
    private int articleId;
    private String author;
    private String email;

    public Byline(int articleId, String author, String email) {
        this.articleId = articleId;
        this.author = author;
        this.email = email;
    }

    @Override
    public String getTableName() {
        return "byline";
    }

    /**
     * Set the foreign key for the byline table.
     */
    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("article_id", articleId);
        contentValues.put("author", author);
        contentValues.put("email", email);
        return contentValues;
    }

    public String getAuthor() {
        return author;
    }

    public String getEmail() {
        return email;
    }
}

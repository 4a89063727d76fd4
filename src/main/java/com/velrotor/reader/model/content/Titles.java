package com.velrotor.reader.model.content;

/**
 * The super title, title and sub title of an article while it is parsed; an unset one is null.
 */
public class Titles {

    /**
     * Each title stays null until its setter is called, so readers of these fields must allow for
     * null.
     */
    private String superTitle;
    private String title;
    private String subTitle;

    public String getSuperTitle() {
        return superTitle;
    }

    public void setSuperTitle(final String superTitle) {
        this.superTitle = superTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(final String subTitle) {
        this.subTitle = subTitle;
    }
}

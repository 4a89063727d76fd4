package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A feed item: its title, the link to share it by and its published time as
 * "yyyy-MM-dd HH:mm". getDate and getTime are the two halves of that time.
 */
public abstract class RSSItem implements Serializable {

    protected final String title;
    private final String link;
    private final String pubDate;

    public RSSItem(final String title, final String link, final String pubDate) {
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public abstract String getDescription();

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }

    /**
     * The part of the published time before the first space, e.g. "2016-09-01"; the whole text
     * when it has no space.
     */
    public String getDate() {
        // "2016-09-01 08:00" gives the date "2016-09-01". A null pubDate throws
        // NullPointerException here and in getTime.
        final int firstSpace = pubDate.indexOf(' ');
        return firstSpace < 0 ? pubDate : pubDate.substring(0, firstSpace);
    }

    /**
     * The part of the published time after the first space, e.g. "08:00"; "" when it has none.
     */
    public String getTime() {
        final int firstSpace = pubDate.indexOf(' ');
        // Only the first space splits the text, so "2016-09-01 08:00 UTC" gives "08:00 UTC".
        return firstSpace < 0 ? "" : pubDate.substring(firstSpace + 1);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so items of different subclasses are never equal.
        // The description is not compared.
        if (o == null || getClass() != o.getClass()) return false;

        final RSSItem rssItem = (RSSItem) o;

        if (title != null ? !title.equals(rssItem.title) : rssItem.title != null) return false;
        if (link != null ? !link.equals(rssItem.link) : rssItem.link != null) return false;
        return pubDate != null ? pubDate.equals(rssItem.pubDate) : rssItem.pubDate == null;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, which keeps equal items at equal hash codes.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (pubDate != null ? pubDate.hashCode() : 0);
        return result;
    }
}

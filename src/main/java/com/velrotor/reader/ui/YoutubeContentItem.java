/*
 * Holds one playlist video as YoutubeContentLoader builds it: video id, title, date and thumbnail
 * URL, all fixed at construction.
 */
package com.velrotor.reader.ui;

import java.io.Serializable;

/**
 * One video of the app's YouTube playlist.
 */
public class YoutubeContentItem implements Serializable {

    /**
     * The thumbnail URL is empty when the reply had no "high" thumbnail.
     */
    private final String videoId;
    private final String title;
    /**
     * The first ten characters of publishedAt, e.g. "2016-05-02".
     */
    private final String date;
    private final String thumbnailUrl;

    /**
     * @param date the publishing date, "yyyy-MM-dd"
     */
    public YoutubeContentItem(String videoId, String title, String date, String thumbnailUrl) {
        this.videoId = videoId;
        this.title = title;
        this.date = date;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}

package com.velrotor.reader.ui;

import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the videos of the app's YouTube playlist (a YouTube Data API playlistItems reply), newest
 * first as the playlist lists them.
 */
public class YoutubeContentLoader {

    private static final String logTag = YoutubeContentLoader.class.getSimpleName();

    /**
     * @param url the playlist url, or null for the app's playlist (url_youtube_playlist; empty for
     *            none)
     * @return the videos, empty when there is no playlist or it could not be loaded
     */
    public List<YoutubeContentItem> loadItems(String url) {
        List<YoutubeContentItem> items = new ArrayList<>();
        // Null means the app's playlist; an empty string, from the caller or from the resource,
        // means no playlist.
        if (url == null) {
            url = Application.getAppResources().getString(R.string.url_youtube_playlist);
        }
        if (TextUtils.isEmpty(url)) {
            return items;
        }

        Response response = null;
        try {
            response = URLHelper.executeUrl(url);
            // A missing "items" array or a missing required field stops the load; items parsed
            // before the error are still returned.
            JSONArray jsonItems = new JSONObject(StreamHandling.readStreamToString(response.body().byteStream()))
                    .getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject snippet = jsonItems.getJSONObject(i).getJSONObject("snippet");
                // publishedAt is an ISO time, e.g. "2016-05-02T10:00:00.000Z": its date part is kept.
                String publishedAt = snippet.getString("publishedAt");
                // Empty when the snippet has no "high" thumbnail; other sizes are not tried.
                String thumbnailUrl = "";
                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                if (thumbnails != null && thumbnails.optJSONObject("high") != null) {
                    thumbnailUrl = thumbnails.getJSONObject("high").getString("url");
                }
                // Ten characters is the length of "yyyy-MM-dd"; a shorter value is kept whole.
                items.add(new YoutubeContentItem(
                        snippet.getJSONObject("resourceId").getString("videoId"),
                        snippet.getString("title"),
                        publishedAt.length() >= 10 ? publishedAt.substring(0, 10) : publishedAt,
                        thumbnailUrl));
            }
        } catch (IOException | JSONException e) {
            // Errors are logged and swallowed, so the caller only sees a shorter or empty list.
            L.error(logTag, "Unable to load YouTube items: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
        return items;
    }
}

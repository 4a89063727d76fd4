package com.velrotor.reader.utilities;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Bookmark;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cloud bookmarks (R.bool.use_cloud_bookmarks): the signed-in user's bookmarks are kept on the
 * server as well. A sync posts the bookmarks set (NEW) or deleted (DELETE) here since the last sync
 * to R.string.url_bookmarks_sync, and the reply, the user's whole list, is taken over.
 */
public final class BookmarkUtility {

    private static final String TAG = BookmarkUtility.class.getSimpleName();

    private BookmarkUtility() {
    }

    public interface OnSyncFinishedListener {
        void onSyncFinished(boolean success);
    }

    /**
     * After a sign-in the server copy may belong to another user, so every bookmark counts as new
     * again and the next sync sends all of them.
     */
    public static void reset() {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Bookmarks marked for deletion keep that mark; only synced ones are sent again.
        for (Bookmark bookmark : databaseHelper.getBookmarksByStatus(Bookmark.BookmarkStatus.SYNCED)) {
            databaseHelper.updateBookmarkStatus(bookmark, Bookmark.BookmarkStatus.NEW);
        }
    }

    /**
     * Syncs in the background; the listener (may be null) hears the outcome on the main thread.
     */
    public static void sync(final OnSyncFinishedListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Always true or false, never null, so the listener gets a definite outcome.
                return syncBookmarks();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (listener != null) {
                    listener.onSyncFinished(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized so two syncs cannot send the same changes or apply replies in between each
     * other.
     */
    private static synchronized boolean syncBookmarks() {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        // Only the bookmarks changed before the request are sent; these are the ones whose
        // deletion counts as done once the reply is read.
        final List<Bookmark> changed = databaseHelper.getBookmarksByStatus(Bookmark.BookmarkStatus.NEW, Bookmark.BookmarkStatus.DELETE);
        Response response = null;
        try {
            final JSONArray sent = new JSONArray();
            for (Bookmark bookmark : changed) {
                sent.put(bookmark.toJson());
            }
            final FormBody formBody = new FormBody.Builder()
                    .add("user", User.getUsername())
                    .add("password", User.getPassword())
                    .add("uid", User.getDeviceId())
                    .add("bookmarks", sent.toString())
                    .build();
            final Request request = new Request.Builder()
                    .url(Application.getAppResources().getString(R.string.url_bookmarks_sync))
                    .post(formBody)
                    .build();
            response = URLHelper.executeRequest(request);
            // A failed request or a reply that is not a JSON array throws before anything local
            // changes, so the next sync sends the same changes again.
            final JSONArray received = new JSONArray(response.body().string());

            // The deletions have reached the server.
            for (Bookmark bookmark : changed) {
                if (bookmark.getStatus() == Bookmark.BookmarkStatus.DELETE) {
                    databaseHelper.deleteBookmark(bookmark);
                }
            }
            for (int i = 0; i < received.length(); i++) {
                final Bookmark bookmark = Bookmark.fromJson(received.getJSONObject(i));
                // A bookmark is identified by customer, catalog, page and reference id.
                final Bookmark stored = databaseHelper.getBookmark(bookmark.getCustomer(), bookmark.getCatalogId(),
                        bookmark.getPage(), bookmark.getRefId());
                // A deletion made on another device removes the local copy too.
                if (bookmark.getStatus() == Bookmark.BookmarkStatus.DELETE) {
                    if (stored != null) {
                        databaseHelper.deleteBookmark(stored);
                    }
                } else if (stored == null) {
                    databaseHelper.insertContainer(bookmark);
                } else {
                    // The local row is kept and marked synced, so the next sync does not send it
                    // again.
                    databaseHelper.updateBookmarkStatus(stored, Bookmark.BookmarkStatus.SYNCED);
                }
            }
            return true;
        } catch (IOException e) {
            L.warn(TAG, "Bookmark sync failed: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.warn(TAG, "Bookmark sync reply not understood: " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }
        // Reached only on failure; the statuses of the changed bookmarks stay as they were.
        return false;
    }
}

/*
 * Records whether a feed has been read as whether a marker file exists in app storage, at the path
 * the feed reports for its read status. The check runs on the caller's thread; creating the file
 * is handed to AsyncTask's shared executor, so createFileAsync returns at once.
 */
package com.velrotor.reader.fragments.helper;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;

public class RssStatusHelper {

    private static final String logTag = RssStatusHelper.class.getSimpleName();

    public static boolean isFileStored(FullRSS rss) {
        return Storage.getStorage().getFile(rss.getReadStatus()).exists();
    }

    public static void createFileAsync(final FullRSS rss) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The check is repeated on the worker thread, so a file created in the meantime is
                // left alone.
                if (!isFileStored(rss)) {
                    try {
                        Storage.getStorage().getFile(rss.getReadStatus()).createNewFile();
                    } catch (IOException e) {
                        // Failures are only logged; the caller is never told, and the feed still
                        // counts as unread.
                        L.error(logTag, e.getMessage(), e);
                    }
                }
            }
        });
    }
}

package com.velrotor.reader.utilities.image;

import com.velrotor.reader.utilities.L;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the image, network and storage code.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * Closes the given stream, response or other closeable, ignoring null and logging a failure.
     *
     * @param closeable what to close, may be null
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException e) {
            L.debug(TAG, "Could not close: " + e.getMessage());
        }
    }
}

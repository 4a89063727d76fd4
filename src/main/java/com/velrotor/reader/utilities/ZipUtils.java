package com.velrotor.reader.utilities;

import com.velrotor.reader.utilities.image.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks zip archives, such as template packages, into a directory.
 */
public final class ZipUtils {

    private static final String TAG = ZipUtils.class.getSimpleName();

    private ZipUtils() {
    }

    /**
     * Extracts every entry of the zip stream below destDir, recreating the archive's folder tree.
     * The stream is closed afterwards.
     *
     * @param inputStream the zip data
     * @param destDir the directory to extract into, created when missing
     * @throws UncheckedIOException if the archive cannot be read or a file cannot be written
     */
    public static void unzip(final InputStream inputStream, final File destDir) {
        ZipInputStream zipStream = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                // The entry name is resolved relative to destDir, so names with folders give
                // nested paths.
                final File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // commons-io copyToFile leaves the zip stream open, which the following
                    // entries need. It also creates missing parent folders, so archives without
                    // folder entries still unpack.
                    FileUtils.copyToFile(zipStream, target);
                }
                zipStream.closeEntry();
            }
        } catch (IOException e) {
            L.error(TAG, "Unable to unzip to " + destDir + ": " + e.getMessage(), e);
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and on failure. Closing the ZipInputStream also closes inputStream.
            Utils.closeQuietly(zipStream);
        }
    }
}

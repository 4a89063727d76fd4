package com.velrotor.reader.utilities.storage;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * Storage backed by the app's internal files directory.
 */
public final class InternalStorage extends Storage
{
    private static final String TAG = InternalStorage.class.getSimpleName();

    /**
     * This stays null when the files directory is unavailable. Every accessor then returns null or
     * false.
     */
    private File baseDir = null;

    public InternalStorage()
    {
        // The internal files directory is private to the app, so no .nomedia file is needed.
        baseDir = Application.getAppContext().getFilesDir();
    }

    @Override
    public File getFile(final String path)
    {
        File result = null;

        if (baseDir != null)
        {
            // A null path refers to the base directory itself
            if (path == null)
            {
                result = baseDir;
            }
            else
            {
                // The leading separator still resolves under baseDir. For example, "books" and
                // "/books" both give "<files>/books".
                result = new File(baseDir, File.separator + path);
            }
        }
        return result;
    }

    /**
     * Returns the absolute path of the given path in internal storage
     *
     * @param path
     *            The location of the (sub)directory, or null for the base directory
     * @return The absolute path, or null if the base directory is unavailable
     */
    public String getStoragePath(final String path)
    {
        File file = getFile(path);
        // This is null exactly when getFile is null, that is, when there is no base directory.
        return file == null ? null : file.getAbsolutePath();
    }

    @Override
    public boolean isWritable()
    {
        File file = getFile(null);
        // A missing base directory counts as not writable, even though the File object exists.
        return file != null && file.exists() && file.canWrite();
    }

    @Override
    protected boolean isReadable()
    {
        File file = getFile(null);
        // This applies the same rule as isWritable: the directory must exist and be readable.
        return file != null && file.exists() && file.canRead();
    }

}

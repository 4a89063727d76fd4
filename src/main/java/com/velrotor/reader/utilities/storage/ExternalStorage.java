/*
 * Resolves storage paths under one of the app's external files directories, chosen by index with
 * the first directory as fallback. The constructor sets the base directory before the inherited
 * nomedia setup, which resolves its file through getFile.
 */
package com.velrotor.reader.utilities.storage;

import com.velrotor.reader.Application;

import java.io.File;

/**
 * Storage backed by one of the app's external files directories.
 */
public final class ExternalStorage extends Storage
{
    private static final String TAG = ExternalStorage.class.getSimpleName();

    private File baseDir = null;

    protected ExternalStorage(int dirIndex)
    {
        File[] list = getExternalDirs();
        // Example: index 1 on a device listing one directory gives length 1, so index 0 is used
        // instead.
        if (dirIndex < list.length && list[dirIndex] != null)
        {
            baseDir = list[dirIndex];
        }
        else
        {
            baseDir = list[0];
        }
        // Must follow setting baseDir, since the nomedia file is resolved through getFile.
        createNoMediaFile(Application.getAppContext());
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
                result = new File(baseDir, File.separator + path);
            }

        }
        return result;
    }

    @Override
    public boolean isWritable()
    {
        File file = getFile(null);
        // With no base directory, getFile returns null, so storage reports unwritable instead of
        // throwing.
        return file != null && file.exists() && file.canWrite();
    }

    @Override
    protected boolean isReadable()
    {
        File file = getFile(null);
        return file != null && file.exists() && file.canRead();
    }

}

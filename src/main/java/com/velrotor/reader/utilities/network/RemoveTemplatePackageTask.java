/*
 * Removes the stored template package for one customer and folder on a background thread. It looks
 * up the package row, deletes that row from the database and then deletes the package's storage
 * directory. Arguments passed to execute are ignored, and no result is reported back.
 */
package com.velrotor.reader.utilities.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class RemoveTemplatePackageTask extends AsyncTask<String, Void, Void> {

    private static final String tag = RemoveTemplatePackageTask.class.getSimpleName();

    private final String customer;
    private final String folderId;
    private final DatabaseHelper databaseHelper;

    public RemoveTemplatePackageTask(final String customer, final String folderId) {
        this.customer = customer;
        this.folderId = folderId;
        this.databaseHelper = DatabaseHelper.getInstance(Application.getAppContext());
    }

    private void deleteDirectory(final File dir) {
        // Only an existing directory is deleted; a missing path or a plain file is left alone, and
        // a failed delete is only logged.
        if (dir != null && dir.isDirectory()) {
            try {
                FileUtils.forceDelete(dir);
                L.debug(tag, "Deleted template package dir " + dir.getAbsolutePath());
            } catch (final IOException ioe) {
                L.error(tag, "Unable to delete dir " + dir.getAbsolutePath());
            }
        }
    }

    @Override
    protected Void doInBackground(final String... params) {
        final TemplatePackage templatePackage = databaseHelper.getTemplatePackage(customer, folderId);
        // Without a database row nothing is removed, even if files for this customer and folder
        // are still on disk.
        if (templatePackage != null) {
            L.debug(tag, "Removing unneeded template package for " + customer + "/" + folderId + " hash " + templatePackage.getHash());
            databaseHelper.deleteTemplatePackage(templatePackage);
            deleteDirectory(TemplatePackage.getStorageDir(customer, folderId));
        }
        return null;
    }

}

/*
 * Describes one downloaded template package as a database row (customer, folder id, hash, path)
 * and works out where that package lives on the device. getStorageDir uses the app's external
 * files directory when it exists and is writable, and otherwise an internal storage path. In both
 * cases the folder below that root comes from a string resource filled with customer and folder
 * id. getManifestFile appends "manifest" to that folder, which is the file TemplateManifest.open
 * reads. toContentValues writes the four fields under the same names as COLUMNS, for the table
 * named by getTableName.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.utilities.storage.InternalStorage;

import java.io.File;
import java.io.Serializable;

public class TemplatePackage implements Container, Serializable {

    private static final String TAG = TemplatePackage.class.getSimpleName();

    /**
     * Column names of the template_package table, spelled exactly like the keys put by
     * toContentValues, including the capital D in folderID.
     */
    public static final String[] COLUMNS = {
            "customer",
            "folderID",
            "hash",
            "path"
    };

    private final String customer;
    private final String folderId;
    private final String hash;
    private final String path;

    public TemplatePackage(String customer, String folderId, String hash, String path) {
        this.customer = customer;
        this.folderId = folderId;
        this.hash = hash;
        this.path = path;
    }

    /**
     * Existence and write access are checked on every call, so the same customer and folder can
     * resolve to a different root if external storage becomes available or unavailable between
     * calls.
     */
    public static File getStorageDir(String customerName, String folderId) {
        File extFilesDir = Application.getAppContext().getExternalFilesDir(null);
        boolean extFilesEnabled = extFilesDir != null && extFilesDir.exists() && extFilesDir.canWrite();
        if (extFilesEnabled) {
            return new File(extFilesDir + File.separator + getLocalUrl(customerName, folderId));
        } else {
            InternalStorage internalStorage = new InternalStorage();
            return new File(internalStorage.getStoragePath(null) + File.separator + getLocalUrl(customerName, folderId));
        }
    }

    /**
     * Only builds the path; the file may not exist, which TemplateManifest.open checks before
     * parsing.
     */
    public static File getManifestFile(String customerName, String folderId) {
        return new File(TemplatePackage.getStorageDir(customerName, folderId).getAbsolutePath() + File.separator + "manifest");
    }


    /**
     * Formats the resource string with customerName as the first argument and folderId as the
     * second; the result is a relative path joined under the chosen storage root.
     */
    private static final String getLocalUrl(String customerName, String folderId) {
        return Application.getAppResources().getString(R.string.local_url_template_package, customerName, folderId);
    }

    @Override
    public String getTableName() {
        return "template_package";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("folderID", folderId);
        values.put("hash", hash);
        values.put("path", path);

        return values;
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Two packages are equal only when customer, folder id, hash and path all match, so a new hash
     * for the same customer folder gives an unequal package.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemplatePackage that = (TemplatePackage) o;

        if (folderId != null ? !folderId.equals(that.folderId) : that.folderId != null) return false;
        if (!hash.equals(that.hash)) return false;
        if (!customer.equals(that.customer)) return false;
        return !(path != null ? !path.equals(that.path) : that.path != null);

    }

    @Override
    public int hashCode() {
        // Folds the four fields in the same order as equals with the 31-multiplier scheme; a null
        // folder id, hash or path contributes 0.
        int result = customer.hashCode();
        result = 31 * result + (folderId != null ? folderId.hashCode() : 0);
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TemplatePackage{" +
                "customer='" + customer + '\'' +
                ", folderID=" + folderId +
                ", hash=" + hash +
                ", path='" + path + '\'' +
                '}';
    }
}

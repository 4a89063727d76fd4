/*
 * Deletes old downloaded catalogs when auto-delete is enabled. Otherwise it flags a suggestion to
 * enable it once the number of stored catalogs passes a configured limit. The day count is read
 * from preferences when the object is built, not when run is called, so a changed setting needs a
 * new instance.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.List;

public class AutoDelete implements Runnable {

  private static final String TAG = AutoDelete.class.getSimpleName();

  private final Resources resources = Application.getAppResources();
  private final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
  private final String autoDeleteDays = ReaderPreferenceUtilities.getString("auto_delete", resources.getString(R.string.auto_delete_default_value));

  @Override
  public void run() {
    // The string "0" disables deletion; any other value goes into the SQL as a day count.
    if (!"0".equals(autoDeleteDays)) {
      L.info(TAG, resources.getString(R.string.log_info_auto_delete, "enabled", autoDeleteDays));
      // Matches full-content, non-starred catalogs published more than the given days before now
      // plus two hours. Example: with "30", a catalog published 31 days ago matches and one
      // published 29 days ago does not.
      final String where = "published < (SELECT DATETIME('now', '+2 hour', '-" + autoDeleteDays + " day')) AND star != 1 AND partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";
      final List<Catalog> catalogs = databaseHelper.getCatalogs(null, null, where);
      for (Catalog catalog : catalogs) {
        L.info(TAG, resources.getString(R.string.log_info_auto_delete_catalog, catalog.getCatalog(), catalog.getPublished()));
        // Tracking is recorded only for catalogs that deleteCatalog reports as removed.
        if (new DownloadManager().deleteCatalog(catalog)) {
          TrackingUtilities.getInstance().trackCatalogFlag(catalog, true);
        }
      }
    } else {
      L.info(TAG, resources.getString(R.string.log_info_auto_delete, "disabled", autoDeleteDays));
      final boolean autoDeleteSuggestionMessageShown = ReaderPreferenceUtilities.getBoolean("auto_delete_suggestion_message_shown", false);
      // The count check runs only while the suggestion-shown flag is unset; this branch only ever
      // sets the display flag to true.
      if (!autoDeleteSuggestionMessageShown) {
        final String where = "star != 1 AND partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";
        final List<Catalog> catalogs = databaseHelper.getCatalogs(null, null, where);
        if (catalogs.size() > Application.getAppResources().getInteger(R.integer.auto_delete_suggestion_message_catalog_count)) {
          ReaderPreferenceUtilities.putBooleanNow("auto_delete_suggestion_display_message", true);
        }
      }
    }
  }
}

/*
 * Holds the metadata of one catalog issue, turns it into column values for the "catalogs" table,
 * and inspects the issue's local folder to tell which pages are on disk. Page files are named by
 * formatting string resources with the page number, inside the folder given by getPaperUrl, which
 * is built from customer and catalog. Per-page checks ask Storage file by file, while
 * isDownloadComplete and deleteEmptyPages list the folder once and match names in memory. Archive
 * issues count a page by its large archive image; other issues need a png or webp background plus
 * a vector file, and both kinds want a thumbnail.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractCatalogData implements Container, Serializable {
  /**
   * toContentValues always writes Full to the partialcontent column.
   */
  public enum PartialContent { Full, Limited, Bookmarks }

  private static final String TAG = AbstractCatalogData.class.getSimpleName();

  /**
   * Not part of equals, hashCode or toContentValues; copyAuthenticateResponse carries it from one
   * instance to another.
   */
  protected AuthenticateResponse authenticateResponse = null;

  protected final String customer;
  protected final String published;
  protected final int catalog;
  protected final int pages;
  protected final int version;
  protected int width = 0;
  protected int height = 0;
  protected final int bytes;
  protected final String folderId;
  /**
   * Not set by the constructor, so it stays empty unless assigned elsewhere; it is still written
   * by toContentValues.
   */
  protected String title = "";
  /**
   * Chooses which page files count, the large archive image when true and background plus vector
   * otherwise; stored as type "archive" or an empty string.
   */
  protected final boolean archive;
  protected final String edition;
  protected final String generated;

  protected AbstractCatalogData(String customer, String generated, String published, int catalog, int pages, int version, int width, int height, int bytes, String folderID, boolean archive, String edition) {
    this.customer = customer;
    this.generated = generated;
    this.published = published;
    this.catalog = catalog;
    this.pages = pages;
    this.version = version;
    this.width = width;
    this.height = height;
    this.bytes = bytes;
    this.folderId = folderID;
    this.archive = archive;
    this.edition = edition;
  }


  /**
   * Fallback used by isPageAvailable when isPageCached fails; any of the three thumbnail sizes
   * counts.
   */
  private boolean isPageDownloaded(int page, String paperUrl) {
    // The archive page image and any one of the thumbnails must exist

    int[] thumb = new int[] { FileType.THUMBNAIL_PAGE.getResId(), FileType.LARGE_THUMBNAIL_PAGE.getResId(), FileType.SMALL_THUMBNAIL_PAGE.getResId()};
    return allFilesExist(new int[] {R.string.local_archive_large}, page, paperUrl) && anyFileExists(thumb, page, paperUrl);
  }

  /**
   * Matches bare file names from the folder listing, so no paper URL prefix is added here, unlike
   * allFilesExist and anyFileExists.
   */
  private boolean containsPageFile(Set<String> files, int resId, int page) {
    return (files.contains(Application.getAppContext().getString(resId, page)));
  }

  /**
   * Returns true at once for an empty id array; otherwise it stops at the first missing file.
   */
  private boolean allFilesExist(int[] resIds, int page, String paperUrl) {
    for (int resource : resIds) {
      String path = Application.getAppContext().getString(resource, page);
      if (!Storage.getStorage().hasContent(paperUrl + path)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True only when the vector file, one background image and one thumbnail of any size all exist
   * for the page.
   */
  private boolean isPageCached(int page, String paperUrl) {
    if (allFilesExist(new int[]{R.string.local_vector_format}, page, paperUrl)) {
      // Check for either a webp or png background page
      int[] background = new int[] { R.string.local_no_text_page , R.string.local_no_text_page_webp };
      if (anyFileExists(background, page, paperUrl)) {
        int[] thumbnails = new int[]{FileType.THUMBNAIL_PAGE.getResId(), FileType.LARGE_THUMBNAIL_PAGE.getResId(), FileType.SMALL_THUMBNAIL_PAGE.getResId()};
        if (anyFileExists(thumbnails, page, paperUrl)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns false for an empty id array; otherwise it stops at the first file found.
   */
  private boolean anyFileExists(int[] resIds, int page, String paperUrl) {
    boolean present;
    for (int resource : resIds) {
      present = Storage.getStorage().hasContent(paperUrl + Application.getAppContext().getString(resource, page));
      if (present) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null rather than an empty set when the folder is missing or cannot be listed; both
   * callers then return false.
   */
  private Set<String> getStoredFileNames() {
    File paperUrlFolder = Storage.getStorage().getFile(getPaperUrl());
    HashSet<String> result = null;

    if (paperUrlFolder != null && paperUrlFolder.list() != null) {
      result = new HashSet<>();
      Collections.addAll(result, paperUrlFolder.list());
    }

    return result;
  }

  @Override
  public final String getTableName() {
    return "catalogs";
  }

  /**
   * Shares the same response object by reference rather than copying it.
   */
  public void copyAuthenticateResponse(AbstractCatalogData source) {
    this.authenticateResponse = source.authenticateResponse;
  }

  public void setAuthenticateResponse(AuthenticateResponse authenticateResponse) {
    this.authenticateResponse = authenticateResponse;
  }

  public AuthenticateResponse getAuthenticateResponse() {
    return authenticateResponse;
  }

  /**
   * Tries the regular layout first and falls back to the archive layout, so a page passes if
   * either set of files is present, whatever the archive flag says.
   */
  public final boolean isPageAvailable(int page) {
    String paperUrl = getPaperUrl();
    boolean available = isPageCached(page, paperUrl);

    if (!available) {
      available = isPageDownloaded(page, paperUrl);
    }
    return available;
  }

  /**
   * With a non-empty key and a network connection the issue counts as readable without looking at
   * local files; otherwise every page must be on disk per isDownloadComplete.
   */
  public boolean isAvailable(String key) {
    boolean available = false;
    if (!TextUtils.isEmpty(key) && NetworksUtility.isNetworkConnected()) {
      available = true;
    } else {
      available = isDownloadComplete();
    }
    return available;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("bytes", bytes);
    values.put("catalog", catalog);
    values.put("customer", customer);
    values.put("width",width);
    values.put("height",height);
    values.put("pages",pages);
    values.put("published",published);
    values.put("title", title);
    values.put("version",version);
    values.put("folderID", folderId);

    values.put("type", archive ? "archive" : "");
    values.put("partialcontent", PartialContent.Full.name());
    values.put("edition", edition);
    values.put("generated", generated);

    return values;
  }

  public final String getCustomer() {
    return customer;
  }

  public final String getPublished() {
    return published;
  }

  public final int getCatalog() {
    return catalog;
  }

  /**
   * Identity is customer, published, catalog, version and folderId; title, size fields, archive
   * and edition are ignored. The three strings must be non-null, or a NullPointerException is
   * thrown.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AbstractCatalogData that = (AbstractCatalogData) o;

    if (catalog != that.catalog) return false;
    if (version != that.version) return false;
    if (!customer.equals(that.customer)) return false;
    if (!published.equals(that.published)) return false;
    return folderId.equals(that.folderId);

  }

  public String getTitle() {
    return title;
  }

  public final int getPages() {
    return pages;
  }

  public final int getVersion() {
    return version;
  }

  /**
   * Uses the same five fields as equals, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    int result = customer.hashCode();
    result = 31 * result + published.hashCode();
    result = 31 * result + catalog;
    result = 31 * result + version;
    result = 31 * result + folderId.hashCode();
    return result;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public final int getBytes() {
    return bytes;
  }

  public final String getFolderId() {
    return folderId;
  }

  /**
   * Formats a string resource with customer and catalog; every storage lookup in this class starts
   * from this path.
   */
  public final String getPaperUrl() {
    return Application.getAppContext().getString(R.string.local_url_paper, customer, catalog);
  }

  public final String getInfoJsonUrl() {
    return getPaperUrl() + "info.json";
  }

  /**
   * For example, customer "demo" and catalog 42 give "demo/42".
   */
  public String getPath() {
    return (customer + "/" + catalog);
  }

  /**
   * Lists the folder once and matches names in memory instead of checking each file on disk. With
   * getPages() = 10, the loop inspects pages 1 to 10.
   */
  public boolean isDownloadComplete() {
    Set<String> files = getStoredFileNames();

    if (files != null) {
      // Pages are numbered from 1, so an issue with pages = 0 passes with no checks once the
      // folder can be listed.
      for (int page = 1; page <= getPages(); page++) {
        boolean hasFirst, hasSecond;

        if (!archive) {
          // Either the png or the webp background satisfies the first check.
          hasFirst = containsPageFile(files, R.string.local_no_text_page, page) || containsPageFile(files, R.string.local_no_text_page_webp, page);
          hasSecond = containsPageFile(files, R.string.local_vector_format, page);

          if (!hasFirst || !hasSecond) {
            return false;
          }
        } else {
          // Note that we are only looking if the archive page exists, not if it actually is correct.
          hasFirst = containsPageFile(files, R.string.local_archive_large, page);

          if (!hasFirst) {
            return false;
          }
        }

        // Only the regular and small thumbnail names count here; the large thumbnail that
        // isPageAvailable accepts does not.
        hasFirst = containsPageFile(files, R.string.local_thumbnail_page, page);
        hasSecond = containsPageFile(files, R.string.local_thumbnail_page_small, page);

        if (!hasFirst && !hasSecond) {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Like the checks above, this covers pages 1 to pages inclusive. Each page costs several
   * storage lookups.
   */
  public List<Integer> getMissingPages() {
    // An empty list means every page from 1 to pages passed isPageAvailable.
    List<Integer> missingPages = new ArrayList<>();
    for (int i=1; i<=pages; i++) {
      if(!isPageAvailable(i)) {
        missingPages.add(i);
      }
    }
    return missingPages;
  }

  /**
   * Deletes the first empty page found and returns whether a page was deleted.
   */
  public boolean deleteEmptyPages() {
    Set<String> files = getStoredFileNames();
    boolean deleted = false;

    if (files == null) {
      return false;
    }

    // Setting page to getPages() ends the loop after the increment: with 10 pages and a deletion
    // at page 3, page becomes 10, then 11, and the loop exits.
    for (int page = 1; page <= getPages(); page++) {
      File background;
      if (archive) {
        if (containsPageFile(files, R.string.local_archive_large, page)) {
          final String path = getPaperUrl() + Application.getAppContext().getString(R.string.local_archive_large, page);
          background = Storage.getStorage().getFile(path);
          // An archive image under 20000 bytes counts as empty; only that file is removed, and its
          // thumbnails stay.
          if (background.length() < 20000) {
            L.debug(TAG, "Deleting empty page " + page);
            background.delete();
            // Stop after the first deleted page
            page = getPages();
            deleted = true;
          }
        }
      } else {
        // Both webp and png have a background page
        background = null;
        // The png background wins when both forms exist; only that one is sized and deleted.
        if (containsPageFile(files, R.string.local_no_text_page, page)) {
          final String path = getPaperUrl() + Application.getAppContext().getString(R.string.local_no_text_page, page);
          background = Storage.getStorage().getFile(path);
        } else if (containsPageFile(files, R.string.local_no_text_page_webp, page)) {
          final String path = getPaperUrl() + Application.getAppContext().getString(R.string.local_no_text_page_webp, page);
          background = Storage.getStorage().getFile(path);
        }

        if (containsPageFile(files, R.string.local_vector_format, page)) {
          final String path = getPaperUrl() + Application.getAppContext().getString(R.string.local_vector_format, page);
          File vector = Storage.getStorage().getFile(path);
          // Both limits must hold, a vector file under 20 bytes and a background under 20000
          // bytes; a page with no background is never deleted here.
          if (vector.length() < 20 && background != null && background.length() < 20000) {
            L.debug(TAG, "Deleting empty page " + page);
            vector.delete();
            background.delete();
            deleted = true;

            // Thumbnails go only together with an empty page, and the large thumbnail is left in
            // place.
            if (containsPageFile(files, R.string.local_thumbnail_page, page)) {
              final String thumbPath = getPaperUrl() + Application.getAppContext().getString(R.string.local_thumbnail_page, page);
              File thumbnail = Storage.getStorage().getFile(thumbPath);
              if (thumbnail != null) {
                thumbnail.delete();
              }
            }
            if (containsPageFile(files, R.string.local_thumbnail_page_small, page)) {
              final String thumbPath = getPaperUrl() + Application.getAppContext().getString(R.string.local_thumbnail_page_small, page);
              File smallThumbnail = Storage.getStorage().getFile(thumbPath);
              if (smallThumbnail != null) {
                smallThumbnail.delete();
              }
            }
            // Stop after the first deleted page
            page = getPages();
          }
        }
      }
    }
    return deleted;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AbstractCatalogData{");
    sb.append("authenticateResponse=").append(authenticateResponse);
    sb.append(", customer='").append(customer).append('\'');
    sb.append(", published='").append(published).append('\'');
    sb.append(", catalog=").append(catalog);
    sb.append(", pages=").append(pages);
    sb.append(", version=").append(version);
    sb.append(", bytes=").append(bytes);
    sb.append(", folderID='").append(folderId).append('\'');
    sb.append(", archive='").append((archive)?"true":"false").append('\'');
    sb.append(", edition=").append(edition);
    sb.append('}');
    return sb.toString();
  }
}

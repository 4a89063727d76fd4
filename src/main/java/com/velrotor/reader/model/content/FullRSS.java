/*
 * Models a full RSS feed item that can be cached in local storage, and offers static routines that
 * fetch, store and parse the feed and its items. loadParser first calls refreshIfStale, which
 * downloads the feed to a local path named from the app package when debug prefs enable RSS, a
 * network is up and the last download is older than a resource period; errors there are only
 * logged, and the stored copy is parsed. saveAll stores each item's content and image when they
 * are absent, then removes files under "rss" older than the last item's publication date. Per-item
 * local paths are resource templates filled with the guid.
 */
package com.velrotor.reader.model.content;

import okhttp3.Response;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.fragments.helper.RssStatusHelper;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

public class FullRSS extends RSSItem {

  private final static String TAG = FullRSS.class.getSimpleName();

  private final String guid;
  private final String category;
  private final String contentUrlTemplate;
  private String imageUrl;
  private String description;
  private boolean read;
  /**
   * -1 means the size has not yet been read from the cached image; getImageSize returns these
   * until a decode yields positive bounds.
   */
  private int imageWidth = -1;
  private int imageHeight = -1;

  public FullRSS(
          String guid,
          String title,
          String category,
          String contentUrlTemplate,
          String link,
          String pubDate,
          String description,
          String imageUrl) {

    super(title, link, pubDate);
    this.guid = guid;
    this.category = category;
    this.contentUrlTemplate = contentUrlTemplate;
    this.description = description;
    this.imageUrl = imageUrl;
  }

  /**
   * Shares the class lock with loadParser and parseFromStorage, so none of these runs alongside
   * another.
   */
  public static synchronized void saveAll(final FullRSSParser rss) {
    List<FullRSS> rssItems = rss.getItems();
    InputStream stream = null;
    Response networkResponse = null;

    // Content and image each sit in their own try, so a failed content download still lets the
    // image be tried; an IOException is logged and the loop moves on to the next item.
    for (FullRSS fullRss : rssItems) {
      try {
        if (fullRss != null) {
          if (fullRss.getGuid() != null && fullRss.getGuid().length() > 0) {
            if (fullRss.getContentUrl() != null && fullRss.getContentUrl().length() > 0) {
              String path = fullRss.getContent();
              // Items whose content is already stored are not fetched again.
              if (!Storage.getStorage().hasContent(path)) {
                try {
                  networkResponse = URLHelper.executeUrl(fullRss.getContentUrl());
                  stream = networkResponse.body().byteStream();
                  Storage.getStorage().writeStream(stream, path);
                } finally {
                  Utils.closeQuietly(stream);
                  Utils.closeQuietly(networkResponse);
                }
              }
            }
          }
        }
      } catch (IOException e) {
        L.error(TAG, "Unable to save RSS item: " + e.getMessage(), e);
      }

      // Cleared so that the image step's finally does not close the content step's response and
      // stream a second time.
      stream = null;
      networkResponse = null;
      try {
        if (fullRss != null) {
          if (fullRss.getImageUrl() != null && fullRss.getImageUrl().length() > 0) {
            String path = fullRss.getImagePath(fullRss.getImageUrl());
            if (!Storage.getStorage().hasContent(path)) {
              networkResponse = URLHelper.executeUrl(fullRss.getImageUrl());
              stream = networkResponse.body().byteStream();
              Storage.getStorage().writeStream(stream, path);
            }
          }
        }
      } catch (IOException e) {
        L.error(TAG, "Unable to download image for RSS item: " + e.getMessage(), e);
      } finally {
        Utils.closeQuietly(stream);
        Utils.closeQuietly(networkResponse);
      }
    }

    // An empty item list deletes nothing; otherwise the last item's pubDate is the cutoff.
    if (rssItems.size() > 0) {
      FullRSS.deleteOlderThan(rssItems.get(rssItems.size() - 1).getPubDate());
    }
  }

  public static synchronized FullRSSParser loadParser(String rssUrl) throws IOException {

    // A failed refresh is only logged as a warning, so the stored copy is still parsed; only
    // parseFromStorage's IOException reaches the caller.
    try {
      refreshIfStale(rssUrl);
    } catch (IOException e) {
      L.warn(TAG, e.getMessage(), e);
    }

    return parseFromStorage(rssUrl);
  }

  public static void refreshIfStale(String rssUrl) throws IOException {

    if (DebugPrefsUtil.isRssEnabled()) {
      // An empty feed URL turns refreshing off.
      if (!"".equals(rssUrl)) {
        long lastDownload = ReaderPreferenceUtilities.getLong(
          "com.velrotor.reader.full_rss_xml_last_downloaded_key" + getAppPackageName());
        // The period is compared against milliseconds: with a period of 3600000 and a last
        // download at t, a refresh happens once the current time passes t + 3600000. The key ends
        // with the package name, so each package keeps its own timestamp.
        long reloadPeriod = Application.getAppResources().getInteger(R.integer.full_rss_xml_re_download_period);
        // If we got no network then no re-download
        if (NetworksUtility.isNetworkConnected() && lastDownload < System.currentTimeMillis() - reloadPeriod) {
          downloadFeed(rssUrl);
        }
      }
    }
  }

  public static synchronized FullRSSParser parseFromStorage(String rssUrl) throws IOException {
    String localPath = Application.getAppResources().getString(R.string.local_url_full_rss_xml, getAppPackageName());
    Storage storage = Storage.getStorage();
    boolean debug = Application.getAppResources().getBoolean(R.bool.debug);
    FileInputStream stream = null;

    // A stored copy wins; with none and an empty URL, the parser is built with a null stream.
    if (storage.hasContent(localPath)) {
      stream = storage.openFile(localPath, debug);
    } else if (rssUrl.length() > 0) {
      String url = buildUrl(rssUrl);
      L.debug(TAG, "Loading RSS url: " + url);
      stream = storage.openOrDownload(url, localPath, debug);
    }

    return new FullRSSParser(stream);
  }

  private static void downloadFeed(String rssUrl) throws IOException {
    InputStream stream = null;
    Response networkResponse = null;
    String url = buildUrl(rssUrl);
    Storage storage = Storage.getStorage();
    String appPackageName = getAppPackageName();
    String localPath = Application.getAppResources().getString(R.string.local_url_full_rss_xml, appPackageName);

    L.debug(TAG, "Loading RSS feed from url: " + url);

    try {
      networkResponse = URLHelper.executeUrl(url);
      stream = networkResponse.body().byteStream();
      // The old copy is removed only after the request has returned a body. On a 404 the stored
      // copy is removed as well and the timestamp is still saved, so the next try waits a full
      // period; any other HTTP error leaves the old file and the old timestamp.
      storage.removeFile(localPath);
      storage.writeStream(stream, localPath);
    } catch (HttpException e) {
      if (e.getStatusCode() == 404) {
        storage.removeFile(localPath);
      } else {
        throw e;
      }
    } finally {
      Utils.closeQuietly(stream);
      Utils.closeQuietly(networkResponse);
    }

    ReaderPreferenceUtilities.putLong("com.velrotor.reader.full_rss_xml_last_downloaded_key"
      + appPackageName, System.currentTimeMillis());
  }

  private static String buildUrl(String rssUrl) {
    String uniqueId = ReaderPreferenceUtilities.getString("preference_unique_id");
    Screen.ScreenTypes screenType = Screen.getScreenType();
    // The feed URL is a format template taking five arguments in this order: start edition name,
    // unique id, screen quality, URL-encoded user name and URL-encoded device token.
    return String.format(rssUrl, StringHelper.getStartEditionName(), uniqueId, screenType.getQuality(),
            Uri.encode(User.getUsername()), Uri.encode(User.getDeviceToken()));
  }

  public static FullRSSParser loadFromDefaultUrl() throws IOException {
    String rssUrl = Application.getAppResources().getString(R.string.rss_url);
    return loadParser(rssUrl);
  }

  private static void deleteOlderThan(final String refDate) {
    try {
      // The reference date must read as "yyyy-MM-dd HH:mm" in Copenhagen time; otherwise the
      // ParseException is logged and nothing is deleted. Files whose last-modified time falls
      // before that instant are removed.
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      format.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
      final Date cutoff = format.parse(refDate);
      File dir = Storage.getStorage().getFile("rss");
      if (dir.exists()) {
        File[] oldFiles = dir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            return FileUtils.isFileOlder(file, cutoff);
          }
        });
        if (oldFiles != null && oldFiles.length > 0) {
          for (File file : oldFiles) {
            FileUtils.forceDelete(file);
          }
        }
      }
    } catch (ParseException | IOException e) {
      L.error(TAG, e.getMessage(), e);
    }
  }

  public static String getAppPackageName() {
    return Application.getAppContext().getPackageName();
  }

  public String getGuid() {
    return this.guid;
  }

  public String formatPath(String path) {
    // The path template's first format specifier gets the guid.
    return String.format(path, getGuid());
  }

  @Override
  public String getTitle() {
    return title;
  }

  public String getImagePath(String url) {
    // Takes the text after the last dot when that dot lies within five characters of the end:
    // "a.jpeg" has its dot at 1, and 1 >= 6 - 5, so the extension is "jpeg". A URL with no such
    // dot falls back to "jpg", and a trailing dot gives an empty extension.
    String extension = "jpg";
    if (url != null && url.length() > 0) {
      int lastDot = url.lastIndexOf(".");
      if (lastDot > 0) {
        if (lastDot >= url.length() - 5 && lastDot < url.length()) {
          extension = url.substring(lastDot + 1, url.length());
        }
      }
    }
    return String.format(Application.getAppResources().getString(R.string.local_url_full_rss_items_image), getGuid(), extension);
  }

  @Override
  public String getDescription() {
    return this.category;
  }

  /**
   * Fills the template's %s with the guid. A url with no %s is returned as it is; its other
   * percent signs are escapes and are left alone.
   */
  public String getContentUrl() {
    return this.contentUrlTemplate.replace("%s", getGuid());
  }

  @Override
  public String getTime() {
    // For a pubDate holding a date and a time split by a space, the result is the time with the
    // space still in front; a pubDate with no space gives -1 here, and substring(-1) throws
    // StringIndexOutOfBoundsException.
    int firstSpace = this.getPubDate().indexOf(' ');
    return this.getPubDate().substring(firstSpace);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Adds the guid to RSSItem's own check; equals and hashCode both need a non-null guid.
    if (!super.equals(o)) return false;

    FullRSS fullRss = (FullRSS) o;

    return guid.equals(fullRss.guid);

  }

  public String getContent() {
    return formatPath(Application.getAppResources().getString(R.string.local_url_full_rss_items_content));
  }

  public String getReadStatus() {
    return formatPath(Application.getAppResources().getString(R.string.local_url_full_rss_items_read_status));
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + guid.hashCode();
    return result;
  }

  public static class ImageSize {
    public int width;
    public int height;

    public ImageSize(int w, int h) {
      this.width = w;
      this.height = h;
    }
  }

  public String getImageUrl() {
    return imageUrl;
  }


  public String getThumbnailUrl() {
    return description;
  }

  /**
   * Reads only the image bounds, so no pixels are loaded; sizes it finds are kept in the fields,
   * and a missing or unreadable file leaves the last known or -1 values.
   */
  public ImageSize getImageSize() {
    String path = getImagePath(getImageUrl());
    ImageSize size = new ImageSize(imageWidth, imageHeight);

    if (Storage.getStorage().hasContent(path)) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(Storage.getStorage().getFile(path).getAbsolutePath(), options);
      if (options.outWidth > 0 && options.outHeight > 0) {
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
      }
      size = new ImageSize(imageWidth, imageHeight);
    }
    return size;
  }

  public void markAsRead() {
    // The status file is written only when this object still thinks the item is unread; read is
    // then set, so later calls start no second write.
    if (!this.read) {
      RssStatusHelper.createFileAsync(this);
    }
    this.read = true;
  }

  public boolean isRead() {
    // Once true, the flag is cached; while false, storage is checked again on each call.
    if (!this.read) {
      this.read = RssStatusHelper.isFileStored(this);
    }
    return this.read;
  }
}

/*
 * Describes one ad file: its remote source path, ad type, resolution, orientation and pixel size,
 * stored as a row of the "adsource" table through toContentValues. The local copy's location comes
 * from the last segment of source, formatted into a string resource by getPaperAdsUrl. Width and
 * height arrive as strings through their setters and fall back to 0 when they cannot be parsed.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;

public class AdSource implements Container, Serializable {

  private static final String TAG = AdSource.class.getSimpleName();

  private int id;
  private String source;
  private String type;
  private String resolution;
  private String orientation;
  private int width;
  private int height;


  /**
   * For filling fields through setters; id and sizes stay 0 and the strings stay null until set.
   */
  public AdSource() {

  }

  public AdSource(int id, String source, String type, String resolution, String orientation, int width, int height) {
    this.id = id;
    this.source = source;
    this.type = type;
    this.resolution = resolution;
    this.orientation = orientation;
    this.width = width;
    this.height = height;
  }

  @Override
  public String getTableName() {
    return "adsource";
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setSource(String source) {
    this.source = source;
  }

  @Override
  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();

    values.put("id", id);
    values.put("source", source);
    values.put("type", type);
    values.put("resolution", resolution);
    values.put("orientation", orientation);
    values.put("width", width);
    values.put("height", height);

    return values;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Takes the text after the last slash, or all of source when there is none: "ads/2x/banner.png"
   * gives "banner.png". source must be set first.
   */
  public String getFileName() {
    int lastSlash = source.lastIndexOf('/');
    return source.substring(lastSlash+1);
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }

  /**
   * Depends only on getFileName, so ads sharing a file name map to the same local path.
   */
  public String getPaperAdsUrl() {
    return Application.getAppContext().getString(R.string.local_url_paper_ads, getFileName());
  }

  public void setOrientation(String orientation) {
    this.orientation = orientation;
  }

  public String getSource() {
    return source;
  }

  /**
   * A null or non-numeric string, such as "auto", sets width to 0 and logs an error instead of
   * throwing.
   */
  public void setWidth(String width) {
    try {
      this.width = Integer.parseInt(width);
    } catch (NumberFormatException e) {
      this.width = 0;
      L.error(TAG, "Could not parse int from string " + width);
    }

  }

  /**
   * Compares every field but id, null-safely, so two rows that differ only in id are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AdSource adSource = (AdSource) o;

    if (height != adSource.height) return false;
    if (width != adSource.width) return false;
    if (orientation != null ? !orientation.equals(adSource.orientation) : adSource.orientation != null)
      return false;
    if (resolution != null ? !resolution.equals(adSource.resolution) : adSource.resolution != null)
      return false;
    if (source != null ? !source.equals(adSource.source) : adSource.source != null) return false;
    if (type != null ? !type.equals(adSource.type) : adSource.type != null) return false;

    return true;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setHeight(String height) {
    try {
      this.height = Integer.parseInt(height);
    } catch (NumberFormatException e) {
      this.height = 0;
      L.error(TAG, "Could not parse int from string " + height);
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Built from the same six fields as equals, with null strings counting as 0.
   */
  @Override
  public int hashCode() {
    int result = source != null ? source.hashCode() : 0;
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
    result = 31 * result + (orientation != null ? orientation.hashCode() : 0);
    result = 31 * result + width;
    result = 31 * result + height;
    return result;
  }
}

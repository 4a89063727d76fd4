/*
 * Static helpers over one private SharedPreferences file named "reader_preferences", opened from
 * the application context on first use. Some writers use commit, which writes to disk before
 * returning, and others use apply, which updates memory at once and writes in the background. Each
 * method states which one it uses, so check it before relying on a write having reached disk.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

public class ReaderPreferenceUtilities {
  /**
   * Cached on the first getPreferences call; every getter and editor goes through it.
   */
  private static SharedPreferences sPreferences;

  private static SharedPreferences.Editor getEditor() {
    return getPreferences().edit();
  }

  public static int getInt(final String key, final int default_) {
    return getPreferences().getInt( key, default_ );
  }

  /**
   * Uses commit, so the value is on disk when this returns.
   */
  public static void putBoolean(final String key, final boolean value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean(key, value);
    editor.commit();
  }
  public static boolean getBoolean(final String key, final boolean default_) {
    return getPreferences().getBoolean( key, default_ );
  }
  /**
   * Uses apply; readers see the value at once and the disk write happens later.
   */
  public static void putInt(final String key, final int value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putInt( key, value );
    editor.apply();
  }

  public static String getString(final String key, final String defValue) {
    return getPreferences().getString(key, defValue);
  }

  /**
   * Uses apply; readers see the value at once and the disk write happens later.
   */
  public static void putBooleanNow(final String key, final boolean value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean(key, value);
    editor.apply();
  }

  /**
   * Returns 0 when the key is absent.
   */
  public static long getLong(final String key) {
    return getPreferences().getLong(key, 0);
  }

  /**
   * Uses commit.
   */
  public static void putLong(final String key, final long value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putLong(key, value);
    editor.commit();
  }

  private static SharedPreferences getPreferences() {
    if (sPreferences == null) {
      Context context = Application.getAppContext();
      sPreferences = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }
    return sPreferences;
  }

  public static boolean getBoolean(final String key) {
    return getBoolean(key, false);
  }

  /**
   * Uses commit.
   */
  public static void putString(final String key, final String value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putString(key, value);
    editor.commit();
  }

  /**
   * Uses apply.
   */
  public static void putLongNow( final String key, final long value ) {
    SharedPreferences.Editor editor = getEditor();
    editor.putLong(key, value);
    editor.apply();
  }

  /**
   * Uses apply.
   */
  public static void putStringNow(final String key, final String value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putString(key, value);
    editor.apply();
  }
  public static String getString(final String key) {
    return getPreferences().getString(key, null);
  }

  /**
   * Uses commit.
   */
  public static void putIntNow(final String key, final int value) {
    SharedPreferences.Editor editor = getEditor();
    editor.putInt(key, value);
    editor.commit();
  }

  /**
   * Uses apply.
   */
  public static void remove(final String key) {
    SharedPreferences.Editor editor = getEditor();
    editor.remove(key);
    editor.apply();
  }
}

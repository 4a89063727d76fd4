/*
 * Lists the ad placement kinds, each with the lowercase string used for it in data, and converts
 * such strings back to constants.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.utilities.Screen;

public enum AdTypes {

  INTERSTITIAL("interstitial"),
  ARTICLE_SQUARE("article_square"),
  SQUARE("square"),
  STATIC("static"),
  HOME_VERTICAL("home_vertical"),
  KIOSK_SQUARE("kiosk_square"),
  HOME_SQUARE("home_square"),
  SPLASH_PHONE("splash_phone"),
  SPLASH_TABLET("splash_tablet"),
  SPLASH("splash"),
  PUBLICATIONSPLASH("publicationsplash"),
  LIVECONTENT("livecontent");


  /**
   * String returned by getValue and matched by fromValue.
   */
  private String value;

  AdTypes(String s) {
    this.value = s;
  }

  /**
   * Returns INTERSTITIAL for any context; the argument is not read.
   */
  public static AdTypes defaultForContext(Context context) {
    return AdTypes.INTERSTITIAL;
  }

  /**
   * Returns SPLASH for any context and screen type.
   */
  public static AdTypes forScreen(Context context, Screen.ScreenTypes screenType) {
    return SPLASH;
  }

  /**
   * Matches the input exactly and case-sensitively against each constant's value; null, an unknown
   * string or "Splash" gives null.
   */
  public static AdTypes fromValue(String value) {
    if (INTERSTITIAL.value.equals(value)) {
      return INTERSTITIAL;
    } else if (ARTICLE_SQUARE.value.equals(value)) {
      return ARTICLE_SQUARE;
    } else if (SQUARE.value.equals(value)) {
      return SQUARE;
    } else if (STATIC.value.equals(value)) {
      return STATIC;
    } else if (HOME_VERTICAL.value.equals(value)) {
      return HOME_VERTICAL;
    } else if (KIOSK_SQUARE.value.equals(value)) {
      return KIOSK_SQUARE;
    } else if (SPLASH_TABLET.value.equals(value)) {
      return SPLASH_TABLET;
    } else if (SPLASH_PHONE.value.equals(value)) {
      return SPLASH_PHONE;
    } else if (SPLASH.value.equals(value)) {
      return SPLASH;
    } else if (PUBLICATIONSPLASH.value.equals(value)) {
      return PUBLICATIONSPLASH;
    } else if (HOME_SQUARE.value.equals(value)) {
      return HOME_SQUARE;
    } else if (SQUARE.value.equals(value)) {
      return SQUARE;
    } else if (LIVECONTENT.value.equals(value)) {
      return LIVECONTENT;
    }

    return null;
  }

  public String getValue() {
    return value;
  }

}

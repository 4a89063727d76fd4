/*
 * Keeps the Tag Manager container holder last passed to setContainer in one static field, and each
 * call replaces the one before.
 */
package com.velrotor.reader.utilities.statistic;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {

  private static ContainerHolder container;
  public static void setContainer( ContainerHolder containerHolder ) {
      container = containerHolder;
  }

}

/*
 * Holds the four platform package-name strings; the WithinPackage annotation limits annotated
 * String values to these constants.
 */
package com.altalin.contentdownloadplugin.models;

/**
 * Package names of the supported platforms.
 */
public class PlatformPackageNames {

  public static final String MiVR = "in.with.within.mi";
  public static final String QUEST = "in.with.within.quest";
  public static final String GEARVR = "com.altalin.vrse";
  public static final String CARDBOARD = "com.altalin.vrsecardboard";

}

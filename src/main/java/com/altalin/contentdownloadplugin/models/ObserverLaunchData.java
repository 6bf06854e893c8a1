/*
 * A Serializable bundle of a content id, a Daydream flag and a raw URL; consumed starts false and
 * is a public field that this class never changes.
 */
package com.altalin.contentdownloadplugin.models;

import java.io.Serializable;

/**
 *  A Serializable data object for launching an observer.
 */

public class ObserverLaunchData implements Serializable {
  public int id;
  public boolean isDaydream;
  public String rawUrl;
  public boolean consumed = false;

  public ObserverLaunchData(int id, boolean isDaydream, String rawUrl) {
    this.id = id;
    this.isDaydream = isDaydream;
    this.rawUrl = rawUrl;
  }
}

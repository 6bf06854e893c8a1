package com.altalin.contentdownloadplugin.models;

import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * A custom NotificationBuilder capable of keeping track of a content id.
 */
public class CustomNotificationBuilder extends NotificationCompat.Builder {

  /**
   * -1 means no content id has been set.
   */
  private int contentId = -1;

  public CustomNotificationBuilder(Context context) {
    // Defaults to the "within-downloader" channel. On Android 8 and later, that channel must exist
    // for the notification to show.
    super(context, "within-downloader");
  }

  /**
   * Constructor that can accept a different channel.
   */
  public CustomNotificationBuilder(Context context, String channel) {
    super(context, channel);
  }

  /**
   * Set the contentitem to match the notification
   *
   * @param contentId id for the content item
   */
  public void setContentId(int contentId) {
    this.contentId = contentId;
  }

  /**
   * Gets the contentId.
   */
  public int getContentId() {
    return contentId;
  }
}

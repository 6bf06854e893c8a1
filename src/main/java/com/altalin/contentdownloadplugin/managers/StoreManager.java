/*
 * Reads and writes the app's settings through Android SharedPreferences. Most values live in the
 * file named by KEY_PREFS, while download resume positions go to the separate KEY_PREFS_DOWNLOAD
 * file. Id lists (first plays, features, watched content) are stored as JSON array strings through
 * the shared ObjectMapper. getIntegerList parses them, while addIntegerList and the
 * watched-content methods read, change and rewrite the whole list. Download and Wi-Fi preferences
 * are passed on to ContentManager, and a Wi-Fi change also notifies DownloadService.
 */
package com.altalin.contentdownloadplugin.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.CapabilityChecker;
import com.altalin.contentdownloadplugin.DownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages persistent preferences in the app.
 */
public class StoreManager {

  private static final String KEY_PREFS_DOWNLOAD = "vrse.downloadPrefs";
  private static final String KEY_PREFS_PUSH_NOTIFICATION = "push_notification_pref";
  private static final String KEY_PREFS_BG_DOWNLOADING = "bg_downloading_pref";

  /**
   * One Jackson mapper serves every list read and write; it turns a List<Integer> such as [3, 7]
   * into the string "[3,7]".
   */
  private static ObjectMapper mapper = new ObjectMapper();

  private static String KEY_SHOW_STORAGE_DIALOG = "storageDialog";
  private static String KEY_FIRST_PLAY = "firstPlay";
  public static final String CONTENT_VERSION = "CONTENT_VERSION";
  private static String KEY_WATCHED_CONTENT = "watchedContent";
  private static String KEY_FEATURE = "feature";
  private static String KEY_PREFS = "vrsePrefs";
  private static String KEY_DEEPLINK_DATA = "DeeplinkData";
  public static final String KEY_4K_CAPABLE = "4K_Capable";

    /**
     * Checks whether the content Id is in the first-play list.
     */
  public static boolean isFirstPlay(Context context, int id) {
    // The whole stored list is read and parsed again on each call, so the cost grows with the
    // list.
    return getFirstPlays(context).contains(id);
  }

    /**
     * Fetches a list of first play content items.
     */
  public static List<Integer> getFirstPlays(Context context) {
    return getIntegerList(context, KEY_FIRST_PLAY);
  }

    /**
     * Adds the content item id to the list.
     */
  public static void setFirstPlayComplete(Context context, int contentItemId) {
    // Appends without a duplicate check, so completing the same item twice stores its id twice;
    // isFirstPlay still works because contains needs only one match.
    addIntegerList(context, KEY_FIRST_PLAY, contentItemId);
  }


  public static boolean showStorageAndWifiDialog(Context context) {
    // Only the key's presence is checked, not its stored value: after any call to
    // setShowStorageAndWifiDialog, with true or false, this returns false until the key is
    // removed.
    return !context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).contains(KEY_SHOW_STORAGE_DIALOG);
  }

  public static void setShowStorageAndWifiDialog(Context context, boolean showStorageAndWifiDialog) {
    // commit writes synchronously before returning, unlike apply.
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_STORAGE_DIALOG, showStorageAndWifiDialog).commit();
  }

    /**
     * Main checking area for whether we are 4k capable.
     */
  public static boolean is4KCapable(Context context) {
    return CapabilityChecker.is4KCapable(context);
  }

  /**
   * Adds a specified feature Id to the feature list
   */
  public static void addFeature(Context context, int id) {
    addIntegerList(context, KEY_FEATURE, id);
  }

    /**
     * Fetches the list of feature ids.
     */
  public static List<Integer> fetchFeatureIds(Context context) {
    return getIntegerList(context, KEY_FEATURE);
  }


    /**
     * Appends to a list an integer value.
     */
  public static void addIntegerList(Context context, String key, int value) {
    // The list is read fresh, one id is appended and the whole list is rewritten as JSON; for
    // example, stored "[4]" plus 9 becomes "[4,9]".
    List<Integer> ids = getIntegerList(context, key);
    ids.add(value);

    SharedPreferences.Editor sp = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit();
    try {
      sp.putString(key, mapper.writeValueAsString(ids));
    } catch (JsonProcessingException e) {
      // If serialization fails the key keeps its old value, and apply still runs with nothing
      // changed.
      e.printStackTrace();
    }
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following getIntegerList already sees the new list.
    sp.apply();
  }

    /**
     * Fetches a list of integers based on a specified key.
     */
  public static List<Integer> getIntegerList(Context context, String key) {
    try {
      // getString throws ClassCastException when the key holds a non-string value such as an int,
      // which sends control to the outer catch.
      String ids = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getString(key, null);
      if (ids != null) {
        List<Integer> list;
        try {
          // JSON integers that fit an int become Integer elements, so "[4,9]" yields [4, 9];
          // unparsable text is logged and gives an empty list instead of failing.
          list = mapper.readValue(ids, List.class);
        } catch (Exception e) {
          e.printStackTrace();
          list = new ArrayList<>();
        }
        return list;
      }
      // With no key stored, a new empty mutable list is returned, which callers may add to.
      return new ArrayList<>();
    } catch (Exception e) {
      try {
        // fall back to a value stored as a single int
        int s = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getInt(key, 0);
        // The int is removed, rewritten as a one-element JSON list by addIntegerList (whose own
        // read now finds nothing) and read again. A stored 5 becomes "[5]" and returns [5]; a
        // missing int reads as 0, giving [0].
        remove(context, key);
        addIntegerList(context, key, s);
        return getIntegerList(context, key);
      } catch (Exception f) {
        // give up
        remove(context, key);
        // If even the int read fails, the key is dropped, so the next call starts from an empty
        // list.
        return new ArrayList<>();
      }
    }
  }

    /**
     * Fetches the SharedPreferences for the application.
     */
  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Sets the download prefs
   */
  public static void setDownloadPref(Context context, boolean allowDownload) {
    ContentManager.setDownloadPref(context, allowDownload);
  }

  public static boolean getDownloadPref(Context context) {
    return ContentManager.getExtDownloadPref(context);
  }

  public static void remove(Context context, String key) {
    // commit is synchronous, so the key is already gone when getIntegerList's fallback re-adds the
    // value.
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
  }


  public static void putInt(Context context, String key, int value) {
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
  }

  public static int getInt(Context context, String key, int defaultValue) {
    return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue);
  }

  public static void putDownloadPosition(Context context, String key, long position, int data) {
    // Both values go into the download file in one commit: the long under key and the int under
    // key plus "__data". For example, key "12" stores "12" and "12__data", which
    // getDownloadFilePointer and getDownloadDataAmount read back.
    context.getSharedPreferences(KEY_PREFS_DOWNLOAD, Context.MODE_PRIVATE).edit().putLong(key, position).putInt(key + "__data", data).commit();
  }

  public static long getDownloadFilePointer(Context context, String key, long defaultValue) {
    return context.getSharedPreferences(KEY_PREFS_DOWNLOAD, Context.MODE_PRIVATE).getLong(key, defaultValue);
  }

  public static int getDownloadDataAmount(Context context, String key, int defaultValue) {
    return context.getSharedPreferences(KEY_PREFS_DOWNLOAD, Context.MODE_PRIVATE).getInt(key + "__data", defaultValue);
  }

  public static boolean getBoolean(Context context, String key, boolean defaultValue) {
    return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
  }

  public static void putBoolean(Context context, String key, boolean value) {
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
  }


  public static void setDeeplinkData(Context context, String data) {
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEEPLINK_DATA, data).commit();
  }

  public static String consumeDeeplinkData(Context context) {
    String rval = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getString(KEY_DEEPLINK_DATA, null);
    // Removing the data right after reading it makes it one-shot: a second call returns null until
    // setDeeplinkData stores new data.
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().remove(KEY_DEEPLINK_DATA).commit();
    return rval;
  }


  public static void setWifiDownloadOnlyPref(Context context, boolean useWifiDownloadOnly) {
    ContentManager.setWifiDownloadOnlyPref(context, useWifiDownloadOnly);
    // DownloadService is notified only after ContentManager has been given the new value.
    DownloadService.notifyNetworkPrefChange(context);
  }

  public static boolean getWifiDownloadOnlyPref(Context context, boolean alternateOption) {
    return ContentManager.getWifiDownloadOnlyPref(context);
  }


  /**
   * Setting push notification preference
   * @param isEnabled - present push notification preference
   */
  public static void setPushNotificationPref(Context context, boolean isEnabled) {
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PREFS_PUSH_NOTIFICATION, isEnabled).commit();
  }

  /**
   * Returns true if user has push notification enabled
   * @param alternateOption value returned when the preference is not set
   */
  public static boolean getPushNotificationPref(Context context, Boolean alternateOption) {
    // alternateOption is unboxed here, so passing null throws NullPointerException.
    return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREFS_PUSH_NOTIFICATION, alternateOption);
  }

  /**
   * Returns true if user background downloading enabled
   */
  public static boolean getBgDownloadPref(Context context) {
      // An unset preference counts as enabled, because the default is true.
      return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREFS_BG_DOWNLOADING, true);
  }

  /**
   * Setting background download preference
   * @param isEnabled - present background download preference
   */
  public static void setBgDownloadPref(Context context, boolean isEnabled) {
    context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PREFS_BG_DOWNLOADING, isEnabled).commit();
  }

  /**
   * Marks the content item as watched, skipping it if it is already in the list.
   */
  public static void setContentWatched(Context context, int contentItemId) {
    List<Integer> ids = getIntegerList(context, KEY_WATCHED_CONTENT);
    // Comparing an Integer with an int unboxes the element, so the match is by value.
    for (Integer ii : ids) {
      if (ii == contentItemId) {
        return;
      }
    }
    // Unlike addIntegerList, this path keeps the watched list free of duplicates.
    ids.add(contentItemId);


    SharedPreferences.Editor sp = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit();
    try {
      sp.putString(KEY_WATCHED_CONTENT, mapper.writeValueAsString(ids));
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    sp.apply();
  }

  /**
   * Checks locally if the user has watched the content item previously.
   */
  public static boolean isWatchedContent(Context context, int contentItemId) {
    List<Integer> ids = getIntegerList(context, KEY_WATCHED_CONTENT);
    for (Integer ii : ids) {
      if (ii == contentItemId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the content item from the watched content list.
   */
  public static void removeWatchedContent(Context context, int contentItemId) {
    List<Integer> ids = getIntegerList(context, KEY_WATCHED_CONTENT);

    // Boxing selects List.remove(Object), which deletes the first element equal to the id; a plain
    // int would call remove(int) and delete by index. An absent id leaves the list as it was, but
    // it is still rewritten.
    ids.remove(new Integer(contentItemId));

    SharedPreferences.Editor sp = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit();
    try {
      sp.putString(KEY_WATCHED_CONTENT, mapper.writeValueAsString(ids));
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
    sp.apply();
  }

}

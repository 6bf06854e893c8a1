/*
 * Keeps queued downloads as an ordered list of ids plus a SparseArray mapping each id to its
 * DownloadItem, with most operations guarded by the instance lock. Each mutator sets touched and,
 * once the public context field is set, saves through Save. Save writes to the "DownloadingQueue"
 * preferences file only the ids of non-audio items or ids with no item. Load rebuilds a queue from
 * those ids alone, without DownloadItem entries, and returns null when nothing has been saved.
 */
package com.altalin.contentdownloadplugin.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Stores the list of downloads, cache-izing them across app instances
 */
public class DownloadingQueue {
  private ArrayList<Integer> mDownloadOrder = new ArrayList<>();
  private SparseArray<DownloadItem> mDownloadItems = new SparseArray<>();
  /**
   * Every mutator sets this to true; nothing in this class resets it.
   */
  public boolean touched = false;
  /**
   * Stays null until a caller assigns it; while it is null, changes are kept only in memory.
   */
  public Context context = null;

  private final static String QUEUE_KEY = "DownloadingQueueV2";

  public synchronized void remove(int id) {
    touched = true;
    mDownloadItems.remove(id);
    // The cast selects remove(Object), so the id is deleted by value rather than treated as an
    // index.
    mDownloadOrder.remove((Integer)id);
    maybeSave(context);
  }

  public synchronized void removeFromOrder(int id) {
    touched = true;
    // The DownloadItem stays in place, so get(id) still returns it after the id has left the
    // order.
    mDownloadOrder.remove((Integer)id);
    maybeSave(context);
  }

  public synchronized void put(int id, DownloadItem value) {
    touched = true;
    mDownloadItems.put(id, value);
    if (!mDownloadOrder.contains(id)) {
      mDownloadOrder.add(id);
    }
    maybeSave(context);
  }


  public synchronized void putAtFront(int id, DownloadItem value) {
    touched = true;
    mDownloadItems.append(id, value);
    // The id is inserted at index 0 without the contains check that put and append make.
    mDownloadOrder.add(0, id);
    maybeSave(context);
  }

  public synchronized void append(int id, DownloadItem value) {
    touched = true;
    mDownloadItems.append(id, value);
    if (!mDownloadOrder.contains(id)) {
      mDownloadOrder.add(id);
    }
    maybeSave(context);
  }

  // only stores the item if its id is already queued
  public synchronized boolean update(int id, DownloadItem downloadItem) {
    if (!mDownloadOrder.contains(id)) {
      return false;
    }
    append(id, downloadItem);
    return true;
  }

  public int getOrderInQueue(int id) {
    // Returns -1 when the id is not queued; this read is not synchronized.
    return mDownloadOrder.indexOf(id);
  }

  public synchronized ArrayList<Integer> getOrderedList() {
    // Returns the internal list itself, not a copy, so a caller's changes alter the queue without
    // setting touched or saving.
    return mDownloadOrder;
  }

  private void maybeSave(Context context) {
    if (context == null) {
      return;
    }
    Save(context, this);
  }


  public static void Save(Context context, DownloadingQueue queue) {
    try {
      Set<String> data = new HashSet<>();
      for (Integer v : queue.mDownloadOrder) {
        DownloadItem item = queue.mDownloadItems.get(v);
        // Ids with no stored DownloadItem, as in a queue built by Load, are kept; audio items are
        // left out.
        if (item == null || !item.isAudio) {
          data.add(v.toString());
        }
      }

      SharedPreferences.Editor editor = context.getSharedPreferences("DownloadingQueue", Context.MODE_PRIVATE).edit();
      // clear() empties the whole file first, so only QUEUE_KEY remains after apply. A HashSet
      // keeps no order, so the queue order is not stored.
      editor.clear();
      editor.putStringSet(QUEUE_KEY, data);
      editor.apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static DownloadingQueue Load(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("DownloadingQueue", Context.MODE_PRIVATE);
    if (prefs.contains(QUEUE_KEY)) {
      Set<String> data = prefs.getStringSet(QUEUE_KEY, new HashSet<String>());
      DownloadingQueue queue = new DownloadingQueue();
      for (String v : data) {
        try {
          // Order follows the set's iteration, not the saved queue order; entries that fail to
          // parse are logged and skipped.
          queue.mDownloadOrder.add(Integer.parseInt(v));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
      return queue;
    }
    return null;
  }

  public static boolean IsCached(Context context) {
    return context.getSharedPreferences("DownloadingQueue", Context.MODE_PRIVATE).contains(QUEUE_KEY);
  }

  @Nullable
  public synchronized DownloadItem get(final int id) {
    return mDownloadItems.get(id);
  }

  public int size() {
    return mDownloadOrder.size();
  }


  public static void ClearCache(Context context) {
    // Clearing removes QUEUE_KEY, after which IsCached returns false and Load returns null.
    context.getSharedPreferences("DownloadingQueue", Context.MODE_PRIVATE).edit().clear().apply();
  }
}

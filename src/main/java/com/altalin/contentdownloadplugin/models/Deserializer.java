package com.altalin.contentdownloadplugin.models;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.DeserializeListener;

import java.io.IOException;
import java.lang.reflect.Type;

public class Deserializer<T> extends AsyncTask<Object, Void, T> {
  DeserializeListener listener = null;

  @SuppressWarnings("WeakerAccess")
  @Override
  protected T doInBackground(Object... params) {
    // Parameter order: JSON string, then listener, then an optional ObjectMapper. Fewer than two
    // parameters throws.
    String examine = (String) params[0];
    listener = (DeserializeListener)params[1];
    ObjectMapper mapper = params.length > 2 ? (ObjectMapper)params[2] : null;
    if (mapper == null) {
      mapper = new ObjectMapper();
    }

    Type superClass = this.getClass().getGenericSuperclass();
    try {
      T tt = mapper.readValue(examine, new TypeReference<T>() {});
      // Returns null when parsing fails or when the result's generic superclass differs from this
      // task's.
      if (tt.getClass().getGenericSuperclass() == superClass) {
        return tt;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
    
  }

  @Override
  protected void onPostExecute(T o) {
    super.onPostExecute(o);
    // listener is null if doInBackground never ran.
    if (listener != null) {
      listener.OnDeserialized(o);
    }
  }

  @Override
  protected void onCancelled(T o) {
    super.onCancelled(o);
  }
}

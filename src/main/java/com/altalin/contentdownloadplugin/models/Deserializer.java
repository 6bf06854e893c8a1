/*
 * Parses a JSON string into a T on AsyncTask's background thread and hands the result, or null, to
 * a DeserializeListener on the main thread. execute takes the JSON string, the listener and an
 * optional ObjectMapper, in that order. The listener is stored in doInBackground and used in
 * onPostExecute. The target type is read from the generic superclass, so an anonymous subclass
 * such as new Deserializer<Foo>(){} makes Foo available at runtime.
 */
package com.altalin.contentdownloadplugin.models;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.DeserializeListener;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.JavaType;

public class Deserializer<T> extends AsyncTask<Object, Void, T> {
  DeserializeListener listener = null;

  @SuppressWarnings("WeakerAccess")
  @Override
  protected T doInBackground(Object... params) {
    String examine = (String) params[0];
    listener = (DeserializeListener)params[1];
    // A missing or null third argument is replaced by a default mapper.
    ObjectMapper mapper = params.length > 2 ? (ObjectMapper)params[2] : null;
    if (mapper == null) {
      mapper = new ObjectMapper();
    }

    Type superClass = this.getClass().getGenericSuperclass();
    try {
      // Without a directly parameterized superclass, T is erased and the TypeReference fallback
      // carries only the type variable.
      JavaType target = superClass instanceof ParameterizedType
          && ((ParameterizedType) superClass).getRawType() == Deserializer.class
          ? mapper.getTypeFactory().constructType(((ParameterizedType) superClass).getActualTypeArguments()[0])
          : mapper.getTypeFactory().constructType(new TypeReference<T>() {});
      T tt = mapper.readValue(examine, target);
      // Returns null when parsing fails or when the result is not of the resolved target type.
      if (target.getRawClass().isInstance(tt)) {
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
    if (listener != null) {
      listener.OnDeserialized(o);
    }
  }

  @Override
  protected void onCancelled(T o) {
    super.onCancelled(o);
  }
}

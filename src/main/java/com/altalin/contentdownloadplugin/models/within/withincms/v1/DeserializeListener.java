/*
 * Callback that receives one value of type T through OnDeserialized.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

public interface DeserializeListener<T> {
    void OnDeserialized(T data);
}

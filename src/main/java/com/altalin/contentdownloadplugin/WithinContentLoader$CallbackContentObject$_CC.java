/*
 * Static forwarder for CallbackContentObject: it casts the untyped argument to ContentObject and
 * hands it to the instance's typed onUpdate.
 */
package com.altalin.contentdownloadplugin;

import com.altalin.contentdownloadplugin.models.within.ContentObject;

public final class WithinContentLoader$CallbackContentObject$_CC {
    public static void $default$onUpdate(WithinContentLoader.CallbackContentObject $this, Object object) {
        $this.onUpdate((ContentObject) object);
    }
}

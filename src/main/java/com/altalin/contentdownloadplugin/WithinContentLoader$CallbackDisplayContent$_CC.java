/*
 * Static forwarder for CallbackDisplayContent: it casts the untyped argument to DisplayContent and
 * hands it to the instance's typed onUpdate.
 */
package com.altalin.contentdownloadplugin;

import com.altalin.contentdownloadplugin.models.within.DisplayContent;

public final class WithinContentLoader$CallbackDisplayContent$_CC {
    public static void $default$onUpdate(WithinContentLoader.CallbackDisplayContent $this, Object displayContent) {
        $this.onUpdate((DisplayContent) displayContent);
    }
}

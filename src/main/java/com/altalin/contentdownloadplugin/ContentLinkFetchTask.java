package com.altalin.contentdownloadplugin;

import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

/**
 * Gets one content's CMS entry, asking the CMS when the loader does not hold it.
 */
public class ContentLinkFetchTask {

    /**
     * Blocks while the CMS is asked; null when it has no such content.
     */
    public WithinContentLinkV1 executeBlocking(Integer contentId) {
        return WithinContentLoader.getInstance().getOnlineContent(contentId, true);
    }
}

package com.altalin.contentdownloadplugin.models.within;

import android.content.Context;

import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.tasks.CMSInterface;

/**
 * Where content comes from, and which CMS environment that means.
 */
public enum ContentLoadingType {
    ONLINE,
    NONE,
    LOCAL_ONLY,
    SIDELOADED,
    STAGING;

    /**
     * STAGING uses the staging CMS. The others use the environment chosen in the QA settings, or
     * else development for debug builds and release otherwise; NONE and LOCAL_ONLY use none.
     */
    public CMSInterface getCMSInterface(Context context, boolean isDebug, boolean contentQA) {
        CMSInterface cms;
        switch (this) {
            case NONE:
            case LOCAL_ONLY:
                return null;
            case STAGING:
                cms = CMSInterface.STAGING;
                break;
            default:
                cms = isDebug ? CMSInterface.DEVELOPMENT : CMSInterface.RELEASE;
                if (context != null) {
                    cms = ContentManager.getCMSEnvironmentPref(context, cms);
                }
        }
        if (contentQA && !cms.isContentQA()) {
            cms = CMSInterface.valueOf(cms.name() + "_CONTENT_QA");
        }
        return cms;
    }
}

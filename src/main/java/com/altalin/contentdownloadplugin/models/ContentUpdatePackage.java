/*
 * An immutable holder that pairs a content array with the ContentLoadingType actually used to load
 * it, so a caller receives both as one value.
 */
package com.altalin.contentdownloadplugin.models;

import com.altalin.contentdownloadplugin.models.within.ContentLoadingType;
import com.altalin.contentdownloadplugin.models.within.ContentObject;

// Holds a content list together with the ContentLoadingType it was loaded as.
public class ContentUpdatePackage {
    /**
     * The array is kept exactly as passed and getContent returns that same reference, so changes
     * to its elements are seen through every holder.
     */
    private final ContentObject[] content;
    private final ContentLoadingType actualContentLoadedType;

    public ContentUpdatePackage (ContentObject[] content, ContentLoadingType actualContentLoadedType) {
        this.content = content;
        this.actualContentLoadedType = actualContentLoadedType;

    }

    public ContentObject[] getContent()             { return content; }
    public ContentLoadingType getActualContentLoadedType()   { return actualContentLoadedType; }
}

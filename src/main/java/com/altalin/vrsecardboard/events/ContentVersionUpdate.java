/*
 * Wraps a single boolean flag, set by the constructor and left publicly writable.
 */
package com.altalin.vrsecardboard.events;

public class ContentVersionUpdate {
    public boolean contentVersionUpdated;

    public ContentVersionUpdate(boolean contentVersionUpdated) {
        this.contentVersionUpdated = contentVersionUpdated;
    }
}

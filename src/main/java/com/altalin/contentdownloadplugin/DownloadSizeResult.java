package com.altalin.contentdownloadplugin;

import java.util.HashMap;

/**
 * The sizes of an item's files: by url, in total, and whether any size is unknown.
 */
public class DownloadSizeResult {
    public HashMap<String, Long> sizesPerUrl;
    public long totalSize;
    public boolean cannotDownload;

    public DownloadSizeResult(HashMap<String, Long> sizesPerUrl, long totalSize, boolean cannotDownload) {
        this.sizesPerUrl = sizesPerUrl;
        this.totalSize = totalSize;
        this.cannotDownload = cannotDownload;
    }
}

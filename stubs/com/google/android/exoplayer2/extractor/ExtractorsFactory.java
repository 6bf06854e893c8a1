/* Stand-in for ExoPlayer 2's extractor factories: each reads one container format's header. */
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ExtractorsFactory {
    /**
     * Reads the header of the media, adds a format for each video track to videoFormats, and
     * returns the duration in microseconds, or C.TIME_UNSET when the header gives none.
     */
    long read(InputStream input, List<Format> videoFormats) throws IOException;
}

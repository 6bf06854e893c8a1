/* Stand-in for ExoPlayer 2's media source: what the stand-in player reads (see ExoPlayerFactory). */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

public interface MediaSource {
    /**
     * Reads the media's header, adds a format for each video track to videoFormats, and returns
     * the duration in microseconds, or C.TIME_UNSET when it is not known.
     */
    long prepareSource(List<Format> videoFormats) throws IOException;
}

/* Stand-in for ExoPlayer 1's subtitle renderer (see ExoPlayer); the stand-in shows no subtitles. */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class TextTrackRenderer extends TrackRenderer {

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
                             SubtitleParser... subtitleParsers) {
        super(source);
    }
}

/* Stand-in for ExoPlayer 2's media source of a single file, read by one extractor (see MediaSource). */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ExtractorMediaSource implements MediaSource {

    /** Load events; the stand-in reports load errors to the player only. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        try (InputStream input = dataSourceFactory.createDataSource().open(uri)) {
            return extractorsFactory.read(input, videoFormats);
        }
    }
}

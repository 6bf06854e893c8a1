/*
 * Stand-in for ExoPlayer 1's DASH sample source (see ExoPlayer): it reads the manifest, as the
 * ExoPlayer 2 stand-in's DASH media source does, through the given data source.
 */
package com.google.android.exoplayer.dash;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

import java.io.IOException;
import java.util.List;

public final class DashSampleSource implements SampleSource {
    private final DashMediaSource manifestReader;

    public DashSampleSource(Uri manifestUri, DataSource dataSource) {
        manifestReader = new DashMediaSource.Factory(null,
                () -> uri -> new DataSourceInputStream(dataSource, new DataSpec(uri))).createMediaSource(manifestUri);
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        return manifestReader.prepareSource(videoFormats);
    }
}

/*
 * Stand-in for ExoPlayer 1's HLS sample source (see ExoPlayer): it reads the playlist, as the
 * ExoPlayer 2 stand-in's HLS media source does, through the given data source.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.io.IOException;
import java.util.List;

public final class HlsSampleSource implements SampleSource {
    private final HlsMediaSource playlistReader;

    public HlsSampleSource(Uri playlistUri, DataSource dataSource) {
        playlistReader = new HlsMediaSource.Factory(
                () -> uri -> new DataSourceInputStream(dataSource, new DataSpec(uri))).createMediaSource(playlistUri);
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        return playlistReader.prepareSource(videoFormats);
    }
}

/*
 * Stand-in for ExoPlayer 1's sample source over a single file (see ExoPlayer): it reads the
 * header of an MP4 or Matroska file, told apart by their first bytes, with the ExoPlayer 2
 * stand-in's extractors.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ExtractorSampleSource implements SampleSource {
    /** The box type that starts an MP4 file, after the box's size. */
    private static final int FTYP = 0x66747970;
    /** The EBML element that starts a Matroska file. */
    private static final int EBML = 0x1A45DFA3;

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        try (InputStream input = new BufferedInputStream(new DataSourceInputStream(dataSource, new DataSpec(uri)))) {
            input.mark(8);
            DataInputStream head = new DataInputStream(input);
            int first = head.readInt();
            int second = head.readInt();
            input.reset();
            if (second == FTYP) return Mp4Extractor.FACTORY.read(input, videoFormats);
            if (first == EBML) return MatroskaExtractor.FACTORY.read(input, videoFormats);
            throw new IOException("Neither MP4 nor Matroska: " + uri);
        }
    }
}

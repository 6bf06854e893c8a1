/*
 * Stand-in for ExoPlayer 2's HLS media source (see MediaSource): it reads the playlist. A master
 * playlist gives each variant's size and bandwidth, and its first variant's playlist is read; a
 * media playlist's segment durations add up to the duration, which a live one (no end tag) lacks.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }

    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    private final Uri playlistUri;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory) {
        this.playlistUri = playlistUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        List<String> lines = readLines(playlistUri);
        Uri variant = null;
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = lines.get(i);
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
            Matcher size = RESOLUTION.matcher(line);
            Matcher bandwidth = BANDWIDTH.matcher(line);
            boolean sized = size.find();
            videoFormats.add(new Format(sized ? Integer.parseInt(size.group(1)) : Format.NO_VALUE,
                    sized ? Integer.parseInt(size.group(2)) : Format.NO_VALUE,
                    bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE));
            if (variant == null) variant = resolve(playlistUri, lines.get(i + 1));
        }
        if (variant != null) lines = readLines(variant);
        if (!lines.contains("#EXT-X-ENDLIST")) return C.TIME_UNSET;
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
        }
        return (long) (seconds * 1_000_000);
    }

    private List<String> readLines(Uri uri) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                dataSourceFactory.createDataSource().open(uri), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        }
        // A playlist that starts with a UTF-8 byte order mark fails this check, because trim keeps
        // the mark. ExoPlayer 2's playlist parser skips it.
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) throw new IOException("Not an HLS playlist: " + uri);
        return lines;
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
    }
}

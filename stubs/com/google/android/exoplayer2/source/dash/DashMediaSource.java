/*
 * Stand-in for ExoPlayer 2's DASH media source: it reads the manifest, for the presentation's
 * duration and the size and bandwidth of each video representation (see MediaSource).
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashMediaSource implements MediaSource {

    public static final class Factory {
        private final DataSource.Factory manifestDataSourceFactory;

        /**
         * The chunk source factory is ignored here. ExoPlayer 2 uses it to load the media
         * segments.
         */
        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            return new DashMediaSource(manifestUri, manifestDataSourceFactory);
        }
    }

    /** An xs:duration of days, hours, minutes and seconds, such as PT1M30.5S. */
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;

    private DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    @Override
    public long prepareSource(List<Format> videoFormats) throws IOException {
        long durationUs = C.TIME_UNSET;
        try (InputStream input = manifestDataSourceFactory.createDataSource().open(manifestUri)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("MPD")) {
                    String duration = parser.getAttributeValue(null, "mediaPresentationDuration");
                    if (duration != null) durationUs = parseDurationUs(duration);
                } else if (parser.getName().equals("Representation") && parser.getAttributeValue(null, "width") != null) {
                    videoFormats.add(new Format(attribute(parser, "width"), attribute(parser, "height"),
                            attribute(parser, "bandwidth")));
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return durationUs;
    }

    private static int attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }

    /**
     * A duration with years, months or a leading minus makes this stub throw. ExoPlayer 2 accepts
     * these parts of xs:duration.
     */
    private static long parseDurationUs(String duration) throws IOException {
        Matcher matcher = DURATION.matcher(duration);
        if (!matcher.matches()) throw new IOException("Unsupported duration " + duration);
        double seconds = 0;
        double[] unitSeconds = {86400, 3600, 60, 1};
        for (int i = 0; i < 4; i++) {
            String part = matcher.group(i + 1);
            if (part != null) seconds += Double.parseDouble(part) * unitSeconds[i];
        }
        return (long) (seconds * 1_000_000);
    }
}

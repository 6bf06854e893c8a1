/*
 * Stand-in for ExoPlayer 2's Matroska extractor: it reads the elements before the first cluster,
 * for the segment's duration and each video track's pixel size.
 */
package com.google.android.exoplayer2.extractor.mkv;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class MatroskaExtractor {

    /**
     * FACTORY here reads the header itself. In ExoPlayer 2, an ExtractorsFactory only creates
     * extractor instances, and MatroskaExtractor has a public constructor and pulls media samples
     * through the Extractor interface.
     */
    public static final ExtractorsFactory FACTORY = MatroskaExtractor::read;

    private static final int SEGMENT = 0x18538067;
    private static final int INFO = 0x1549A966;
    private static final int TIMECODE_SCALE = 0x2AD7B1;
    private static final int DURATION = 0x4489;
    private static final int TRACKS = 0x1654AE6B;
    private static final int TRACK_ENTRY = 0xAE;
    private static final int VIDEO = 0xE0;
    private static final int PIXEL_WIDTH = 0xB0;
    private static final int PIXEL_HEIGHT = 0xBA;
    private static final int CLUSTER = 0x1F43B675;

    private MatroskaExtractor() {
    }

    private static long read(InputStream input, List<Format> videoFormats) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        long timecodeScale = 1_000_000;
        double duration = -1;
        int width = Format.NO_VALUE;
        try {
            // Containers are entered: their children follow their header.
            for (int id = (int) readVarint(in, false); id != CLUSTER; id = (int) readVarint(in, false)) {
                long size = readVarint(in, true);
                if (id == SEGMENT || id == INFO || id == TRACKS || id == TRACK_ENTRY || id == VIDEO) continue;
                if (id == TIMECODE_SCALE) {
                    timecodeScale = readUnsigned(in, size);
                } else if (id == DURATION) {
                    duration = size == 4 ? in.readFloat() : in.readDouble();
                } else if (id == PIXEL_WIDTH) {
                    width = (int) readUnsigned(in, size);
                } else if (id == PIXEL_HEIGHT) {
                    videoFormats.add(new Format(width, (int) readUnsigned(in, size), Format.NO_VALUE));
                } else {
                    while (size > 0) {
                        int skipped = in.skipBytes((int) Math.min(size, Integer.MAX_VALUE));
                        if (skipped == 0) {
                            in.readByte();
                            skipped = 1;
                        }
                        size -= skipped;
                    }
                }
            }
        } catch (EOFException e) {
            // A file without clusters ends after its header.
        }
        // Duration counts timecode units, which last timecodeScale nanoseconds.
        return duration < 0 ? C.TIME_UNSET : (long) (duration * timecodeScale / 1000);
    }

    /** An EBML variable-length integer: the leading zeros of its first byte give its length. */
    private static long readVarint(DataInputStream in, boolean removeLengthMarker) throws IOException {
        int first = in.readUnsignedByte();
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8) throw new IOException("Not a Matroska file");
        long value = removeLengthMarker ? first & (0xFF >> length) : first;
        return (value << (8 * (length - 1))) | readUnsigned(in, length - 1);
    }

    private static long readUnsigned(DataInputStream in, long size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) value = (value << 8) | in.readUnsignedByte();
        return value;
    }
}

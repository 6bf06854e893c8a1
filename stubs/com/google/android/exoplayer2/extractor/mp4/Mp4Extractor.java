/*
 * Stand-in for ExoPlayer 2's MP4 extractor: it reads the movie box, for the duration in its
 * header and the width and height in each visual track's header.
 */
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class Mp4Extractor {

    /**
     * FACTORY reads the movie box itself. In ExoPlayer 2, the factory only creates an
     * Mp4Extractor, which then reads samples as an Extractor.
     */
    public static final ExtractorsFactory FACTORY = Mp4Extractor::read;

    private static final int MOOV = 0x6D6F6F76;
    private static final int TRAK = 0x7472616B;
    private static final int MVHD = 0x6D766864;
    private static final int TKHD = 0x746B6864;

    private Mp4Extractor() {
    }

    private static long read(InputStream input, List<Format> videoFormats) throws IOException {
        DataInputStream in = new DataInputStream(input);
        while (true) {
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            // A box size of 0 means the box runs to the end of the file. This stub throws on it,
            // while ExoPlayer 2 reads such a box.
            if (size == 0) throw new IOException("No movie box in the file");
            if (type == MOOV) {
                byte[] movie = new byte[(int) (size - headerSize)];
                in.readFully(movie);
                return readBoxes(ByteBuffer.wrap(movie), movie.length, videoFormats);
            }
            for (long left = size - headerSize; left > 0; ) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    if (in.read() < 0) throw new EOFException();
                    skipped = 1;
                }
                left -= skipped;
            }
        }
    }

    private static long readBoxes(ByteBuffer box, int end, List<Format> videoFormats) {
        long durationUs = C.TIME_UNSET;
        while (box.position() + 8 <= end) {
            int start = box.position();
            int size = box.getInt();
            int type = box.getInt();
            if (size < 8 || start + size > end) break;
            if (type == TRAK) {
                readBoxes(box, start + size, videoFormats);
            } else if (type == MVHD) {
                int version = box.get();
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = box.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
                durationUs = duration * 1_000_000 / timescale;
            } else if (type == TKHD) {
                // Width and height, 16.16 fixed point, end the track header in both versions.
                box.position(start + size - 8);
                int width = box.getInt() >> 16;
                int height = box.getInt() >> 16;
                if (width > 0) videoFormats.add(new Format(width, height, Format.NO_VALUE));
            }
            box.position(start + size);
        }
        return durationUs;
    }
}

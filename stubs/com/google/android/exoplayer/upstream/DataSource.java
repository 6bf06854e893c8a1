/* Stand-in for ExoPlayer 1's data source: it reads the data that a DataSpec names (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Opens the data; returns its length, or -1 when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns how many, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}

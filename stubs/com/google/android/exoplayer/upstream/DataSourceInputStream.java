/* Stand-in for ExoPlayer 1's input stream over a data source, which it opens on the first read. */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {
    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private boolean opened;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
        return length == 0 ? 0 : dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // Closes the source only if a read opened it; ExoPlayer's stream closes it even when
        // unopened.
        if (opened) dataSource.close();
    }
}

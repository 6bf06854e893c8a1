/*
 * Stand-in for ExoPlayer 1's data source of local and http(s) URIs (see ExoPlayer): it reads them
 * as the ExoPlayer 2 stand-in's default data source does, sending the user agent.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class DefaultUriDataSource implements DataSource {
    private final com.google.android.exoplayer2.upstream.DataSource.Factory factory;
    private InputStream input;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        factory = new DefaultDataSourceFactory(context, null, new DefaultHttpDataSourceFactory(userAgent, null));
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        input = factory.createDataSource().open(dataSpec.uri);
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return input.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (input != null) input.close();
        input = null;
    }
}

/*
 * Stand-in for ExoPlayer 2's default data source factory: its sources read local files and
 * content URIs themselves, and leave other URIs to the base factory's sources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;

import java.io.FileInputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) return new FileInputStream(uri.getPath());
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) return context.getContentResolver().openInputStream(uri);
            return baseDataSourceFactory.createDataSource().open(uri);
        };
    }
}

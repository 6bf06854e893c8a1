/* Stand-in for ExoPlayer 2's HTTP data source (see DefaultHttpDataSourceFactory). */
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}

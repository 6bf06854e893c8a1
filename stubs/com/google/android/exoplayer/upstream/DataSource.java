/* Stand-in for ExoPlayer 1's data source (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

public interface DataSource {
}

/* Stand-in for ExoPlayer 1's description of the data to read (see DataSource). */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    /** Where in the data to start reading; the stand-in's sources always read from the start. */
    public final long position;

    public DataSpec(Uri uri) {
        this.uri = uri;
        this.position = 0;
    }
}

/* Stand-in for ExoPlayer 1's data source of local and http(s) URIs (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    }
}

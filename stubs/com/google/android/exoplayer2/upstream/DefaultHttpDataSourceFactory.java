/* Stand-in for ExoPlayer 2's HTTP data source factory: its sources GET the URI with the user agent. */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;

    /**
     * The transfer listener is ignored here, unlike ExoPlayer, whose data sources report their
     * transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return uri -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("Response code " + code + " for " + uri);
            return connection.getInputStream();
        };
    }
}

/* Stand-in for ExoPlayer 1's transfer listener (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}

/* Stand-in for ExoPlayer 1's renderer of one track type (see ExoPlayer). */
package com.google.android.exoplayer;

public abstract class TrackRenderer {
}

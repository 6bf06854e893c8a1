/* Stand-in for ExoPlayer 1's source of media samples (see ExoPlayer). */
package com.google.android.exoplayer;

public interface SampleSource {
}

/* Stand-in for ExoPlayer 1's container format extractor (see ExoPlayer). */
package com.google.android.exoplayer.extractor;

public interface Extractor {
}

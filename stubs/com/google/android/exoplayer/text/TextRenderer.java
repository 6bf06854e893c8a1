/* Stand-in for ExoPlayer 1's receiver of subtitle text (see ExoPlayer). */
package com.google.android.exoplayer.text;

public interface TextRenderer {
}

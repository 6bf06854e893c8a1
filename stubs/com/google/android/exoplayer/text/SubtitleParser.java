/* Stand-in for ExoPlayer 1's subtitle parser (see ExoPlayer). */
package com.google.android.exoplayer.text;

public interface SubtitleParser {
}

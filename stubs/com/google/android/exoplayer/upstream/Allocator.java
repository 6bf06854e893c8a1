/* Stand-in for ExoPlayer 1's buffer allocator (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}

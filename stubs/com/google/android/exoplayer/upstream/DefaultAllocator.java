/* Stand-in for ExoPlayer 1's allocator of fixed-size segments (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}

/*
 * Stand-in for ExoPlayer 1 (com.google.android.exoplayer, the r1.5 API), which no registry serves:
 * the types and members that the present code calls, which build renderers over an extractor
 * sample source. The 1.x player that would play them is started by DemoPlayer, a missing project
 * class, so it is not here, and the renderers and sources here are only built.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}

/*
 * The stand-in's 1.x player (see ExoPlayer): an ExoPlayer 2 stand-in player over the renderers'
 * sample source, whose states it tells its listeners in 1.x terms: buffering before the media is
 * first ready is preparing.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer, Player.EventListener {

    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private com.google.android.exoplayer2.ExoPlayer player;
    private boolean playWhenReady;
    private boolean prepared;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (player != null) player.release();
        SampleSource source = null;
        List<Renderer> playing = new ArrayList<>();
        for (TrackRenderer renderer : renderers) {
            if (renderer == null) continue;
            if (source == null) source = renderer.source;
            if (renderer.renderer() != null) playing.add(renderer.renderer());
        }
        prepared = false;
        // The ExoPlayer 2 stand-in's factory does not use the context.
        player = ExoPlayerFactory.newInstance(null, playing.toArray(new Renderer[0]), new DefaultTrackSelector());
        player.addListener(this);
        player.prepare(source);
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (player != null) player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (player != null) player.seekTo(positionMs);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Calls the target's handler at once on the calling thread, unlike ExoPlayer 1, which
        // delivers the message on its playback thread; an error the handler throws still reaches
        // every listener's onPlayerError.
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : listeners) listener.onPlayerError(e);
        }
    }

    @Override
    public void release() {
        if (player != null) player.release();
    }

    @Override
    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = player == null ? com.google.android.exoplayer2.C.TIME_UNSET : player.getDuration();
        return duration == com.google.android.exoplayer2.C.TIME_UNSET ? UNKNOWN_TIME : duration;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        int state;
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                state = prepared ? STATE_BUFFERING : STATE_PREPARING;
                break;
            case Player.STATE_READY:
                prepared = true;
                state = STATE_READY;
                break;
            case Player.STATE_ENDED:
                state = STATE_ENDED;
                break;
            default:
                state = STATE_IDLE;
        }
        for (Listener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
        ExoPlaybackException exception = new ExoPlaybackException(error.getCause());
        for (Listener listener : listeners) listener.onPlayerError(exception);
    }
}

/*
 * The stand-in's player (see ExoPlayerFactory). Commands are carried out in order on its playback
 * thread, which reads the media's header, moves the position with the clock while playing, and
 * has the renderers render it. Listeners are told on the thread that made the player.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.Clock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer, Handler.Callback, TrackSelector.InvalidationListener {

    private interface ListenerEvent {
        void invoke(EventListener listener);
    }

    private static final int MSG_PREPARE = 0;
    private static final int MSG_DO_SOME_WORK = 1;
    private static final int MSG_SEEK = 2;
    private static final int MSG_PLAY_WHEN_READY_CHANGED = 3;
    private static final int MSG_SELECT_TRACKS = 4;
    private static final int MSG_STOP = 5;
    private static final int MSG_RELEASE = 6;
    private static final long WORK_INTERVAL_MS = 10;

    private final Renderer[] renderers;
    private final TrackSelector trackSelector;
    private final Handler eventHandler;
    private final Handler playbackHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    private volatile int playbackState = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long positionUs;
    private volatile long durationUs = C.TIME_UNSET;

    // Playback thread only.
    private boolean notifiedPlayWhenReady;
    private int notifiedState = STATE_IDLE;
    private TrackGroupArray trackGroups;
    private long lastWorkMs;

    ExoPlayerImpl(Renderer[] renderers, TrackSelector trackSelector) {
        this.renderers = renderers;
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        HandlerThread playbackThread = new HandlerThread("ExoPlayer:Playback");
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper(), this);
        trackSelector.init(this);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        // The state stays idle until the playback thread takes this message, while ExoPlayer's
        // prepare shows buffering at once.
        playbackHandler.obtainMessage(MSG_PREPARE, mediaSource).sendToTarget();
    }

    /** The stand-in seeks to the exact position. */
    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
    }

    @Override
    public void blockingSendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage message : messages) {
            try {
                // Each message is handled on the calling thread and its error goes to the
                // listeners; ExoPlayer instead delivers the messages on the playback thread and
                // waits for them.
                message.target.handleMessage(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                notifyListeners(listener -> listener.onPlayerError(e));
            }
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // getCurrentPosition keeps giving the old position until the playback thread handles the
        // seek, where ExoPlayer returns the target at once.
        playbackHandler.obtainMessage(MSG_SEEK, positionMs).sendToTarget();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            playbackHandler.sendEmptyMessage(MSG_PLAY_WHEN_READY_CHANGED);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void stop() {
        // As with prepare, the state changes only once the playback thread handles this, where
        // ExoPlayer's stop shows idle at once.
        playbackHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void release() {
        // Returns without waiting for the playback thread to stop, unlike ExoPlayer's release,
        // which blocks until it has.
        listeners.clear();
        playbackHandler.sendEmptyMessage(MSG_RELEASE);
    }

    @Override
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    @Override
    public long getDuration() {
        long duration = durationUs;
        return duration == C.TIME_UNSET ? C.TIME_UNSET : duration / 1000;
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        playbackHandler.sendEmptyMessage(MSG_SELECT_TRACKS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_PREPARE:
                    prepareInternal((MediaSource) msg.obj);
                    break;
                case MSG_DO_SOME_WORK:
                    doSomeWork();
                    break;
                case MSG_SEEK:
                    seekInternal((Long) msg.obj);
                    break;
                case MSG_PLAY_WHEN_READY_CHANGED:
                    maybeNotifyPlayerState();
                    break;
                case MSG_SELECT_TRACKS:
                    selectTracks();
                    break;
                case MSG_STOP:
                    stopInternal();
                    break;
                case MSG_RELEASE:
                    stopInternal();
                    playbackHandler.getLooper().quitSafely();
                    break;
            }
        } catch (ExoPlaybackException e) {
            onError(e);
        } catch (IOException e) {
            onError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
        } catch (RuntimeException e) {
            onError(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
        }
        return true;
    }

    private void prepareInternal(MediaSource mediaSource) throws IOException, ExoPlaybackException {
        setState(STATE_BUFFERING);
        notifyListeners(listener -> listener.onLoadingChanged(true));
        List<Format> videoFormats = new ArrayList<>();
        long duration = mediaSource.prepareSource(videoFormats);
        durationUs = duration;
        if (duration != C.TIME_UNSET && positionUs > duration) positionUs = duration;
        trackGroups = videoFormats.isEmpty()
                ? new TrackGroupArray() : new TrackGroupArray(new TrackGroup(videoFormats.toArray(new Format[0])));
        notifyListeners(listener -> listener.onLoadingChanged(false));
        notifyListeners(listener -> listener.onTimelineChanged(new Timeline(duration), null, TIMELINE_CHANGE_REASON_PREPARED));
        selectTracks();
        setState(STATE_READY);
        startWork();
    }

    private void selectTracks() throws ExoPlaybackException {
        if (trackGroups == null) return;
        Format[] formats = trackSelector.selectTracks(renderers, trackGroups);
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].enable(formats[i], positionUs);
        }
        TrackGroupArray groups = trackGroups;
        TrackSelectionArray selections = new TrackSelectionArray(formats);
        notifyListeners(listener -> listener.onTracksChanged(groups, selections));
    }

    private void startWork() {
        lastWorkMs = Clock.DEFAULT.elapsedRealtime();
        playbackHandler.removeMessages(MSG_DO_SOME_WORK);
        playbackHandler.sendEmptyMessage(MSG_DO_SOME_WORK);
    }

    private void doSomeWork() throws ExoPlaybackException {
        long nowMs = Clock.DEFAULT.elapsedRealtime();
        if (playWhenReady) positionUs += (nowMs - lastWorkMs) * 1000;
        lastWorkMs = nowMs;
        if (durationUs != C.TIME_UNSET && positionUs > durationUs) positionUs = durationUs;
        for (Renderer renderer : renderers) {
            renderer.render(positionUs, nowMs * 1000);
        }
        // Playback ends when the position reaches the duration, not when the renderers report they
        // have ended as in ExoPlayer, so an unknown duration never ends.
        if (positionUs == durationUs) {
            setState(STATE_ENDED);
        } else {
            playbackHandler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, WORK_INTERVAL_MS);
        }
    }

    private void seekInternal(long positionMs) throws ExoPlaybackException {
        long position = Math.max(0, positionMs) * 1000;
        if (durationUs != C.TIME_UNSET) position = Math.min(position, durationUs);
        positionUs = position;
        if (trackGroups != null) {
            for (Renderer renderer : renderers) {
                renderer.resetPosition(position);
            }
            setState(STATE_READY);
            startWork();
        }
        notifyListeners(listener -> listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        notifyListeners(EventListener::onSeekProcessed);
    }

    private void stopInternal() {
        playbackHandler.removeMessages(MSG_DO_SOME_WORK);
        trackGroups = null;
        setState(STATE_IDLE);
    }

    private void onError(ExoPlaybackException error) {
        stopInternal();
        notifyListeners(listener -> listener.onPlayerError(error));
    }

    private void setState(int state) {
        playbackState = state;
        maybeNotifyPlayerState();
    }

    /** Tells the listeners when playWhenReady or the state differs from what they were last told. */
    private void maybeNotifyPlayerState() {
        boolean play = playWhenReady;
        int state = playbackState;
        if (play != notifiedPlayWhenReady || state != notifiedState) {
            notifiedPlayWhenReady = play;
            notifiedState = state;
            notifyListeners(listener -> listener.onPlayerStateChanged(play, state));
        }
    }

    private void notifyListeners(ListenerEvent event) {
        eventHandler.post(() -> {
            for (EventListener listener : listeners) {
                event.invoke(listener);
            }
        });
    }
}

/*
 * Plays video through ExoPlayer with either the platform audio renderer or a separate audio
 * engine, and translates ExoPlayer events into SedPlayer listener calls. prepare first creates the
 * AudioEngineManager when audio tracks were given, then builds renderers, then runs the base
 * prepare, because the renderers must exist before the player is created. With an engine present,
 * callbacks keep it in step: buffering pauses it, ready plays it, and a processed seek moves it to
 * the current position. pause, stop and release reach the engine after the base call.
 */
package com.altalin.audiovideo.players;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.audio.AudioEngineManager;
import com.altalin.audiovideo.audio.MediaCodecVideoRendererOffsetCapable;
import com.altalin.audiovideo.enums.AudioType;

import java.io.IOException;

public class ContentPlayer extends BasePlayer implements  VideoRendererEventListener {

  private final String TAG = "StreamingPlayer";
  /**
   * Null unless an audio list was set before prepare and the engine was built without error.
   */
  private AudioEngineManager mAudioEngineManager;

  public ContentPlayer(Context context, AudioType audioType) {
    super(context, audioType);
  }

  @Override
  public void setAudioAngle(float angleX, float angleY) {
    if (mAudioEngineManager != null) mAudioEngineManager.setAudioAngle(angleX, angleY);
  }

  /**
   * Prepares ExoPlayer for playing, sets player surface, and adds error handling
   *
   * @throws IOException
   */
  public void prepare() throws IOException {
    // A failure building the engine goes to listeners and preparation continues; the field keeps
    // its earlier value, null on a first prepare.
    try {
      if (audio != null) {
        mAudioEngineManager = new AudioEngineManager(mContext, this, audio);
      }
    } catch (Exception ex) {
      for (SedPlayer.Listener listener : listeners) {
        listener.onPlayerError(ex);
      }
    }

    buildRenderers();
    super.prepare();
  }

  protected void buildRenderers() {
    // This player is the video renderer's event listener, with events delivered on
    // mRenderEventHandler.
    videoRenderer =
            new MediaCodecVideoRendererOffsetCapable(
                    mContext,
                    MediaCodecSelector.DEFAULT,
                    100,
                    mRenderEventHandler,
                    this,
                    20);

    // STEREO adds the platform audio renderer; EXTERNAL gives ExoPlayer video only and leaves
    // sound to the engine; other audio types leave renderers unchanged.
    if (audioType == AudioType.STEREO) {
      renderers = new Renderer[]{videoRenderer, new MediaCodecAudioRenderer(mContext, MediaCodecSelector.DEFAULT)};
    } else if (audioType == AudioType.EXTERNAL) {
      renderers = new Renderer[]{videoRenderer};

      // Runs while renderers are built, before the base prepare has created the ExoPlayer.
      if (mAudioEngineManager != null) mAudioEngineManager.playerPrepared();
    }
  }

  public void setLooping(boolean shouldLoop) {
    Log.d(TAG, "setLooping : not implemented for exoplayer");
  }

  @Override
  public boolean maybeThrowError() {
    return false;
  }

  @Override
  public void pause(boolean isPausingPlaying) {
    super.pause(isPausingPlaying);
    // The base pause ignores the flag; here it decides whether the engine is paused too.
    if (mAudioEngineManager != null && isPausingPlaying) {
      mAudioEngineManager.pauseAudio();
    }
  }

  @Override
  public void stop() {
    super.stop();
    // Runs even when the base stop reported that the player was not ready.
    if (mAudioEngineManager != null) {
      mAudioEngineManager.stopAudio();
    }
  }

  @Override
  public void release() {
    super.release();
    // The engine is destroyed on every call, including when the player was already released.
    if (mAudioEngineManager != null) {
      mAudioEngineManager.onDestroy();
    }
  }

  @Override
  public void seekTo(int timestamp, boolean pauseAudio) {
    super.seekTo(timestamp, pauseAudio);
    // The engine is only paused here; onSeekProcessed moves it to the new position.
    if (mAudioEngineManager != null && pauseAudio) {
      mAudioEngineManager.pauseAudio();
    }
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

  @Override
  public void onLoadingChanged(boolean isLoading) {

  }

  @Override
  public void onPlayerError(ExoPlaybackException error) {
    for (SedPlayer.Listener listener : listeners) {
      listener.onPlayerError(error);
    }
  }

  @Override
  public void onPositionDiscontinuity(int reason) { }

  @Override
  public void onSeekProcessed() {
    // Read after the seek is processed, so the engine gets the settled position, or -1 if the
    // player was released meanwhile.
    if (mAudioEngineManager != null)
      mAudioEngineManager.seekAudio(getCurrentPosition());
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {

  }

  @Override
  public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // The audio calls run once, whatever the number of registered listeners.
    if (mAudioEngineManager != null && playWhenReady) {
      // With play not requested, no engine call is made; for example, buffering while paused
      // leaves the engine as it is.
      if (playbackState == Player.STATE_BUFFERING) {
        mAudioEngineManager.pauseAudio();
      } else if (playbackState == Player.STATE_READY) {
        mAudioEngineManager.playAudio();
      }
    }
    for (SedPlayer.Listener listener : listeners) {
      // Each ExoPlayer state maps to one SedPlayer state; READY is reported as STATE_PREPARED each
      // time it is reached, repeating the event the base prepare sent.
      switch (playbackState) {
        case Player.STATE_IDLE:
          listener.onPlayerStateChanged(playWhenReady, SedPlayer.STATE_PLAYBACK_IDLE);
          break;
        case Player.STATE_BUFFERING:
          listener.onPlayerStateChanged(playWhenReady, SedPlayer.STATE_BUFFER_STARTED);
          break;
        case Player.STATE_READY:
          listener.onPlayerStateChanged(playWhenReady, SedPlayer.STATE_PREPARED);
          break;
        case Player.STATE_ENDED:
          listener.onPlayerStateChanged(playWhenReady, SedPlayer.STATE_PLAYBACK_COMPLETE);
          break;
      }
    }
  }

  @Override
  public void onVideoEnabled(DecoderCounters counters) { }

  @Override
  public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) { }

  @Override
  public void onVideoInputFormatChanged(Format format) {
    for (SedPlayer.Listener listener : listeners) {
      // Values come from the new input format and may be Format.NO_VALUE when the stream does not
      // declare them.
      listener.onPlayerSizeChanged(format.width, format.height, format.bitrate);
    }
  }

  @Override
  public void onDroppedFrames(int count, long elapsedMs) { }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

  @Override
  public void onRenderedFirstFrame(Surface surface) {
    for(SedPlayer.Listener listener : listeners) {
      // Stops notifying if the player was released before this callback ran.
      if (player == null) break;
      listener.onPlayerStateChanged(player.getPlayWhenReady(), SedPlayer.STATE_PLAYBACK_STARTED);
    }
  }

  @Override
  public void onVideoDisabled(DecoderCounters counters) { }
}

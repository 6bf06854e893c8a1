/*
 * Wraps an ExoPlayer with play, pause, stop, seek, duration and release calls, and reports state
 * changes and errors to registered SedPlayer listeners. A caller sets the data source and an
 * optional surface, and a subclass fills renderers and videoRenderer. prepare then builds the
 * media source from the URL's extension, picks a track selector, creates the player and sends the
 * surface to the video renderer. Building the media source sets isStreaming, and the track
 * selector choice reads it, so those two steps must stay in that order. Control calls check player
 * and isPlayerReleased first and report misuse through listeners instead of throwing. release
 * clears the player so a later prepare can build another.
 */
package com.altalin.audiovideo.players;

import android.content.Context;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.enums.AudioType;
import com.altalin.audiovideo.exoclasses.AdaptiveTrackSelectionSettings;
import com.altalin.audiovideo.utils.SELogUtil;
import com.altalin.audiovideo.utils.SedPlayerException;
import com.altalin.models.HardcodedDeviceVideoCapabilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public abstract class BasePlayer  implements Player.EventListener {

  private SELogUtil log = new SELogUtil(getClass().getSimpleName());
  protected Context mContext;

  /**
   * Volatile so a read on another thread sees the latest instance; null before prepare and after
   * release.
   */
  protected volatile ExoPlayer player;

  protected MappingTrackSelector trackSelector;
  protected Renderer[] renderers;
  protected MediaCodecVideoRenderer videoRenderer;
  protected MediaSource mediaSource;
  /**
   * Sent as the User-Agent header by every HTTP data source this class builds.
   */
  private String userAgent = "vrse-cardboard";

  protected AudioType audioType;
  protected String video;
  protected ArrayList<String> audio;
  protected ArrayList<SedPlayer.Listener> listeners = new ArrayList<>();

  protected boolean bluetoothFlag = false;
  /**
   * Written by buildMediaSource and read by getTrackSelector during the same prepare; no code here
   * sets it back to false.
   */
  protected boolean isStreaming = false;
  protected boolean hasSurface = false;
  protected boolean isPlayerReleased = false;
  /**
   * A no-argument Handler binds to the constructing thread's Looper, so this object must be
   * created on a thread that has one; renderer events are posted there.
   */
  protected Handler mRenderEventHandler = new Handler();

  Player.EventListener mExoPlayerListener;

  protected Surface surface;
  /**
   * -1 until getDuration first caches a reading; cachedMovie records which source the value
   * belongs to.
   */
  private long cachedVideoDuration = -1;
  private String cachedMovie;

  protected Handler handler = new Handler();

  protected BasePlayer() {
  }

  protected BasePlayer(Context context, AudioType audioType) {
    this.mContext = context;
    this.audioType = audioType;
  }

  protected abstract void buildRenderers();
  /**
   * Both branches of the private getTrackSelector build a DefaultTrackSelector, so the cast holds;
   * returns null before the first prepare.
   */
  public DefaultTrackSelector getTrackSelector() {
    return (DefaultTrackSelector) trackSelector;
  }

  public void addListener(SedPlayer.Listener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public void removeListener(SedPlayer.Listener listener) {
    if (listeners.contains(listener)) listeners.remove(listener);
  }

  /**
   * Get list of listeners
   *
   * @return The list of listeners
   */
  public ArrayList<SedPlayer.Listener> getListeners() {
    return listeners;
  }

  /**
   * Interface method for setting exoplayer video data source
   *
   * @param video
   */
  public void setDataSource(String video) {
    this.video = video;
  }

  /**
   * Interface method for setting data source of video with optional audio
   *
   * @param video
   * @param audio
   */
  public void setDataSource(String video, ArrayList<String> audio) {
    this.video = video;
    this.audio = audio;
  }

  /**
   * Set player surface
   *
   * @param surface
   */
  public void setSurface(Surface surface) {
    // A null surface is ignored and does not clear hasSurface; the stored surface reaches the
    // video renderer only when prepare runs.
    if (surface != null) {
      hasSurface = true;
      this.surface = surface;
    }
  }

  public abstract void setAudioAngle(float angleX, float angleY);
  public abstract boolean maybeThrowError();
  /**
   * Check if player has surface
   *
   * @return true if surface is not null
   */
  public boolean hasSurface() {
    return hasSurface;
  }

  public void prepare() throws IOException {
    prepare(0);
  }

  /**
   * Prepares ExoPlayer for playing and sets player surface
   * @throws IOException
   */
  public void prepare(long seekPosition) throws IOException {
    // An initial estimate of Long.MAX_VALUE makes adaptive selection start from the
    // highest-bitrate track until real transfers have been measured.
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).setInitialBitrateEstimate(Long.MAX_VALUE).build();
    // Must run before getTrackSelector, because building the source decides isStreaming, which
    // picks adaptive or default selection.
    mediaSource = buildMediaSource(bandwidthMeter);
    trackSelector = getTrackSelector(bandwidthMeter);
    // renderers must already be filled by the subclass's buildRenderers, since the player takes
    // them here.
    player = ExoPlayerFactory.newInstance(mContext, renderers, trackSelector);

    // Matches .mp4 anywhere in the string; seeks then snap to the nearest sync frame, trading
    // exact position for faster seeking.
    if (video.contains(".mp4")) {
      player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
    }

    player.addListener(this);

    // Seeking before prepare makes loading start at that position; 0 or a negative value keeps the
    // default start.
    if (seekPosition > 0) {
      player.seekTo(seekPosition);
    }
    player.prepare(mediaSource);
    player.setPlayWhenReady(true);

    // Sent as soon as preparation is requested; ExoPlayer prepares asynchronously, so the player
    // may still be buffering here.
    for(SedPlayer.Listener listener : listeners ) {
      listener.onPlayerStateChanged(true, SedPlayer.STATE_PREPARED);
    }

    if (surface != null) {
      hasSurface = true;
      // Blocks until the video renderer has received the surface, so it is attached when prepare
      // returns.
      player.blockingSendMessages(new ExoPlayer.ExoPlayerMessage(videoRenderer, C.MSG_SET_SURFACE, surface));
    }
    // Cleared last, so control calls stay blocked if any earlier step throws.
    isPlayerReleased = false;
  }

  private MappingTrackSelector getTrackSelector(DefaultBandwidthMeter bandwidthMeter) {
    // Streaming sources get adaptive selection driven by the bandwidth meter and capped for known
    // devices; local files use default selection.
    if (isStreaming) {
      DefaultTrackSelector selector =
              new DefaultTrackSelector(AdaptiveTrackSelectionSettings.INSTANCE.createFactory(bandwidthMeter));
      maybeAdjustForHardcodedDevices(selector);
      return selector;
    } else {
      return new DefaultTrackSelector();
    }
  }

  private void maybeAdjustForHardcodedDevices(DefaultTrackSelector selector) {
    // Looks up the device by model name; an unknown model, or one without a resolution pair, keeps
    // the selector's defaults.
    final HardcodedDeviceVideoCapabilities capabilities = HardcodedDeviceVideoCapabilities.getHardcodedVideoCapabilities(Build.MODEL);
    if (capabilities == null)
      return;

    final Pair<Integer, Integer> maxResolutionPair = capabilities.getMaxResolutionPair(true);
    if (maxResolutionPair == null)
      return;

    // first is passed as maximum width and second as maximum height; other parameters are copied
    // from the current ones.
    selector.setParameters(selector.buildUponParameters()
            .setMaxVideoSize(maxResolutionPair.first, maxResolutionPair.second)
            .build());
  }

  /**
   * Plays audio and video
   *
   * @param isStartingPlaying
   */
  public void start(boolean isStartingPlaying) {
    // Misuse is reported to listeners as a SedPlayerException rather than thrown.
    if (player == null || isPlayerReleased) {
      throwError("Player not ready");
      return;
    }
    player.setPlayWhenReady(true);
  }

  /**
   * Pauses audio and video
   *
   * @param isPausingPlaying
   */
  public void pause(boolean isPausingPlaying) {
    log.d("pause exoplayer", "start");
    // Unlike start and stop, a missing or released player is ignored here without an error.
    if (player != null && !isPlayerReleased) {
      player.setPlayWhenReady(false);
      for(SedPlayer.Listener listener : listeners ) {
        listener.onPlayerStateChanged(false, SedPlayer.STATE_PLAYBACK_PAUSED);
      }
    }
    log.d("pause exoplayer", "end");
  }

  /**
   * Stops audio and video, resets back to beginning of playback stream
   */
  public void stop() {
    if (player == null || isPlayerReleased) {
      throwError("Player not ready");
      return;
    }
    player.setPlayWhenReady(false);
    // Rewinds to the start while paused, so the next start plays from 0.
    player.seekTo(0);
    for(SedPlayer.Listener listener : listeners ) {
      listener.onPlayerStateChanged(false, SedPlayer.STATE_PLAYBACK_STOPPED);
    }
  }

  /**
   * Seek to a timestamp
   *
   * @param timestamp
   */
  public void seekTo(int timestamp, boolean pauseAudio) {
    // Only null is checked, but release sets player to null, so released players are caught too;
    // the timestamp is in milliseconds.
    if (player == null) {
      throwError("Player not ready");
      return;
    }
    player.seekTo((long) timestamp);
    log.d("seekTo", Integer.toString(timestamp));
  }

  /**
   * Safely releases exoplayer
   */
  public void release() {
    if (player != null && !isPlayerReleased) {
      // The flag is set and the listener removed before stop, so the idle state that stopping
      // produces is not forwarded to listeners.
      isPlayerReleased = true;
      player.removeListener(this);
      player.stop();
      player.release();
      this.player = null;
    }
  }

  /**
   * Get current exoplayer position
   *
   * @return current position,, -1 if player not available
   */
  public int getCurrentPosition() {
    if (player != null && !isPlayerReleased) {
      // Milliseconds narrowed to int; -1 means there is no player to ask.
      return (int) player.getCurrentPosition();
    } else {
      return -1;
    }
  }

  /**
   * Get the duration of the video file
   *
   * @return duration, -1 if player is not available
   */
  public long getDuration() {
    if (player != null && !isPlayerReleased) {
      // Re-reads when the source changed or the cached value is not positive, so an unknown
      // duration reported early is retried on the next call.
      boolean sameFile = Objects.equals(cachedMovie, video);
      if (!sameFile || cachedVideoDuration <= 0) {
        cachedVideoDuration = player.getDuration();
        cachedMovie = video;
      }
      return cachedVideoDuration;
    } else {
      return -1;
    }
  }

  /**
   * Check if player is available and playing
   *
   * @return
   */
  public boolean isPlaying() {
    boolean isPlaying = false;
    if (player != null && !isPlayerReleased) {
      // True only when playback is requested and the player is ready; buffering with play
      // requested counts as not playing.
      isPlaying = player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }
    return isPlaying;
  }

  /**
   * Sets video looping
   *
   * @param shouldLoop
   */
  public void setLooping(boolean shouldLoop) {
    log.d("setLooping : not implemented for exoplayer");
  }

  private MediaSource buildMediaSource(DefaultBandwidthMeter bandwidthMeter) {
    log.d("getRendererBuilder");
    log.d("getRendererBuilder() video == " + video);
    // Parsed from the full string, query included; only the HLS and DASH branches use this uri.
    Uri uri = Uri.parse(video);
    DataSource.Factory dataSourceFactory = buildDataSourceFactory(bandwidthMeter);
    // The extension runs from the last '.' before any query, so "clip.mp4?a=b" gives ".mp4"; a
    // string with no '.' makes substring throw StringIndexOutOfBoundsException.
    int queryStart = video.indexOf('?');
    String videoPath = queryStart >= 0 ? video.substring(0, queryStart) : video;
    String fileExtension = videoPath.substring(videoPath.lastIndexOf("."));
    // .mp4 plays as an extractor source, .mkv through the Matroska extractor, .m3u8 as HLS, and
    // anything else, such as .mpd, as DASH.
    if (fileExtension.equals(".mp4")) {
      // Built with a null bandwidth meter, so these reads do not feed the estimate, and
      // isStreaming is left as it was.
      return new ExtractorMediaSource(Uri.parse(video),
              buildDataSourceFactory(null), Mp4Extractor.FACTORY, null, null);
    } else if (fileExtension.contains(".mkv")) {
      // Any "http" in the string marks the source as streaming; both branches build the same
      // source, and only the flag differs.
      if (video.contains("http")) {
        isStreaming = true;
        return new ExtractorMediaSource(Uri.parse(video),
              dataSourceFactory, MatroskaExtractor.FACTORY, null, null);
      } else {
        return new ExtractorMediaSource(Uri.parse(video),
                dataSourceFactory, MatroskaExtractor.FACTORY, null, null);
      }
    } else if (fileExtension.equals(".m3u8")) {
      isStreaming = true;
      return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    } else {
      log.d("getRendererBuilder", "using DashRendererBuilder");
      isStreaming = true;
      DefaultDashChunkSource.Factory dashChunkSourceFactory =
              new DefaultDashChunkSource.Factory(dataSourceFactory);
      return new DashMediaSource.Factory(dashChunkSourceFactory, buildDataSourceFactory(bandwidthMeter))
              .createMediaSource(uri);
    }
  }

  /**
   * DefaultDataSourceFactory serves file, asset and content URIs itself and hands http(s) URIs to
   * the HTTP factory; the same meter goes to both, and null turns measurement off.
   */
  private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
    return new DefaultDataSourceFactory(mContext, bandwidthMeter,
            buildHttpDataSourceFactory(bandwidthMeter));
  }

  private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
    return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
  }

  /**
   * Check if user is currently using a bluetooth speaker
   */
  protected void detectBluetooth() {
    // Reads the route selected for live audio; only a description equal to that exact text sets
    // the flag.
    MediaRouter router =
            (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    MediaRouter.RouteInfo info = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
    if ("Bluetooth audio".equals(info.getDescription())) {
      bluetoothFlag = true;
    }
  }

  /**
   * Nothing is thrown: each listener receives the exception through onPlayerError, and the stack
   * trace is printed only when the list is null.
   */
  protected void throwError(String error) {
    SedPlayerException exception = new SedPlayerException(error);
    if (listeners != null) {
      for (SedPlayer.Listener listener : listeners) {
        listener.onPlayerError(exception);
      }
    } else {
      exception.printStackTrace();
    }
  }
}

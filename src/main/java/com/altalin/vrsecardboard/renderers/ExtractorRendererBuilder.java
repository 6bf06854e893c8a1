/*
 * Chooses how a video URI is read and builds the ExoPlayer renderers that play it. buildRenderers
 * looks up the item's details by id. An encrypted item with a key is read through
 * EncryptedVideoDataSource and marked watched, and an item that is not encrypted is read through a
 * DefaultUriDataSource. An encrypted item without a key sends the user back to the selection
 * screen. Otherwise one extractor sample source feeds the video, audio and text renderers, which
 * go back to the player through onRenderers.
 */
package com.altalin.vrsecardboard.renderers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.advents.AdventDetails;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.EncryptedVideoDataSource;
import com.altalin.vrsecardboard.util.DemoPlayer;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

  /**
   * With the count below, the sample source may buffer 256 × 64 KiB = 16,777,216 bytes (16 MiB)
   * before it stops loading.
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENT_COUNT = 256;

  private final Context context;
  private final String userAgent;
  private final Uri uri;
  /**
   * Content id used to look up the item's details and to record that it was watched.
   */
  private final int id;

  public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, int id) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
    this.id = id;
  }

  @Override
  public void buildRenderers(DemoPlayer player) {
    Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
    DataSource uriDataSource = null;
    // A null result is handled like unencrypted content, so the plain data source is used.
    AdventDetails details = AdventManager.getInstance().getAdventDetails(id);
    if (details!=null && details.encrypted) {
      if (details.key != null && !details.key.isEmpty()) {
        uriDataSource =  new EncryptedVideoDataSource(uri.toString(),details.key);
        // The item is recorded as watched as soon as its decryption source is created, before any
        // playback happens.
        StoreManager.setContentWatched(this.context, this.id);

      } else {
        // With no key, the user is sent back to the selection screen with the id under
        // NO_KEY_ERROR, and no renderers are built.
        context.startActivity(new Intent(context, SelectContentActivity.class)
                .putExtra("NO_KEY_ERROR", id));
        Toast.makeText(context, "Unable to load decryption key.\nPlease check your connection.",
                Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      // Only this data source gets the bandwidth meter as its transfer listener; the same meter is
      // still handed to the player on either path.
      uriDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    }


    // Standard sample source.
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, uriDataSource, allocator,
        BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

    // Standard renderers.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000, player.getMainHandler(), player, 50);
    // The audio renderer reads from the same sample source as the video renderer; with no DRM
    // session manager and the flag set to true, it plays clear samples without waiting for keys.
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
        MediaCodecSelector.DEFAULT, null, true, player.getMainHandler(), player,
        AudioCapabilities.getCapabilities(context), 0);
    // Subtitle cues go to the player as the text output and are delivered on the main handler's
    // looper.
    TrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player,
        player.getMainHandler().getLooper());

    // Build the renderers.
    TrackRenderer[] renderers = new TrackRenderer[4];
    // Slots follow the order video, audio, text, and each renderer shares the one sample source.
    renderers[0] = videoRenderer;
    renderers[1] = audioRenderer;
    renderers[2] = textRenderer;

    // Invoke the callback.
    player.onRenderers(renderers, bandwidthMeter);
  }

  /**
   * All the work happens synchronously inside buildRenderers, so there is nothing pending to stop
   * here.
   */
  @Override
  public void cancel() {
    // Do nothing.
  }
}

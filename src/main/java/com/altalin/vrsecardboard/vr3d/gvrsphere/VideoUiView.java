/*
 * A LinearLayout of video controls. When it is built with a CanvasQuad, it paints itself into that
 * quad's canvas and handles only gamepad input; without a quad it acts as an ordinary layout. It
 * is registered as the SurfaceTexture frame listener through getFrameListener. Each new video
 * frame posts a UI-thread update, which reads the MediaPlayer's position into the seek bar and
 * status text. With a quad present, that update also invalidates the view, so dispatchDraw
 * repaints the quad.
 */
package com.altalin.vrsecardboard.vr3d.gvrsphere;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.altalin.vrsecardboard.R;

public class VideoUiView extends LinearLayout {
  public VideoUiView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @MainThread
  public static VideoUiView createForOpenGl(@NonNull Context context, @NonNull ViewGroup parent, CanvasQuad canvasQuad) {
    // The theme wrapper gives the inflated widgets the styles of R.style.VRTheme.
    ContextThemeWrapper vrWrapper = new ContextThemeWrapper(context, R.style.VRTheme);
    // The root is null, so the layout takes no parent params. The cast needs the layout's root
    // element to be a VideoUiView, otherwise a ClassCastException is thrown.
    VideoUiView view = (VideoUiView) inflate(vrWrapper, R.layout.video_ui, null);
    view.canvasQuad = canvasQuad;
    view.setLayoutParams(CanvasQuad.getLayoutParams());
    view.setVisibility(VISIBLE);
    // Index 0 makes it the parent's first child, so ViewGroup draws it before later siblings.
    parent.addView(view, 0);

    return view;
  }

  @Nullable
  private MediaPlayer mediaPlayer;
  @Nullable
  private CanvasQuad canvasQuad;
  private SeekBar seekBar;
  private TextView statusText;
  /**
   * A single updater is shared across frames, so its cached duration persists.
   */
  private final UiUpdater uiUpdater = new UiUpdater();

  @MainThread
  public void setMediaPlayer(@NonNull MediaPlayer mediaPlayer) {
    this.mediaPlayer = mediaPlayer;
    // Schedules a redraw, so the quad is repainted once a player is attached.
    postInvalidate();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (canvasQuad == null) {
      return super.onInterceptTouchEvent(event);
    }

    // Only gamepad events reach the children; everything else is intercepted.
    if (ActivityManager.isRunningInTestHarness()) {
      return false;
    }
    return event.getSource() != InputDevice.SOURCE_GAMEPAD;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (canvasQuad == null) {
      return super.onTouchEvent(event);
    }

    // Events not coming from a gamepad are swallowed.
    if (event.getSource() != InputDevice.SOURCE_GAMEPAD) {
      // Returning true consumes the event, so non-gamepad input goes no further.
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    if (canvasQuad == null) {
      super.dispatchDraw(canvas);
    } else {
      // The canvas that was passed in is discarded, and the children draw into the quad's canvas
      // instead.
      canvas = canvasQuad.lockCanvas();
      if (canvas == null) {
        // When the quad's canvas can't be locked, another draw is scheduled to retry.
        postInvalidate();
      } else {
        // Fills with opaque black before the children draw, so nothing from an earlier frame shows
        // through.
        canvas.drawColor(0xff000000);
        super.dispatchDraw(canvas);
        // Must pair with the lockCanvas above to post the drawn frame to the quad.
        canvasQuad.unlockCanvasAndPost(canvas);
      }
    }
  }

  public SurfaceTexture.OnFrameAvailableListener getFrameListener(){
      return uiUpdater;
  }

  private final class UiUpdater implements SurfaceTexture.OnFrameAvailableListener {
      @AnyThread
      @Override
      public void onFrameAvailable(SurfaceTexture surfaceTexture) {
          // Frames may arrive on any thread, and views may only be touched on the UI thread, so
          // the work is posted there.
          post(uiThreadUpdater);
      }

    /**
     * Zero means the duration has not been read yet. If getDuration itself returns 0, it is read
     * again on each frame.
     */
    private int videoDurationMs = 0;

      private Runnable uiThreadUpdater =
        new Runnable() {
          @UiThread
          @Override
          public void run() {
            if (mediaPlayer == null) {
              return;
            }
            if (videoDurationMs == 0) {
              videoDurationMs = mediaPlayer.getDuration();
              seekBar.setMax(videoDurationMs);
            }

            int currentTime = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(currentTime);
            // For example, position 12340 ms formats as "12.34" and duration 95500 ms gives 95 s
            // by integer division, showing "12.34 / 95". String.format uses the default locale's
            // decimal separator.
            String timeString = String.format("%.2f", currentTime / 1000.0f);
            int durationSecs = videoDurationMs / 1000;
            statusText.setText(timeString + " / " + durationSecs);
            if (canvasQuad != null) {
              invalidate();
            }
          }
        };
  }

    /**
     * Seek bar progress is in milliseconds because its max is set to the duration in milliseconds.
     */
    private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(
                SeekBar seekBar,
                int progress,
                boolean fromUser) {
            // The fromUser check ignores the setProgress calls made by the updater, so playback
            // isn't seeked back to its own position.
            if (fromUser && mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}

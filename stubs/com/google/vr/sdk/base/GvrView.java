/*
 * Stand-in for the Google VR SDK's view (com.google.vr.sdk.base.GvrView). The VR renderer and the
 * headset are not rebuilt: this view calls its StereoRenderer from its own render thread as a
 * renderer would, with a still head and no GL surface. Once the view is resumed and laid out the
 * renderer gets onSurfaceCreated and onSurfaceChanged, then each frame onNewFrame, onDrawEye for
 * each eye (one monocular eye when stereo mode is off) and onFinishFrame. A touch is the
 * Cardboard trigger of a GvrActivity.
 */
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.vr.ndk.base.GvrApi;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private static final long FRAME_MS = 16;

    private final GvrApi gvrApi = new GvrApi();
    private final HeadTransform headTransform = new HeadTransform();
    private final Viewport viewport = new Viewport();
    private final Eye monocular = new Eye(Eye.Type.MONOCULAR);
    private final Eye left = new Eye(Eye.Type.LEFT);
    private final Eye right = new Eye(Eye.Type.RIGHT);

    private volatile StereoRenderer renderer;
    private volatile boolean stereoMode = true;
    private volatile boolean resumed;
    private volatile int width;
    private volatile int height;
    private Handler renderHandler;
    private Button closeButton;

    // Render thread only.
    private boolean surfaceCreated;
    private int surfaceWidth;
    private int surfaceHeight;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            StereoRenderer r = renderer;
            if (r == null || !resumed || width == 0) return;
            if (!surfaceCreated) {
                surfaceCreated = true;
                // The config is null here, while the real view passes its GL surface's EGLConfig.
                // Since surfaceCreated is never cleared, this call comes once per view, while a
                // real GL surface may make it again when its context is recreated.
                r.onSurfaceCreated(null);
            }
            if (surfaceWidth != width || surfaceHeight != height) {
                surfaceWidth = width;
                surfaceHeight = height;
                r.onSurfaceChanged(surfaceWidth, surfaceHeight);
            }
            r.onNewFrame(headTransform);
            if (stereoMode) {
                left.setSize(surfaceWidth / 2, surfaceHeight);
                right.setSize(surfaceWidth / 2, surfaceHeight);
                r.onDrawEye(left);
                r.onDrawEye(right);
            } else {
                monocular.setSize(surfaceWidth, surfaceHeight);
                r.onDrawEye(monocular);
            }
            r.onFinishFrame(viewport);
            // Each frame is scheduled a fixed 16 ms after the last one finishes, rather than being
            // paced by the display's refresh as a real GL surface is.
            renderHandler.postDelayed(this, FRAME_MS);
        }
    };

    public GvrView(Context context) {
        super(context);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private synchronized Handler renderHandler() {
        if (renderHandler == null) {
            HandlerThread thread = new HandlerThread("GvrRenderThread");
            thread.start();
            renderHandler = new Handler(thread.getLooper());
        }
        return renderHandler;
    }

    private void startFrames() {
        renderHandler().removeCallbacks(frame);
        renderHandler().post(frame);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
        startFrames();
    }

    public void setStereoModeEnabled(boolean enabled) {
        stereoMode = enabled;
    }

    /** This device has no asynchronous reprojection. */
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        return false;
    }

    public void setOnCloseButtonListener(final Runnable listener) {
        if (closeButton == null) {
            closeButton = new Button(getContext());
            closeButton.setText("Close");
            addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        closeButton.setOnClickListener(v -> listener.run());
    }

    public void onResume() {
        resumed = true;
        startFrames();
    }

    public void onPause() {
        resumed = false;
    }

    public void queueEvent(Runnable event) {
        renderHandler().post(event);
    }

    public GvrApi getGvrApi() {
        return gvrApi;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        startFrames();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getContext() instanceof GvrActivity) {
            ((GvrActivity) getContext()).onCardboardTrigger();
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resumed = false;
        final Handler handler = renderHandler();
        handler.post(() -> {
            if (renderer != null && surfaceCreated) renderer.onRendererShutdown();
            handler.getLooper().quitSafely();
        });
        renderHandler = null;
    }
}

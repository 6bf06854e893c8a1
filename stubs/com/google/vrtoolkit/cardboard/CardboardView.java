/*
 * Stand-in for the Cardboard SDK's view (com.google.vrtoolkit.cardboard.CardboardView), the Google
 * VR SDK's predecessor: it is the stand-in GvrView, calling a renderer of the Cardboard types.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.AttributeSet;

import com.google.vr.sdk.base.GvrView;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends GvrView {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private final HeadTransform headTransform = new HeadTransform();
    private final Viewport viewport = new Viewport();

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final StereoRenderer renderer) {
        setRenderer(new GvrView.StereoRenderer() {
            @Override
            public void onNewFrame(com.google.vr.sdk.base.HeadTransform head) {
                // The pose that GvrView hands in is ignored and one fixed HeadTransform is passed
                // every frame, whereas the Cardboard SDK passes the tracked head pose of that
                // frame.
                renderer.onNewFrame(headTransform);
            }

            @Override
            public void onDrawEye(com.google.vr.sdk.base.Eye eye) {
                renderer.onDrawEye(new Eye(eye));
            }

            @Override
            public void onFinishFrame(com.google.vr.sdk.base.Viewport port) {
                renderer.onFinishFrame(viewport);
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                renderer.onSurfaceChanged(width, height);
            }

            @Override
            public void onSurfaceCreated(EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onRendererShutdown() {
                renderer.onRendererShutdown();
            }
        });
    }

    public void setVRModeEnabled(boolean enabled) {
        setStereoModeEnabled(enabled);
    }

    /** The stand-in shows no settings button. */
    public void setSettingsButtonEnabled(boolean enabled) {
    }
}

/*
 * A GLSurfaceView whose renderer draws a textured globe seen from the inside. Each frame's view
 * matrix comes from the latest game-rotation-vector reading plus a yaw that horizontal drags add.
 * The sensor listener and the touch handler write the orientation and yaw under the renderer's
 * lock, and onDrawFrame takes the same lock to read them. Bitmaps and texture release go to the GL
 * thread through queueEvent. initialize must run before onResume, because the sensor is registered
 * only once it has been looked up.
 */
package com.altalin.vrsecardboard.vr3d.gvrsphere;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.altalin.vrsecardboard.vr3d.objects.Globe;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a 360° image on the inside of a sphere, turned by the phone's rotation sensor and by
 * horizontal drags.
 */
public class MonoscopicView extends GLSurfaceView {
    public interface SurfaceReadyListener {
        /** The largest texture side, in pixels, that the surface can show. */
        void onSurfaceReady(int side);
    }

    private final Renderer renderer = new Renderer();
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Turns each reading into a 4×4 rotation matrix, written straight into the renderer's array.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (renderer) {
                SensorManager.getRotationMatrixFromVector(renderer.deviceOrientation, event.values);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private float lastTouchX;

    public MonoscopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the view up; the UI view and the two flags of the 360 video sample this view comes
     * from are not used for an image.
     */
    public void initialize(VideoUiView uiView, boolean stereo, boolean monoscopic, SurfaceReadyListener listener) {
        renderer.listener = listener;
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Null on phones without this sensor; onResume and onPause then skip registration.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /** Without a rotation sensor the image can't follow the phone. */
    public boolean isRotationSupported() {
        return orientationSensor != null;
    }

    public void giveBitmap(final Bitmap bitmap) {
        queueEvent(() -> renderer.setBitmap(bitmap));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            synchronized (renderer) {
                // A drag across the whole width turns the view 90 degrees. On a view 1080 px wide,
                // a 540 px move adds 45 degrees of yaw.
                renderer.yaw += (event.getX() - lastTouchX) * 90f / getWidth();
            }
        }
        // Updated on every event, including the down, so the first move is measured from where the
        // finger landed.
        lastTouchX = event.getX();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orientationSensor != null) {
            sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onPause() {
        if (orientationSensor != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        super.onPause();
    }

    public void destroy() {
        // Queued so that the texture is deleted on the GL thread that owns it.
        queueEvent(renderer::release);
    }

    private static class Renderer implements GLSurfaceView.Renderer {
        SurfaceReadyListener listener;
        /**
         * Starts as identity, so the view looks straight ahead until the first sensor reading
         * arrives.
         */
        final float[] deviceOrientation = new float[16];
        float yaw;
        private final float[] view = new float[16];
        private final float[] perspective = new float[16];
        private Globe globe;
        private int texture;
        private Bitmap bitmap;

        Renderer() {
            Matrix.setIdentityM(deviceOrientation, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context holds none of the old textures.
            texture = 0;
            globe = new Globe();
            if (bitmap != null) {
                // The kept bitmap is uploaded again into the new context, so the image survives a
                // recreated surface.
                setBitmap(bitmap);
            }
            int[] maxSide = new int[1];
            // The largest texture side this context supports, passed to the listener on the GL
            // thread so it can size the image to fit.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSide, 0);
            if (listener != null) {
                listener.onSurfaceReady(maxSide[0]);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // A 90-degree vertical field of view at the surface's aspect ratio; only geometry
            // between 0.1 and 200 units away is drawn.
            Matrix.perspectiveM(perspective, 0, 90f, (float) width / height, 0.1f, 200f);
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The previous texture is deleted before the new one is made, so replacing the image
            // does not pile up textures.
            release();
            texture = ShaderUtils.loadTexture(bitmap);
            globe.setTexture(texture);
        }

        void release() {
            if (texture != 0) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                texture = 0;
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            synchronized (this) {
                // The view matrix is deviceOrientation turned by yaw degrees about Y. Reading
                // under the lock keeps all 16 values from a single sensor reading.
                Matrix.rotateM(view, 0, deviceOrientation, 0, yaw, 0, 1, 0);
            }
            // Nothing is drawn until a bitmap has been loaded, so the screen stays cleared until
            // then.
            if (texture != 0) {
                globe.onDraw(view, perspective);
            }
        }
    }
}

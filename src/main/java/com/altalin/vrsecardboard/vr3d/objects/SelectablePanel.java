package com.altalin.vrsecardboard.vr3d.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.altalin.vrsecardboard.vr3d.input.TriggerEvent;
import com.altalin.vrsecardboard.vr3d.input.TriggerListener;

import java.nio.FloatBuffer;

/**
 * Panel that the gaze (or the controller's ray, passed in as a head view) selects. onFrame finds
 * where the ray along -z of the head view meets the quad (localHit, in the quad's -1..1 units) and
 * selects the panel when it lies inside. A selected panel is drawn larger, with its second texture
 * over it. With the timer on, gazing for FUSE_MS triggers it, on the handler's thread, and again
 * after each further FUSE_MS; the overlay fades in as the time runs.
 */
public class SelectablePanel extends Panel {
    private static final long FUSE_MS = 2000;
    private static final float SELECTED_SCALE = 1.1f;
    private static final float[] EYE = {0f, 0f, 0f, 1f};
    private static final float[] GAZE = {0f, 0f, -1f, 0f};

    public int id;
    public float[] localHit = new float[2];

    protected float alpha = 1.0f;
    protected float overlayAlpha = 0.5f;
    protected boolean selectedTextureIsOverlay;

    private final Handler handler;
    private TriggerListener triggerListener;
    private volatile boolean selected;
    private volatile long selectedSince;
    private boolean scaleWhenSelected = true;
    private boolean hasTimer = true;
    private int texture2;
    private AlphaMaterial alphaMaterial;

    private final float[] headModel = new float[16];
    private final float[] inverse = new float[16];
    private final float[] origin = new float[4];
    private final float[] direction = new float[4];

    public SelectablePanel() {
        this(new Handler(Looper.getMainLooper()));
    }

    public SelectablePanel(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
    protected void loadMaterials() {
        super.loadMaterials();
        alphaMaterial = new AlphaMaterial();
    }

    public void setTexture2(int texture2) {
        this.texture2 = texture2;
        selectedTextureIsOverlay = true;
    }

    public void setTriggerListener(TriggerListener triggerListener) {
        this.triggerListener = triggerListener;
    }

    public void setScaleWhenSelected(boolean scaleWhenSelected) {
        this.scaleWhenSelected = scaleWhenSelected;
    }

    public void setHasTimer(boolean hasTimer) {
        this.hasTimer = hasTimer;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (selected && !this.selected) {
            resetTimer();
        }
        this.selected = selected;
    }

    /**
     * Starts the gaze time over.
     */
    public void resetTimer() {
        selectedSince = SystemClock.uptimeMillis();
    }

    /**
     * A selected, open panel consumes the trigger and tells its listener.
     */
    public void processTrigger(TriggerEvent event) {
        if (selected && !closed && triggerListener != null) {
            event.consumed = true;
            triggerListener.onTrigger(id);
        }
    }

    @Override
    public void onFrame(float[] headView) {
        super.onFrame(headView);

        // The ray from the eye along -z, taken into the quad's own space, meets its plane z = 0.
        Matrix.multiplyMM(headModel, 0, headView, 0, modelMatrix, 0);
        Matrix.invertM(inverse, 0, headModel, 0);
        Matrix.multiplyMV(origin, 0, inverse, 0, EYE, 0);
        Matrix.multiplyMV(direction, 0, inverse, 0, GAZE, 0);
        float t = -origin[2] / direction[2];
        if (t > 0) {
            localHit[0] = origin[0] + t * direction[0];
            localHit[1] = origin[1] + t * direction[1];
        } else {
            localHit[0] = Float.NaN;
            localHit[1] = Float.NaN;
        }
        setSelected(!closed && Math.abs(localHit[0]) <= 1f && Math.abs(localHit[1]) <= 1f);

        if (selected && scaleWhenSelected) {
            Matrix.scaleM(modelMatrix, 0, SELECTED_SCALE, SELECTED_SCALE, 1f);
        }
        if (selected && hasTimer && triggerListener != null && SystemClock.uptimeMillis() - selectedSince >= FUSE_MS) {
            resetTimer();
            final TriggerListener listener = triggerListener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTrigger(id);
                }
            });
        }
    }

    @Override
    public void onDraw(float[] view, float[] perspective) {
        if (closed) {
            return;
        }
        alphaMaterial.draw(getTexture(), alpha, view, perspective, mTriangleVertices, modelMatrix);
        if (selected && selectedTextureIsOverlay) {
            float fuse = hasTimer ? Math.min(1f, (SystemClock.uptimeMillis() - selectedSince) / (float) FUSE_MS) : 1f;
            alphaMaterial.draw(texture2, overlayAlpha * fuse, view, perspective, mTriangleVertices, modelMatrix);
        }
    }

    /**
     * Panel material whose colours are scaled by an alpha, for premultiplied blending.
     */
    private static class AlphaMaterial extends PanelMaterial {
        private int alphaHandle;
        private float alpha;

        void draw(int texture, float alpha, float[] view, float[] perspective, FloatBuffer vertices, float[] model) {
            this.alpha = alpha;
            setTexture(texture);
            useMaterial(view, perspective, vertices, model);
        }

        @Override
        protected void bindHandles(int program) {
            super.bindHandles(program);
            alphaHandle = GLES20.glGetUniformLocation(program, "alpha");
        }

        @Override
        protected void bindAttributes(float[] viewMatrix, float[] projMatrix, FloatBuffer vertexBuffer, float[] modelMatrix) {
            super.bindAttributes(viewMatrix, projMatrix, vertexBuffer, modelMatrix);
            GLES20.glUniform1f(alphaHandle, alpha);
        }

        @Override
        protected String getFragmentShader() {
            return "precision mediump float;\n" +
                    "uniform sampler2D Texture0;\n" +
                    "uniform float alpha;\n" +
                    "varying highp vec2 oTexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "\tgl_FragColor = texture2D(Texture0, oTexCoord) * alpha;\n" +
                    "}\n";
        }
    }
}

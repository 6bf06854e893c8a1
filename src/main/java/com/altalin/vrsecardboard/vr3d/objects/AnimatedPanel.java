/*
 * A SelectablePanel that tweens position, Y rotation and scale between a stored resting pose and a
 * larger target pose, using five ValueAnimators, and fades alpha with a sixth. setTarget or
 * reverse loads each animator with values that start from the panel's current state, and
 * moveToPosition starts them. Nothing is applied until updatePosition is called each frame to copy
 * the animated values into translation, rotation, scale and alpha. Drawing goes through a fade
 * material with premultiplied-alpha blending, except when the panel is selected with an overlay
 * texture.
 */
package com.altalin.vrsecardboard.vr3d.objects;

import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLES20;

import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;
import com.altalin.vrsecardboard.vr3d.util.Vector3;

import java.nio.FloatBuffer;

public class AnimatedPanel extends SelectablePanel {

    private ValueAnimator xPosAnimator = new ValueAnimator();
    private ValueAnimator yPosAnimator = new ValueAnimator();
    private ValueAnimator rotationAnimator = new ValueAnimator();
    private ValueAnimator xScaleAnimator = new ValueAnimator();
    private ValueAnimator yScaleAnimator = new ValueAnimator();
    private ValueAnimator alphaAnimator = new ValueAnimator();
    /**
     * These flags decide whether updatePosition reads the alpha animator. Each flag is cleared
     * once alpha comes within 0.01 of its end value.
     */
    private boolean fadingOut;
    private boolean fadingIn;

    private PanelFadeMaterial mFadeMaterial;

    /**
     * The resting pose that reverse returns to. Its z is fixed at -5.
     */
    private float xPos;
    private float yPos;
    private float yRot;

    /**
     * The small scale is used at rest and the large scale at the target. Both keep a 2:1 aspect.
     */
    private float xScaleSmall = 0.66f;
    private float yScaleSmall = 0.33f;

    private float xScaleLarge = 0.8f;
    private float yScaleLarge = 0.4f;

    public AnimatedPanel(Context context) {
        super();
        alpha = 1.0f;
        overlayAlpha = 1.0f;

        setScale(xScaleSmall, yScaleSmall);

        xPos = 0;
        yPos = 0;
        yRot = -30;
        // Matches the yRot default, so reverse returns here unless setInitialRotation changes it.
        setRotationY(-30);
        translation = new Vector3(xPos, yPos, -5);
        fadingIn = false;
        fadingOut = false;

        setTexture2(ShaderUtils.loadTexture(context, R.drawable.content_highlight));
    }

    @Override
    protected void loadMaterials() {
        super.loadMaterials();
        mFadeMaterial = new PanelFadeMaterial();
    }

    public void setTexture(int texture) {
        super.setTexture(texture);
        // Relies on loadMaterials having already created mFadeMaterial.
        mFadeMaterial.setTexture(texture);
    }

    public void setTarget(float y, float yRot) {
        // Only sets values; moveToPosition starts them. The target x is always 0, and starting
        // from the current values lets an interrupted move continue without a jump.
        xPosAnimator.setFloatValues(translation.x, 0);
        yPosAnimator.setFloatValues(translation.y, y);
        rotationAnimator.setFloatValues(rotation.y, yRot);
        xScaleAnimator.setFloatValues(scale.x, xScaleLarge);
        yScaleAnimator.setFloatValues(scale.y, yScaleLarge);
    }

    public void reverse(int duration) {
        // For example, after a completed setTarget(1.2f, 0), reverse(300) animates y from 1.2 to
        // yPos and scale.x from 0.8 to 0.66 over 300 ms.
        xPosAnimator.setFloatValues(translation.x, xPos);
        yPosAnimator.setFloatValues(translation.y, yPos);
        rotationAnimator.setFloatValues(rotation.y, yRot);
        xScaleAnimator.setFloatValues(scale.x, xScaleSmall);
        yScaleAnimator.setFloatValues(scale.y, yScaleSmall);
        moveToPosition(duration);
    }

    public void moveToPosition(int duration) {
        // All five animators share one duration, so they finish together. The alpha animator is
        // left alone.
        xPosAnimator.setDuration(duration);
        yPosAnimator.setDuration(duration);
        rotationAnimator.setDuration(duration);
        xScaleAnimator.setDuration(duration);
        yScaleAnimator.setDuration(duration);
        xPosAnimator.start();
        yPosAnimator.start();
        rotationAnimator.start();
        xScaleAnimator.start();
        yScaleAnimator.start();
    }

    public void updatePosition() {
        // The animators write no fields themselves, so this must run every frame before drawing.
        // Each value is unboxed from getAnimatedValue, so values must be set first.
        translation.x = (float)xPosAnimator.getAnimatedValue();
        translation.y = (float)yPosAnimator.getAnimatedValue();
        rotation.y = (float)rotationAnimator.getAnimatedValue();
        scale.x = (float)xScaleAnimator.getAnimatedValue();
        scale.y = (float)yScaleAnimator.getAnimatedValue();

        if (fadingIn || fadingOut) {
            alpha = (float) alphaAnimator.getAnimatedValue();
            // Snaps to an exact end and clears the flag; for example, a fade-out value of 0.008
            // becomes alpha 0 and fadingOut becomes false.
            if (fadingOut && alpha <= 0.01f) {
                alpha = 0;
                fadingOut = false;
            }

            if (fadingIn && alpha >= 0.99f) {
                alpha = 1.0f;
                fadingIn = false;
            }
        }
    }

    public void setInitialPosition(float x, float y) {
        xPos = x;
        yPos = y;
    }

    public Vector3 getInitialPosition() {
        return new Vector3(xPos, yPos, -5);
    }

    public void setInitialRotation(float yRot) {
        this.yRot = yRot;
    }

    public float getInitialRotation() {
        return yRot;
    }

    public float getRotationY() {
        return rotation.y;
    }

    public void fadeOut(int duration) {
        fadingOut = true;
        alphaAnimator.setDuration(duration);
        // A fade-out always starts from full opacity, whatever the current alpha.
        alphaAnimator.setFloatValues(1.0f, 0);
        alphaAnimator.start();
    }

    public void fadeIn(int duration) {
        // Setting alpha to 0 right away stops the panel showing at full opacity before the first
        // updatePosition.
        alpha = 0.0f;
        fadingIn = true;
        alphaAnimator.setDuration(duration);
        alphaAnimator.setFloatValues(0.0f, 1.0f);
        alphaAnimator.start();
    }

    public boolean isFadingOut() {
        return fadingOut;
    }

    public boolean isFadingIn() {
        return fadingIn;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void cancelFades() {
        // Cancelling leaves the panel fully opaque with no fade flag set.
        alphaAnimator.cancel();
        alpha = 1.0f;
        fadingIn = false;
        fadingOut = false;
    }

    @Override
    public void onDraw(float[] view, float[] perspective) {
        if (closed) {
            return;
        }

        // A selected panel that has an overlay texture uses the parent's drawing; every other case
        // draws with the fade alpha.
        if (isSelected() && selectedTextureIsOverlay) {
            super.onDraw(view, perspective);
        } else {
            mFadeMaterial.useMaterial(view, perspective, mTriangleVertices, modelMatrix, alpha);
        }
    }

    class PanelFadeMaterial extends PanelMaterial {
        private int alphaHandle;

        PanelFadeMaterial() {
            super();
        }

        @Override
        protected void bindHandles(int program) {
            super.bindHandles(program);
            // -1 means the shader has no active alpha uniform.
            alphaHandle = GLES20.glGetUniformLocation(program, "alpha");
            if (alphaHandle == -1) {
                throw new RuntimeException("Could not get uniform location for alpha");
            }
        }

        public void useMaterial(float[] viewMatrix, float[] projMatrix, FloatBuffer vertexBuffer, float[] modelMatrix, float alpha) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects premultiplied colour, which the shader
            // produces. At alpha 0.5, a red texel (1,0,0,1) becomes (0.5,0,0,0.5) and keeps half
            // of the destination.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            bindProgram();
            bindTexture();
            bindAttributes(viewMatrix, projMatrix, vertexBuffer, modelMatrix);
            GLES20.glUniform1f(alphaHandle, alpha);
            // Four vertices drawn as a triangle strip form the single quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        @Override
        protected String getFragmentShader() {
            return  "precision mediump float;\n" +
                    "uniform sampler2D Texture0;\n" +
                    "uniform float alpha;\n" +
                    "varying highp vec2 oTexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "\tvec4 bgColor = texture2D(Texture0, oTexCoord);\n" +
                    "   bgColor.a *= alpha;\n" +
                    "   bgColor.r *= alpha;\n" +
                    "   bgColor.g *= alpha;\n" +
                    "   bgColor.b *= alpha;\n" +
                    "   gl_FragColor = bgColor;\n" +
                    "}\n";
        }
    }
}

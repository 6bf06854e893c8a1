package com.altalin.vrsecardboard.vr3d.objects;

import android.opengl.Matrix;

import com.altalin.vrsecardboard.vr3d.util.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Textured quad spanning -1..1 in x and y, scaled by scale, moved by translation and then turned
 * about the origin by rotation (degrees: x pitch, y yaw, z roll) or by a rotation matrix. onFrame
 * builds the model matrix from these; onDraw draws it unless the panel is closed. The constructor
 * makes GL calls, so a GL context must be current on the calling thread.
 */
public class Panel {
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 0f,
            1f, 1f, 0f, 1f, 0f,
    };

    protected Vector3 translation = new Vector3(0f, 0f, 0f);
    protected Vector3 rotation = new Vector3(0f, 0f, 0f);
    protected Vector3 scale = new Vector3(1f, 1f, 1f);
    protected boolean closed;
    protected FloatBuffer mTriangleVertices;
    protected float[] modelMatrix = new float[16];

    private final float[] rotationMatrix = new float[16];
    private boolean useRotationMatrix;
    private int texture;
    private PanelMaterial material;

    public Panel() {
        mTriangleVertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVertices.put(QUAD).position(0);
        Matrix.setIdentityM(modelMatrix, 0);
        loadMaterials();
    }

    /**
     * Runs in the constructor, before the fields of subclasses are initialized.
     */
    protected void loadMaterials() {
        material = new PanelMaterial();
    }

    public void setTranslation(float x, float y, float z) {
        translation = new Vector3(x, y, z);
    }

    public void setTranslation(Vector3 translation) {
        this.translation = translation;
    }

    public Vector3 getTranslation() {
        return translation;
    }

    public void setScale(float x, float y) {
        scale = new Vector3(x, y, 1f);
    }

    public Vector3 getScale() {
        return scale;
    }

    public void setRotationY(float yaw) {
        rotation.y = yaw;
        useRotationMatrix = false;
    }

    public void setRotation(Vector3 rotation) {
        this.rotation = rotation;
        useRotationMatrix = false;
    }

    public void setRotationMatrix(float[] rotationMatrix) {
        System.arraycopy(rotationMatrix, 0, this.rotationMatrix, 0, 16);
        useRotationMatrix = true;
    }

    /**
     * True while the panel is not turned: it stays where its translation puts it.
     */
    public boolean isStatic() {
        return !useRotationMatrix && rotation.x == 0f && rotation.y == 0f && rotation.z == 0f;
    }

    public void setTexture(int texture) {
        this.texture = texture;
    }

    public int getTexture() {
        return texture;
    }

    public void open() {
        closed = false;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void onFrame(float[] headView) {
        if (useRotationMatrix) {
            System.arraycopy(rotationMatrix, 0, modelMatrix, 0, 16);
        } else {
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, rotation.y, 0f, 1f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotation.x, 1f, 0f, 0f);
            Matrix.rotateM(modelMatrix, 0, rotation.z, 0f, 0f, 1f);
        }
        Matrix.translateM(modelMatrix, 0, translation.x, translation.y, translation.z);
        Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1f);
    }

    public void onDraw(float[] view, float[] perspective) {
        if (closed) {
            return;
        }
        material.setTexture(texture);
        material.useMaterial(view, perspective, mTriangleVertices, modelMatrix);
    }
}

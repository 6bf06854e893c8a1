/*
 * Stand-in for the Google VR SDK's eye (com.google.vr.sdk.base.Eye): an eye of a still head, set
 * half an interpupillary distance to its side, with a 90° vertical field of view (see GvrView).
 */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {

    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private static final float HALF_IPD_METERS = 0.032f;

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private float aspect = 1f;

    public Eye(int type) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
        if (type != Type.MONOCULAR) {
            Matrix.translateM(eyeView, 0, type == Type.LEFT ? HALF_IPD_METERS : -HALF_IPD_METERS, 0, 0);
        }
    }

    void setSize(int width, int height) {
        if (height > 0) aspect = (float) width / height;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        Matrix.perspectiveM(perspective, 0, 90f, aspect, zNear, zFar);
        return perspective;
    }
}

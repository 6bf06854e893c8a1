/*
 * Stand-in for the Google VR SDK's head pose (com.google.vr.sdk.base.HeadTransform). The headset
 * is not rebuilt, so the head stays still: no rotation, looking ahead (see GvrView).
 */
package com.google.vr.sdk.base;

import android.opengl.Matrix;

import java.util.Arrays;

public class HeadTransform {

    /** Writes pitch, yaw and roll, in radians. */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        Arrays.fill(eulerAngles, offset, offset + 3, 0f);
    }

    public void getHeadView(float[] headView, int offset) {
        Matrix.setIdentityM(headView, offset);
    }
}

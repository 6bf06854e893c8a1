/* Stand-in for the Daydream controller's orientation quaternion (see Controller). */
package com.google.vr.sdk.controller;

public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    /** Writes the rotation as a column-major 4x4 matrix, as android.opengl.Matrix uses. */
    public float[] toRotationMatrix(float[] m) {
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y + z * w);
        m[2] = 2 * (x * z - y * w);
        m[4] = 2 * (x * y - z * w);
        m[5] = 1 - 2 * (x * x + z * z);
        m[6] = 2 * (y * z + x * w);
        m[8] = 2 * (x * z + y * w);
        m[9] = 2 * (y * z - x * w);
        m[10] = 1 - 2 * (x * x + y * y);
        m[3] = m[7] = m[11] = m[12] = m[13] = m[14] = 0;
        m[15] = 1;
        return m;
    }
}

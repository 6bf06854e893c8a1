package com.altalin.vrsecardboard.vr3d.util;

/**
 * Rotation quaternion (x, y, z, w). Its angles follow the head's convention: yaw about Y, then
 * pitch about X, then roll about Z.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Rotation about X, in radians.
     */
    public float getPitch() {
        return (float) Math.asin(Math.max(-1f, Math.min(1f, 2 * (w * x - y * z))));
    }

    /**
     * Rotation about Y, in radians.
     */
    public float getYaw() {
        return (float) Math.atan2(2 * (w * y + x * z), 1 - 2 * (x * x + y * y));
    }
}

package com.altalin.vrsecardboard.vr3d.util;

/**
 * Mutable 3-D vector. The instance add and subtract change this vector and return it; multiply,
 * normalized and transform return a new one, as do the static helpers.
 */
public class Vector3 {
    public static final Vector3 forward = new Vector3(0f, 0f, 1f);

    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector3 subtract(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector3 multiply(float f) {
        return new Vector3(x * f, y * f, z * f);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public Vector3 normalized() {
        return multiply(1f / length());
    }

    /**
     * This vector rotated by the unit quaternion q (q * v * q⁻¹).
     */
    public Vector3 transform(Quaternion q) {
        // t = 2 * (q.xyz × v); v' = v + w * t + q.xyz × t
        float tx = 2 * (q.y * z - q.z * y);
        float ty = 2 * (q.z * x - q.x * z);
        float tz = 2 * (q.x * y - q.y * x);
        return new Vector3(x + q.w * tx + (q.y * tz - q.z * ty),
                y + q.w * ty + (q.z * tx - q.x * tz),
                z + q.w * tz + (q.x * ty - q.y * tx));
    }

    public static float Distance(Vector3 a, Vector3 b) {
        return diff(a, b).length();
    }

    /**
     * a - b.
     */
    public static Vector3 diff(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3 add(Vector3 a, Vector3 b) {
        return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3 multiply(Vector3 v, float f) {
        return v.multiply(f);
    }
}

/*
 * Declares static native methods for audio playback control and the viewing angle. Calling any of
 * them throws UnsatisfiedLinkError unless a native library providing them has been loaded.
 */
package com.altalin.vrsecardboard.activities;

public class NativeInterfaceActivity {
    public static native void nativeSeekAudio(int pos);
    public static native void nativeLoadAudio(String[] paths);
    public static native void nativeCycleAudio(int step);
    public static native void nativeSetAudioPlayback(boolean playing);
    public static native int nativeGetAudioPosition();
    public static native void nativeSetBufferSize(int size);
    public static native void nativeSetSampleRate(int rate);
    public static native void nativeSetMute(boolean mute);
    public static native void nativeSetViewingAngle(float angle);
}

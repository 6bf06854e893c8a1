/*
 * Declares static entry points into a native audio player, loading its library when the class
 * initializes. Each call is forwarded straight to native code, which holds all playback state.
 */
package com.google.android.exoplayer.audio;

/**
 * A class to interface with native audio playback methods.
 */
public class NativeAudioInterface {
  static {
    System.loadLibrary("VRSE");
  }

  public static native void nativeLoadAudio(String[] audioPaths);
  public static native void nativeCycleAudio(int sampleSize);
  public static native int nativeGetAudioPosition();
  public static native void nativeSetAudioPlayback(boolean isPlaying);
  /**
   * Position is in milliseconds, per the parameter name.
   */
  public static native void nativeSeekAudio(int positionInMilliseconds);
  public static native void nativeSetSampleRate(int rate);
  public static native void nativeSetMute(boolean mute);
  public static native void nativeSetBufferSize(int bufferSize);
  public static native void nativeSetViewingAngle(float angle);
}

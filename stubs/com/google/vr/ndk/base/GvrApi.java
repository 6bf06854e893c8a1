/*
 * Stand-in for the Google VR native API (com.google.vr.ndk.base.GvrApi). The head tracker is not
 * rebuilt: the head stays still (see GvrView), so there is no tracking to reset.
 */
package com.google.vr.ndk.base;

public class GvrApi {
    public void resetTracking() {
    }
}
